/*
 * Stand-in for the Facebook Android SDK 3 (Facebook's sign-in and Graph server can't be had
 * here): the answer to a request.
 */
package com.facebook;

public class Response {

    private final FacebookRequestError error;

    Response(FacebookRequestError error) {
        this.error = error;
    }

    /** Null when the request succeeded. */
    public FacebookRequestError getError() {
        return error;
    }

    @Override
    public String toString() {
        return "Response: " + (error == null ? "OK" : error);
    }
}
