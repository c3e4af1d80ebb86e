/*
 * Wraps the Facebook SDK session for the app behind one shared instance. login() picks up or
 * builds the active session and drives it through read and then publish permission requests via an
 * AppSessionStatusCallback. publishVideo() uploads a note's video with its macro-expanded title
 * and body, and logout() closes the session and clears the login preferences. Session tokens also
 * persist in a file under the app's data directory: saveSession writes the SDK's saved bytes
 * there, restoreFacebookSession reads them back, and logout deletes the file. isLoggedIn requires
 * both an active session and the Facebook-login preference flag.
 */
package com.ralrino.ivy.facebook;

import android.content.Context;
import android.os.Bundle;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionLoginBehavior;
import com.facebook.SessionState;
import com.ralrino.ivy.IvyApp;
import com.ralrino.ivy.Login;
import com.ralrino.ivy.data.NoteEntity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import org.apache.log4j.Logger;

public class FBFacade {
	// --- Constants -----------------------------------------------------------

	private static final String SESSION_BUNDLE_SAVE_KEY = "com.facebook.sdk.Session.saveSessionKey";

	// --- Fields --------------------------------------------------------------

	private static final Logger LOGGER = Logger.getLogger(FBFacade.class);
	/**
	 * Created eagerly at class load, so the null check in isLoggedIn is not reached once the class
	 * is initialised.
	 */
	private static final FBFacade INSTANCE = new FBFacade();

	/**
	 * Sent with every openForRead request made by requestReadPermissions.
	 */
	private static final List<String> READ_PERMISSIONS = Arrays.asList("read_stream", "user_actions.video");

	/**
	 * hasAllPublishPermissions requires every one of these three names to be granted.
	 */
	private static final List<String> PUBLISH_PERMISSIONS = Arrays.asList("publish_actions", "publish_stream", "video_upload");

	private MacrosHandler macrosHandler;

	// --- Properties ----------------------------------------------------------

	public static FBFacade getInstance() {
		return INSTANCE;
	}

	public static boolean isLoggedIn() {
		if (INSTANCE == null) {
			LOGGER.debug("INSTANCE is null");
			return false;
		}
		return INSTANCE.isLoggedInFacebook();
	}

	/**
	 * Created on first use; MacrosHandler reads string resources in its field initialisers, so
	 * this defers that until the first publish.
	 */
	private MacrosHandler getMacrosHandler() {
		if (macrosHandler == null) {
			macrosHandler = new MacrosHandler();
		}
		return macrosHandler;
	}

	// --- Methods -------------------------------------------------------------

	// --- Public --------------------------------------------------------------

	public void logout() {
		LOGGER.debug("logout from Facebook");
		Session session = Session.getActiveSession();
		// With no active session nothing is cleared: the session file and the login preferences
		// stay as they were.
		if (session == null) {
			LOGGER.debug("facebook session is null");
		} else {
			LOGGER.debug("session " + session.isClosed());
			if (!session.isClosed()) {
				LOGGER.debug("closing and clear token information");
				session.closeAndClearTokenInformation();
			}
			LOGGER.debug("set active session to null");
			// The file is deleted before the active session is cleared, so a later
			// restoreFacebookSession finds nothing to restore.
			removeSessionFile();
			Session.setActiveSession(null);
			IvyApp.getInstance().getPreferences().saveIsFacebookLogin(false);
			IvyApp.getInstance().getPreferences().saveFBUserName(null);

		}
	}

	/**
	 * A new status callback is made on each call. Without an active session it tries
	 * savedInstanceState, then a new Session, and makes it active before requesting permissions.
	 * With an existing session it acts on the current state.
	 */
	public void login(Login activity, Bundle savedInstanceState) {
		AppSessionStatusCallback callback = new AppSessionStatusCallback(this, activity);
		LOGGER.debug("LOGIN!!!!!");
		Session facebookSession = Session.getActiveSession();
		if (facebookSession == null) {
			LOGGER.debug("session state is NULL");
			if (savedInstanceState != null) {
				LOGGER.debug("restore session");
				facebookSession = Session.restoreSession(activity, null, callback, savedInstanceState);
			}
			if (facebookSession == null) {
				LOGGER.debug("create new session");
				facebookSession = new Session(activity);
			}
			LOGGER.debug("set active session");
			Session.setActiveSession(facebookSession);
			LOGGER.debug("new session state: " + facebookSession.getState().name() + " permissions= "
					+ Arrays.toString(facebookSession.getPermissions().toArray(new String[0])));
			// CREATED_TOKEN_LOADED, or CREATED with no permissions, opens for read first. CREATED
			// with some but not all publish permissions opens for publish. CREATED with all of
			// them requests nothing.
			if (facebookSession.getState().equals(SessionState.CREATED_TOKEN_LOADED)) {
				requestReadPermissions(callback, facebookSession);
			} else if (facebookSession.getState().equals(SessionState.CREATED)) {
				if (facebookSession.getPermissions().isEmpty()) {
					requestReadPermissions(callback, facebookSession);
				} else if (!hasAllPublishPermissions(facebookSession.getPermissions())) {
					requestPublishPermissions(callback, facebookSession);
				}
			}
		} else {
			LOGGER.debug("session exists!!! state= " + facebookSession.getState().name() + " permissions= "
					+ Arrays.toString(facebookSession.getPermissions().toArray(new String[0])));
			// States not listed, for example CLOSED or OPENING, fall through with no request and
			// no callback.
			switch (facebookSession.getState()) {
			case CREATED_TOKEN_LOADED:
				requestReadPermissions(callback, facebookSession);
				break;
			case OPENED:
			case OPENED_TOKEN_UPDATED:
				if (hasAllPublishPermissions(facebookSession.getPermissions())) {
					callback.next(facebookSession);
				} else {
					requestPublishPermissions(callback, facebookSession);
				}
				break;
			}
		}
	}

