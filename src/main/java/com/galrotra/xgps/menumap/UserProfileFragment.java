/*
 * Shows the signed-in user's profile screen: display name, login, profile picture, and the
 * products and memberships the user can access, built from the access object the host activity
 * supplies. The host activity must implement the listener interface; onAttach stores it, and most
 * clicks and all results go through it. Clicks open child dialogs (logout, change picture, product
 * info, trial selection), whose answers come back through the dialog callbacks this class
 * implements. Choosing a different trial builds an acquire request, sent through the shared
 * connector with this fragment as delegate. coreDataRequestFinished then switches to the UI
 * thread, hides the spinner, passes the new access to the host and rebuilds both lists.
 */
package com.galrotra.xgps.menumap;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welmelio.sdk.Welmelio;
import com.makeramen.roundedimageview.RoundedImageView;
import com.briritia.neotreksgrid.UserDefaults;
import com.briritia.utils.Log;
import com.galrotra.coredata.ONXAccountState;
import com.galrotra.coredata.ONXConnector;
import com.galrotra.coredata.ONXProductSubscriptionType;
import com.galrotra.coredata.ONXResponseStatus;
import com.galrotra.coredata.access.ONXAccess;
import com.galrotra.coredata.access.ONXMembershipAccess;
import com.galrotra.coredata.access.ONXProductAccess;
import com.galrotra.coredata.memberships.ONXAcquireMembershipRequest;
import com.galrotra.coredata.memberships.ONXMembership;
import com.galrotra.coredata.objects.ONXRequest;
import com.galrotra.coredata.objects.ONXRequestDelegate;
import com.galrotra.coredata.objects.ONXResponse;
import com.galrotra.coredata.products.ONXAcquireProductRequest;
import com.galrotra.coredata.products.ONXProduct;
import com.galrotra.coredata.products.ONXPurchasable;
import com.galrotra.coredata.user.ONXUserHelper;
import com.galrotra.xgps.dialogs.MessageDialogFragment;
import com.galrotra.xgps.dialogs.ProductInfoDialogFragment;
import com.galrotra.xgps.dialogs.SelectTrialDialogFragment;
import com.galrotra.xgps.dialogs.SimpleTextDialogFragment;
import com.galrotra.xgps.utils.AppFlavor;
import com.galrotra.xgps.utils.DrawerManager;
import com.galrotra.xgps.utils.UserUtils;
import com.galrotra.xgps.utils.Utils;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import galrotra.xgps.R;

/**
 * Implements three dialog listener interfaces to receive answers from the child dialogs it shows,
 * and the request delegate to receive completion of the acquire requests it sends.
 */
public class UserProfileFragment extends Fragment implements SimpleTextDialogFragment.SimpleTextDialogFragmentInteractionListener, ProductInfoDialogFragment.ProductInfoDialogFragmentInteractionListener, SelectTrialDialogFragment.SelectTrialDialogListener, ONXRequestDelegate {

    private static final String TAG = "UserProfileFragment";

    /**
     * Tags passed to the trial selection dialog and echoed back to onTrialPurchasableSelected,
     * where only NEW_TRIAL_TAG turns on the downloadMaps argument of acquireTrial.
     */
    private static final int CHANGE_TRIAL_TAG = 0;
    private static final int NEW_TRIAL_TAG = 1;
    private static final String SELECT_PRODUCT_TRIAL_DIALOG_FRAGMENT_TAG = "SelectProductTrial";

    /**
     * Tags for the yes/no text dialogs. They only need to differ from each other, since trial tags
     * come back through a different callback; CHANGE_PICTURE_TAG and NEW_TRIAL_TAG can share the
     * value 1.
     */
    private static final int CHANGE_PICTURE_TAG = 1;
    private static final int LOGOUT_TAG = 0;

    /**
     * Progress overlay that is visible while an acquire request is in flight.
     */
    private View loading;
    /**
     * Change-trial button; it stays in its layout state until enableChangeTrial makes it visible
     * and gives it a click handler.
     */
    private View changeTrial;
    private RoundedImageView userImage;
    /**
     * ID of the purchasable most recently sent for trial acquisition; -1 until one is chosen.
     */
    private int newTrialID = -1;
    /**
     * ID of a product whose subscription is a trial, recorded while the product list is built;
     * with several trial products the last one in list order wins. -1 means none was seen, and
     * onChangeTrial only uses it when it is above 0.
     */
    private int previousProductTrialID = -1;

