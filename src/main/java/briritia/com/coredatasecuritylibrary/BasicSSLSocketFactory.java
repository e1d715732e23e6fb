package briritia.com.coredatasecuritylibrary;

import java.io.IOException;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.Set;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;

import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.protocol.HttpContext;

/**
 * HTTPS sockets whose server certificates BasicTrustManager checks: against the given thumbprints,
 * or against the platform trust store when there are none. Host names are checked by the verifier
 * set on the factory.
 */
@SuppressWarnings("deprecation")
class BasicSSLSocketFactory extends SSLSocketFactory {

    private final SSLContext sslContext = SSLContext.getInstance("TLS");

    public BasicSSLSocketFactory(KeyStore trustStore, Set<String> trustedThumbprints) throws GeneralSecurityException {
        super(trustStore);
        sslContext.init(null, new TrustManager[]{new BasicTrustManager(trustedThumbprints)}, null);
    }

    @Override
    public Socket createSocket() throws IOException {
        return sslContext.getSocketFactory().createSocket();
    }

    @Override
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
        SSLSocket sslSocket = (SSLSocket) sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
        getHostnameVerifier().verify(host, sslSocket);
        return sslSocket;
    }

    /**
     * Where newer HTTP client versions layer TLS over a connected socket.
     */
    public Socket createLayeredSocket(Socket socket, String host, int port, HttpContext context) throws IOException {
        return createSocket(socket, host, port, true);
    }
}
