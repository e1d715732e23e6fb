// Stand-in for the Welmelio SDK's IWelmelioUserCredentials (com.welmelio.sdk): the keys and values
// that identify a user at login; made by Welmelio.createUserCredentials.
package com.welmelio.sdk;

public interface IWelmelioUserCredentials {

    void add(String key, String value);
}