    /**
     * Flattens one product access or membership access entry so both lists can be built the same
     * way; type holds "PRODUCT" or "MEMBERSHIP", and purchasable holds the ONXProduct or
     * ONXMembership itself.
     */
    private class ProductModel {
        private int id;
        private ONXPurchasable purchasable;
        private String type;
        private Date expiration;
        private ONXProductSubscriptionType subscriptionType;
        private boolean expired;

        public ProductModel(int id, ONXPurchasable purchasable, String type, Date expiration, ONXProductSubscriptionType subscriptionType, boolean expired) {
            this.id = id;
            this.purchasable = purchasable;
            this.type = type;
            this.expiration = expiration;
            this.subscriptionType = subscriptionType;
            this.expired = expired;
        }

        public int getId() {
            return id;
        }

        public ONXPurchasable getPurchasable() {
            return purchasable;
        }

        public Date getExpiration() {
            return expiration;
        }

        public String getType() {
            return type;
        }

        public ONXProductSubscriptionType getSubscriptionType() {
            return subscriptionType;
        }

        public boolean isExpired() {
            return expired;
        }
    }

    /**
     * Creates the fragment without an arguments bundle; all data is read from the host and stored
     * user defaults when the view is built.
     */
    public static UserProfileFragment newInstance() {
        UserProfileFragment fragment = new UserProfileFragment();
        return fragment;
    }

    /**
     * Android needs a public no-argument constructor to recreate the fragment after a
     * configuration change or process restore.
     */
    public UserProfileFragment() { }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View rootLayout = inflater.inflate(R.layout.fragment_user_profile, container, false);

