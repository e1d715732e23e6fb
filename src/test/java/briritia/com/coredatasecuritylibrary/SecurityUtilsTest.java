/*
 * Checks that SecurityUtils encrypts with AES in CBC mode, using a SHA-256-derived key and an
 * all-zero IV, by decrypting its output independently with the JCE. It also checks that the round
 * trip through aesDecrypt holds and that its MD5 helper returns lowercase hex.
 */
package briritia.com.coredatasecuritylibrary;

import static org.junit.Assert.assertEquals;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SecurityUtilsTest {

    @Test
    public void aesPayloadIsCbcWithSha256KeyAndZeroIvAndRoundTrips() throws Exception {
        String body = "{\"AccessToken\":\"abc\",\"Expiration\":3600}";
        // The second argument acts as the password: the independent decryption below hashes it
        // with SHA-256 to get the 32-byte AES key.
        String encrypted = SecurityUtils.aesEncrypt(body, "nonce-1");

        // What the server side decrypts with: AES/CBC/PKCS5, key SHA-256(password), IV of 16 zero bytes.
        byte[] key = MessageDigest.getInstance("SHA-256").digest("nonce-1".getBytes(StandardCharsets.UTF_8));
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(new byte[16]));
        // Decoding with the basic java.util.Base64 decoder also fixes the output encoding as
        // standard Base64, since that decoder rejects line breaks.
        assertEquals(body, new String(cipher.doFinal(Base64.getDecoder().decode(encrypted)), StandardCharsets.UTF_8));

        assertEquals(body, SecurityUtils.aesDecrypt(encrypted, "nonce-1"));
    }

    @Test
    public void md5IsLowerCaseHex() {
        // The expected value is the well-known MD5 digest of "abc", written as 32 lowercase hex
        // digits.
        assertEquals("900150983cd24fb0d6963f7d28e17f72", SecurityUtils.md5("abc"));
    }
}
