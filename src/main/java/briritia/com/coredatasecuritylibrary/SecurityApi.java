/*
 * Keeps a client-side session with a token service. It gets, caches and renews an access token,
 * signs outgoing POSTs with an MD5 checksum and checks the checksum on responses. requestForToken
 * picks between requestForNewToken and requestRefreshToken: the first does an RSA-encrypted
 * handshake and draws a fresh cNonce, the second AES-encrypts with the current cNonce. Both parse
 * the reply, store the token, refresh token and expiry, and call resetToken on failure.
 * applyToRequest renews the token when two minutes or less remain, then adds AccessToken, UID and
 * CheckSum headers. Token fields, uid and cNonce are shared state written inside synchronized
 * methods or the constructor, and the network calls refuse to run on the main thread.
 */
package briritia.com.coredatasecuritylibrary;

import android.content.Context;
import android.os.Looper;
import android.os.NetworkOnMainThreadException;
import android.util.Base64;

import com.briritia.utils.Log;
import com.briritia.utils.strings.StringUtils;

import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.util.Date;
import java.util.Set;
import java.util.UUID;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.json.JSONObject;

public class SecurityApi {

    ///////////////////////////////////////////// Members //////////////////////////////////////////////////////////

    private static final String TAG = "SecurityApi";
    /**
     * Copied from the constructor argument; when false, clients get neither the service URL nor
     * thumbprints, and certificatesThumbprints stays null.
     */
    private boolean useSSLValidation = true;
    /**
     * SHA-1 thumbprints of the pinned certificates, passed to BasicSSLSocketFactory; null when
     * validation is off or when no resource ids were given.
     */
    private final Set<String> certificatesThumbprints;

    /**
     * Volatile so the unsynchronized getters see the values last written by the synchronized token
     * methods.
     */
    private volatile String accessToken;
    private volatile Date accessTokenExpiration;
    private volatile String refreshToken;
    /**
     * Per-token request counter: requestForNewToken sets it to 0, then each refresh and each
     * applyToRequest call without an explicit id raises it by one.
     */
    private volatile int uid = 0;
    /**
     * Random UUID used as the AES password for token payloads and encryptValue, and mixed into
     * every checksum; requestForNewToken replaces it.
     */
    private volatile String cNonce;
    /**
     * Renewal margin of 120000 ms: a token with 100000 ms left already counts as expired to
     * isAccessTokenValidInternal.
     */
    private final long AUTO_REFRESH_EXPIRATION = 1000 * 60 * 2; //2 min from token expiration
    /**
     * Set as the 30000 ms socket read timeout on token requests.
     */
    private final int CONNECTION_TIMEOUT = 1000 * 30;

    private final String publicRsaKey;
    private final String apiKey;
    private final String appSecret;
    private final String appVersion;
    private final String appName;
    private final String serviceUrl;
    private final String deviceUUID;

    ///////////////////////////////////////////// Creation / initialization //////////////////////////////////////////////////////////

    public SecurityApi(final String appVersion, 
                       final String appName,
                       final String appSecret,
                       final String deviceUUID, 
                       final String apiKey, 
                       final String publicRsaKey,
                       final int[] validCertificateRawIds,
                       final String serviceUrl, 
                       final boolean useSSLValidation,
                       final Context applicationContext){

        this.apiKey = apiKey;

        // Thumbprints are read from raw resources only when pinning is on.
        if(useSSLValidation) {
            this.certificatesThumbprints = SecurityUtils.getCertificatesThumbprints(validCertificateRawIds, applicationContext);
        }else{
            this.certificatesThumbprints = null;
        }

        // A nonce exists from the start, so encryptValue, decryptValue and checksums work before
        // the first token request.
        this.cNonce = UUID.randomUUID().toString();

        this.appSecret = appSecret;
        this.deviceUUID = deviceUUID;
        this.publicRsaKey = publicRsaKey;
        this.serviceUrl = serviceUrl;
        this.appVersion = appVersion;
        this.appName = appName;
        this.useSSLValidation = useSSLValidation;
    }

    ///////////////////////////////////////////// Public Methods //////////////////////////////////////////////////////////

    public DefaultHttpClient getDefaultHttpClient(){
        // Builds a new client on each call; with validation off, both the hostname and the
        // thumbprint inputs are null.
        return getHttpClient(useSSLValidation ? this.serviceUrl : null, useSSLValidation ?this.certificatesThumbprints : null);
    }

    /**
     * Static variant without pinning, the same path getDefaultHttpClient takes with validation
     * off.
     */
    public static DefaultHttpClient createDefaultHttpClient(){
        return getHttpClient(null, null);
    }


