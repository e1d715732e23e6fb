/*
 * Serializable copy of token login details that converts to and from the mapping library's
 * UserCredentials, so the details can be stored and rebuilt later.
 */
package com.briritia.neotreksgrid.tslayers;

import com.esri.core.io.UserCredentials;

import java.io.Serializable;

import org.codehaus.jackson.annotate.JsonIgnore;

public class TSCredentials implements Serializable {

    private static final long serialVersionUID = 4333626301487892159L;


    public String userName;
    public String password;
    public String tokenServiceUrl;
    public boolean requiresSSL;

    public TSCredentials() {

    }

    /**
     * Copies the four fields; a null argument throws NullPointerException.
     */
    public TSCredentials(UserCredentials credentials) {
        this.userName = credentials.getUserName();
        this.password = credentials.getPassword();
        this.tokenServiceUrl = credentials.getTokenServiceUrl();
        this.requiresSSL = credentials.isSSLRequired();
    }

    /**
     * Tells Jackson to ignore this method during JSON mapping.
     */
    @JsonIgnore
    public UserCredentials toCredentials() {
        UserCredentials cred = new UserCredentials();
        // Always builds token authentication, because no other authentication type is stored.
        cred.setAuthenticationType(UserCredentials.AuthenticationType.TOKEN);
        cred.setSSLRequired(this.requiresSSL);
        cred.setTokenServiceUrl(this.tokenServiceUrl);
        cred.setUserAccount(this.userName, this.password);
        return cred;
    }
}
