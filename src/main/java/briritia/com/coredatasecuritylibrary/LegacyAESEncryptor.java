/*
 * Encrypts and decrypts strings under the PBE AES-CBC transformation named in AES_ALGO.
 * AESEncryptorFactory uses this class instead of AESEncryptor on SDK 23 and below. The key comes
 * from the secret as in AESEncryptor: SHA-256 over its UTF-8 bytes gives 32 bytes, which go to the
 * cipher as an AES key spec with a 16-byte all-zero IV. Errors during encryption or decryption are
 * logged under TAG and give a null result.
 */
package briritia.com.coredatasecuritylibrary;

import android.util.Base64;
import android.util.Log;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES encryption/decryption class
 * specific for Android API version 23 or less.
 *
 */
class LegacyAESEncryptor implements IAESEncryptor {

    private static final String TAG = "LegacyAESEncryptor";

    /**
     * Looked up by name in Cipher.getInstance. If no installed provider offers it, both methods
     * log the error and return null.
     */
    private static final String AES_ALGO = "PBEWITHSHA256AND128BITAES-CBC-BC";


    /**
     * Encrypting string using AES function
     *
     * @param strToEncrypt Target string for encryption
     * @param secret       Password for encryption
     * @return AES encrypted string
     */
    @Override
    public String aesEncrypt(String strToEncrypt, String secret) {
        String result = null;
        try {
            final byte[] keyValue = Base64.decode(getAesKey(secret), Base64.NO_WRAP);
            final SecretKey key = new SecretKeySpec(keyValue, "AES");

            final Cipher cipher = Cipher.getInstance(AES_ALGO);
            // Decryption builds the same all-zero IV, and it must match for the first block to
            // decrypt correctly.
            cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(new byte[16]));
            final byte[] encVal = cipher.doFinal(strToEncrypt.getBytes("UTF-8"));
            result = Base64.encodeToString(encVal, Base64.NO_WRAP);
        } catch (IOException | GeneralSecurityException ex) {
            Log.w(TAG, "Error during AES encrypting", ex);
        }

        return result;
    }

    /**
     * Decrypting string using AES function
     *
     * @param strToDecrypt Target string for decryption
     * @param secret       Password for decryption
     * @return decrypted string
     */
    @Override
    public String aesDecrypt(String strToDecrypt, String secret) {
        String result = null;
        try {
            final byte[] keyValue = Base64.decode(getAesKey(secret), Base64.NO_WRAP);
            final SecretKey key = new SecretKeySpec(keyValue, "AES");

            final Cipher cipher = Cipher.getInstance(AES_ALGO);
            cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(new byte[16]));
            // The Base64 input must have no line wrapping. A malformed string makes Base64.decode
            // throw IllegalArgumentException, which is not caught here.
            final byte[] dataB = Base64.decode(strToDecrypt, Base64.NO_WRAP);
            final byte[] decVal = cipher.doFinal(dataB);
            result = new String(decVal);
        } catch (GeneralSecurityException ex) {
            Log.w(TAG, "Error during AES decrypting", ex);
        }

        return result;
    }

    /**
     * Encryption and decryption both need identical output for identical passwords, so changing
     * the hash or the charset makes existing ciphertext unreadable.
     */
    private static String getAesKey(String password) {
        String result = null;
        try {
            final MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] hash = digest.digest(password.getBytes("UTF-8"));
            result = Base64.encodeToString(hash, Base64.NO_WRAP);
        } catch (IOException | NoSuchAlgorithmException ex) {
            Log.w(TAG, "Error during getting AES key for password.", ex);
        }
        return result;
    }

}
