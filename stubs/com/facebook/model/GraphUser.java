/*
 * Stand-in for the Facebook Android SDK 3 (Facebook's sign-in and Graph server can't be had
 * here): the signed-in user that the "me" request answers.
 */
package com.facebook.model;

/**
 * Only getName; the SDK's GraphUser has more.
 */
public interface GraphUser {

    String getName();
}
