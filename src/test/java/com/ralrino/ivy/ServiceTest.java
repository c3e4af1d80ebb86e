package com.ralrino.ivy;

import static com.ralrino.ivy.TestSupport.app;
import static com.ralrino.ivy.TestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.Resources;
import android.hardware.Camera;
import android.location.Address;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.os.PowerManager;
import android.telephony.TelephonyManager;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.facebook.Session;
import com.ralrino.ivy.data.NoteEntity;
import com.ralrino.ivy.data.NoteStatus;
import com.ralrino.ivy.data.SettingsHolder;
import com.ralrino.ivy.location.LocationManagerWrapper;
import com.ralrino.ivy.location.ManualGeocoder;
import com.ralrino.ivy.service.FileManager;
import com.ralrino.ivy.service.UpdateService;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSurfaceView;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ServiceTest.AnsweringGeocoder.class)
public class ServiceTest {

    /** The platform geocoder: answers one address, or throws what a test sets. */
    @Implements(Geocoder.class)
    public static class AnsweringGeocoder {
        static IOException failure;

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) throws IOException {
            if (failure != null) {
                throw failure;
            }
            Address address = new Address(Locale.US);
            address.setAddressLine(0, "1 Main St");
            address.setAddressLine(1, "Springfield");
            address.setLocality("Springfield");
            address.setCountryName("USA");
            return Arrays.asList(address);
        }
    }

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private ServiceController<UpdateService> service;

    @Before
    public void setUp() {
        TestSupport.reset();
        System.clearProperty("facebook.videos");
        AnsweringGeocoder.failure = null;
        SettingsHolder settings = new SettingsHolder();
        settings.setNoteTitle("Garden");
        settings.setNoteText("grew at #address# on #time#");
        app().getPreferences().saveSettings(settings);
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_480P, ShadowCamcorderProfile.createProfile(9, CamcorderProfile.QUALITY_480P,
                MediaRecorder.OutputFormat.MPEG_4, MediaRecorder.VideoEncoder.H264, 2000000, 30, 720, 480,
                MediaRecorder.AudioEncoder.AAC, 96000, 1, 44100));
    }

    private void start() {
        service = Robolectric.buildService(UpdateService.class).create();
    }

    private void startSignedIn() {
        TestSupport.signIn();
        start();
        shadowOf(app()).clearNextStartedActivities();
        shadowOf(app()).clearBroadcastIntents();
    }

    private static boolean broadcast(String action) {
        for (Intent each : shadowOf(app()).getBroadcastIntents()) {
            if (action.equals(each.getAction())) {
                return true;
            }
        }
        return false;
    }

    private static void screenOnOff(long gapMillis) throws InterruptedException {
        app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        idle();
        Thread.sleep(gapMillis);
        app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle();
    }

    private static List<Long> notes() {
        return app().getDao().findAllNotPublished();
    }

    private static String notificationText() {
        Notification notification = shadowOf(UpdateService.getInstance()).getLastForegroundNotification();
        return notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    private static String notificationOpens() {
        Notification notification = shadowOf(UpdateService.getInstance()).getLastForegroundNotification();
        return shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName();
    }

    private static void setNetwork(boolean available) {
        ConnectivityManager manager = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setActiveNetworkInfo(available ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    private static void setCallState(int state) {
        shadowOf((TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE)).setCallState(state);
    }

    @Test
    public void quickScreenOnOffCreatesANoteAndStartsTheVideo() throws Exception {
        startSignedIn();
        screenOnOff(0);

        List<Long> ids = notes();
        assertEquals(1, ids.size());
        NoteEntity note = app().getDao().get(ids.get(0));
        assertEquals(NoteStatus.NEW, note.getStatus());
        assertEquals("Garden", note.getTitle());
        assertEquals("grew at #address# on #time#", note.getBody());
        Intent video = shadowOf(app()).getNextStartedActivity();
        assertEquals(VideoSecond.class.getName(), video.getComponent().getClassName());
        assertEquals(note.getId(), video.getLongExtra("id_note_f", -1));
        LocationManager locations = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        assertFalse(shadowOf(locations).getLocationUpdateListeners().isEmpty());
        assertTrue(broadcast(UpdateService.UPDATE_STATISTICS_INTENT));
    }

    @Test
    public void slowSwitchesCallsAndNoSessionCreateNoNote() throws Exception {
        startSignedIn();
        screenOnOff(1300);
        setCallState(TelephonyManager.CALL_STATE_RINGING);
        screenOnOff(0);
        setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        screenOnOff(0);

        setCallState(TelephonyManager.CALL_STATE_IDLE);
        Session.setActiveSession(null);
        screenOnOff(0);

        assertTrue(notes().isEmpty());
        assertNull(shadowOf(app()).getNextStartedActivity());
        assertEquals(app().getString(R.string.note_running_unauth), notificationText());
    }

    @Test
    public void notificationTellsTheStateAndOpensTheRightScreen() {
        setNetwork(false);
        start();
        assertEquals(app().getString(R.string.note_airplane), notificationText());
        assertEquals(Login.class.getName(), notificationOpens());

        setNetwork(true);
        app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        assertEquals(app().getString(R.string.note_running_unauth), notificationText());
        assertEquals(Login.class.getName(), notificationOpens());

        TestSupport.signIn();
        UpdateService.getInstance().changeNotificationMessage();
        assertEquals("0 notes published", notificationText());
        assertEquals(Settings.class.getName(), notificationOpens());

        NoteEntity note = new NoteEntity();
        app().getDao().createNote(note);
        UpdateService.getInstance().setCurrentClass(Login.class);
        UpdateService.getInstance().changeNotificationMessage();
        assertEquals("0 notes published, 1 new", notificationText());
        assertEquals(Login.class.getName(), notificationOpens());
    }

    private static void fix(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        idle();
    }

    /** The phone fires the wake-up alarm and starts the service with what the receiver asked. */
    private void fireAlarm() {
        AlarmManager alarms = (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
        try {
            shadowOf(alarms).peekNextScheduledAlarm().operation.send();
        } catch (PendingIntent.CanceledException e) {
            throw new AssertionError(e);
        }
        idle();
        service.withIntent(shadowOf(app()).getNextStartedService()).startCommand(0, 1);
        idle();
    }

    /** The bytes that the camera would have written to a recorded path; answers that path. */
    private static String recordedVideo() throws IOException {
        String path = new FileManager().newVideoFileName();
        Files.write(new File(path).toPath(), new byte[] { 1, 2, 3 });
        return path;
    }

    private static long noteWithVideo(String address, long time, int tries) throws IOException {
        String path = recordedVideo();
        NoteEntity note = app().getPreferences().getSettings().newNote();
        note.setVideoFilePath(path);
        note.setAddress(address);
        note.setTime(time);
        note.setTries(tries);
        return app().getDao().createNote(note);
    }

    private String stored(long id) throws IOException {
        String video = new File(app().getDao().get(id).getVideoFilePath()).getName();
        return new String(Files.readAllBytes(new File(folder.getRoot(), video + ".txt").toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void locationFixGivesUnpublishedNotesTheirAddress() throws Exception {
        startSignedIn();
        screenOnOff(0);
        fix(48.85, 2.35);

        NoteEntity note = app().getDao().get(notes().get(0));
        assertEquals(48.85, note.getLatitude(), 0);
        assertEquals(2.35, note.getLongitude(), 0);
        assertEquals("1 Main St, Springfield, USA", note.getAddress());
    }

    @Test
    public void alarmPublishesTheReadyNoteWithItsMacrosReplaced() throws Exception {
        System.setProperty("facebook.videos", folder.getRoot().getPath());
        startSignedIn();
        screenOnOff(0);
        long id = notes().get(0);
        String path = recordedVideo();
        app().getDao().setVideoFilePath(id, path);
        fix(48.85, 2.35);
        fireAlarm();

        NoteEntity note = app().getDao().get(id);
        assertEquals(NoteStatus.DONE, note.getStatus());
        assertEquals("Garden\ngrew at 1 Main St, Springfield, USA on " + NoteEntity.toString(note.getTime()) + "\n", stored(id));
        assertEquals(3, new File(folder.getRoot(), new File(path).getName()).length());
        assertTrue(broadcast(UpdateService.UPDATE_STATISTICS_INTENT));
        assertEquals("1 note published", notificationText());

        long priced = noteWithVideo("Shop $1 \\ Co", System.currentTimeMillis(), 0);
        fireAlarm();
        assertEquals("Garden\ngrew at Shop $1 \\ Co on " + NoteEntity.toString(app().getDao().get(priced).getTime()) + "\n", stored(priced));
    }

    @Test
    public void failedUploadsAreRetriedAndRefusedNotesOnlyCounted() throws Exception {
        startSignedIn();
        long failing = noteWithVideo("Paris", System.currentTimeMillis(), 0);
        fireAlarm();
        NoteEntity note = app().getDao().get(failing);
        assertEquals(NoteStatus.FAIL, note.getStatus());
        assertEquals(1, note.getTries());
        assertTrue(note.getException().contains("no folder is named by facebook.videos"));
        assertTrue(note.getException().contains("\tat "));

        System.setProperty("facebook.videos", folder.getRoot().getPath());
        long refused = noteWithVideo("Paris", System.currentTimeMillis(), 4);
        fireAlarm();
        assertEquals(NoteStatus.DONE, app().getDao().get(failing).getStatus());
        assertEquals(NoteStatus.NEW, app().getDao().get(refused).getStatus());
        assertEquals(5, app().getDao().get(refused).getTries());
    }

    @Test
    public void oldNoteWithoutAnAddressIsPublishedWithoutIt() throws Exception {
        System.setProperty("facebook.videos", folder.getRoot().getPath());
        startSignedIn();
        long young = noteWithVideo(null, System.currentTimeMillis(), 0);
        long old = noteWithVideo(null, System.currentTimeMillis() - NoteEntity.TIMEOUT_FOR_PREPARING - 1000, 0);
        long western = noteWithVideo(null, System.currentTimeMillis() - NoteEntity.TIMEOUT_FOR_PREPARING - 1000, 0);
        Location newYork = new Location(LocationManager.GPS_PROVIDER);
        newYork.setLatitude(40.7);
        newYork.setLongitude(-74.0);
        app().getDao().setLocation(western, newYork, null);
        fireAlarm();

        assertEquals(NoteStatus.NEW, app().getDao().get(young).getStatus());
        assertEquals(NoteStatus.DONE, app().getDao().get(old).getStatus());
        assertEquals("Garden\ngrew on " + NoteEntity.toString(app().getDao().get(old).getTime()) + "\n", stored(old));
        // A note with a western fix but no address gets the address of its own fix.
        assertEquals("Garden\ngrew at 1 Main St, Springfield, USA on " + NoteEntity.toString(app().getDao().get(western).getTime()) + "\n",
                stored(western));
    }

    @Test
    public void uploadKeepsTheDeviceAwakeUntilItsAnswer() throws Exception {
        System.setProperty("facebook.videos", folder.getRoot().getPath());
        startSignedIn();
        long id = noteWithVideo("Paris", System.currentTimeMillis(), 0);
        List<Runnable> background = new ArrayList<Runnable>();
        ShadowPausedAsyncTask.overrideExecutor(background::add);
        fireAlarm();
        background.remove(0).run();
        idle();

        PowerManager.WakeLock upload = ShadowPowerManager.getLatestWakeLock();
        assertTrue(upload.isHeld());
        background.remove(0).run();
        idle();
        assertEquals(NoteStatus.DONE, app().getDao().get(id).getStatus());
        assertFalse(upload.isHeld());
    }

    @Test
    public void locatorWithNoProviderHoldsNoWakeLock() throws Exception {
        startSignedIn();
        PowerManager.WakeLock locating = ShadowPowerManager.getLatestWakeLock();
        LocationManager locations = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        screenOnOff(0);

        assertEquals(1, notes().size());
        assertFalse(locating.isHeld());
    }

    /** A camera that another app holds. */
    @Implements(Camera.class)
    public static class BusyCamera {
        @Implementation
        protected static Camera open() {
            throw new RuntimeException("Fail to connect to camera service");
        }
    }

    private static ShadowSurfaceView.FakeSurfaceHolder surface(VideoSecond video) {
        return shadowOf((SurfaceView) video.findViewById(R.id.CameraView)).getFakeSurfaceHolder();
    }

    private static void surfaceCreated(VideoSecond video) {
        for (SurfaceHolder.Callback each : surface(video).getCallbacks()) {
            each.surfaceCreated(surface(video));
        }
    }

    /** Opens the video screen that the service started, as the phone shows it; answers it once the recording begins. */
    private static VideoSecond record() {
        VideoSecond video = Robolectric.buildActivity(VideoSecond.class, shadowOf(app()).getNextStartedActivity()).setup().get();
        surfaceCreated(video);
        surface(video).emitSurfaceChanged(0, 640, 480);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        return video;
    }

    private static void awaitFinish(VideoSecond video) throws InterruptedException {
        for (int i = 0; i < 1500 && !video.isFinishing(); i++) {
            Thread.sleep(10);
        }
    }

    @Test
    public void videoIsRecordedIntoDcimAndSavedOnTheNote() throws Exception {
        startSignedIn();
        screenOnOff(0);
        long id = notes().get(0);
        VideoSecond video = record();
        // The recording runs off the UI thread, which is free before it ends.
        assertNull(app().getDao().get(id).getVideoFilePath());
        awaitFinish(video);

        String path = app().getDao().get(id).getVideoFilePath();
        String folder = new File(Environment.getExternalStorageDirectory(), "DCIM/Ivy").getPath();
        assertTrue(path, path.matches(java.util.regex.Pattern.quote(folder) + "/ivy\\d+\\.mp4"));
        assertTrue(app().getPreferences().isNewVideo());
        assertTrue(video.isFinishing());
    }

    /** A recorder that can't write its file. */
    @Implements(MediaRecorder.class)
    public static class FailingRecorder {
        @Implementation
        protected void prepare() throws IOException {
            throw new IOException("no room for the video");
        }
    }

    @Test
    @Config(shadows = FailingRecorder.class)
    public void failedRecordingLeavesTheNoteWithoutAVideo() throws Exception {
        startSignedIn();
        screenOnOff(0);
        long id = notes().get(0);
        VideoSecond video = record();
        awaitFinish(video);

        assertTrue(video.isFinishing());
        assertNull(app().getDao().get(id).getVideoFilePath());
        assertFalse(app().getPreferences().isNewVideo());
    }

    /** A camera that fails once released, as the phone's does. */
    @Implements(Camera.class)
    public static class ReleasingCamera extends ShadowCamera {
        @Implementation
        @Override
        protected Camera.Parameters getParameters() {
            if (isReleased()) {
                throw new RuntimeException("Method called after release()");
            }
            return super.getParameters();
        }
    }

    @Test
    @Config(shadows = ReleasingCamera.class)
    public void cameraIsOpenedAgainWhenTheScreenComesBack() {
        ActivityController<VideoSecond> controller = Robolectric.buildActivity(VideoSecond.class).setup();
        surfaceCreated(controller.get());
        for (SurfaceHolder.Callback each : surface(controller.get()).getCallbacks()) {
            each.surfaceDestroyed(surface(controller.get()));
        }
        controller.pause().resume();
        surfaceCreated(controller.get());
        assertFalse(controller.get().isFinishing());
    }

    @Test
    @Config(shadows = BusyCamera.class)
    public void busyCameraIsToldAndTheScreenCloses() {
        VideoSecond video = Robolectric.buildActivity(VideoSecond.class).setup().get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app().getString(R.string.camera_busy), shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(video.isFinishing());
    }

    /** A context whose geocoding service address points at this machine. */
    private static Context geocoderAt(final String url) {
        final Resources real = app().getResources();
        final Resources local = new Resources(real.getAssets(), real.getDisplayMetrics(), real.getConfiguration()) {
            @Override
            public String getString(int id) {
                return id == R.string.geocoder_url ? url : super.getString(id);
            }
        };
        return new ContextWrapper(app()) {
            @Override
            public Resources getResources() {
                return local;
            }
        };
    }

    @Test
    public void geocodingServiceAnswersWhenThePlatformGeocoderFails() throws Exception {
        AnsweringGeocoder.failure = new IOException("no geocoder backend");
        final String[] answer = new String[2];
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/geocode", exchange -> {
            answer[1] = exchange.getRequestURI().getQuery();
            byte[] body = answer[0].getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(answer[0].startsWith("{") ? 200 : 500, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            Context local = geocoderAt("http://127.0.0.1:" + server.getAddress().getPort() + "/geocode");
            answer[0] = "{\"status\":\"OK\",\"results\":[{\"formatted_address\":\"10 Rue X, 75001 Paris, France\","
                    + "\"address_components\":[{\"long_name\":\"10\",\"types\":[\"street_number\"]},"
                    + "{\"long_name\":\"Paris\",\"types\":[\"locality\",\"political\"]},"
                    + "{\"long_name\":\"France\",\"types\":[\"country\",\"political\"]}],"
                    + "\"geometry\":{\"location\":{\"lat\":48.85,\"lng\":2.35}}}]}";
            assertEquals("10 Rue X, Paris, France", new LocationManagerWrapper(local).toString(48.85, 2.35));
            assertTrue(answer[1], answer[1].startsWith("latlng=48.85,2.35"));

            answer[0] = "{\"status\":\"ZERO_RESULTS\",\"results\":[]}";
            assertTrue(new ManualGeocoder(local).getFromLocation(0.5, 0.5, 1).isEmpty());
            for (String failing : new String[] { "{\"status\":\"REQUEST_DENIED\",\"results\":[]}", "down" }) {
                answer[0] = failing;
                try {
                    new ManualGeocoder(local).getFromLocation(0.5, 0.5, 1);
                    throw new AssertionError("no IOException for " + failing);
                } catch (IOException expected) {
                }
            }
        } finally {
            server.stop(0);
        }
    }
}
