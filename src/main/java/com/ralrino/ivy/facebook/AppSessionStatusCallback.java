/*
 * Handles Facebook session state changes during login on the Login activity. It shows a progress
 * dialog while the session opens and asks once for publish permissions when an opened session
 * lacks them. Once every publish permission is present, it fetches the current user and records
 * the login. The askedPublishPermissions flag carries state between successive call() invocations,
 * so a second opening without publish permissions shows the failure dialog instead of asking
 * again. FBFacade sets requestType before each open request and next() sets it to CHECK; it is
 * handed to showFailDialog.
 */
package com.ralrino.ivy.facebook;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;
import com.ralrino.ivy.IvyApp;
import com.ralrino.ivy.Login;

import java.util.Arrays;

import org.apache.log4j.Logger;

public class AppSessionStatusCallback implements Session.StatusCallback {
	private static final Logger LOGGER = Logger.getLogger(AppSessionStatusCallback.class);

	/**
	 * Reset on OPENING and CLOSED_LOGIN_FAILED and set true after a publish request is sent, so an
	 * OPENED state missing publish permissions is told apart as first or repeated.
	 */
	private boolean askedPublishPermissions = false;
	private final FBFacade facebookService;
	private RequestType requestType;
	private final Login context;

	public AppSessionStatusCallback(FBFacade facebookService, Login context) {
		this.context = context;
		this.facebookService = facebookService;
	}

	public RequestType getRequestType() {
		return requestType;
	}

	public void setRequestType(RequestType requestType) {
		this.requestType = requestType;
	}

	public Login getLogin() {
		return context;
	}

	/**
	 * Compares class names exactly, so a subclass of Login as context yields false.
	 */
	private boolean isLoginContext() {
		return context != null && context.getClass().getName().equals(Login.class.getName());
	}

	public void next(final Session session) {
		// When the context is exactly Login and there is no network, only the info dialog appears
		// and no user request is made.
		if (isLoginContext() && !getLogin().isNetworkAvailable()) {
			getLogin().showInfoDialog();
		} else {

			getLogin().getProgressDialog().show();
			requestType = RequestType.CHECK;
			LOGGER.debug("logged finished.");
			// The callback runs later. On a non-null user it records the login flag and name in
			// preferences, persists the session to a file through FBFacade, then opens settings.
			// On a null user it dismisses the progress dialog.
			Request.executeMeRequestAsync(session, new Request.GraphUserCallback() {

				@Override
				public void onCompleted(GraphUser user, Response response) {
					LOGGER.debug("user = " + user + " expire=" + session.getExpirationDate());
					if (user != null) {
						LOGGER.debug("IVY Login Success");
						LOGGER.debug("IVY User = " + user.getName());
						IvyApp.getInstance().getPreferences().saveIsFacebookLogin(true);
						IvyApp.getInstance().getPreferences().saveUserName(user.getName());
						FBFacade.getInstance().saveSession(session);
						getLogin().getProgressDialog().dismiss();
						getLogin().showSettings();
					} else {
						getLogin().getProgressDialog().dismiss();
						// isLoggedIn needs both an active session and the saved login flag, so
						// after an earlier successful login a null user shows no failure dialog.
						if (isLoginContext() && !FBFacade.isLoggedIn()) {
							getLogin().showFailDialog(requestType);
						}
						LOGGER.debug("Couldn't authorize");
					}
				}

			});
		}
	}

	@Override
	public void call(Session session, SessionState state, Exception exception) {
		IvyApp.log("state=" + state + " permissions=" + Arrays.toString(session.getPermissions().toArray(new String[0])));
		switch (state) {
		case OPENING:
			askedPublishPermissions = false;
			if (!getLogin().getProgressDialog().isShowing()) {
				getLogin().getProgressDialog().setMessage("Openning Facebook session...");
				getLogin().getProgressDialog().show();
			}
			break;
		case OPENED:
		case OPENED_TOKEN_UPDATED:
			// Example: the first OPENED after a read-only login requests publish and sets the
			// flag. A following OPENED_TOKEN_UPDATED with all three publish permissions reaches
			// next(). If they are still missing, the fail dialog is shown instead.
			if (!askedPublishPermissions && !facebookService.hasAllPublishPermissions(session.getPermissions())) {
				// this is the first time after login: user get's only read
				// permissions
				LOGGER.debug("has read permissions. So we'll ask publish permissions.");
				facebookService.requestPublishPermissions(this, session);
				// Set after the request call, so if requestPublishPermissions throws its wrapping
				// RuntimeException the flag stays false.
				askedPublishPermissions = true;
			} else if (askedPublishPermissions && !facebookService.hasAllPublishPermissions(session.getPermissions())) {
				// here, after the first call with the publish request,
				// permissions are still not granted, so user has to grant
				// publish permissions.
				LOGGER.debug("has read permissions and we asked publish permissions. So we'll wait.");
				getLogin().showFailDialog(requestType);
			} else {
				next(session);
			}
			break;
		case CLOSED_LOGIN_FAILED:
			context.resetSavedInstanceState();
			// Clearing the active session makes the next login() build or restore a fresh session
			// rather than reuse the failed one.
			Session.setActiveSession(null);
			askedPublishPermissions = false;
			getLogin().getProgressDialog().dismiss();
			getLogin().showFailDialog(requestType);
			LOGGER.debug("current session state: " + state.name());
			if (exception != null) {
				LOGGER.error("", exception);
			}

			break;
		case CLOSED:
			IvyApp.log("current session state: " + state.name());
			break;
		default:
			LOGGER.debug("current session state: " + state.name());
			break;
		}
	}
}
