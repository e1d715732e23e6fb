/*
 * Shows the elite membership purchase screen. It has two buttons that each buy a fixed membership,
 * a "not now" button that returns control to the host activity, a vertical list of feature
 * messages, and a terms line with a tappable span that opens an upgrade dialog. A purchase looks
 * up the membership in the database and hands it to a PurchaseController, which reports back
 * through this fragment's PurchaseControllerListener methods. Success notifies the host activity,
 * and both success and failure broadcast a local "PurchaseComplete" intent carrying the outcome
 * and the selected ID. The upgrade dialog reports back through onReportSuccessful and
 * onReportFailed, which each show a message dialog.
 */
package com.galrotra.xgps.store;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.welmelio.sdk.Welmelio;
import com.briritia.neotreksgrid.UserDefaults;
import com.briritia.utils.Log;
import com.galrotra.coredata.access.ONXAccess;
import com.galrotra.coredata.db.ONXDBHelper;
import com.galrotra.coredata.db.ONXDBMembership;
import com.galrotra.coredata.products.ONXPurchasable;
import com.galrotra.xgps.customviews.autofitrecyclerview.SpaceItemDecoration;
import com.galrotra.xgps.dialogs.EliteUpgradeDialogFragment;
import com.galrotra.xgps.dialogs.MessageDialogFragment;
import com.galrotra.xgps.googleanalytics.GoogleAnalyticsTrackers;
import com.galrotra.xgps.menumap.MenuItem;
import com.galrotra.xgps.subscription.ONXPurchaseError;
import com.galrotra.xgps.subscription.PurchaseController;

import java.util.ArrayList;
import java.util.Arrays;

import galrotra.xgps.R;
import galrotra.xgps.XgpsActivity;

