/*
 * A sticky foreground service that keeps a status notification current and uploads stored notes to
 * Facebook one at a time. onCreate records the static instance, listens for location changes and
 * for screen and network broadcasts, and then shows the notification. onStartCommand routes two
 * custom actions to a notification refresh or to publishing. Publishing runs in a LockedAsyncTask:
 * it takes the first unpublished note that passes its checks, fills in its address, title and
 * body, marks it PUBLISHING and hands it to FBFacade. Each success callback starts the next note,
 * so uploads form a chain. Each location change is written onto every unpublished note.
 */
package com.ralrino.ivy.service;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.IBinder;
import android.os.PowerManager;

import com.facebook.Session;
import com.ralrino.ivy.IvyApp;
import com.ralrino.ivy.Login;
import com.ralrino.ivy.R;
import com.ralrino.ivy.Settings;
import com.ralrino.ivy.VideoSecond;
import com.ralrino.ivy.data.NoteEntity;
import com.ralrino.ivy.data.NoteStatus;
import com.ralrino.ivy.data.NotesStorage;
import com.ralrino.ivy.facebook.Callback;
import com.ralrino.ivy.facebook.FBFacade;
import com.ralrino.ivy.location.LocationChangedListener;
import com.ralrino.ivy.location.LocationManagerWrapper;
import com.ralrino.ivy.utils.ActivityUtil;
import com.ralrino.ivy.utils.UnCaughtException;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.List;

import org.apache.log4j.Logger;

public class UpdateService extends Service implements LocationChangedListener {

    public static final String ACTION_PHOTO_TAKEN = "action_photo_taken";
    public static final String ACTION_AUTH_EXPIRED = "auth_expired";
    public static final String UPDATE_NOTIFICATION_INTENT = "com.ralrino.ivy.custom.intent.action.UPDATE_NOTIFICATION";
    public static final String UPDATE_STATISTICS_INTENT = "com.ralrino.ivy.custom.intent.action.UPDATE_STATISTICS";
    public static final String UPLOAD_NOTES_INTENT = "com.ralrino.ivy.custom.intent.action.UPLOAD_NOTES";
    private final static Logger LOGGER = Logger.getLogger(UpdateService.class);
    private static final int NOTIFY_STARTED = 2;
    /**
     * Set in onCreate and cleared in onDestroy, so getInstance returns null before the service is
     * created and after it is destroyed.
     */
    private static UpdateService INSTANCE;
    /**
     * Static, so it outlives the service instance; prepareNotification reads it and resets it to
     * null after honouring a Login value once.
     */
    private static Class<? extends Activity> mActivityClass;
    private IvyApp mApp;
    private LocationManagerWrapper locationManagerWrapper;
    private NotesStorage noteDao;
    private BroadcastReceiver mScreenOnOffReceiver;
    private BroadcastReceiver mNetworkStateReceiver;