    /**
     * Builds an Apache client whose https scheme (port 443) uses BasicSSLSocketFactory over an
     * empty default-type keystore plus the given thumbprints. Its http scheme (port 80) is plain,
     * and connections go through a ThreadSafeClientConnManager. Any exception during setup yields
     * a bare DefaultHttpClient without these settings.
     */
    private static DefaultHttpClient getHttpClient(final String serviceUrl, final Set<String> certificatesThumbprints){
        Log.d(TAG, "getSSLClient");

        DefaultHttpClient client;
        try {
            KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
            // load(null, null) initializes an empty store; a KeyStore that was never loaded cannot
            // be used.
            trustStore.load(null, null);

            BasicSSLSocketFactory sf = new BasicSSLSocketFactory(trustStore, certificatesThumbprints);
            sf.setHostnameVerifier(new BasicHostVerifier(serviceUrl));

            HttpParams params = new BasicHttpParams();
            HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
            HttpProtocolParams.setContentCharset(params, "UTF-8");

            SchemeRegistry registry = new SchemeRegistry();
            registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
            registry.register(new Scheme("https", sf, 443));

            ClientConnectionManager ccm = new ThreadSafeClientConnManager(params, registry);

            client = new DefaultHttpClient(ccm, params);

        } catch (Exception e) {
            Log.e(TAG, "getHttpClient error");

            client = new DefaultHttpClient();
        }

        return client;
    }


    String getAccessToken(){
        return accessToken;
    }

    /**
     * Looser than isAccessTokenValidInternal: true up to the exact expiry, with no two-minute
     * margin. A token with 90 s left passes here, yet applyToRequest would renew it.
     */
    boolean isAccessTokenValid() {
        Log.d(TAG, "isAccessTokenValid");

        boolean isValid = false;

        Date now = new Date();

        // Locks so the token and its expiry are read as the pair the token methods wrote.
        synchronized (this) {
            if(StringUtils.isNotEmpty(accessToken) && accessTokenExpiration != null && accessTokenExpiration.after(now)){
                isValid = true;
            }
        }

        return isValid;
    }

    /**
     * An id of -1 makes applyToRequest assign the next uid, and true lets it renew the token
     * first.
     */
    public boolean applyToRequest(HttpPost request) {
       return applyToRequest(request, -1, true);
    }

    int getCurrentUID(){
        return uid;
    }

    public String getCnonce(){
        return cNonce;
    }

    Date getTokenExpirationTime(){
        return accessTokenExpiration;
    }

    /**
     * Uses the nonce current at call time, which requestForNewToken replaces; returns null if
     * there is no nonce.
     */
    String encryptValue(String valueToEncode){

        if(StringUtils.isEmpty(cNonce))
            return null;

        return SecurityUtils.aesEncrypt(valueToEncode, this.cNonce);
    }

    public String decryptValue(String valueToDecrypt){

        if(StringUtils.isEmpty(cNonce))
            return null;

        return SecurityUtils.aesDecrypt(valueToDecrypt, this.cNonce);
    }

    /**
     * Reads the whole stream, Base64-encodes it without line wraps and checksums the encoded bytes
     * rather than the raw ones; a read failure gives false.
     */
    public boolean validateResponseStream(Header[] responseHeaders, InputStream responseData){

        boolean retVal = false;
        try {
            retVal = validateResponseInternal(responseHeaders, Base64.encode(SecurityUtils.getResponseBytes(responseData), Base64.NO_WRAP));
        } catch (IOException e) {
            e.printStackTrace();
            Log.e(TAG, "validation error", e);
        }

        return retVal;
    }

    /**
     * Validates response checksum.
     * @param responseHeaders Http response headers.
     * @param responseData the response data.
     * @return true for valid response, otherwise false.
     */
    public boolean validateResponse(Header[] responseHeaders, String responseData){
        // The string becomes bytes in the platform default charset.
        return validateResponseInternal(responseHeaders, responseData.getBytes());
    }

