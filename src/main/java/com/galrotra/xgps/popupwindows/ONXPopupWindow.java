/*
 * Builds and shows a PopupWindow styled like an alert dialog, with a title, a message, a positive
 * button and an optional negative button, and reports the outcome through a listener. The
 * constructors just store the texts, anchor, tag and listener; nothing is inflated until showPopup
 * runs, and each call inflates and shows a new window. A button click records a yes/no flag and
 * dismisses the window, and the dismiss listener passes the tag and that flag back to the caller.
 */
package com.galrotra.xgps.popupwindows;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.DialogTitle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.briritia.utils.Log;

import galrotra.xgps.R;

/**
 * Customized popup window that looks like Android AlertView
 */

public class ONXPopupWindow implements IONXPopupWindow {

    private String titleText;
    private CharSequence messageText;
    private String positiveButtonText;
    private String negativeButtonText;
    private Context context;
    private View anchor;
    /**
     * Reported to the listener on dismissal; it starts true and showPopup does not reset it, so a
     * dismissal without a button press reports what the last press left, or true if no button was
     * ever pressed.
     */
    private boolean confirmed = true;
    private ONXPopupWindowInteractionListener interactionListener;
    /**
     * Handed back unchanged in onPopupWindowInteraction, so one listener can tell several popups
     * apart.
     */
    private int dialogTag;

    public ONXPopupWindow(Context context,
                          View anchor,
                          ONXPopupWindowInteractionListener interactionListener,
                          int dialogTag,
                          String titleText,
                          CharSequence messageText,
                          String positiveButtonText,
                          String negativeButtonText) {
        this.context = context;
        this.anchor = anchor;
        this.interactionListener = interactionListener;
        this.dialogTag = dialogTag;
        this.titleText = titleText;
        this.messageText = messageText;
        this.positiveButtonText = positiveButtonText;
        this.negativeButtonText = negativeButtonText;
    }

    /**
     * Single-button form: it passes a null negative text, which makes showPopup hide the cancel
     * button.
     */
    public ONXPopupWindow(Context context,
                          View anchor,
                          ONXPopupWindowInteractionListener interactionListener,
                          int dialogTag,
                          String titleText,
                          CharSequence messageText,
                          String positiveButtonText) {
        this(
                context,
                anchor,
                interactionListener,
                dialogTag,
                titleText,
                messageText,
                positiveButtonText,
                null);
    }

    @Override
    public void showPopup(boolean isDropdownMode) {

        // Inflate the view to the desired look (same as Android AlertView)
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        // With a null root, the layout's own root layout params are not applied; the window size
        // comes from the WRAP_CONTENT values below.
        View popupView = layoutInflater.inflate(R.layout.default_alert_mod, null);
        // Create the popup
        final PopupWindow popupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);


        if (isDropdownMode) {
            // Show the popup below the anchor view
            popupWindow.showAsDropDown(anchor);
        } else {
            // Show the popup horizontally centered
            popupWindow.showAtLocation(anchor, Gravity.CENTER_HORIZONTAL, 0, 0);
        }

        // Each of these ids must exist in the inflated layout; a missing one yields null, and the
        // setText calls below would then throw.
        DialogTitle txtTitle = (DialogTitle) popupView.findViewById(com.facebook.R.id.alertTitle);
        TextView txtMessage = (TextView) popupView.findViewById(R.id.message);
        Button btnConfirm = (Button) popupView.findViewById(R.id.positiveButton);
        btnConfirm.setText(positiveButtonText);
        Button btnCancel = (Button) popupView.findViewById(R.id.negativeButton);
        // A null negative text hides the cancel button with GONE, so it takes no space, instead of
        // showing an empty button.
        if (negativeButtonText != null) {
            btnCancel.setText(negativeButtonText);
        } else {
            btnCancel.setVisibility(View.GONE);
        }
        txtTitle.setText(titleText);
        txtMessage.setText(messageText);

        btnConfirm.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Set before dismiss so the dismiss listener reads this value.
                confirmed = true;

                popupWindow.dismiss();
            }
        });

        btnCancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Dismissing after a cancel press reports confirmed as false.
                confirmed = false;

                popupWindow.dismiss();
            }
        });

        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                // Both buttons end here through dismiss, so the listener gets one callback per
                // dismissal, carrying this popup's tag.
                interactionListener.onPopupWindowInteraction(dialogTag, confirmed);
            }
        });
        try
        {
            // Dim the background behind the popup
            View container = null;
            // From Android M the content view sits inside a wrapper that is the window's root, so
            // its parent carries the window's layout params; on older versions the content view
            // itself is that root.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                container = (View) popupWindow.getContentView().getParent();
            } else {
                container = popupWindow.getContentView();
            }
            WindowManager wm = (WindowManager) context .getSystemService(Context.WINDOW_SERVICE);
            WindowManager.LayoutParams params = (WindowManager.LayoutParams) container.getLayoutParams();
            // dimAmount runs from 0 (no dimming) to 1 (fully black); 0.6 darkens what is behind
            // the popup strongly but leaves it visible.
            params.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND; // dimBehind.
            params.dimAmount = 0.6f;
            // updateViewLayout changes a window that is already shown, so this has to run after
            // showAsDropDown or showAtLocation.
            wm.updateViewLayout(container, params);
        }
        catch (Exception e)
        {
            // Any failure here, such as a failed cast of the layout params, only loses the
            // dimming; the popup stays shown.
            Log.e("PopupWindow", "Failed to dim background: " +e.getMessage());
        }
    }

    //region Nested definitions

    public interface ONXPopupWindowInteractionListener {

        void onPopupWindowInteraction(int dialogTag, boolean confirmed);
    }

    //endregion Nested definitions
}
