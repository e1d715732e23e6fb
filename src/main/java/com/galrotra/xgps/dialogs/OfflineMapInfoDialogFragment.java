/*
 * Shows an info dialog whose message string contains placeholder keys. Two keys are drawn as
 * inline icons and a third as a styled link, all tappable, with a checkbox and an Ok button below.
 * onCreateDialog reads the dialog tag, finds each key in the message, lays image, underline, color
 * and click spans over those ranges, and builds the AlertDialog. Every tap sends the tag, the
 * tapped OfflineInfoItem and the current checkbox state to the listener from
 * getInteractionListener, which tries the parent fragment before the activity. Span taps close the
 * dialog only when a listener exists; Ok closes it in every case.
 */
package com.galrotra.xgps.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.briritia.utils.Log;

import galrotra.xgps.R;

public class OfflineMapInfoDialogFragment extends DialogFragment {

    private static final String TAG = "ExpiredPurchasable";

    private static final String DIALOG_TAG_KEY = "DialogTag";


    /**
     * Creates the fragment instance
     * @param dialogTag The dialog tag key to use to identify the dialog instance in the listeners
     * @return The fragment instance
     */
    public static OfflineMapInfoDialogFragment newInstance(Integer dialogTag) {

        OfflineMapInfoDialogFragment result = new OfflineMapInfoDialogFragment();

        // A tag is always stored, with null becoming -1. onCreateDialog can therefore read it with
        // a plain getInt and get -1 rather than 0 when no tag was given.
        Bundle args = new Bundle();
        if (dialogTag != null) {
            args.putInt(DIALOG_TAG_KEY, dialogTag);
        }
        else {
            args.putInt(DIALOG_TAG_KEY, -1);
        }

        result.setArguments(args);
        return result;
    }


    ///// NESTED DECLARATIONS /////


    /**
     * The interface to interact with this dialog
     */
    public interface OfflineMapInfoDialogInteractionListener {
        /**
         * Called when an item is clicked
         * @param dialogTag The dialog tag set in the constructor
         */
        void onItemClicked(Integer dialogTag, OfflineInfoItem item, boolean  isChecked);

    }

    /**
     * Identifies which part of the dialog the user tapped; the listener receives it together with
     * the checkbox state.
     */
    public enum OfflineInfoItem  {
        QuickLinks(0),
        SaveMaps(1),
        ReadMore(2),
        DialogPositiveButton(3);

        private final int id;

        OfflineInfoItem(int id) {
            this.id = id;
        }

        /**
         * Maps 0 to QuickLinks, 1 to SaveMaps, 2 to ReadMore and 3 to DialogPositiveButton; any
         * other value, such as 7 or -1, also yields DialogPositiveButton.
         */
        public static OfflineInfoItem fromValue(int id) {
            switch (id) {
                case 0:
                    return QuickLinks;
                case 1:
                    return SaveMaps;
                case 2:
                    return  ReadMore;
                case 3:
                    return  DialogPositiveButton;
                default:
                    return DialogPositiveButton;
            }
        }
    }


    ///// LIFECYCLE METHODS /////


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Log.d(TAG, "onCreateDialog");
        // Get arguments
        final Bundle args = getArguments();

        final View rootLayout = getActivity().getLayoutInflater().inflate(R.layout.fragment_offline_info_dialog, null);

        final int dialogTag= args.getInt(DIALOG_TAG_KEY);
        final CheckBox checkbox = (CheckBox)rootLayout.findViewById(R.id.offline_info_checkbox);
        final TextView messageTextView = (TextView) rootLayout.findViewById(R.id.offline_info_message);

        final String title = getString(R.string.offline_map_info_title);
        final String messageText = getString(R.string.offline_map_info_message);
        final String checkboxText = getString(R.string.offline_map_info_checkbox);

        final String imageQuickLinksKey = getString(R.string.offline_map_info_quick_links_icon_key);
        final String imageSaveKey = getString(R.string.offline_map_info_save_icon_key);
        final String textReadMoreKey = getString(R.string.offline_map_info_read_more_key);
        final SpannableString spannableString = new SpannableString(messageText);
        // Each key must occur in messageText, because indexOf returns -1 otherwise and the setSpan
        // calls below would get a negative start, which SpannableString rejects with an exception.
        // Only the first occurrence of each key is styled. The end is start plus key length; for
        // example, a key of length 6 found at index 20 covers 20 to 26.
        final int quickLinkKeyIndexStart = messageText.indexOf(imageQuickLinksKey);
        final int quickLinkKeyIndexEnd = quickLinkKeyIndexStart + imageQuickLinksKey.length();
        final int saveMapKeyIndexStart = messageText.indexOf(imageSaveKey);
        final int saveMapKeyIndexEnd = saveMapKeyIndexStart + imageSaveKey.length();
        final int readMoreIndexStart = messageText.indexOf(textReadMoreKey);
        final int readMoreIndexEnd = readMoreIndexStart + textReadMoreKey.length();

