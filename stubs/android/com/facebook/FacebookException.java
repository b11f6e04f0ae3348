/*
 * Stand-in for the Facebook SDK (a sign-in service that cannot be reached here): the error a
 * login can report (the stand-in never reports one).
 */
package com.facebook;

public class FacebookException extends RuntimeException {

    public FacebookException(String message) {
        super(message);
    }
}