    public static UpdateService getInstance() {
        return INSTANCE;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Android redelivers a null intent when it restarts a sticky service, so a restart does
        // nothing beyond what onCreate already did.
        if (intent != null && intent.getAction() != null) {
            if (UPDATE_NOTIFICATION_INTENT.equals(intent.getAction())) {
                changeNotificationMessage();
            } else if (UPLOAD_NOTES_INTENT.equals(intent.getAction())) {
                publishNotes();
            } else {
                LOGGER.debug("skip action " + intent.getAction());
            }
        }

        return START_STICKY;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Installed first, so any later failure in onCreate or on any thread without its own
        // handler goes to UnCaughtException.
        Thread.setDefaultUncaughtExceptionHandler(new UnCaughtException(this));

        INSTANCE = this;

        LOGGER.debug("UpdateService.onCreate");

        locationManagerWrapper = new LocationManagerWrapper(this);
        locationManagerWrapper.addLocationChangedListener(this);


        mApp = (IvyApp) getApplication();
        noteDao = mApp.getDao();

        mScreenOnOffReceiver = new ScreenReceiver(this);
        registerReceiver(mScreenOnOffReceiver, ScreenReceiver.buildFilter());

        mNetworkStateReceiver = new NetworkReceiver();
        registerReceiver(mNetworkStateReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

        // The first call to startForeground puts the service in the foreground; later calls with
        // the same id only replace the notification.
        changeNotificationMessage();

        LOGGER.debug("facebook session: " + Session.getActiveSession());
    }

    public LocationManagerWrapper getLocationManager() {
        return locationManagerWrapper;
    }

    public void publishNotes() {
        LOGGER.debug("start publish notes");

        // The whole pass, including the network check and database query, runs inside
        // doInBackground rather than on the caller's thread.
        new LockedAsyncTask<Void, Void, Void>(this) {

            @Override
            protected Void doInBackground(Void... params) {
                publishNextNote();
                return null;
            }

        }.execute();
    }

    /**
     * Starts at most one upload per call. With unpublished ids [4, 7, 9], if 4 is not ready and 7
     * passes its checks, 7 is uploaded and 9 waits until 7's success callback calls this method
     * again.
     */
    private void publishNextNote() {
        if (isNetworkAvailable()) {
            List<Long> noteIds = noteDao.findAllNotPublished();
            LOGGER.debug("found " + noteIds.size() + " not-published notes");

            for (Long noteId : noteIds) {
                LOGGER.debug("publish note _" + noteId + ".");
                if (publishNote(noteId)) {
                    //only one note is published per pass
                    break;
                }
            }
        } else {
            LOGGER.debug("Network is not available");
        }
    }

    /**
     * Returns true as soon as the upload is handed off, not when it finishes; the outcome arrives
     * later through the Callback.
     */
    private boolean publishNote(final long id) {
        boolean isPublished = false;

        final NoteEntity each = noteDao.get(id);
        LOGGER.debug("publish note _" + id + ". status: " + each.getStatus() + ", location: " + each.getAddress());
        if (!each.isReadyForPublish()) {
            LOGGER.debug("SKIP note _" + id + ". It is not ready for publish.");
        } else if (!each.shouldTry()) {
            noteDao.increaseTries(each.getId());
            LOGGER.debug("SKIP note _" + id + ". It was " + each.getTries() + " try.");
        } else {
            isPublished = true;

            // Stored coordinates take precedence; the current device location is the fallback only
            // when the note has neither an address nor a location.
            if (!each.isAddressSet() && each.isLocationSet()) {
                noteDao.setAddress(id, locationManagerWrapper.toString(each.getLatitude(), each.getLongitude()));
            } else if (!each.isAddressSet()) {
                noteDao.setAddress(id, locationManagerWrapper.getCurrentLocationAsString());
            }

            boolean isDirty = false;
            // An empty or null title or body falls back to the saved notebook title or note text,
            // and the database is written only when one of them changed.
            if (each.getTitle() == null || each.getTitle().length() == 0) {
                each.setTitle(mApp.getPreferences().getSettings().getNbTitle());
                isDirty = true;
            }
            if (each.getBody() == null || each.getBody().length() == 0) {
                each.setBody(mApp.getPreferences().getSettings().getNoteText());
                isDirty = true;
            }
            if (isDirty) {
                noteDao.updateTitleAndBody(each.getId(), each.getTitle(), each.getBody());
            }

            noteDao.changeStatus(id, NoteStatus.PUBLISHING);

            // The upload outlives the locked task, so it holds its own wake lock until its answer.
            final PowerManager.WakeLock wakeLock = ((PowerManager) getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "IVY:upload.note");
            wakeLock.acquire();

            ActivityUtil.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    // Reloads the note so the upload sees the address, title and body written
                    // above, not the stale copy in each.
                    final NoteEntity note = noteDao.get(id);

                    FBFacade.getInstance().publishVideo(note, new Callback() {
                        @Override
                        public void onSuccess() {
                            IvyApp.log("note _" + id + " was published on facebook");
                            // On success the note is marked done and the next note is started
                            // directly from the callback. The statistics and notification are
                            // refreshed, and only then is the wake lock released.
                            noteDao.done(id);
                            publishNextNote();
                            updateStatistics();
                            wakeLock.release();
                        }

                        @Override
                        public void onFail(Exception e) {
                            IvyApp.log("note _" + id + " was NOT published on facebook");
                            IvyApp.log("note _" + id + ". status " + note.getStatus() + " count of tries " + note.getTries());
                            IvyApp.log(e);
                            StringWriter out = new StringWriter();
                            e.printStackTrace(new PrintWriter(out));

                            // The stack trace text is stored with the failed note. No next note is
                            // started here, so the chain resumes only on a later publishNotes
                            // call.
                            noteDao.failed(each.getId(), out.toString());
                            wakeLock.release();
                        }
                    });

                }
            });
        }
        return isPublished;
    }

    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        // Only a connected network counts, not one that is still connecting.
        return info != null && info.isConnected();
    }

    public void changeNotificationMessage() {
        startForeground(NOTIFY_STARTED, prepareNotification());
    }

    private Notification prepareNotification() {
        String msg;
        final Class<? extends Activity> clazz;
        // Checks run in priority order: no network first, then not logged in, and only then the
        // statistics message; the first two cases both open Login.
        if (!isNetworkAvailable()) {
            msg = getString(R.string.note_airplane);
            clazz = Login.class;
        } else if (!FBFacade.isLoggedIn()) {
            msg = getString(R.string.note_running_unauth);
            clazz = Login.class;
        } else {
            // After setCurrentClass(Login.class), exactly one notification opens Login; the field
            // is then cleared, so later ones open Settings.
            if (mActivityClass != null && mActivityClass.getName().equals(Login.class.getName())) {
                clazz = Login.class;
                mActivityClass = null;
            } else {
                clazz = Settings.class;
            }
            msg = mApp.getDao().getStatistic().getNotificationMessage();
        }

        LOGGER.debug("change notification on [" + msg + "]");
        final Notification notification = new Notification(R.drawable.notification, msg, System.currentTimeMillis());
        // FLAG_AUTO_CANCEL removes the notification from the shade when the user taps it.
        notification.flags = Notification.FLAG_AUTO_CANCEL;
        Intent notificationIntent = new Intent(this, clazz);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        final PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
        final String title = getString(R.string.notify_title);
        notification.setLatestEventInfo(getApplicationContext(), title, msg, contentIntent);
        return notification;
    }

    public Class<? extends Activity> getCurrentClass() {
        return mActivityClass;
    }

    public void setCurrentClass(final Class<? extends Activity> activity) {
        mActivityClass = activity;
    }

    @Override
    public void onChangeLocation(final Location location) {
        LOGGER.debug("change location on: " + location);
        final String address = locationManagerWrapper.toString(location);
        // Every unpublished note gets this latest location and address, overwriting whatever each
        // had before.
        final List<Long> noteIds = mApp.getDao().findAllNotPublished();
        for (Long noteId : noteIds) {
            mApp.getDao().setLocation(noteId, location, address);
        }
    }

    @SuppressLint("NewApi")
    @TargetApi(8)
    public void createNote() {
        LOGGER.debug("CREATE NEW NOTE");
        // The note is persisted first so it has an id. The locator is started and the recorder
        // launched with that id before the statistics are refreshed.
        final NoteEntity note = mApp.getPreferences().getSettings().newNote();
        mApp.getDao().createNote(note);
        LOGGER.debug("note _" + note.getId() + " was created");

        locationManagerWrapper.runLocator();

        recordVideo(note.getId());

        updateStatistics();
    }

    private void recordVideo(final long id) {
        Intent startRecordVideo = new Intent(this, VideoSecond.class);
        // FLAG_ACTIVITY_NEW_TASK is required to start an activity from a service context.
        startRecordVideo.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The note id travels to the recording screen under the extra key id_note_f.
        startRecordVideo.putExtra("id_note_f", id);
        startActivity(startRecordVideo);
    }

    private void updateStatistics() {
        final Intent intent = new Intent(UPDATE_STATISTICS_INTENT);
        sendBroadcast(intent);

        changeNotificationMessage();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void saveNote() {
        createNote();
    }

    /**
     * Tears down in order: app cleanup, both receivers, the foreground notification and location
     * updates. Then it clears INSTANCE and kills the app's own process.
     */
    @Override
    public void onDestroy() {
        LOGGER.debug("destroy timer");
        super.onDestroy();
        IvyApp.getInstance().cleanup();

        unregisterReceiver(mScreenOnOffReceiver);
        unregisterReceiver(mNetworkStateReceiver);

        stopForeground(true);

        locationManagerWrapper.cleanup();

        INSTANCE = null;
        android.os.Process.killProcess(android.os.Process.myPid());
        stopSelf();
    }
}
