// Stands in for the ArcGIS Runtime SDK for Android: the account a secured service is reached with.
package com.esri.core.io;

import java.io.Serializable;

public class UserCredentials implements Serializable {

    private static final long serialVersionUID = 1L;

    public enum AuthenticationType { TOKEN }

    private String userName;
    private String password;
    private String tokenServiceUrl;
    private boolean sslRequired;

    /** Token is the only authentication here: Http gets a token for credentials with an account. */
    public void setAuthenticationType(AuthenticationType type) {
    }

    public void setUserAccount(String userName, String password) {
        this.userName = userName;
        this.password = password;
    }

    public String getUserName() {
        return userName;
    }

    public String getPassword() {
        return password;
    }

    public String getTokenServiceUrl() {
        return tokenServiceUrl;
    }

    public void setTokenServiceUrl(String url) {
        this.tokenServiceUrl = url;
    }

    /** The referer tokens are bound to: none, the app never sets one. */
    public String getReferer() {
        return null;
    }

    public boolean isSSLRequired() {
        return sslRequired;
    }

    public void setSSLRequired(boolean required) {
        this.sslRequired = required;
    }
}
