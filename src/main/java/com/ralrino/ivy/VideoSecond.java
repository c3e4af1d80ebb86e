package com.ralrino.ivy;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.ralrino.ivy.service.FileManager;
import com.ralrino.ivy.utils.UnCaughtException;

import java.io.IOException;

import org.apache.log4j.Logger;

/**
 * Records a short video from the camera
 * 
 */
public class VideoSecond extends Activity implements SurfaceHolder.Callback {
	
    private static final int RECORD_TIME = 9000;
	private static final Logger LOGGER = Logger.getLogger(VideoSecond.class);
	
	private SurfaceHolder surfaceHolder;
	private SurfaceView surfaceView;
	private Camera camera;
	private final MediaRecorder recorder = new MediaRecorder();
	private boolean takingVideo;
	private Handler handler;
	private long noteId;
	
	@Override
	public void onCreate(Bundle state) {
		super.onCreate(state);

        Thread.setDefaultUncaughtExceptionHandler(new UnCaughtException(this));
		setContentView(R.layout.video);
		LOGGER.debug("video activity was created.");
		
		surfaceView = (SurfaceView) findViewById(R.id.CameraView);
		surfaceHolder = surfaceView.getHolder();
		surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

        // 0 means no note id was supplied; that value is still used when the file path is
        // recorded.
        noteId = getIntent().getLongExtra("id_note_f", 0);
        
        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        // The recording sleeps for its whole length, so it runs on its own thread, not the UI's.
        HandlerThread recording = new HandlerThread("recording");
        recording.start();
        handler = new Handler(recording.getLooper());
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Volume keys are consumed so pressing them during recording has no effect.
		switch (keyCode) {
		case KeyEvent.KEYCODE_VOLUME_DOWN:
		case KeyEvent.KEYCODE_VOLUME_UP:
			return true;
		default:
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {

		return super.dispatchKeyEvent(event);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The recorder is final and created with the activity, so this check is always true;
		// release frees its native resources.
		if (recorder != null) {
			recorder.release();
		}
		handler.getLooper().quit();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Camera.open() throws RuntimeException when another app holds the camera; camera then
		// stays null and surfaceCreated finishes the activity.
		if (camera == null) {
			try {
				camera = Camera.open();
			} catch (final RuntimeException e) {
				camera = null;
				new AlertDialog.Builder(this)
						.setMessage(R.string.camera_busy)
						.setTitle(R.string.app_name)
						.setPositiveButton(R.string.ok,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(
											final DialogInterface dialogInterface,
											final int i) {
										finish();
										dialogInterface.dismiss();
									}
								}).show();
			}
		}
		surfaceHolder.addCallback(this);
	}

	@SuppressLint("NewApi")
	@TargetApi(8)
	private void startRecording(final String filePath) throws IOException {
		
		LOGGER.debug("Preparing to start recording");
		
		// Reset puts the recorder back in its initial state so it can be configured again after an
		// earlier recording.
		recorder.reset();

		try {
			// The camera has to be unlocked before MediaRecorder can use it.
			camera.unlock();
		} catch (final Throwable e) {
			// camera could not be unlocked, reopen it
            camera = Camera.open();
		}

		recorder.setCamera(camera);
		recorder.setPreviewDisplay(surfaceHolder.getSurface());

		// Below API 11 the sources, format and encoders are set by hand; from API 11 a
		// CamcorderProfile supplies them.
		if (Build.VERSION.SDK_INT < 11) {
			recorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
			recorder.setAudioSource(MediaRecorder.AudioSource.DEFAULT);
			recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
			recorder.setVideoFrameRate(15);
			recorder.setAudioEncoder(MediaRecorder.AudioEncoder.DEFAULT);
			recorder.setVideoEncoder(MediaRecorder.VideoEncoder.DEFAULT);

			final String state = Environment.getExternalStorageState();

			if (Environment.MEDIA_MOUNTED.equals(state)) {
				LOGGER.debug("SD card mounted and writable.");
			} else {
				if (Environment.MEDIA_MOUNTED_READ_ONLY
						.equals(state)) {
					LOGGER.debug("sdcard mounted readonly");
				}
			}
		} else {
            // Same 9000 ms limit as the sleep in surfaceChanged, so the recorder also stops by
            // itself.
            recorder.setMaxDuration(RECORD_TIME);
            
			recorder.setVideoSource(MediaRecorder.VideoSource.DEFAULT);
			recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
	 
			// CamcorderProfile.get throws when the device has no 480p profile; the low-quality
			// profile is the fallback.
			try {
				recorder.setProfile(CamcorderProfile
						.get(CamcorderProfile.QUALITY_480P));
			} catch (final Throwable e) {
				recorder.setProfile(CamcorderProfile
						.get(CamcorderProfile.QUALITY_LOW));
				
				LOGGER.error("problem with get parameter.", e);
			}
			
			final String state = Environment.getExternalStorageState();

			if (Environment.MEDIA_MOUNTED.equals(state)) {
				LOGGER.debug("SD card mounted and writable.");
			} else {
				if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
					LOGGER.debug("sdcard mounted readonly");
				}
			}
		}
		
		recorder.setOutputFile(filePath);
		
		LOGGER.debug("Start recording");
		// prepare() must run after every setter and before start(), or MediaRecorder throws
		// IllegalStateException.
		recorder.prepare();
		recorder.start();
	}

	@Override
	public void surfaceChanged(final SurfaceHolder holder, final int format,
			final int w, final int h) {
		
		// takingVideo keeps repeated surfaceChanged calls from starting a second recording.
		if (camera != null && !takingVideo) {
			
			takingVideo = true;
			// Posted to the recording thread's handler, so the 9000 ms sleep below leaves the UI
			// thread free.
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					final FileManager fileManager = new FileManager();
					final String filePath = fileManager.newVideoFileName();
					
					try {
                        startRecording(filePath);
					} catch (final IOException e) {
						LOGGER.error("Problem with starting recording", e);
						finish();
						return;
					}
					
					try {
						Thread.sleep(RECORD_TIME);
					} catch (final InterruptedException e) {
                        LOGGER.error("Problem with sleep", e);
					}
					
					LOGGER.debug("Stop recording");
					IvyApp.getInstance().getDao().setVideoFilePath(noteId, filePath);

					takingVideo = false;
					final IvyApp app = IvyApp.getInstance();
					
					try {
						recorder.stop();
					} catch (final Exception e) {
						LOGGER.error("Problem with stop.", e);
					}
					
					try {
						recorder.reset();
					} catch (final Exception e) {
						LOGGER.error("Problem with reset.", e);
					}

					app.getPreferences().setIsNewVideo(true);

					// The media-mounted broadcast asks for external storage to be rescanned so the
					// new video file becomes visible.
					app.getBaseContext().sendBroadcast(
							new Intent(Intent.ACTION_MEDIA_MOUNTED,
									Uri.parse("file://"
											+ Environment.getExternalStorageDirectory())));

					try {
						finish();
					} finally {
						LOGGER.debug("finish recording activity");
					}
					
				}
			}, 500);
		}
	}

	@Override
	public void surfaceCreated(final SurfaceHolder holder) {
		if (camera != null) {
			final Camera.Parameters params = camera.getParameters();

			camera.setParameters(params);
		} else {
			Toast.makeText(getApplicationContext(),
					"Camera not available!", Toast.LENGTH_LONG).show();
			finish();
		}
	}

	@Override
	public void surfaceDestroyed(final SurfaceHolder holder) {
		// Releasing here clears camera, so an onResume after this reopens it.
		if (camera != null) {
            camera.stopPreview();
            camera.release();
            camera = null;
		}
	}
}
