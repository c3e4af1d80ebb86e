/*
 * Stand-in for the Facebook Android SDK 3 (Facebook's sign-in and Graph server can't be had
 * here): why a request failed.
 */
package com.facebook;

public class FacebookRequestError {

    private final Exception exception;
    private final boolean shouldNotifyUser;

    FacebookRequestError(Exception exception, boolean shouldNotifyUser) {
        this.exception = exception;
        this.shouldNotifyUser = shouldNotifyUser;
    }

    public Exception getException() {
        return exception;
    }

    /** True when the user has to sign in again or grant a permission. */
    public boolean shouldNotifyUser() {
        return shouldNotifyUser;
    }

    /** No message resource is offered to the user. */
    public int getUserActionMessageId() {
        return 0;
    }

    @Override
    public String toString() {
        return "FacebookRequestError: " + exception;
    }
}
