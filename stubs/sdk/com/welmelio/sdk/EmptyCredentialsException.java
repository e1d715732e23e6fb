// Stand-in for the Welmelio SDK's EmptyCredentialsException (com.welmelio.sdk): Welmelio.login was
// given credentials with no value in them.
package com.welmelio.sdk;

public class EmptyCredentialsException extends Exception {

    public EmptyCredentialsException(String message) {
        super(message);
    }
}
