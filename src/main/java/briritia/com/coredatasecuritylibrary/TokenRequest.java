package briritia.com.coredatasecuritylibrary;

import org.apache.http.client.methods.HttpPost;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the access token requests of the handshake: their method, body and headers.
 */
class TokenRequest {

    enum TokenRequestType {
        NEW("GetAccessToken"),
        REFRESH("RefreshToken");

        private final String method;

        TokenRequestType(String method) {
            this.method = method;
        }

        /**
         * The method name, appended to the service URL.
         */
        String getMethod() {
            return method;
        }
    }

    /**
     * The body, wrapped like every CoreData call under the method name followed by "Request":
     * {"GetAccessTokenRequest":{"ApiKey":"..","UID":0,"Data":".."}}. Data carries the encrypted
     * hash: RSA for a new token, AES for a refresh.
     */
    static String createRequest(TokenRequestType type, String apiKey, int uid, String encryptedHash) throws JSONException {
        JSONObject request = new JSONObject();
        request.put("ApiKey", apiKey);
        request.put("UID", uid);
        request.put("Data", encryptedHash);

        JSONObject body = new JSONObject();
        body.put(type.getMethod() + "Request", request);
        return body.toString();
    }

    /**
     * The headers every CoreData call carries. AppSecret is the MD5 hex digest of the raw secret
     * followed by the device UUID.
     */
    static void appendRequestHeaders(HttpPost post, String apiKey, String appVersion, String appName, String appSecret, String deviceUUID) {
        post.setHeader("Content-Type", "application/json; charset=UTF-8");
        post.setHeader("AppVersion", appVersion);
        post.setHeader("AppName", appName);
        post.setHeader("AppSecret", SecurityUtils.md5(appSecret + deviceUUID));
        post.setHeader("UUID", deviceUUID);
        post.setHeader("User-Agent", System.getProperty("http.agent"));
        post.setHeader("ApiKey", apiKey);
    }
}