    /**
     * Finds the checksum, uid and accesstoken headers by case-insensitive name and recomputes the
     * checksum from the body, the header uid and the header token, not the stored token. The
     * result must equal the checksum header exactly, case included. Fewer than two headers, any
     * missing header or null data give false.
     */
    private boolean validateResponseInternal(Header[] responseHeaders, byte[] responseData){

        Log.d(TAG, "validateResponse");

        boolean valid = false;

        if(responseHeaders == null || responseHeaders.length < 2) {
            Log.d(TAG, "missing headers");
            return false;
        }

        String headeCheckSum = null;
        String headerUID = null;
        String accessToken = null;

        for(final Header header: responseHeaders){

            if("checksum".equalsIgnoreCase(header.getName())){
                headeCheckSum = header.getValue();
            }
            else if("uid".equalsIgnoreCase(header.getName())){
                headerUID = header.getValue();
            }
            else if("accesstoken".equalsIgnoreCase(header.getName())){
                accessToken = header.getValue();
            }

            // Stops as soon as all three are set, so later duplicates are ignored.
            if(StringUtils.isNotEmpty(headeCheckSum) && StringUtils.isNotEmpty(headerUID) && StringUtils.isNotEmpty(accessToken))
                break;
        }

        if(StringUtils.isEmpty(headeCheckSum)){
            Log.d(TAG, "CheckSum not exist");
            return false;
        }

        if(StringUtils.isEmpty(headerUID)){
            Log.d(TAG, "UID not exist");
            return false;
        }

        if(StringUtils.isEmpty(accessToken)){
            Log.d(TAG, "AccessToken not exist");
            return false;
        }

        if(responseData != null) {
            final String value = calculateCheckSum(responseData, headerUID, accessToken);

            if(value != null && value.compareTo(headeCheckSum) == 0) {
                valid =  true;
            }
        }

        return valid;
    }

    /**
     * Makes up to four passes, because attemps counts 1 to 4 and the loop repeats while it is 3 or
     * less. With no token it asks for a new one; with more than two minutes left it succeeds at
     * once; otherwise it refreshes and falls back to a new token if that fails.
     */
    boolean requestForToken() {

        Log.d(TAG,"requestForToken");

        boolean success = false;
        int attemps = 0;

        do {
            if (StringUtils.isEmpty(this.accessToken)) {
                success = this.requestForNewToken();
            } else if (this.isAccessTokenValidInternal()) {
                Log.d(TAG, "token is still valid");
                success = true;
            } else {
                success = requestRefreshToken();

                if (!success) {
                    Log.e(TAG, "Failed to refresh token, will generate new token");
                    success = requestForNewToken();
                }
            }

            attemps++;

        } while(success == false && attemps <= 3);

        return success;
    }

    private boolean isAccessTokenValidInternal() {

        boolean isValid = true;

        // Example: an expiry 300000 ms ahead gives 300000 > 120000, still valid; exactly 120000 ms
        // ahead already fails.
        final long now = System.currentTimeMillis();

        synchronized (this) {
            Log.d(TAG, "isAccessTokenValidInternal - time to refresh : %d", StringUtils.isNotEmpty(this.accessToken) && this.accessTokenExpiration != null ? this.accessTokenExpiration.getTime() - now : 0);

            if (!StringUtils.isNotEmpty(this.accessToken) 
                    || this.accessTokenExpiration == null 
                    || !(this.accessTokenExpiration.getTime() - now > AUTO_REFRESH_EXPIRATION)) {
                isValid = false;
            }
        }

        return isValid;
    }

    /**
     * Synchronized, and it may call requestForToken, whose synchronized token methods re-enter the
     * same monitor. On the main thread this throws NetworkOnMainThreadException whenever renewal
     * is needed.
     */
    private synchronized boolean applyToRequest(HttpPost request, int requestUID, boolean validate) {

        boolean applied = false;

        if(request == null){
            Log.e(TAG, "Empty request in 'SecurityApi.applyToRequest'. Request ID:  %d, Validate: %s", requestUID, Boolean.toString(validate));
        }
        else {
            Log.d(TAG, "applyToRequest");

            boolean isTokenRequested = true;

            // The token methods pass validate as false, which keeps them from recursing into
            // requestForToken.
            if (validate && !isAccessTokenValidInternal()) {
                isTokenRequested = requestForToken();
            }

            if (isTokenRequested) {

                try {

                    // A negative id draws the next counter value: right after a new token (uid 0),
                    // the first call gets UID 1.
                    if (requestUID < 0) {
                        this.uid += 1;
                        requestUID = this.uid;
                    }

                    // With no token held, the request still counts as applied but carries no
                    // security headers.
                    if (StringUtils.isNotEmpty(this.accessToken)) {

                        request.addHeader("AccessToken", this.accessToken);
                        request.addHeader("UID", String.valueOf(requestUID));

                        String body = null;
                        if (request.getEntity() != null) {
                            // getResponseString drops line breaks, so the checksum covers the body
                            // with newlines removed; the StringEntity used by the token methods
                            // can be read again when sent.
                            body = SecurityUtils.getResponseString(request.getEntity().getContent());
                        }

                        if (body != null) {

                            final String checkSum = calculateCheckSum(body.getBytes(), String.valueOf(requestUID), accessToken);

                            request.addHeader("CheckSum", checkSum);
                        }
                    }

                    applied = true;

                } catch (IOException e) {
                    Log.e(TAG, "Error while applying headers to request: " + request.getMethod(), e);
                }
            }
        }

        return applied;
    }

