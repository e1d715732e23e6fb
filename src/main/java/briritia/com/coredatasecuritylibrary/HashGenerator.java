package briritia.com.coredatasecuritylibrary;

/**
 * Generator of hash objects used for cryptography.
 */
public class HashGenerator {

    /**
     * Generates AccessTokenHash string
     *
     * @param cNonce client nonce
     * @param appSecret application secret
     * @param deviceUUID user unique device UUID
     * @return JSON formated
     */
    public static String generateAccessTokenHash(String cNonce, String appSecret, String deviceUUID) {
        return "{\"CNonce\":\"" + cNonce + "\",\"AppSecret\":\"" + appSecret + "\", \"UDID\":\"" + deviceUUID +"\" }";
    }

    /**
     * Generates RefreshTokenHash string
     * @param userId id of user
     * @param refreshToken refresh token
     * @param appSecret application secret
     * @return JSON formated
     */
    public static String generateRefreshTokenHash(int userId, String refreshToken, String appSecret) {
        return "{\"UID\":\"" + String.valueOf(userId) + "\",\"RefreshToken\":\"" + refreshToken + "\",\"AppSecret\":\"" + appSecret + "\"}";
    }

}
