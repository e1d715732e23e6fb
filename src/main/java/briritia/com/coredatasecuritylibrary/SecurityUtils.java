/*
 * Static helpers for the token client: lower-case hex digests (MD5, and SHA-1 certificate
 * thumbprints), loading pinned certificates from Android raw resources, reading HTTP bodies into
 * strings or bytes, parsing server timestamps, and RSA-OAEP encryption with a Base64 X.509 public
 * key. AES work is handed to the encryptor from AESEncryptorFactory. Several methods report
 * failures by printing the stack trace and returning null, an empty string or a partial set
 * instead of throwing.
 */
package briritia.com.coredatasecuritylibrary;

import android.content.Context;
import android.util.Base64;

import com.briritia.utils.Log;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.EncodedKeySpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.TimeZone;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public class SecurityUtils {

    /**
     * Transformation for rsaEncrypt: OAEP padding with SHA-1 and MGF1, with "BC" requested as the
     * provider.
     */
    private static final String RSA_ALGO = "RSA/NONE/OAEPWithSHA1AndMGF1Padding";

    /**
     * Two lower-case hex chars per byte. Byte 0xA7 (-89) gives "a7": masking with 0xf0 and
     * shifting by 4 yields 10, and masking with 0x0f yields 7, so negative bytes still index
     * correctly.
     */
    private static String hexify(byte[] bytes) {
        char[] hexDigits = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};
        StringBuffer buf = new StringBuffer(bytes.length * 2);

        for (int i = 0; i < bytes.length; ++i) {
            buf.append(hexDigits[(bytes[i] & 0xf0) >> 4]);
            buf.append(hexDigits[bytes[i] & 0x0f]);
        }

        return buf.toString();
    }

    public static Date getDateFromResponse(final String date){

        Date date1 = null;

        if(date != null) {
            try {

                final SimpleDateFormat ret = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssz");
                ret.setTimeZone(TimeZone.getTimeZone("GMT"));

                // All-digit input is taken as milliseconds since the epoch, e.g. "5000" means 5 s
                // after it.
                if(date.matches("^[0-9]+$")) {
                    long aa =  Long.parseLong(date);
                    date1 = new Date(aa);
                }
                else{
                    // Replaces each 'Z' with "GMT+00:00" so the z pattern can parse a UTC suffix,
                    // e.g. "...T10:00:00Z" becomes "...T10:00:00GMT+00:00". Unparsable text is
                    // logged and gives null, as does null input.
                    date1 = ret.parse(date.replace("Z", "GMT+00:00"));
                }
            } catch (ParseException e) {

                Log.e("Format", e.toString());
            }
        }

        return date1;
    }

    public static String getResponseString(InputStream inputStream) throws IOException{
        if(inputStream != null) {

            // readLine drops line terminators, so "a\nb" comes back as "ab"; bytes are decoded in
            // the platform default charset, and the stream is left open.
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
            StringBuilder responseString = new StringBuilder();
            String line = "";

            while ((line = reader.readLine()) != null) {
                responseString.append(line);
            }

            return responseString.toString();
        }

        return null;
    }

    /**
     * Copies in 1024-byte chunks until read returns -1, and leaves the stream open.
     */
    public static byte[] getResponseBytes(InputStream  inputStream) throws IOException{

        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        int maxSize = 1024;
        byte[] buffer = new byte[maxSize];

        int size;

        do{
            size = inputStream.read(buffer);

            if(size == -1){
                break;
            }

            byteArrayOutputStream.write(buffer, 0, size);
        }while(true);

        return byteArrayOutputStream.toByteArray();
    }

    /**
     * Returns the SHA-1 of the DER encoding as 40 lower-case hex chars, the same form
     * getCertificatesThumbprints stores.
     */
    public static String getThumbPrint(X509Certificate cert) throws NoSuchAlgorithmException, CertificateException {
        MessageDigest md = MessageDigest.getInstance("SHA-1");
        byte[] der = cert.getEncoded();
        md.update(der);
        byte[] digest = md.digest();
        return hexify(digest);
    }

    public static Set<String> getThumbPrints(X509Certificate[] certificates) throws CertificateException{
        Set<String> retVal = new HashSet<String>();

        if (certificates != null && certificates.length != 0) {
            // One try spans the whole loop, so the first failing certificate ends it and only
            // earlier thumbprints are returned.
            try {
                for(X509Certificate cert: certificates){
                    String certTP = getThumbPrint(cert);
                    if(certTP != null) {
                        retVal.add(certTP);
                    }
                }
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return retVal;
    }

    public static Set<String> getCertificatesThumbprints(final int[] validCertificateRawIds, final Context applicationContext){

        Set<String> retVal = null;

        // Null ids give null, while an empty array gives an empty set.
        if(validCertificateRawIds == null){
            retVal = null;
        }
        else {
            // load the valid certificates thumbprints
            retVal = new HashSet<String>();

            if(validCertificateRawIds != null && validCertificateRawIds.length > 0){

                for(int resId =0;resId < validCertificateRawIds.length;resId++ ) {
                    InputStream raw = null;
                    // Each resource has its own try, so an unreadable or invalid certificate is
                    // skipped and the rest still load; the stream is closed either way.
                    try{
                        raw = applicationContext.getResources().openRawResource(validCertificateRawIds[resId]);
                        CertificateFactory cf = CertificateFactory.getInstance("X.509");
                        X509Certificate origCert = (X509Certificate) cf.generateCertificate(raw);

                        final String thumbprint = SecurityUtils.getThumbPrint(origCert);
                        retVal.add(thumbprint);

                    } catch (CertificateException e) {
                        e.printStackTrace();
                    } catch (NoSuchAlgorithmException e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        if (raw != null) {
                            try {
                                raw.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
        }

        return retVal;
    }

    ///////////////////////////////////////////// Public Methods //////////////////////////////////////////////////////////

    public static final String md5(byte[] bytes) {
        // Stays empty only if MD5 is unavailable; otherwise the result is 32 lower-case hex chars.
        String s = "";

        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");

            digest.update(bytes);

            byte[] messageDigest = digest.digest();

            s = SecurityUtils.hexify(messageDigest);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        return s;
    }

    public static final String md5(String s) {
       // The string is encoded with the platform default charset.
       return SecurityUtils.md5(s.getBytes());
    }

    public static String rsaEncrypt(final String data, final String publicKey){
        try {

            // Any GeneralSecurityException, including a key spec that KeyFactory rejects, is
            // printed and yields null.
            final Cipher cipher = Cipher.getInstance(RSA_ALGO, "BC");
            cipher.init(Cipher.ENCRYPT_MODE, getPublicKey(publicKey));

            // The plaintext is encoded as UTF-8, and the ciphertext comes back as Base64 without
            // line breaks.
            return Base64.encodeToString(cipher.doFinal(data.getBytes("UTF-8")), Base64.NO_WRAP);

         } catch (IllegalBlockSizeException e) {
                e.printStackTrace();
         } catch (NoSuchPaddingException e) {
                e.printStackTrace();
         } catch (BadPaddingException e) {
               e.printStackTrace();
         } catch (NoSuchAlgorithmException e) {
               e.printStackTrace();
         } catch (NoSuchProviderException e) {
               e.printStackTrace();
         } catch (GeneralSecurityException e) {
               e.printStackTrace();
         }
         catch (UnsupportedEncodingException e) {
               e.printStackTrace();
         }

        return null;
    }

    private static PublicKey getPublicKey(final String publicKey) throws NoSuchAlgorithmException, InvalidKeySpecException {
        PublicKey pub = null;

        if(publicKey != null) {
            final KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            // The key must be Base64 of an X.509-encoded RSA public key; null input gives a null
            // key.
            final EncodedKeySpec publicSpec = new X509EncodedKeySpec(Base64.decode(publicKey, Base64.NO_WRAP));
            pub = keyFactory.generatePublic(publicSpec);
        }

        return pub;
    }

    public static String aesEncrypt(final String data, final String password){
        // Fetches an encryptor on each call and uses the password as given; SecurityApi passes its
        // cNonce.
        final IAESEncryptor encryptor = AESEncryptorFactory.getAESEncryptor();
        return  encryptor.aesEncrypt(data, password);
    }

    public static String aesDecrypt(final String data, final String password){
        final IAESEncryptor encryptor = AESEncryptorFactory.getAESEncryptor();
        return  encryptor.aesDecrypt(data, password);
    }
}
