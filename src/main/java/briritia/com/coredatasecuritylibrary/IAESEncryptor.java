package briritia.com.coredatasecuritylibrary;

public interface IAESEncryptor {

    /**
     * Encrypting string using AES function
     *
     * @param strToEncrypt Target string for encryption
     * @param secret       Password for encryption
     * @return AES encrypted string
     */
    String aesEncrypt(String strToEncrypt, String secret);

    /**
     * Decrypting string using AES function
     *
     * @param strToDecrypt Target string for decryption
     * @param secret       Password for decryption
     * @return decrypted string
     */
    String aesDecrypt(String strToDecrypt, String secret);

}
