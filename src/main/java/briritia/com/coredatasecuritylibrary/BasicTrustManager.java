/*
 * Decides whether a server certificate chain is accepted. With a thumbprint set, it first checks
 * that each certificate is signed by the next one in the chain. It then accepts the chain only if
 * the thumbprint of some certificate, as given by SecurityUtils, is in the set. Without a set, it
 * hands the chain to the platform's default X509 trust manager.
 */
package briritia.com.coredatasecuritylibrary;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Set;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

@SuppressWarnings("deprecation")
class BasicTrustManager implements X509TrustManager {

    private final Set<String> trustedThumbprints;

    public BasicTrustManager(Set<String> trustedThumbprints) {
        this.trustedThumbprints = trustedThumbprints;
    }

    public void checkClientTrusted(java.security.cert.X509Certificate[] chain, String authType) throws CertificateException {
    }

    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        if (trustedThumbprints != null) {
            // Each certificate is verified against the key of the one after it. In a
            // three-certificate chain, 0 is checked with 1 and 1 with 2; a one-certificate chain
            // skips the loop.
            for (int i = 0; i + 1 < chain.length; i++) {
                try {
                    chain[i].verify(chain[i + 1].getPublicKey());
                } catch (GeneralSecurityException ex) {
                    throw new CertificateException(ex);
                }
            }
            final Iterable<String> serverThumbprints = SecurityUtils.getThumbPrints(chain);
            for (String tp : serverThumbprints) {
                if (trustedThumbprints.contains(tp)) {
                    return;
                }
            }
            // Reached when no thumbprint matches, which always happens with an empty trusted set.
            throw new CertificateException("no valid certificate");
        }
        platformTrustManager().checkServerTrusted(chain, authType);
    }

    private static X509TrustManager platformTrustManager() throws CertificateException {
        try {
            final TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory use the system's default trust store. A new
            // factory is built on every call.
            factory.init((KeyStore) null);
            for (TrustManager tm : factory.getTrustManagers()) {
                if (tm instanceof X509TrustManager) {
                    return (X509TrustManager) tm;
                }
            }
        } catch (GeneralSecurityException ex) {
            throw new CertificateException(ex);
        }
        throw new CertificateException("no default trust manager");
    }

    public java.security.cert.X509Certificate[] getAcceptedIssuers() {
        return new java.security.cert.X509Certificate[0];
    }
}
