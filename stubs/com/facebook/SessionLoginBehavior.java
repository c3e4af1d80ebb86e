/*
 * Stand-in for the Facebook Android SDK 3 (Facebook's sign-in and Graph server can't be had
 * here): how a login is shown; the stand-in signs in without a dialog whatever is asked.
 */
package com.facebook;

/**
 * Only one behavior here; the SDK has more.
 */
public enum SessionLoginBehavior {
    SSO_WITH_FALLBACK
}
