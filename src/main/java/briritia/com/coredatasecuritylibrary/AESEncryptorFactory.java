package briritia.com.coredatasecuritylibrary;

import android.os.Build;

/**
 * Factory class for creating AES encryptor proper to actual Android version
 */
class AESEncryptorFactory {
    private static IAESEncryptor deviceEncryptor;
    private static final Object SYNC = new Object();

    /**
     * Return proper AES encryptor
     * @return Device AES encryptor.
     */
    static IAESEncryptor getAESEncryptor() {
        if (deviceEncryptor == null) {
            synchronized (SYNC) {
                if (deviceEncryptor == null) {
                    deviceEncryptor = getAESEncryptorInternal();
                }
            }
        }
        return deviceEncryptor;
    }

    private static IAESEncryptor getAESEncryptorInternal() {
        return Build.VERSION.SDK_INT <= Build.VERSION_CODES.M
                // legacy AES encryptor
                ? new LegacyAESEncryptor()
                // default AES encryptor
                : new AESEncryptor();
    }
}