        final Drawable wrappedDrawable = ContextCompat.getDrawable(this.getActivity(), R.drawable.ic_icon_quick_idea_menu);
        // Bounds must be set before the drawable goes into an ImageSpan. A square one message line
        // high keeps the icon the size of the surrounding text.
        wrappedDrawable.setBounds(0, 0, messageTextView.getLineHeight(), messageTextView.getLineHeight());
        final ImageSpan quickImage = new ImageSpan(wrappedDrawable, ImageSpan.ALIGN_BOTTOM);

        final Drawable wrappedDrawable2 = ContextCompat.getDrawable(this.getActivity(), R.drawable.ic_icon_save_map);
        wrappedDrawable2.setBounds(0, 0, messageTextView.getLineHeight(), messageTextView.getLineHeight());
        final ImageSpan saveImage = new ImageSpan(wrappedDrawable2, ImageSpan.ALIGN_BOTTOM);

        // A tap on the quick-links icon reports QuickLinks. With no listener the tap does nothing
        // and the dialog stays open.
        final ClickableSpan clinkLinkSpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                OfflineMapInfoDialogInteractionListener listener = getInteractionListener();
                if(listener != null) {
                    listener.onItemClicked(dialogTag,  OfflineInfoItem.QuickLinks, checkbox.isChecked());
                    dismiss();
                }
            }
        };

        // Same as the quick-links handler, but it reports SaveMaps for taps on the save-map icon.
        final ClickableSpan clickSaveSpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                OfflineMapInfoDialogInteractionListener listener = getInteractionListener();
                if(listener != null) {
                    listener.onItemClicked(dialogTag,  OfflineInfoItem.SaveMaps, checkbox.isChecked());
                    dismiss();
                }
            }
        };

        // Same pattern, but it reports ReadMore for taps on the read-more text.
        final ClickableSpan clickReadMore = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                OfflineMapInfoDialogInteractionListener listener = getInteractionListener();
                if(listener != null) {
                    listener.onItemClicked(dialogTag,  OfflineInfoItem.ReadMore, checkbox.isChecked());
                    dismiss();
                }
            }
        };

        final UnderlineSpan underlineReadMoreSpan = new UnderlineSpan();
        final ForegroundColorSpan colorReadMoreSpan = new ForegroundColorSpan(ContextCompat.getColor(this.getActivity(), R.color.app_theme_color));
        // LinkMovementMethod routes touches on the message text to its ClickableSpans; without it
        // none of the three click handlers would run.
        messageTextView.setMovementMethod(LinkMovementMethod.getInstance());
        // The image spans draw icons in place of the key text, and the click spans set on the same
        // ranges make those icons tappable.
        spannableString.setSpan(quickImage, quickLinkKeyIndexStart, quickLinkKeyIndexEnd, 0);
        spannableString.setSpan(saveImage, saveMapKeyIndexStart, saveMapKeyIndexEnd, 0);
        // Two calls share this line: one adds the quick-links click span and the other the
        // save-map click span.
        spannableString.setSpan(clinkLinkSpan, quickLinkKeyIndexStart, quickLinkKeyIndexEnd, android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);        spannableString.setSpan(clickSaveSpan, saveMapKeyIndexStart, saveMapKeyIndexEnd, android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // The read-more key keeps its own text, and three spans over one range underline it, tint
        // it with the theme color and make it clickable.
        spannableString.setSpan(underlineReadMoreSpan, readMoreIndexStart, readMoreIndexEnd, 0);
        spannableString.setSpan(colorReadMoreSpan, readMoreIndexStart, readMoreIndexEnd, 0);
        spannableString.setSpan(clickReadMore, readMoreIndexStart, readMoreIndexEnd, android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        checkbox.setText(checkboxText);
        messageTextView.setText(spannableString);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setTitle(title)
                .setCancelable(false)
                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Notify the listener
                        OfflineMapInfoDialogInteractionListener listener = getInteractionListener();
                        if(listener != null) {
                            listener.onItemClicked(dialogTag,  OfflineInfoItem.DialogPositiveButton, checkbox.isChecked());
                        }
                        // Unlike the span taps, Ok dismisses even when no listener was found.
                        dismiss();
                    }
                })
                .setView(rootLayout);

        AlertDialog dialog = builder.create();

        return dialog;
    }


    ///// PRIVATE METHODS /////


    private OfflineMapInfoDialogInteractionListener getInteractionListener() {
        // The parent fragment is checked first, so a hosting fragment takes precedence over the
        // activity; the result is null when neither implements the interface.
        OfflineMapInfoDialogInteractionListener result = null;
        Fragment parentFragment = getParentFragment();
        if(parentFragment != null && parentFragment instanceof OfflineMapInfoDialogInteractionListener) {
            result = (OfflineMapInfoDialogInteractionListener)parentFragment;
        }
        else {
            Activity activity = getActivity();
            if(activity != null && activity instanceof OfflineMapInfoDialogInteractionListener) {
                result = (OfflineMapInfoDialogInteractionListener)activity;
            }
        }
        return result;
    }




}
