/*
 * Checks TLS hostnames in two stages. The host must first equal, ignoring case, the host part of
 * the service URL given to the constructor, and must then pass the browser-compatible verifier.
 * With no service URL, only the second stage runs. The session form returns false on a mismatch,
 * while the socket, certificate and name-list forms throw SecurityException.
 */
package briritia.com.coredatasecuritylibrary;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;

import org.apache.http.conn.ssl.BrowserCompatHostnameVerifier;
import org.apache.http.conn.ssl.X509HostnameVerifier;

@SuppressWarnings("deprecation")
class BasicHostVerifier implements HostnameVerifier, X509HostnameVerifier {

    private static final X509HostnameVerifier STANDARD_VERIFIER = new BrowserCompatHostnameVerifier();

    private final String serviceUrl;

    public BasicHostVerifier(String serviceUrl) throws MalformedURLException {
        // Only the host is kept, so the scheme, port and path of the URL play no part. A malformed
        // URL makes the constructor throw.
        this.serviceUrl = (serviceUrl != null) ? new URL(serviceUrl).getHost() : null;
    }

    public boolean verify(String hostname, SSLSession sslSession) {
        // The check short-circuits, so the standard verifier is not consulted once the host
        // differs.
        return (serviceUrl == null || hostname.equalsIgnoreCase(serviceUrl)) && STANDARD_VERIFIER.verify(hostname, sslSession);
    }

    public void verify(String hostname, SSLSocket sslSocket) throws IOException {
        if (serviceUrl != null && !hostname.equalsIgnoreCase(serviceUrl)) {
            throw new SecurityException("unknown host " + hostname);
        }
        STANDARD_VERIFIER.verify(hostname, sslSocket);
    }

    public void verify(String hostname, X509Certificate x509Certificate) throws SSLException {
        if (serviceUrl != null && !hostname.equalsIgnoreCase(serviceUrl)) {
            throw new SecurityException("unknown host " + hostname);
        }
        STANDARD_VERIFIER.verify(hostname, x509Certificate);
    }

    public void verify(String hostname, String[] commonNames, String[] subjectAltNames) throws SSLException {
        if (serviceUrl != null && !hostname.equalsIgnoreCase(serviceUrl)) {
            throw new SecurityException("unknown host " + hostname);
        }
        STANDARD_VERIFIER.verify(hostname, commonNames, subjectAltNames);
    }
}
