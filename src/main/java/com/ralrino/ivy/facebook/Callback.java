/*
 * Receives success, or failure with its exception, of an asynchronous operation such as
 * publishVideo.
 */
package com.ralrino.ivy.facebook;

public interface Callback {
	void onSuccess();

	void onFail(Exception e);
}