	// --- Package protected ---------------------------------------------------

	boolean hasAllPublishPermissions(List<String> permissions) {
		// Example: ["publish_actions","publish_stream"] gives false because video_upload is
		// missing; extra permissions are ignored.
		for (String each : PUBLISH_PERMISSIONS) {
			if (!permissions.contains(each)) {
				return false;
			}
		}
		return true;
	}

	void requestReadPermissions(AppSessionStatusCallback statusCallback, Session facebookSession) {
		// Set before opening, so any failure reported to the callback's fail dialog carries READ.
		statusCallback.setRequestType(RequestType.READ);
		LOGGER.debug("open session for read.");
		Session.OpenRequest openRequestForRead = new Session.OpenRequest(statusCallback.getLogin());
		openRequestForRead.setPermissions(READ_PERMISSIONS);
		openRequestForRead.setLoginBehavior(SessionLoginBehavior.SSO_WITH_FALLBACK);
		openRequestForRead.setCallback(statusCallback);
		facebookSession.openForRead(openRequestForRead);
	}

	void requestPublishPermissions(AppSessionStatusCallback statusCallback, Session facebookSession) {
		// Not-yet-open sessions are opened directly for publish, while open sessions get a
		// new-permissions request. Other states are only logged, and any Throwable is rethrown
		// wrapped in a RuntimeException.
		statusCallback.setRequestType(RequestType.PUBLISH);
		try {
			LOGGER.debug("need publish permissions.");
			switch (facebookSession.getState()) {
			case CREATED:
			case CREATED_TOKEN_LOADED: {
				Session.OpenRequest openRequestForPublish = new Session.OpenRequest(statusCallback.getLogin());
				openRequestForPublish.setPermissions(PUBLISH_PERMISSIONS);
				openRequestForPublish.setLoginBehavior(SessionLoginBehavior.SSO_WITH_FALLBACK);
				openRequestForPublish.setCallback(statusCallback);
				facebookSession.openForPublish(openRequestForPublish);
				break;
			}
			case OPENED:
			case OPENED_TOKEN_UPDATED: {
				Session.NewPermissionsRequest newPermissionsRequest = new Session.NewPermissionsRequest(statusCallback.getLogin(), PUBLISH_PERMISSIONS);
				newPermissionsRequest.setLoginBehavior(SessionLoginBehavior.SSO_WITH_FALLBACK);
				newPermissionsRequest.setCallback(statusCallback);
				facebookSession.requestNewPublishPermissions(newPermissionsRequest);
				break;
			}
			default: {
				LOGGER.debug("state " + facebookSession.getState().name() + " wasn't handled.");
			}
			}
		} catch (Throwable e) {
			throw new RuntimeException("IVY we can not get publish permissions :(", e);
		}
	}

	// --- Private -------------------------------------------------------------

	private boolean isLoggedInFacebook() {
		LOGGER.debug("session " + Session.getActiveSession() + " login: " + IvyApp.getInstance().getPreferences().isFacebookLogin());
		// Both checks must pass: an active session alone, with the preference flag false, counts
		// as logged out.
		return Session.getActiveSession() != null && IvyApp.getInstance().getPreferences().isFacebookLogin();
	}