    /**
     * checkSum = md5(accessToken + md5(data) + md5(appSecret + cNonce) + uid), each in lower-case
     * hex, with the uid appended last as text, e.g. "3".
     */
    private String calculateCheckSum(final byte[] requestData, final String uid, final String accessToken){

        final String requestPayload = SecurityUtils.md5(requestData);
        final String requestHash = SecurityUtils.md5(appSecret + cNonce);
        final String checkSum = SecurityUtils.md5(accessToken + requestPayload + requestHash + uid);

        Log.d(TAG, "UID: %s, requestData len: %d, requestPayload: %s, checkSum: %s", uid, requestData.length, requestPayload, checkSum);

        return checkSum;
    }

    /**
     * Throws on the main thread before doing anything, and returns at once if the token still has
     * more than the margin left. Otherwise it restarts the session: uid 0, a fresh cNonce, a hash
     * encrypted with the RSA public key, and a POST to serviceUrl plus the NEW method path.
     */
    private synchronized boolean requestForNewToken(){

        Log.d(TAG, "requestForNewToken");

        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new NetworkOnMainThreadException();
        }

        boolean success = false;

        DefaultHttpClient httpClient = null;

        try{

            if(this.isAccessTokenValidInternal()){
                success = true;
                Log.d(TAG, "requestForNewToken skipped - token is valid");
                return  success;
            }

            // Reset UID for new token
            this.uid = 0;
            // The nonce must change before the hash is built, because the reply's Data is
            // decrypted with this same value.
            this.cNonce = UUID.randomUUID().toString();

            final String hashJson = HashGenerator.generateAccessTokenHash(this.cNonce, this.appSecret, this.deviceUUID);
            final String encryptedHash = SecurityUtils.rsaEncrypt(hashJson, this.publicRsaKey);
            final String jsonString = TokenRequest.createRequest(TokenRequest.TokenRequestType.NEW, this.apiKey, this.uid, encryptedHash);

            httpClient = getDefaultHttpClient();

            final String requestUrl = String.format("%s/%s", this.serviceUrl, TokenRequest.TokenRequestType.NEW.getMethod());

            HttpConnectionParams.setSoTimeout(httpClient.getParams(), CONNECTION_TIMEOUT);

            final HttpPost post = new HttpPost(requestUrl);
            TokenRequest.appendRequestHeaders(post, this.apiKey, this.appVersion, this.appName, this.appSecret, this.deviceUUID);
            final StringEntity stringEntity = new StringEntity(jsonString,"UTF-8");
            post.setEntity(stringEntity);

            // Signs with UID 0 and no renewal; validate false avoids re-entering requestForToken.
            applyToRequest(post, 0, false);

            final HttpResponse response = httpClient.execute(post);

            final int code = response.getStatusLine().getStatusCode();

            // Any status other than 200 clears the tokens and leaves success false.
            if(code != 200){
                Log.e(TAG, "requestUID: %d error code: %d reason: %s", 0, code, response.getStatusLine().getReasonPhrase());
                resetToken();
            }
            else {

                final JSONObject responseJson = new JSONObject(SecurityUtils.getResponseString(response.getEntity().getContent()));

                response.getEntity().consumeContent();

                final Date responseTime = SecurityUtils.getDateFromResponse(responseJson.getString("LastResponseUpdateDate"));
                final String encryptedData = responseJson.getJSONObject("Result").getJSONObject("GetAccessTokenResponse").getString("Data");
                final String decryptedJson = SecurityUtils.aesDecrypt(encryptedData, this.cNonce);

                final JSONObject secureData = new JSONObject(decryptedJson);

                this.accessToken = secureData.getString("AccessToken");
                this.refreshToken = secureData.getString("RefreshToken");

                // Expiry counts from the server's LastResponseUpdateDate, not the local clock:
                // Expiration 3600 gives responseTime plus 3600000 ms.
                this.accessTokenExpiration = new Date(responseTime.getTime() + secureData.getInt("Expiration") * 1000);

                // The fields are assigned before this check, so empty values are stored and then
                // cleared within the same locked call.
                if(StringUtils.isEmpty(this.accessToken) || StringUtils.isEmpty(this.refreshToken)) {
                    resetToken();
                }
                else {
                    success = true;
                    Log.i(TAG, "requestForNewToken - success");
                }
            }
        }
        catch(Exception e){
            // Any parse, crypto or network exception, including the one raised when
            // getDateFromResponse returns null, clears the token and returns false.
            Log.e(TAG, e.toString());
            resetToken();
        }
        finally {
            // Each call builds its own client, so its connection manager is shut down here whether
            // or not the call succeeded.
            if (httpClient != null) {
                httpClient.getConnectionManager().shutdown();
            }
        }

