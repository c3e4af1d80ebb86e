/*
 * Holds one note as it is kept in the notes table: text, creation time, coordinates and address, a
 * video path, a retry counter and a NoteStatus. Two predicates drive publishing. isReadyForPublish
 * decides whether the note can go out now. shouldTry decides whether the current retry count is
 * one at which another attempt is due. The static date format renders times for display here and
 * in StatisticsHolder.
 */
package com.ralrino.ivy.data;

import com.ralrino.ivy.IvyApp;

import java.io.File;
import java.io.Serializable;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;

public class NoteEntity implements Serializable {
    /**
     * Milliseconds, compared with System.currentTimeMillis minus the note time, so a note without
     * an address is held back for up to 90 seconds after creation.
     */
    public static final int TIMEOUT_FOR_PREPARING = 90000;
    /**
     * Uses a 12-hour clock with an AM/PM marker, and StatisticsHolder formats its last date with
     * it too.
     */
    public static final DateFormat DATE_FORMAT = new SimpleDateFormat("dd-MM-yyyy hh:mm a");
    /**
     * These are the retry counts at which shouldTry answers yes. Past the last entry, only
     * multiples of MAX qualify.
     */
    private static final List<Integer> TRIES = Arrays.asList(0, 1, 2, 3, 5, 7, 11, 13, 17, 23);
    private static final Integer MAX = 23;
    private static final Logger LOGGER = Logger.getLogger(NoteEntity.class);

    /**
     * -1 marks a note that has not been inserted yet; NotesStorage.createNote replaces it with the
     * new row id.
     */
    private int id = -1;
    private Double latitude;
    private Double longitude;
    private String address;
    private long time;
    private String title;
    private String body;
    private String exception;
    private int tries = 0;
    private NoteStatus status = NoteStatus.NEW;
    private String videoFilePath;

    public static String toString(long t) {
        return DATE_FORMAT.format(new Date(t));
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public Double getLatitude() {
        return latitude;
    }

    public void setLatitude(Double latitude) {
        this.latitude = latitude;
    }

    public Double getLongitude() {
        return longitude;
    }

    public void setLongitude(Double longitude) {
        this.longitude = longitude;
    }

    public String getException() {
        return exception;
    }

    public void setException(String exception) {
        this.exception = exception;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public String getTimeAsString() {
        return toString(time);
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getVideoFilePath() {
        return videoFilePath;
    }

    public void setVideoFilePath(String path) {
        this.videoFilePath = path;
    }

    public int getTries() {
        return tries;
    }

    public void setTries(int tries) {
        this.tries = tries;
    }

    public NoteStatus getStatus() {
        return status;
    }

    public void setStatus(NoteStatus status) {
        this.status = status;
    }

    /**
     * Returns false for a PUBLISHING or DONE note and for one without a video path, so only NEW
     * and FAIL notes can pass. A note without an address also waits while it is at most
     * TIMEOUT_FOR_PREPARING old. For example, a NEW note with a video and no address created 60000
     * ms ago returns false, and at 120000 ms it returns true even without an address.
     */
    public boolean isReadyForPublish() {

        LOGGER.debug("_" + id + " status: " + status);
        if(NoteStatus.PUBLISHING.equals(status) || NoteStatus.DONE.equals(status)) {
            return false;
        }

        IvyApp.log("_" + id + " video: [" + videoFilePath + "]");
        if(videoFilePath == null || videoFilePath.equals("")) {
            return false;
        }

        IvyApp.log("_" + id + " location: [" + address + "]");
        if(address == null || address.equals("")) {
            IvyApp.log("_" + id + " time: [" + (System.currentTimeMillis() - getTime()) + "]");
            if (System.currentTimeMillis() - getTime() <= TIMEOUT_FOR_PREPARING) {
                // wait for preparing location and title
                return false;
            }
        }
        return true;
    }

    /**
     * A null or empty path throws a RuntimeException instead of producing a File.
     */
    public File getVideoFile() {
        if (getVideoFilePath() == null || getVideoFilePath().equals("")) {
            throw new RuntimeException("IVY: path to video file is not specified.");
        }
        return new File(getVideoFilePath());
    }

    public void increaseTries() {
        tries ++;
    }

    /**
     * True when tries is one of the TRIES entries, or is a multiple of MAX from 23 upward. For
     * example, 0, 5 and 13 give true, 4 and 24 give false, and 46 gives true.
     */
    public boolean shouldTry() {
        return TRIES.contains(tries) || (tries >= MAX && tries % MAX == 0);
    }

    public boolean isLocationSet() {
        // A missing coordinate, or 0.0/0.0 as a NULL column reads back, counts as unset; western
        // and southern positions are set.
        return longitude != null && latitude != null && (longitude != 0 || latitude != 0);
    }

    /**
     * An empty string counts as unset, the same as null.
     */
    public boolean isAddressSet() {
        return address != null && address.length() > 0;
    }

}
