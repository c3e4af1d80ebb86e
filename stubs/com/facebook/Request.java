/*
 * Stand-in for the Facebook Android SDK 3 Request (Facebook's Graph server can't be had here).
 * Requests run off the main looper and their callbacks reach it, as in the SDK. The "me" request
 * answers the account that the session signed in; a video upload is stored for real: the file is
 * copied into the folder named by the system property "facebook.videos", with its title and
 * description beside it in a ".txt" file of the same name.
 */
package com.facebook;

import android.os.AsyncTask;
import android.os.Bundle;

import com.facebook.model.GraphUser;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class Request {

    public interface Callback {
        void onCompleted(Response response);
    }

    public interface GraphUserCallback {
        void onCompleted(GraphUser user, Response response);
    }

    private final Session session;
    private final File video;
    private final Callback callback;
    private Bundle parameters = new Bundle();

    private Request(Session session, File video, Callback callback) {
        this.session = session;
        this.video = video;
        this.callback = callback;
    }

    /**
     * Returns nothing, unlike the SDK, which returns the RequestAsyncTask it started.
     */
    public static void executeMeRequestAsync(final Session session, final GraphUserCallback callback) {
        new AsyncTask<Void, Void, FacebookRequestError>() {
            private String name;

            @Override
            protected FacebookRequestError doInBackground(Void... params) {
                if (!session.isOpened()) {
                    return new FacebookRequestError(new IllegalStateException("the session is not open"), true);
                }
                name = session.getUser();
                return null;
            }

            @Override
            protected void onPostExecute(FacebookRequestError error) {
                GraphUser user = error != null ? null : new GraphUser() {
                    @Override
                    public String getName() {
                        return name;
                    }
                };
                callback.onCompleted(user, new Response(error));
            }
        }.execute();
    }

    public static Request newUploadVideoRequest(Session session, File file, Callback callback) throws FileNotFoundException {
        if (!file.isFile()) {
            throw new FileNotFoundException(file.getPath());
        }
        return new Request(session, file, callback);
    }

    public Bundle getParameters() {
        return parameters;
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    public static void executeBatchAsync(final Request... requests) {
        new AsyncTask<Void, Void, FacebookRequestError[]>() {
            @Override
            protected FacebookRequestError[] doInBackground(Void... params) {
                FacebookRequestError[] errors = new FacebookRequestError[requests.length];
                for (int i = 0; i < requests.length; i++) {
                    errors[i] = requests[i].upload();
                }
                return errors;
            }

            @Override
            protected void onPostExecute(FacebookRequestError[] errors) {
                for (int i = 0; i < requests.length; i++) {
                    requests[i].callback.onCompleted(new Response(errors[i]));
                }
            }
        }.execute();
    }

    private FacebookRequestError upload() {
        if (!session.isOpened() || !session.getPermissions().contains("video_upload")) {
            return new FacebookRequestError(new IllegalStateException("the session may not upload videos"), true);
        }
        try {
            String folder = System.getProperty("facebook.videos");
            if (folder == null) {
                throw new IOException("no folder is named by facebook.videos");
            }
            File store = new File(folder);
            Files.createDirectories(store.toPath());
            Files.copy(video.toPath(), new File(store, video.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
            // Only the title and description parameters are kept here.
            String text = parameters.getString("title") + "\n" + parameters.getString("description") + "\n";
            Files.write(new File(store, video.getName() + ".txt").toPath(), text.getBytes(StandardCharsets.UTF_8));
            return null;
        } catch (IOException e) {
            return new FacebookRequestError(e, false);
        }
    }
}
