/*
 * Process-wide holder of service configuration that request objects are given when they are sent.
 * initialize must run first: it stores the app name, version, service URL and API key, derives the
 * device id and a hashed secret, works out whether the URL uses HTTPS and builds the SecurityApi.
 * Each wrapper method only calls send on its request with this connector, a delegate and a
 * context, so the request can read configuration back through the getters. Before initialize,
 * isInitialized is false and the getters return null or false.
 */
package com.galrotra.coredata;

import android.content.Context;

import com.briritia.neotreksgrid.utilities.TSUtils;
import com.galrotra.coredata.access.ONXAccessRequest;
import com.galrotra.coredata.bundles.ONXBundlesRequest;
import com.galrotra.coredata.icd.ONXICDRequest;
import com.galrotra.coredata.icontypes.ONXIconTypesRequest;
import com.galrotra.coredata.layer.ONXBasemapsRequest;
import com.galrotra.coredata.memberships.ONXExtendTrialSubscriptionRequest;
import com.galrotra.coredata.memberships.ONXMembershipsRequest;
import com.galrotra.coredata.objects.ONXRequestDelegate;
import com.galrotra.coredata.products.ONXProductsRequest;
import com.galrotra.coredata.sortlists.ONXSortListsRequest;
import com.galrotra.coredata.tracks.ONXGetUserTrackDataRequest;
import com.galrotra.coredata.tracks.ONXGetUserTrackRequest;
import com.galrotra.coredata.tutorials.ONXTutorialsRequest;
import com.galrotra.coredata.user.ONXChangePasswordRequest;
import com.galrotra.coredata.user.ONXCreateAccountRequest;
import com.galrotra.coredata.user.ONXDeviceLoginRequest;
import com.galrotra.coredata.user.ONXDeviceLogoutRequest;
import com.galrotra.coredata.user.ONXLoginRequest;
import com.galrotra.coredata.user.ONXResetPasswordRequest;
import com.galrotra.coredata.user.ONXUpdateUserRequest;
import com.galrotra.coredata.user.ONXUserRequest;
import com.galrotra.coredata.usercontent.ONXGetUserContentDataRequest;
import com.galrotra.coredata.usercontent.ONXGetUserContentRequest;
import com.galrotra.coredata.usercontent.ONXSendUserContentRequest;

import java.net.URL;

import briritia.com.coredatasecuritylibrary.SecurityApi;

public class ONXConnector {
    /**
     * Created lazily by getInstance and kept for the life of the process; initialize overwrites
     * its fields on each call rather than building a new instance.
     */
    private static ONXConnector instance;

    private String applicationName;
    private String version;
    private String deviceUuid;
    private String serviceUrl;
    /**
     * Holds the MD5 hex digest of the raw secret joined with the device id, not the raw secret
     * passed to initialize.
     */
    private String secretString;
    private String apiKey;
    private SecurityApi securityApi;
    /**
     * Set only at the end of initialize, so it reads true once every other field has been
     * assigned.
     */
    private boolean initialized;
    private boolean isHttpsConnection;
    private boolean usingSSLValidation;

    public synchronized static ONXConnector getInstance(){
        if (instance == null){
            instance = new ONXConnector();
        }
        return instance;
    }

    /**
     * Can be called again; each call replaces all stored values and the SecurityApi.
     */
    public void initialize(String appName, String version, String serviceUrl, String secretString, String
            apiKey, String rsaPublicKey, int[] certificateRawIds, boolean usingSSLValidation, Context context) {
        this.applicationName = appName;
        this.version = version;
        // Must come before the hash below, which appends this value to the secret.
        this.deviceUuid = TSUtils.getDeviceUDID(context);
        this.serviceUrl = serviceUrl;
        // For a secret "abc" and device id "d1", the stored value is the hex MD5 of "abcd1".
        this.secretString = TSUtils.md5HexDigest(secretString + this.deviceUuid);
        this.apiKey = apiKey;
        this.usingSSLValidation = usingSSLValidation;
        // Uses the field assigned above, so the flag always matches the stored URL.
        this.isHttpsConnection = isHttpsConnection(this.serviceUrl);
        // The unqualified secretString and serviceUrl here are the parameters, so SecurityApi
        // receives the raw secret, while getSecretString returns the hashed one.
        this.securityApi = new SecurityApi(this.version, this.applicationName, secretString, this.deviceUuid, this.apiKey,
                rsaPublicKey, certificateRawIds, serviceUrl, usingSSLValidation, context);
        this.initialized = true;
    }

    /**
     * @return the isInitialized
     */
    public boolean isInitialized() {
        return initialized;
    }

    public String getApplicationName() {
        return applicationName;
    }