        return success;
    }

    /**
     * Clears only the token state; uid and cNonce remain for refreshes and checksums.
     */
    private synchronized void resetToken(){
        this.accessToken = null;
        this.refreshToken = null;
        this.accessTokenExpiration = null;
    }

    /**
     * Renews with the stored refresh token. It reserves the next uid, AES-encrypts the hash with
     * the cNonce from the last new-token request and decrypts the reply's Data with that same
     * nonce.
     */
    private synchronized boolean requestRefreshToken() {

        Log.d(TAG,"requestRefreshToken");

        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new NetworkOnMainThreadException();
        }

        boolean success = false;

        DefaultHttpClient httpClient = null;

        try{

            // token is still valid, no need to refresh with server
            if(this.isAccessTokenValidInternal()){
                success = true;
                Log.d(TAG, "requestRefreshToken skipped - token is valid");
                return  success;
            }

            // The counter advances even if the request then fails.
            int requestUID = this.uid + 1;
            this.uid = requestUID;

            final String hashJson = HashGenerator.generateRefreshTokenHash(requestUID, this.refreshToken, this.appSecret);
            final String encryptedHash = SecurityUtils.aesEncrypt(hashJson, this.cNonce);
            final String jsonString = TokenRequest.createRequest(TokenRequest.TokenRequestType.REFRESH, this.apiKey, requestUID, encryptedHash);

            httpClient = getDefaultHttpClient();

            final String requestUrl = String.format("%s/%s", this.serviceUrl, TokenRequest.TokenRequestType.REFRESH.getMethod());

            HttpConnectionParams.setSoTimeout(httpClient.getParams(), CONNECTION_TIMEOUT);

            final HttpPost post = new HttpPost(requestUrl);
            TokenRequest.appendRequestHeaders(post, this.apiKey, this.appVersion, this.appName, this.appSecret, this.deviceUUID);
            final StringEntity stringEntity = new StringEntity(jsonString,"UTF-8");
            post.setEntity(stringEntity);

            // Passes the reserved id, so the UID header and checksum use the same requestUID given
            // to HashGenerator and TokenRequest.
            applyToRequest(post, requestUID, false);

            final HttpResponse response = httpClient.execute(post);

            final int code = response.getStatusLine().getStatusCode();

            if(code != 200){
                Log.e(TAG, "requestUID: %d error code: %d reason: %s", requestUID, code, response.getStatusLine().getReasonPhrase());
                resetToken();
            }
            else {

                final JSONObject responseJson = new JSONObject(SecurityUtils.getResponseString(response.getEntity().getContent()));

                response.getEntity().consumeContent();

                final Date responseTime = SecurityUtils.getDateFromResponse(responseJson.getString("LastResponseUpdateDate"));
                final String encryptedData = responseJson.getJSONObject("Result").getJSONObject("RefreshTokenResponse").getString("Data");
                final String decryptedJson = SecurityUtils.aesDecrypt(encryptedData, this.cNonce);

                final JSONObject secureData = new JSONObject(decryptedJson);

                final String act = secureData.getString("AccessToken");
                final String rft = secureData.getString("RefreshToken");

                final int expiration = secureData.getInt("Expiration");

                // Unlike the new-token path, the fields change only after both values pass this
                // check.
                if(StringUtils.isEmpty(act) || StringUtils.isEmpty(rft)){
                    resetToken();
                }
                else {

                    this.accessToken = act;
                    this.refreshToken = rft;

                    this.accessTokenExpiration = new Date(responseTime.getTime() + expiration * 1000);

                    Log.i(TAG, "requestRefreshToken - success");
                    success = true;
                }
            }
        }
        catch (Exception e){
            Log.e(TAG, e.toString());
            resetToken();
        }
        finally {
            if (httpClient != null) {
                httpClient.getConnectionManager().shutdown();
            }
        }

        return  success;
    }
}
