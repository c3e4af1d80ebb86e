/*
 * Makes sure a DCIM/Ivy folder exists on external storage when constructed and builds timestamped
 * .mp4 paths inside it.
 */
package com.ralrino.ivy.service;

import android.os.Environment;

import java.io.File;

public class FileManager {
    private final String directoryPath;

    public FileManager() {
        File dir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/DCIM", "/Ivy");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        directoryPath = dir.getPath();
    }

    /**
     * Gives ivy<millis>.mp4 in that folder; two calls in the same millisecond return the same
     * path.
     */
    public String newVideoFileName() {
        return directoryPath + "/ivy" + System.currentTimeMillis() + ".mp4";
    }
}