    public String getVersion() {
        return version;
    }

    public String getSecretString() {
        return secretString;
    }

    public String getServiceUrl() {
        return serviceUrl;
    }

    public String getDeviceUuid() {
        return deviceUuid;
    }

    public SecurityApi getSecurityApi() {
        return this.securityApi;
    }

    public String getApiKey() {
        return apiKey;
    }

    public boolean isHttpsConnection() {
        return isHttpsConnection;
    }

    private static boolean isHttpsConnection(String serviceUrl) {
        boolean isHttps = false;

        try {
            isHttps = serviceUrl == null ? false : new URL(serviceUrl).getProtocol().equalsIgnoreCase("https");
        } catch (Exception e) {
            e.printStackTrace();
            // Reached when the URL cannot be parsed, e.g. "https//host" has no protocol, so the
            // prefix check decides and gives true.
            isHttps = serviceUrl.toLowerCase().startsWith("https");
        }

        return isHttps;
    }

    // Api Wrapper Functions
    public void login(ONXLoginRequest request, ONXRequestDelegate delegate, Context context){
        // Each wrapper from here on does only this, passing the connector so the request can read
        // configuration through the getters; isInitialized is not checked first.
        request.send(this, delegate, context);
    }

    public void getUser(ONXUserRequest request, ONXRequestDelegate delegate, Context context){
        request.send(this, delegate, context);
    }

    public void changePassword(ONXChangePasswordRequest request, ONXRequestDelegate delegate, Context context){
        request.send(this, delegate, context);
    }

    public void resetPassword(ONXResetPasswordRequest request, ONXRequestDelegate delegate, Context context) {
        request.send(this, delegate, context);
    }

    public void createAccount(ONXCreateAccountRequest request, ONXRequestDelegate delegate, Context context) {
        request.send(this, delegate, context);
    }

    public void deviceLogin(ONXDeviceLoginRequest request, ONXRequestDelegate delegate, Context context) {
        request.send(this, delegate, context);
    }

    public void deviceLogout(ONXDeviceLogoutRequest request, ONXRequestDelegate delegate, Context context) {
        request.send(this, delegate, context);
    }

    public void updateUser(ONXUpdateUserRequest request, ONXRequestDelegate delegate, Context context) {
        request.send(this, delegate, context);
    }

    public void getBasemaps(ONXBasemapsRequest request, ONXRequestDelegate delegate, Context context){
        request.send(this, delegate, context);
    }

    public void getProducts(ONXProductsRequest request, ONXRequestDelegate delegate, Context context){
        request.send(this, delegate, context);
    }

    public void getBundles(ONXBundlesRequest request, ONXRequestDelegate delegate, Context context){
        request.send(this, delegate, context);
    }

    public void getAccess(ONXAccessRequest request, ONXRequestDelegate delegate, Context context){
        request.send(this, delegate, context);
    }

    public void getICD(ONXICDRequest request, ONXRequestDelegate delegate, Context context){
        request.send(this, delegate, context);
    }

    public void getMemberships(ONXMembershipsRequest request, ONXRequestDelegate delegate, Context context) {
        request.send(this, delegate, context);
    }

    public void getIconTypes(ONXIconTypesRequest request, ONXRequestDelegate delegate, Context context) {
        request.send(this, delegate, context);
    }

    public void getTutorials(ONXTutorialsRequest request, ONXRequestDelegate delegate, Context context) {
        request.send(this, delegate, context);
    }

    public void getUserContent(ONXGetUserContentRequest request, ONXRequestDelegate delegate, Context context) {
        request.send(this, delegate, context);
    }

    public void getUserContentData(ONXGetUserContentDataRequest request, ONXRequestDelegate delegate, Context context) {
        request.send(this, delegate, context);
    }

    public void getUserTracks(ONXGetUserTrackRequest request, ONXRequestDelegate delegate, Context context) {
        request.send(this, delegate, context);
    }

    public void getUserTrackData(ONXGetUserTrackDataRequest request, ONXRequestDelegate delegate, Context context) {
        request.send(this, delegate, context);
    }

    public void sendUserContent(ONXSendUserContentRequest request, ONXRequestDelegate delegate, Context context) {
        request.send(this, delegate, context);
    }

    public void getSortLists(ONXSortListsRequest request, ONXRequestDelegate delegate, Context context) {
        request.send(this, delegate, context);
    }

    /**
     * The last wrapper follows the same pattern; a new request type needs only another method with
     * this one-line body.
     */
    public void extendTrialSubscription(ONXExtendTrialSubscriptionRequest request, ONXRequestDelegate delegate, Context context) {
        request.send(this, delegate, context);
    }
}
