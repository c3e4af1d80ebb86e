/*
 * Stand-in for the Facebook Android SDK 3 Session (Facebook's sign-in can't be had here).
 * Signing in (open for read or publish, new publish permissions) signs in the account named by
 * the system property "facebook.user" and grants the permissions asked for, less those listed
 * (comma-separated) in "facebook.denied"; with no account named the login fails. State changes
 * reach the callbacks on the main looper.
 */
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class Session {

    private static final String SAVE_KEY = "com.facebook.sdk.Session.saveSessionKey";
    private static final long TOKEN_LIFETIME = 60L * 24 * 60 * 60 * 1000;
    private static Session activeSession;

    private final List<StatusCallback> callbacks = new ArrayList<StatusCallback>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private SessionState state = SessionState.CREATED;
    private String user;
    private ArrayList<String> permissions = new ArrayList<String>();
    private Date expirationDate;

    public interface StatusCallback {
        void call(Session session, SessionState state, Exception exception);
    }

    public static class OpenRequest {
        private List<String> permissions = Collections.emptyList();
        private StatusCallback callback;

        public OpenRequest(Activity activity) {
        }

        public void setPermissions(List<String> permissions) {
            this.permissions = permissions;
        }

        /**
         * Ignored here; the SDK uses it to choose how the login runs.
         */
        public void setLoginBehavior(SessionLoginBehavior loginBehavior) {
        }

        public void setCallback(StatusCallback callback) {
            this.callback = callback;
        }
    }

    public static class NewPermissionsRequest extends OpenRequest {

        public NewPermissionsRequest(Activity activity, List<String> permissions) {
            super(activity);
            setPermissions(permissions);
        }
    }

    public Session(Context context) {
    }

    public static Session getActiveSession() {
        return activeSession;
    }

    public static void setActiveSession(Session session) {
        activeSession = session;
    }

    public static void saveSession(Session session, Bundle bundle) {
        if (session == null) {
            return;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            ObjectOutputStream out = new ObjectOutputStream(bytes);
            out.writeObject(new Object[] { session.state, session.user, session.permissions, session.expirationDate });
            out.close();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        bundle.putByteArray(SAVE_KEY, bytes.toByteArray());
    }

    /**
     * Answers null when the bundle holds no readable session.
     */
    @SuppressWarnings("unchecked")
    public static Session restoreSession(Context context, Object tokenCachingStrategy, StatusCallback callback, Bundle bundle) {
        byte[] saved = bundle.getByteArray(SAVE_KEY);
        if (saved == null) {
            return null;
        }
        Session session = new Session(context);
        try {
            Object[] fields = (Object[]) new ObjectInputStream(new ByteArrayInputStream(saved)).readObject();
            session.state = (SessionState) fields[0];
            session.user = (String) fields[1];
            session.permissions = (ArrayList<String>) fields[2];
            session.expirationDate = (Date) fields[3];
        } catch (Exception e) {
            return null;
        }
        session.addCallback(callback);
        return session;
    }

    public SessionState getState() {
        return state;
    }

    public List<String> getPermissions() {
        return Collections.unmodifiableList(new ArrayList<String>(permissions));
    }

    public boolean isClosed() {
        return state == SessionState.CLOSED || state == SessionState.CLOSED_LOGIN_FAILED;
    }

    public Date getExpirationDate() {
        return expirationDate;
    }

    public void openForRead(OpenRequest request) {
        addCallback(request.callback);
        change(SessionState.OPENING, null);
        signIn(request, SessionState.OPENED);
    }

    public void openForPublish(OpenRequest request) {
        openForRead(request);
    }

    /**
     * Signs in even when the session is not open; the SDK throws in that case.
     */
    public void requestNewPublishPermissions(NewPermissionsRequest request) {
        signIn(request, SessionState.OPENED_TOKEN_UPDATED);
    }

    public void closeAndClearTokenInformation() {
        user = null;
        permissions.clear();
        expirationDate = null;
        change(SessionState.CLOSED, null);
    }

    /**
     * The sign-in finishes without a login activity, so there is no result to take.
     */
    public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        return false;
    }

    boolean isOpened() {
        return state == SessionState.OPENED || state == SessionState.OPENED_TOKEN_UPDATED;
    }

    String getUser() {
        return user;
    }

    private void signIn(OpenRequest request, SessionState signedIn) {
        addCallback(request.callback);
        String account = System.getProperty("facebook.user");
        if (account == null || account.length() == 0) {
            change(SessionState.CLOSED_LOGIN_FAILED, new FacebookOperationCanceledException("no Facebook account to sign in"));
            return;
        }
        user = account;
        List<String> denied = Arrays.asList(System.getProperty("facebook.denied", "").split(","));
        for (String each : request.permissions) {
            if (!denied.contains(each) && !permissions.contains(each)) {
                permissions.add(each);
            }
        }
        expirationDate = new Date(System.currentTimeMillis() + TOKEN_LIFETIME);
        change(signedIn, null);
    }

    private void addCallback(StatusCallback callback) {
        if (callback != null && !callbacks.contains(callback)) {
            callbacks.add(callback);
        }
    }

    private void change(final SessionState newState, final Exception exception) {
        state = newState;
        final List<StatusCallback> targets = new ArrayList<StatusCallback>(callbacks);
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (StatusCallback each : targets) {
                    each.call(Session.this, newState, exception);
                }
            }
        });
    }
}
