/*
 * Stand-in for the Facebook Android SDK 3 (Facebook's sign-in and Graph server can't be had
 * here): a login that did not finish.
 */
package com.facebook;

public class FacebookOperationCanceledException extends RuntimeException {

    public FacebookOperationCanceledException(String message) {
        super(message);
    }
}
