/*
 * Marks the login step (read request, publish request or user check) passed to showFailDialog.
 */
package com.ralrino.ivy.facebook;

public enum RequestType {
	READ, PUBLISH, CHECK;
}
