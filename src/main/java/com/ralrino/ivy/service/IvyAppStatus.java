/*
 * Lists three app states: NO_INTERNET, NOT_AUTHORIZED and OK.
 */
package com.ralrino.ivy.service;

public enum IvyAppStatus {
    NO_INTERNET,
    NOT_AUTHORIZED,
    OK
}