	/**
	 * Fails fast through the callback when there is no session or no login flag. Otherwise it
	 * expands macros in the note, builds the upload request, adds title and description, and sends
	 * it asynchronously. The callback fires from the response.
	 */
	public void publishVideo(final NoteEntity note, final Callback callback) {
		Session session = Session.getActiveSession();
		if (session == null) {
			LOGGER.debug("can't start upload now: active session = null");
			callback.onFail(new IllegalStateException("no active Facebook session"));
		} else if (!IvyApp.getInstance().getPreferences().isFacebookLogin()) {
			LOGGER.debug("can't start upload now: Not login in Facebook");
			callback.onFail(new IllegalStateException("not logged in to Facebook"));
		} else {
			// A missing address is only logged; the upload still proceeds, and MacrosHandler then
			// drops the address phrase.
			if (note.getAddress() == null) {
				LOGGER.error("note _" + note.getId() + ": LOCATION IS NULL!!!!");
			}
			LOGGER.debug("prepare note _" + note.getId() + " for publising. title [" + note.getTitle() + "]");
			// Rewrites the note's body and title in place, which must happen before they are read
			// into the request parameters below.
			getMacrosHandler().handle(note);
			Request request = null;
			try {
				request = Request.newUploadVideoRequest(session, note.getVideoFile(), new Request.Callback() {

					@Override
					public void onCompleted(Response response) {
						try {
							LOGGER.debug("response for publishing note _" + note.getId() + " was received: " + response);
						} catch (Throwable ex) {

						}
						// A response error is reported by wrapping the SDK error's exception; the
						// diagnostic logging above it is guarded so it cannot stop onFail.
						if (response.getError() == null) {
							callback.onSuccess();
						} else {
							try {
								IvyApp.log("should notify user: " + response.getError().shouldNotifyUser() + " message: "
										+ response.getError().getUserActionMessageId());
							} catch (Throwable ex) {
								IvyApp.log(ex);
							}
							callback.onFail(new RuntimeException(response.getError().getException()));
						}
					}
				});
			} catch (FileNotFoundException e) {
				IvyApp.log(e);
				callback.onFail(e);
				// Returning here means request is non-null whenever the parameter copy below runs.
				return;
			}
			// Copies the upload request's existing parameters, adds title and description, and
			// sets the copy back on the request.
			Bundle b = new Bundle(request.getParameters());
			b.putString("title", note.getTitle());
			b.putString("description", note.getBody());
			request.setParameters(b);
			Request.executeBatchAsync(request);
			LOGGER.debug("request for publishing note _" + note.getId() + " was sent.");
		}
	}

	private String getFileName() {
		// Fixed path inside the app's package data directory, shared by save, restore and remove.
		return "/data/data/com.ralrino.ivy/" + ".facebook";
	}

	public void removeSessionFile() {
		File sessionFile = new File(getFileName());
		if (sessionFile.exists()) {
			// The result of delete is ignored, and the log below runs whether or not a file
			// existed.
			sessionFile.delete();
		}
		LOGGER.debug("Session file was removed.");
	}

	/**
	 * save facebook session in a file
	 */
	public void saveSession(Session session) {
		LOGGER.debug("Starting saving facebook session...");

		// The old file is removed first, so if Session.saveSession throws, no session file
		// remains.
		removeSessionFile();

		Bundle bundle = new Bundle();
		try {
			Session.saveSession(session, bundle);
		} catch (Throwable e) {
			IvyApp.log(e);
			return;
		}
		LOGGER.debug("Saved to bundle.");

		FileOutputStream outputStream = null;
		try {
			outputStream = new FileOutputStream(getFileName());
			// Only the bytes stored under SESSION_BUNDLE_SAVE_KEY are written;
			// restoreFacebookSession rebuilds a bundle holding just that key.
			outputStream.write(bundle.getByteArray(SESSION_BUNDLE_SAVE_KEY));
		} catch (IOException e) {
			IvyApp.log(e);
		} catch (Throwable e) {
            IvyApp.log(e);
        } finally {
			if (outputStream != null) {
				try {
					outputStream.close();
				} catch (IOException e) {
					IvyApp.log(e);
				}
			}
		}
		LOGGER.debug("Session was saved in file.");
	}

	public void restoreFacebookSession(Context context) {
		Bundle bundle = new Bundle();
		File sessionFile = new File(getFileName());
		if (sessionFile.exists()) {
			FileInputStream inputStream = null;
			try {
				// The buffer is sized to the file length and filled by a single read call.
				byte[] buffer = new byte[(int) sessionFile.length()];
				inputStream = new FileInputStream(getFileName());
				inputStream.read(buffer);
				bundle.putByteArray(SESSION_BUNDLE_SAVE_KEY, buffer);
			} catch (IOException e) {
				IvyApp.log(e);
			} finally {
				if (inputStream != null) {
					try {
						inputStream.close();
					} catch (IOException e) {
						IvyApp.log(e);
					}
				}
			}
			// Runs whenever the file exists, after the stream has been closed.
			restore(context, bundle);
		}
	}

	private Session restore(Context context, Bundle savedInstanceState) {
		Session session = Session.getActiveSession();
		// An already active session is returned unchanged and the saved bundle is not used.
		if (session == null) {
			session = Session.restoreSession(context, null, new Session.StatusCallback() {

				@Override
				public void call(Session session, SessionState state, Exception exception) {
					LOGGER.debug("restored session status: " + state);
				}
			}, savedInstanceState);
			LOGGER.debug("restored session: " + session);
			// The restored session becomes the active one, which isLoggedIn and publishVideo rely
			// on.
			Session.setActiveSession(session);
		}

		return session;
	}
}