        View menu = rootLayout.findViewById(R.id.fragment_user_profile_menu_button);
        menu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DrawerManager.openLeftDrawer();
            }
        });

        View logout = rootLayout.findViewById(R.id.fragment_user_profile_logout_button);
        logout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showLogoutDialog();
            }
        });

        userImage = (RoundedImageView) rootLayout.findViewById(R.id.menu_user_image);
        userImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setUserPicture();
            }
        });
        loading = rootLayout.findViewById(R.id.user_profile_loading);

        // Needs userImage to be assigned above, since updateUserImage writes to it directly.
        updateUserImage();

        // Must be looked up before the lists are loaded: loadProductAndMembershipLists may call
        // enableChangeTrial, which does nothing while changeTrial is null.
        changeTrial = rootLayout.findViewById(R.id.user_profile_change_trial);
        // Calls mListener, which onAttach has set before onCreateView runs.
        loadProductAndMembershipLists(rootLayout);

        TextView userName = (TextView) rootLayout.findViewById(R.id.menu_user_name);
        // A missing or empty login falls back to "NOT LOGGED IN". That value goes in the login
        // field, while the name field shows the stored display name as it is.
        String loginName = UserDefaults.getInstance(getActivity()).getString("UserLoginNameKey");
        if (loginName == null || loginName.isEmpty()) {
            loginName = "NOT LOGGED IN";
        }
        userName.setText(UserDefaults.getInstance(getActivity()).getString("UserDisplayNameKey"));

        TextView userEmail = (TextView) rootLayout.findViewById(R.id.menu_user_login);
        userEmail.setText(loginName);

        View updateAccount = rootLayout.findViewById(R.id.user_profile_update_account);
        updateAccount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The field-mode flag counts as off when it was never stored. When it is on, the
                // host shows the offline-maps dialog instead of opening the account update screen.
                boolean fieldMode = UserDefaults.getInstance(getActivity()).getBoolean("kTSFieldModeEnabled", false);

                if(fieldMode) {
                    mListener.showOfflineMapsModeOnDialog();
                } else {
                    mListener.setUpdateAccountFragment();
                }
            }
        });

        return  rootLayout;
    }

    /**
     * Rebuilds both lists from the host's current access. removeAllViews lets it run again after
     * each request finishes. Products are kept only if present and available for purchase, and
     * memberships only if present. A list that ends up empty hides its header. If the host returns
     * null access, the screen is left as it was.
     */
    private void loadProductAndMembershipLists(View rootLayout) {
        final List<ProductModel> products = new ArrayList<ProductModel>();
        final List<ProductModel> memberships = new ArrayList<ProductModel>();


        ONXAccess userAccess = mListener.getUserAccess();
        if (userAccess != null) {
            if (userAccess.getProductsAccess() != null) {
                for(ONXProductAccess access : userAccess.getProductsAccess()) {
                    ONXProduct product = access.getProduct();
                    if(product != null && product.isAvailableForPurchase()) {
                        products.add(new ProductModel(access.getProductID(), product, "PRODUCT", access.getExpirationDate(), access.getSubscriptionType(), access.isExpired()));
                    }
                }
            }

            if(userAccess.getMembershipsAccess() != null) {
                for (ONXMembershipAccess access : userAccess.getMembershipsAccess()) {
                    ONXMembership membership = access.getMembership();
                    if (membership != null) {
                        memberships.add(new ProductModel(access.getMembershipID(), membership, "MEMBERSHIP", access.getExpirationDate(), access.getSubscriptionType(), access.isExpired()));
                    }
                }
            }

            if(products.size() > 0) {
                //set up product listings
                LinearLayout productLayout = (LinearLayout) rootLayout.findViewById(R.id.purchased_product_list);
                productLayout.removeAllViews();
                for (final ProductModel productModel : products) {
                    // Each row is inflated fresh from the shared list-item layout and added to the
                    // list container at the end of the loop body.
                    View listItem = getActivity().getLayoutInflater().inflate(R.layout.product_list_item, null);

                    TextView name = (TextView) listItem.findViewById(R.id.product_name_text);
                    TextView expiration = (TextView) listItem.findViewById(R.id.product_expiration_date);
                    // Trial rows are labelled as "<name> (Trial)", and their ID is remembered for
                    // the change-trial dialogs.
                    if (productModel.getSubscriptionType() == ONXProductSubscriptionType.ONXProductSubscriptionTypeTrial) {
                        name.setText(String.format("%s (Trial)", productModel.getPurchasable().getName()));
                        previousProductTrialID = productModel.getId();
                    } else {
                        name.setText(productModel.getPurchasable().getName());
                    }

                    // Formats the expiration as an abbreviated standalone month name, two-digit
                    // day, four-digit year and 24-hour time, always in US locale, whatever the
                    // device language.
                    String expirationText = getString(R.string.user_profile_expiration_text, new SimpleDateFormat("LLL dd, yyyy HH:mm", Locale.US).format(productModel.getExpiration()));
                    expiration.setText(expirationText);

                    // Expired rows show the date in red. In flavors other than AppFlavor.Roam,
                    // tapping the row starts a purchase of that product ID with the trial flag
                    // false; in Roam it opens the info dialog like a current row.
                    if (productModel.isExpired()) {
                        expiration.setTextColor(Color.RED);

                        if (Utils.getCurrentApp() != AppFlavor.Roam) {
                            listItem.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    mListener.onBeginPurchaseProcess(productModel.getId(), false);
                                }
                            });
                        } else {
                            setUpProductClickListener(listItem, productModel);
                        }
                    } else {
                        setUpProductClickListener(listItem, productModel);
                    }

                    productLayout.addView(listItem);
                }
            } else {
                //hide product listings header
                rootLayout.findViewById(R.id.user_profile_product_header).setVisibility(View.GONE);
            }

            if(memberships.size() > 0) {
                //set up membership listings
                LinearLayout membershipLayout = (LinearLayout) rootLayout.findViewById(R.id.purchased_membership_list);
                membershipLayout.removeAllViews();
                for (final ProductModel membershipModel : memberships) {
                    final View listItem = getActivity().getLayoutInflater().inflate(R.layout.product_list_item, null);

                    TextView name = (TextView) listItem.findViewById(R.id.product_name_text);
                    TextView expiration = (TextView) listItem.findViewById(R.id.product_expiration_date);
                    // Membership trials get the same "(Trial)" suffix but, unlike products, do not
                    // update previousProductTrialID.
                    if (membershipModel.getSubscriptionType() == ONXProductSubscriptionType.ONXProductSubscriptionTypeTrial) {
                        name.setText(String.format("%s (Trial)", membershipModel.getPurchasable().getName()));
                    } else {
                        name.setText(membershipModel.getPurchasable().getName());
                    }

                    String expirationText = getString(R.string.user_profile_expiration_text, new SimpleDateFormat("LLL dd, yyyy HH:mm", Locale.US).format(membershipModel.getExpiration()));
                    expiration.setText(expirationText);

                    // Unlike the product loop, here AppFlavor.Roam is the flavor that starts a
                    // purchase when an expired row is tapped; other flavors open the info dialog.
                    if (membershipModel.isExpired()) {
                        expiration.setTextColor(Color.RED);

                        if (Utils.getCurrentApp() == AppFlavor.Roam) {
                            listItem.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    mListener.onBeginPurchaseProcess(membershipModel.getId(), false);
                                }
                            });
                        } else {
                            setUpProductClickListener(listItem, membershipModel);
                        }
                    } else {
                        setUpProductClickListener(listItem, membershipModel);
                    }

                    membershipLayout.addView(listItem);
                }
            } else {
                //hide membership listings header
                rootLayout.findViewById(R.id.user_profile_membership_header).setVisibility(View.GONE);
            }

            // The change-trial button is offered only while the account is in trial state and
            // fewer than 3 trials have been used; for example, a trial count of 1 shows it with 2
            // selections left.
            if (getAccountState() == ONXAccountState.ONXTrial) {

                if (userAccess.getTrialCount() < 3) {
                    if(changeTrial != null) {
                        if ( userAccess.getTrialCount() < 3 ) {
                            enableChangeTrial(userAccess);
                        }
                    }

                }
            }
        }
    }

    /**
     * Looks up the state for the stored user ID, which is -1 when no user ID has been stored.
     */
    private ONXAccountState getAccountState(){
        return ONXUserHelper.getInstance().getAccountStateForUser(getUserId());
    }

    /**
     * Shows the change-trial button and binds its click. trialsLeft is fixed when this runs, but
     * previousProductTrialID is a field and is read only at click time. For example, a trial count
     * of 2 gives 1 selection left.
     */
    private void enableChangeTrial(ONXAccess access)
    {
        if(access == null || changeTrial == null)
            return;

        final int trialsLeft = 3 - access.getTrialCount();
        changeTrial.setVisibility(View.VISIBLE);
        changeTrial.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SelectTrialDialogFragment selectTrialDialogFragment = SelectTrialDialogFragment.newInstance(CHANGE_TRIAL_TAG, SelectTrialDialogFragment.PurchasableType.Product, null, previousProductTrialID, trialsLeft);
                selectTrialDialogFragment.show(getChildFragmentManager(), SELECT_PRODUCT_TRIAL_DIALOG_FRAGMENT_TAG);
            }
        });
    }

    /**
     * Binds a row to the info dialog. Access is read again from the host at click time. The
     * change-trial option is offered only for product rows on a trial with fewer than 3 trials
     * used. The type check ignores case, so the stored "PRODUCT" matches "Product". With null
     * access the option stays off.
     */
    private void setUpProductClickListener(final View view, final ProductModel model) {
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d(TAG, "clicked product " + model.getPurchasable().getName());

                boolean showChangeTrial = false;
                ONXAccess access = mListener.getUserAccess();
                if(access != null) {
                    if(access.getTrialCount() < 3 && model.subscriptionType == ONXProductSubscriptionType.ONXProductSubscriptionTypeTrial && model.getType().equalsIgnoreCase("Product")) {
                        showChangeTrial = true;
                    } else {
                        showChangeTrial = false;
                    }
                }

                // Its change-trial button, when shown, comes back through onChangeTrial.
                ProductInfoDialogFragment productInfoDialogFragment = ProductInfoDialogFragment.newInstance(1, model.getPurchasable().getName(), model.getPurchasable().getDesc(), showChangeTrial);
                productInfoDialogFragment.setCancelable(true);
                productInfoDialogFragment.show(getChildFragmentManager(), "ProductInfo");
            }
        });
    }

    /**
     * Takes the host activity as the listener. A host that does not implement the interface fails
     * here with a message naming it, not later at the first callback.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mListener = (OnUserProfileFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnUserProfileFragmentInteractionListener");
        }
    }

    /**
     * Clears the listener so the fragment does not keep a reference to the activity after
     * detaching.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * The answer comes back to onSimpleTextDialogResult with LOGOUT_TAG; cancelling sends nothing.
     */
    private void showLogoutDialog() {
        SimpleTextDialogFragment logoutDialog = SimpleTextDialogFragment.newInstance(LOGOUT_TAG, "Logout?", getResources().getString(R.string.logout_warning_message));
        logoutDialog.setCancelable(true);
        logoutDialog.show(getChildFragmentManager(), "LogoutDialog");
    }

    private OnUserProfileFragmentInteractionListener mListener;

    /**
     * Callbacks the host activity must implement; the fragment uses them to get the user's access
     * and to hand off navigation, purchases, logout, picture changes and updated access.
     */
    public interface OnUserProfileFragmentInteractionListener {
        void onMenuItemClicked(MenuItem item);
        void userDidLogout(int loggedOffUserID);
        void onChangeProfilePicture();
        void onBeginPurchaseProcess(Integer targetAppId, boolean isTrialAvailable);
        ONXAccess getUserAccess();
        void setUpdateAccountFragment();
        void onAccessUpdated(ONXAccess userAccess, boolean haspurchase);
        void showOfflineMapsModeOnDialog();
    }

    /**
     * Returns -1 when no user ID is stored.
     */
    private int getUserId() {
        return UserDefaults.getInstance(getActivity()).getInt("UserIDKey", -1);
    }

    /**
     * Public so the host can refresh the picture, for example after a change it started; it must
     * not run before onCreateView has set userImage. With no picture, or one that failed to load,
     * the default profile icon is shown.
     */
    public void updateUserImage() {
        Log.d(TAG, "updateUserImage");
        Bitmap bitmap = getProfilePicture();
        if (bitmap != null) {
            userImage.setImageBitmap(bitmap);
        } else {
            userImage.setImageResource(galrotra.xgps.R.drawable.ic_icon_default_profile);
        }
    }

    /**
     * Loads the image from the stored content URI and scales it to a width of 512, keeping the
     * aspect ratio. For example, 2048x1536 gives a factor of 0.25 and a height of 384; the cast
     * drops any fraction. Only IOException is caught and logged, and the result is null then or
     * when no URI is stored.
     */
    private Bitmap getProfilePicture() {
        Bitmap bitmap = null;
        String uriString = UserDefaults.getInstance(getActivity()).getString("ProfilePictureURI");
        if (uriString != null) {
            Uri uri = Uri.parse(uriString);
            if (uri != null) {
                try {
                    Bitmap fullBmp = MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), uri);
                    int height = (int) (fullBmp.getHeight() * (512.0 / fullBmp.getWidth()));
                    bitmap = Bitmap.createScaledBitmap(fullBmp, 512, height, true);
                } catch (IOException e) {
                    Log.e(TAG, "Failed to load user profile picture");
                }
            }
        }

        return bitmap;
    }

    /**
     * Not cancelable, so the user must answer. OK hands the actual picture change to the host
     * through onChangeProfilePicture.
     */
    private void setUserPicture() {
        Log.d(TAG, "setUserPicture");
        String title = getString(R.string.user_profile_change_picture_title);
        String messagse = getString(R.string.user_profile_change_picture_message);
        SimpleTextDialogFragment simpleTextDialogFragment = SimpleTextDialogFragment.newInstance(CHANGE_PICTURE_TAG, title, messagse);
        simpleTextDialogFragment.setCancelable(false);
        simpleTextDialogFragment.show(getChildFragmentManager(), "ChangePicture");
    }

    /**
     * result is the tag the dialog was created with, and it picks the action; a negative answer
     * does nothing for either tag.
     */
    @Override
    public void onSimpleTextDialogResult(Integer result, boolean ok) {
        if (ok) {
            switch (result.intValue()){
                case CHANGE_PICTURE_TAG:
                    Log.d(TAG, "Change Picture");
                    mListener.onChangeProfilePicture();
                    break;
                case LOGOUT_TAG:
                    Log.d(TAG, "Clicked logout - OK");
                    // Logs out through UserUtils first and passes the returned ID on, so the host
                    // learns which user was logged off.
                    int loggedOffUserID = UserUtils.logoutCurrentUser(getActivity());
                    mListener.userDidLogout(loggedOffUserID);
                    break;
            }
        }
    }

    /**
     * Called from the info dialog's change-trial button. When a trial product was recorded, the
     * dialog gets that ID and the selections left (3 minus the trial count); otherwise the shorter
     * factory call is used.
     */
    @Override
    public void onChangeTrial() {
        SelectTrialDialogFragment selectTrialDialogFragment;

        if (previousProductTrialID > 0) {
            final ONXAccess access = mListener.getUserAccess();
            final int selectionsLeft = 3 - access.getTrialCount();
            selectTrialDialogFragment = SelectTrialDialogFragment.newInstance(CHANGE_TRIAL_TAG, SelectTrialDialogFragment.PurchasableType.Product, null, previousProductTrialID, selectionsLeft);
        } else {
            selectTrialDialogFragment = SelectTrialDialogFragment.newInstance(CHANGE_TRIAL_TAG, SelectTrialDialogFragment.PurchasableType.Product, null);
        }
        selectTrialDialogFragment.show(getChildFragmentManager(), SELECT_PRODUCT_TRIAL_DIALOG_FRAGMENT_TAG);
    }

    /**
     * Dismisses the dialog before acting. Choosing the trial that is already active is ignored, so
     * no request is sent. newTrialID is set only after the request has been started.
     */
    @Override
    public void onTrialPurchasableSelected(Integer dialogTag, ONXPurchasable purchasable, SelectTrialDialogFragment fragment) {
        fragment.dismiss();

        if (previousProductTrialID != purchasable.getID()) {
            acquireTrial(purchasable, dialogTag == NEW_TRIAL_TAG);
            newTrialID = purchasable.getID();
        }
    }

    /**
     * Closing the selection dialog without a choice leaves the screen and trial state unchanged.
     */
    @Override
    public void onTrialNotSelected(Integer dialogTag, SelectTrialDialogFragment.PurchasableType purchasableType, SelectTrialDialogFragment fragment) {

    }

    @Override
    public void onReloadFull(Integer dialogTag, SelectTrialDialogFragment fragment) {

    }

    /**
     * Builds a trial acquire request for a product or a membership; any other type is logged and
     * dropped before the spinner is shown. For products, the AppFlavor.Hunt flavor also stores the
     * product's region as DefaultRegion. The shared fields set after the branch apply to both
     * types whatever downloadMaps is, so downloadMaps in effect only adds 7 subscription days and
     * 0 months.
     */
    private void acquireTrial(ONXPurchasable purchasableToAcquire, boolean downloadMaps) {

        Log.i(TAG, "Acquiring Trial Purchasable: " + purchasableToAcquire.getName());

        ONXAcquireProductRequest acquireRequest;
        if (purchasableToAcquire instanceof ONXProduct) {

            if (Utils.getCurrentApp() == AppFlavor.Hunt) {
                UserDefaults.getInstance(getActivity()).setInt("DefaultRegion", ((ONXProduct) purchasableToAcquire).getRegionUID());
            }

            ONXAcquireProductRequest acquireProductRequest = new ONXAcquireProductRequest();

            if (downloadMaps) {
                acquireProductRequest.setSubscriptionDays(7);
                acquireProductRequest.setSubscriptionMonths(0);
                acquireProductRequest.setProductID(purchasableToAcquire.getInAppProductIdentifier(false));
                acquireProductRequest.setPrice(0.0);
                acquireProductRequest.setReceiptData(null);
                acquireProductRequest.setSubscriptionType(ONXProductSubscriptionType.ONXProductSubscriptionTypeTrial);
                acquireProductRequest.setUserID(getUserId());
            }

            // Today's date as year-month-day in US locale, stored in the user attributes.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

            Map <String,String> welmelioAttributes = new HashMap<String,String>();
            welmelioAttributes.put("product_trial_start_date", purchasableToAcquire.getName());
            welmelioAttributes.put("product_trial_start_date", sdf.format(new Date()));

            // Attributes are handed to the SDK singleton for product trials only, before the
            // request is sent, so they are set even if the request later fails.
            Welmelio kh = Welmelio.getInstance();
            kh.setUserAttributes(welmelioAttributes);
            acquireRequest = acquireProductRequest;
        } else if (purchasableToAcquire instanceof ONXMembership) {
            ONXAcquireMembershipRequest acquireMembershipRequest = new ONXAcquireMembershipRequest();
            if (downloadMaps) {
                acquireMembershipRequest.setSubscriptionDays(7);
                acquireMembershipRequest.setSubscriptionMonths(0);
                acquireMembershipRequest.setProductID(purchasableToAcquire.getInAppProductIdentifier(false));
                acquireMembershipRequest.setPrice(0.0);
                acquireMembershipRequest.setReceiptData(null);
                acquireMembershipRequest.setSubscriptionType(ONXProductSubscriptionType.ONXProductSubscriptionTypeTrial);
                acquireMembershipRequest.setUserID(getUserId());
            }
            acquireRequest = acquireMembershipRequest;
        } else {
            Log.i(TAG, "Unknown type of purchasable, stopping trial acquire");
            return;
        }

        acquireRequest.setProductID(purchasableToAcquire.getInAppProductIdentifier(false));
        acquireRequest.setPrice(0.0);
        acquireRequest.setReceiptData(null);

        // Shown just before sending; coreDataRequestFinished hides it for every request type.
        loadingStartAnimating();

        acquireRequest.setSubscriptionType(ONXProductSubscriptionType.ONXProductSubscriptionTypeTrial);
        acquireRequest.setUserID(getUserId());

        // Sends asynchronously with this fragment as delegate; the result arrives in
        // coreDataRequestFinished.
        acquireRequest.send(ONXConnector.getInstance(), this, getActivity());
    }

    /**
     * Posts the result handling to the UI thread because it touches views. If the fragment is no
     * longer attached, the result is dropped and the spinner is left as it is. On success the
     * result is cast to ONXAccess and passed to the host with haspurchase true; on failure a
     * message dialog is shown. Either way the lists are rebuilt from the host's access.
     */
    @Override
    public void coreDataRequestFinished(final ONXRequest request, final ONXResponse response) {

        final Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    loadingStopAnimating();

                    switch (request.getRequestType()) {
                        case ONXRequestTypeAcquireProduct:
                            if (response.getStatusCode() != ONXResponseStatus.ONXResponseStatusSuccess) {
                                Log.i(TAG, String.format("AcquireProduct request failed, %s", response.getError()));
                                showMessageDialog(getString(R.string.request_failed), getString(R.string.product_trial_request_failed), getString(R.string.cancel));
                            } else {
                                Log.i(TAG, "AcquireProduct request finished.");
                                mListener.onAccessUpdated((ONXAccess)response.getResult(), true);
                                View view = getView();
                                if (view != null) {
                                    // A successful product trial removes the change-trial button;
                                    // a membership success leaves it alone.
                                    view.findViewById(R.id.user_profile_change_trial).setVisibility(View.GONE);
                                }
                            }
                            break;

                        case ONXRequestTypeAcquireMembership:
                            if (response.getStatusCode() != ONXResponseStatus.ONXResponseStatusSuccess) {
                                Log.i(TAG, String.format("AcquireMembership request failed, %s", response.getError()));
                                showMessageDialog(getString(R.string.request_failed), getString(R.string.membership_trial_request_failed), getString(R.string.cancel));
                            } else {
                                Log.i(TAG, "AcquireMembership request finished.");
                                mListener.onAccessUpdated((ONXAccess) response.getResult(), true);
                            }
                            break;
                        default:
                            break;
                    }

                    loadProductAndMembershipLists(getView());
                }
            });
        }
    }

    /**
     * Gives 14 trial days when the user completed a friend referral, otherwise 7.
     */
    private int getTrialDays() {
        return ONXUserHelper.getInstance().didUserCompleteFriendReferral(getUserId()) ? 14 : 7;
    }

    /**
     * Uses commitAllowingStateLoss so the dialog can still be added after the activity has saved
     * its state, where a normal commit would throw; the dialog may then be missing after a
     * restore.
     */
    private void showMessageDialog(String title, String message, String buttonText) {

        MessageDialogFragment messageDialogFragment = MessageDialogFragment.newInstance(title, message, buttonText);
        FragmentTransaction t = getChildFragmentManager().beginTransaction();
        t.add(messageDialogFragment,"MessageDialog");
        t.commitAllowingStateLoss();
    }


    private void loadingStartAnimating() {
        loading.setVisibility(View.VISIBLE);
    }

    private void loadingStopAnimating() {
        loading.setVisibility(View.GONE);
    }

    /**
     * Sends a local "RegionChanged" intent carrying the region ID list and an added flag;
     * LocalBroadcastManager delivers it only to receivers registered in this app process.
     */
    private void sendRegionsChangedBroadcast(ArrayList<Integer> regionID, boolean added) {
        Intent regionChanged = new Intent("RegionChanged");
        regionChanged.putExtra("RegionIDs", regionID);
        regionChanged.putExtra("RegionAdded", added);
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(regionChanged);
    }
}
