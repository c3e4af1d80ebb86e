/*
 * Stand-in for the Facebook Android SDK 3 (Facebook's sign-in and Graph server can't be had
 * here): the session states that the app names.
 */
package com.facebook;

/**
 * Lacks the SDK's isOpened and isClosed.
 */
public enum SessionState {
    CREATED,
    CREATED_TOKEN_LOADED,
    OPENING,
    OPENED,
    OPENED_TOKEN_UPDATED,
    CLOSED_LOGIN_FAILED,
    CLOSED
}