public class ONXElitePurchaseFlowFragment extends Fragment
        implements PurchaseController.PurchaseControllerListener, EliteUpgradeDialogFragment.OnEliteUpgradeDialogInteractionListener {

    private static final String TAG = "ONXStandardPurchaseFlowFragment";
    /**
     * Membership IDs passed to ONXDBMembership when the yearly or monthly button is pressed.
     */
    private static final int YEARLY_SUBS_ID = 4;
    private static final int MONTHLY_SUBS_ID = 5;

    /**
     * Assigned in onCreateView and used only by the "not now" click handler to log the exit event.
     */
    private Tracker tracker;

    /**
     * Set in onAttach and cleared in onDetach, so the callbacks that use it depend on the fragment
     * being attached.
     */
    private OnElitePurchaseFlowFragmentInteractionListener interactionListener;
    /**
     * A new controller replaces this one on every purchase that finds its membership, and the
     * field keeps it referenced while the purchase runs.
     */
    private PurchaseController purchaseController;
    /**
     * Membership ID of the last purchase whose membership was found. It is sent in both
     * PurchaseComplete broadcasts and stays 0 until the first such purchase.
     */
    private int selectedID;

    public ONXElitePurchaseFlowFragment() {
        // Required empty public constructor
    }

    public static ONXElitePurchaseFlowFragment newInstance() {
        ONXElitePurchaseFlowFragment fragment = new ONXElitePurchaseFlowFragment();
        // The bundle stays empty because this fragment reads no arguments.
        Bundle args = new Bundle();

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View rootLayout = inflater.inflate(R.layout.fragment_onxpurchase_flow_elite, container, false);

        //get google analytics tracker
        tracker = GoogleAnalyticsTrackers.getTracker(getActivity());

        View monthlyPurchaseButton = rootLayout.findViewById(R.id.purchase_flow_elite_purchase_monthly);
        monthlyPurchaseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Welmelio.getInstance().trackEvent("Purchase Elite Monthly");
                startPurchase(MONTHLY_SUBS_ID);
            }
        });

        View yearlyPurchaseButton = rootLayout.findViewById(R.id.purchase_flow_elite_purchase_yearly);
        yearlyPurchaseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Welmelio.getInstance().trackEvent("Purchase Elite Yearly");
                startPurchase(YEARLY_SUBS_ID);
            }
        });

        View mainCancel = rootLayout.findViewById(R.id.purchase_flow_main_elite_not_now);
        mainCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //analytics event
                tracker.send(new HitBuilders.EventBuilder()
                        .setCategory("event")
                        .setAction("Pressed Purchase Prompt Exit Button")
                        .setLabel("Purchase Prompt Exit Button Activated")
                        .build());
                // Closes the purchase flow by delegating to the host activity's back handling
                // rather than popping the fragment here.
                interactionListener.onBackPressed();
            }
        });

        RecyclerView featureGrid = (RecyclerView) rootLayout.findViewById(R.id.purchase_flow_features_elite_gridview);

        // Set up recycler view
        String messageArray[] = getResources().getStringArray(R.array.purchase_flow_elite_feature_messages);
        ArrayList<String> messages = new ArrayList<String>();
        messages.addAll(Arrays.asList(messageArray));

        // The adapter wraps the list directly, and every entry from the string array becomes one
        // row.
        MyRecyclerAdapter adapter = new MyRecyclerAdapter(messages);
        featureGrid.setHasFixedSize(true);
        featureGrid.setNestedScrollingEnabled(true);
        featureGrid.setAdapter(adapter);
        featureGrid.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
        // SpaceItemDecoration receives 60 and 0 for spacing between rows.
        featureGrid.addItemDecoration(new SpaceItemDecoration(60, 0));

        //resize overall purchase window
        ConstraintLayout purchaseFlowMain = (ConstraintLayout) rootLayout.findViewById(R.id.purchase_flow_main_elite);
        ViewGroup.LayoutParams params = purchaseFlowMain.getLayoutParams();
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int height = size.y;
        // The panel height is set to 85 percent of the display height, truncated to an int. For
        // example, a display 2000 pixels tall gives a 1700-pixel panel; the width is left as the
        // layout defines it.
        params.height = (int)(height * 0.85);
        purchaseFlowMain.setLayoutParams(params);

        //additional services terms
        final TextView termsOfUse = (TextView) rootLayout.findViewById(R.id.purchase_flow_elite_upgrade_text);
        // Without LinkMovementMethod the TextView would not pass taps to the ClickableSpan set
        // below.
        termsOfUse.setMovementMethod(LinkMovementMethod.getInstance());

        //additional services terms with clickable text link
        String fullTerms = getString(R.string.purchase_flow_elite_upgrade);
        // The key text must occur inside the full string; otherwise indexOf returns -1 and the
        // setSpan calls throw. The span end is exclusive, so styling covers the key's first
        // character up to, but not including, the last character. For a 40-character string with
        // the key at 25, characters 25 to 38 are styled.
        final int startIndex = fullTerms.indexOf(getString(R.string.purchase_flow_elite_upgrade_key));
        final int endIndex = fullTerms.length() - 1;

        SpannableString terms = new SpannableString(fullTerms);
        // The colour, underline and click spans all share the same range, so the coloured
        // underlined text is exactly the clickable region.
        terms.setSpan(new ForegroundColorSpan(ContextCompat.getColor(getActivity(), R.color.app_theme_color)),
                startIndex, endIndex, 0);
        terms.setSpan(new UnderlineSpan(), startIndex, endIndex, 0);

        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                EliteUpgradeDialogFragment eliteUpgradeDialogFragment = EliteUpgradeDialogFragment.newInstance();
                // The dialog is shown only while the fragment is added, because
                // getChildFragmentManager needs an attached fragment. This fragment implements the
                // dialog's listener interface, and results come back through onReportSuccessful or
                // onReportFailed.
                if (ONXElitePurchaseFlowFragment.this.isAdded()) {
                    eliteUpgradeDialogFragment.show(ONXElitePurchaseFlowFragment.this.getChildFragmentManager(), "EliteUpgrade");
                }
            }
        };
        terms.setSpan(clickableSpan, startIndex, endIndex, 0);
        termsOfUse.setText(terms);

        return rootLayout;
    }

    @Override
    public void onSaveInstanceState(Bundle outstate) {}

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement the listener, otherwise attaching fails with a
        // RuntimeException.
        if (context instanceof OnElitePurchaseFlowFragmentInteractionListener) {
            interactionListener = (OnElitePurchaseFlowFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnPurchaseFlowFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        interactionListener = null;
    }

    /**
     * If no membership row exists for the ID, nothing happens: no flag is written, no controller
     * is created and selectedID keeps its old value. Otherwise the "SkipEliteSelector" user
     * default is set to true before the purchase starts.
     */
    private void startPurchase(int purchasableID) {

        // Get purchasable objects from DB
        ONXDBHelper dbHelper = ONXDBHelper.getInstance();

        ONXPurchasable purchasableMemObj = ONXDBMembership.getMembershipWithMembershipID(purchasableID, dbHelper);


        if (purchasableMemObj != null) {

            UserDefaults.getInstance(getActivity()).setBoolean("SkipEliteSelector", true);
            // The activity is passed both as a context and cast to XgpsActivity, so a host of any
            // other type fails here with a ClassCastException. TAG is handed to the controller as
            // its identifying string.
            purchaseController = new PurchaseController(getActivity(), this, (XgpsActivity) getActivity(), TAG);
            purchaseController.startPurchase(purchasableMemObj);
            selectedID = purchasableID;
        }

    }


    // interface


    @Override
    public void onPurchaseSuccess(ONXAccess newAccess) {
        Log.d(TAG, "onPurchaseSuccess");

        // The host receives the new access with hardRefresh true, then the PurchaseComplete
        // broadcast goes out with success true and the selected membership ID.
        interactionListener.onAccessUpdated(newAccess, true);

        Intent intent = new Intent("PurchaseComplete");
        intent.putExtra("PurchaseSuccess", true);
        intent.putExtra("PurchaseID", selectedID);

        interactionListener.onAccessUpdated(newAccess, true);
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
    }

    @Override
    public void onPurchaseFailed(ONXPurchaseError error) {

        // The broadcast has the same shape as on success but with PurchaseSuccess false. The error
        // object is neither forwarded nor included, and the host's access is left untouched.
        Intent intent = new Intent("PurchaseComplete");
        intent.putExtra("PurchaseSuccess", false);
        intent.putExtra("PurchaseID", selectedID);
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
    }

    @Override
    public void onReportSuccessful() {
        // The title and message come from string resources, while the button label is the literal
        // "Ok".
        showMessageDialog(getString(R.string.elite_upgrade_send_success_title), getString(R.string.elite_upgrade_send_success_message), "Ok");
    }

    @Override
    public void onReportFailed() {
        showMessageDialog(getString(R.string.elite_upgrade_send_failed_title), getString(R.string.elite_upgrade_send_failed_message), "Ok");
    }

    /**
     * If the fragment is not added, the dialog is created but never shown, so a result arriving
     * after detach is dropped silently.
     */
    private void showMessageDialog(String title, String message, String buttonText) {
        MessageDialogFragment messageDialogFragment = MessageDialogFragment.newInstance(title, message, buttonText);
        if (isAdded()) {
            messageDialogFragment.show(getChildFragmentManager(), "MessageDialog");
        }
    }

    /**
     * Contract the host activity must fulfil. Of its four methods, this fragment calls only
     * onAccessUpdated and onBackPressed.
     */
    public interface OnElitePurchaseFlowFragmentInteractionListener {
        ONXAccess getUserAccess();
        void onMenuItemClicked(MenuItem menuItem);
        void onAccessUpdated(ONXAccess access, boolean hardRefresh);
        void onBackPressed();
    }

    /**
     * Adapter over the caller's message list, kept without copying. add and remove change that
     * list and notify the RecyclerView of the affected position, and every row shows the same
     * location icon tinted black.
     */
    private class MyRecyclerAdapter extends RecyclerView.Adapter<MyRecyclerAdapter.ViewHolder> {

        private ArrayList<String> messages;

        public class ViewHolder extends RecyclerView.ViewHolder {
            public ImageView image;
            public TextView messageText;

            public ViewHolder(View v) {
                super(v);
                image = (ImageView) v.findViewById(R.id.purchase_flow_feature_item_image);
                messageText = (TextView) v.findViewById(R.id.purchase_flow_feature_item_message);

            }
        }

        public MyRecyclerAdapter(ArrayList<String> messages) {
            this.messages = messages;
        }

        /**
         * The position must be between 0 and the current size inclusive, as ArrayList.add
         * requires.
         */
        public void add(int position, String item) {
            messages.add(position, item);
            notifyItemInserted(position);
        }

        /**
         * Removes the first entry equal to the item and reports that position as removed.
         */
        public void remove(String item) {
            int position = messages.indexOf(item);
            messages.remove(position);
            notifyItemRemoved(position);
        }

        @Override
        public MyRecyclerAdapter.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                               int viewType) {
            // Inflating without attaching lets RecyclerView add the row itself.
            View rootLayout = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.purchase_flow_elite_feature_item, parent, false);
            ViewHolder vh = new ViewHolder(rootLayout);
            return vh;
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            String message = messages.get(position);
            holder.messageText.setText(message);

            holder.image.setImageResource(R.drawable.ic_icon_location);
            // setColorFilter with a single colour tints the drawable's visible pixels black using
            // SRC_ATOP.
            holder.image.setColorFilter(Color.BLACK);
        }

        @Override
        public int getItemCount() {
            return messages.size();
        }
    }

}
