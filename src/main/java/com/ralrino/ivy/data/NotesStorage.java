/*
 * Persists NoteEntity objects in a single SQLite table and provides the reads and updates used
 * while notes are prepared and published. One writable database is opened in the constructor and
 * shared by every method. Whole-entity writes go through toContentValues, while the single-purpose
 * setters send only their own columns and leave the rest of the row as it is. Status is stored as
 * the enum ordinal and mapped back through NoteStatus.values(). Query errors in get,
 * findAllNotPublished and the statistics reads are logged and turned into null, a partial or empty
 * list, or an empty map.
 */
package com.ralrino.ivy.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.location.Location;

import com.ralrino.ivy.IvyApp;

import java.util.ArrayList;
import java.util.Date;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.log4j.Logger;

public class NotesStorage {

    // DATABASE CONSTANTS
    private static final String NOTES_TABLE = "notes";
    private static final String ID = "_id";
    private static final String TIME = "time";
    private static final String ADDRESS = "address";
    private static final String LATITUDE = "latitude";
    private static final String LONGITUDE = "longitude";
    private static final String BODY = "body";
    private static final String EXCEPTION = "exception";
    private static final String TITLE = "title";
    private static final String VIDEO = "video";
    private static final String TRIES = "tries";
    private static final String STATUS = "status";
    private static final String FIND_BY_ID = "SELECT * FROM " + NOTES_TABLE + " where " + ID + " = ?";
    /**
     * DONE's ordinal is built into the SQL text, so every other status, FAIL included, counts as
     * not published.
     */
    private static final String FIND_ALL_NOT_PUBLISHED = "SELECT " + ID + " FROM " + NOTES_TABLE + " where " + STATUS + " != " + NoteStatus.DONE.ordinal();
    /**
     * Used only to find out whether the table has any row before the maximum is asked for.
     */
    private static final String GET_TIME = "SELECT " + TIME + " FROM " + NOTES_TABLE;
    /**
     * On an empty table max() still yields one row, holding NULL.
     */
    private static final String GET_LAST_DATE = "SELECT max(" + TIME + ") FROM " + NOTES_TABLE;
    /**
     * A status with no rows produces no group, and so no entry in the resulting map.
     */
    private static final String GET_STATISTIC = "SELECT " + STATUS + ", count(*) FROM " + NOTES_TABLE + " group by " + STATUS;

    private static final Logger LOGGER = Logger.getLogger(NotesStorage.class);

    private final Context mContext;
    private final DatabaseHelper dbHelper;
    private final SQLiteDatabase sqlLiteDB;

    private class DatabaseHelper extends SQLiteOpenHelper {
        private static final String DB_NAME = "ivy";
        private static final int DB_VERSION = 2;

        private static final String DROP_NOTES_TABLE = "DROP TABLE IF EXISTS " + NOTES_TABLE;

        private static final String CREATE_NOTES_TABLE = "CREATE TABLE " + NOTES_TABLE + "( " +
                ID + " integer PRIMARY KEY AUTOINCREMENT," +
                TIME + " long, " +
                ADDRESS + " string," +
                LATITUDE + " double, " +
                LONGITUDE + " double, " +
                TITLE + " text, " +
                EXCEPTION + " string," +
                BODY + " text, " +
                VIDEO + " text, " +
                TRIES + " integer, " +
                STATUS + " integer);";

        public DatabaseHelper(Context context) {
            super(context, DB_NAME, null, DB_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            try {
                db.setVersion(DB_VERSION);
                db.setLocale(Locale.getDefault());
                db.setLockingEnabled(true);
                LOGGER.debug("sql: " + CREATE_NOTES_TABLE);
                db.execSQL(CREATE_NOTES_TABLE);
                LOGGER.debug("DB was created.");
            } catch (Throwable e) {
                LOGGER.error("Problem with creation db.", e);
            }
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            if(oldVersion != newVersion) {
                try {
                    db.execSQL(DROP_NOTES_TABLE);
                    LOGGER.debug("DB was droped.");
                } catch (Throwable e) {
                    LOGGER.error("Problem with dropping db.", e);
                }
                onCreate(db);
            }
        }
    }

    /**
     * Maps every column except _id, so an insert lets SQLite assign the key and an update rewrites
     * the whole row. Status goes in as its ordinal.
     */
    private static ContentValues toContentValues(NoteEntity noteEntity) {
        ContentValues initialValues = new ContentValues();
        initialValues.put(BODY, noteEntity.getBody());
        initialValues.put(ADDRESS, noteEntity.getAddress());
        initialValues.put(LATITUDE, noteEntity.getLatitude());
        initialValues.put(LONGITUDE, noteEntity.getLongitude());
        initialValues.put(TIME, noteEntity.getTime());
        initialValues.put(TITLE, noteEntity.getTitle());
        initialValues.put(EXCEPTION, noteEntity.getException());
        initialValues.put(VIDEO, noteEntity.getVideoFilePath());
        initialValues.put(TRIES, noteEntity.getTries());
        initialValues.put(STATUS, noteEntity.getStatus().ordinal());
        return initialValues;
    }

    /**
     * Looks columns up by name, so the cursor must come from a query returning all of them, such
     * as FIND_BY_ID, positioned on a row.
     */
    private static NoteEntity toNoteEntity(Cursor cursor) {
        NoteEntity entity = new NoteEntity();
        entity.setId(cursor.getInt(cursor.getColumnIndex(ID)));
        entity.setBody(cursor.getString(cursor.getColumnIndex(BODY)));
        entity.setAddress(cursor.getString(cursor.getColumnIndex(ADDRESS)));
        entity.setLatitude(cursor.getDouble(cursor.getColumnIndex(LATITUDE)));
        entity.setLongitude(cursor.getDouble(cursor.getColumnIndex(LONGITUDE)));
        entity.setException(cursor.getString(cursor.getColumnIndex(EXCEPTION)));
        entity.setTime(cursor.getLong(cursor.getColumnIndex(TIME)));
        entity.setTitle(cursor.getString(cursor.getColumnIndex(TITLE)));
        entity.setVideoFilePath(cursor.getString(cursor.getColumnIndex(VIDEO)));
        entity.setTries(cursor.getInt(cursor.getColumnIndex(TRIES)));
        entity.setStatus(NoteStatus.values()[cursor.getInt(cursor.getColumnIndex(STATUS))]);
        return entity;
    }

    public NotesStorage(Context context){
        mContext = context;
        dbHelper = new DatabaseHelper(mContext);
        // getWritableDatabase creates or upgrades the database through DatabaseHelper, so the
        // table exists once the constructor returns.
        sqlLiteDB = dbHelper.getWritableDatabase();
    }

    /**
     * insertOrThrow returns the new row id, which is narrowed to int, stored on the entity and
     * returned. An SQLException is logged and rethrown unchecked.
     */
    public long createNote(NoteEntity noteEntity) {
        int id;
        try {
            id = (int) sqlLiteDB.insertOrThrow(NOTES_TABLE, null, toContentValues(noteEntity));
            noteEntity.setId(id);
            IvyApp.log("created note " + id);
        } catch (SQLException e) {
            IvyApp.log(e);
            throw new RuntimeException(e);
        }
        return id;
    }

    public void updateNote(NoteEntity noteEntity) {
        ContentValues initialValues = toContentValues(noteEntity);
        updateNote(noteEntity.getId(), initialValues);
    }

    /**
     * Writes only the columns present in initialValues to the row whose _id equals id. An id with
     * no row changes nothing.
     */
    private void updateNote(long id, ContentValues initialValues) {
        LOGGER.debug("update note _" + id);
        sqlLiteDB.update(NOTES_TABLE, initialValues, ID + "=" + id, null);
    }

    /**
     * Returns the number of rows removed, which is 0 or 1 for a key.
     */
    public long deleteNote(long rowId) {
        IvyApp.log("delete note _" + rowId);
        return sqlLiteDB.delete(NOTES_TABLE, ID + "=" + rowId, null);
    }

    /**
     * For an unknown id the cursor is empty and reading from it throws; the exception is caught
     * and null is returned. The cursor is closed on every path.
     */
    public NoteEntity get(long id){
        NoteEntity entity;
        Cursor cursor = null;
        try {
            cursor = sqlLiteDB.rawQuery(FIND_BY_ID, new String[]{Long.toString(id)});
            cursor.moveToFirst();
            entity = toNoteEntity(cursor);
        } catch (Exception e) {
            LOGGER.error("Problem with getting note _" + id, e);
            entity = null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return entity;
    }

    /**
     * Collects the id of every row whose status is not DONE. An empty result leaves isBeforeFirst
     * true after moveToFirst, so an empty list returns early. On a query error the ids gathered so
     * far are returned.
     */
    public List<Long> findAllNotPublished(){
        List<Long> list = new ArrayList<Long>();
        Cursor cursor = null;
        try {
            cursor = sqlLiteDB.rawQuery(FIND_ALL_NOT_PUBLISHED, null);
            cursor.moveToFirst();
            if (cursor.isBeforeFirst())
                return list;
            while (!cursor.isAfterLast()) {
                list.add(cursor.getLong(0));
                cursor.moveToNext();
            }
        } catch (Exception e) {
            IvyApp.log(e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        LOGGER.debug("found " + list.size() + " notes");
        return list;
    }

    public void deleteAll() {
        sqlLiteDB.delete(NOTES_TABLE, null, null);
    }

    /**
     * Reads the full row and writes all columns back with status DONE. An unknown id does nothing.
     */
    public void done(long id) {
        NoteEntity noteEntity = get(id);
        if(noteEntity != null) {
            noteEntity.setStatus(NoteStatus.DONE);
            updateNote(noteEntity);
        }
    }

    public StatisticsHolder getStatistic(){
        StatisticsHolder holder = new StatisticsHolder();
        holder.setLastDate(getLastDate());
        holder.setStatistics(getStatisticCounts());
        return holder;
    }

    /**
     * The GET_TIME probe runs first because max() over an empty table returns NULL, which getLong
     * would read as 0 and turn into the epoch instead of no date. Returns null for an empty table
     * or on failure.
     */
    private Date getLastDate(){
        Date lastDate = null;
        Cursor timeCursor = null;
        Cursor cursor = null;
        try {
            timeCursor = sqlLiteDB.rawQuery(GET_TIME, null);
            timeCursor.moveToFirst();
            if (timeCursor.isBeforeFirst()) {
                LOGGER.debug("There is no date");
            } else {
                cursor = sqlLiteDB.rawQuery(GET_LAST_DATE, null);
                cursor.moveToFirst();
                if (!cursor.isBeforeFirst() && !cursor.isAfterLast()) {
                    lastDate = new Date(cursor.getLong(0));
                }
            }
        } catch (Exception e) {
            LOGGER.error("Problem with getting last date.", e);
        } finally {
            if (timeCursor != null) {
                timeCursor.close();
            }
            if (cursor != null) {
                cursor.close();
            }
        }
        return lastDate;
    }

    /**
     * Each row holds a status ordinal and its count. For example, rows (0, 2) and (2, 5) give
     * NEW=2 and DONE=5, with PUBLISHING and FAIL absent from the map.
     */
    private Map<NoteStatus, Integer> getStatisticCounts() {
        Map<NoteStatus, Integer> statistic = new EnumMap<NoteStatus, Integer>(NoteStatus.class);
        Cursor cursor = null;
        try {
            cursor = sqlLiteDB.rawQuery(GET_STATISTIC, null);
            cursor.moveToFirst();
            if (cursor.isBeforeFirst())
                return statistic;
            while (!cursor.isAfterLast()) {
                statistic.put(NoteStatus.values()[cursor.getInt(0)], cursor.getInt(1));
                cursor.moveToNext();
            }
        } catch (Exception e) {
            LOGGER.debug("problem with getting counts", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        LOGGER.debug("found " + statistic.size() + " statistic items");
        return statistic;
    }

    /**
     * Changes only the video column, so status, tries and location stay as stored.
     */
    public void setVideoFilePath(long id, String path) {
        LOGGER.debug("update note video _" + id + " by video path " + path);
        ContentValues initialValues = new ContentValues();
        initialValues.put(VIDEO, path);
        updateNote(id, initialValues);
    }

    /**
     * Reads the current count from the row, adds one, and writes back only the tries column.
     */
    public void increaseTries(long id) {
        NoteEntity noteEntity = get(id);
        noteEntity.increaseTries();
        LOGGER.debug("increase tries note _" + id + ". now " + noteEntity.getTries());

        ContentValues initialValues = new ContentValues();
        initialValues.put(TRIES, noteEntity.getTries());
        updateNote(id, initialValues);
    }

    /**
     * Writes only the status column as the ordinal of status.
     */
    public void changeStatus(long id, NoteStatus status) {
        LOGGER.debug("status of note _" + id + " was changed on " + status);
        ContentValues initialValues = new ContentValues();
        initialValues.put(STATUS, status.ordinal());
        updateNote(id, initialValues);
    }

    /**
     * Sets FAIL, records the message and adds one try, then writes the whole row in one update.
     * For example, a first failure takes tries from 0 to 1.
     */
    public void failed(int id, String exception) {
        NoteEntity noteEntity = get(id);
        noteEntity.setException(exception);
        noteEntity.setStatus(NoteStatus.FAIL);
        noteEntity.increaseTries();
        updateNote(noteEntity);
    }

    /**
     * Marks the note FAIL and resets tries to 0. Since 0 is in NoteEntity's TRIES list, shouldTry
     * answers yes for this note again.
     */
    public void cancelPublishing(int id) {
        LOGGER.debug("cancel publishing of note _" + id);
        ContentValues initialValues = new ContentValues();
        initialValues.put(STATUS, NoteStatus.FAIL.ordinal());
        initialValues.put(TRIES, 0);
        updateNote(id, initialValues);
    }

    /**
     * Only a NEW note gets the address, and any earlier address is overwritten. The log in finally
     * prints the address read before the update, so it shows the previous value, also on the skip
     * path.
     */
    public void setAddress(Long noteId, String address) {
        NoteEntity noteEntity = get(noteId);
        try {
            if (!noteEntity.getStatus().equals(NoteStatus.NEW)) {
                LOGGER.debug("SKIP: note _" + noteId + " with status " + noteEntity.getStatus());
                return;
            }
            ContentValues initialValues = new ContentValues();
            initialValues.put(ADDRESS, address);
            updateNote(noteId, initialValues);
        } finally {
            LOGGER.debug("note _" + noteId + " address: [" + noteEntity.getAddress() + "]");
        }
    }

    /**
     * Latitude, longitude and address are written together in one update. The log in finally
     * prints the address that was passed in, even when the note was skipped.
     */
    public void setLocation(Long id, Location location, String address) {
        NoteEntity noteEntity = get(id);
        try {
            if (!noteEntity.getStatus().equals(NoteStatus.NEW)) {
                LOGGER.debug("SKIP: note _" + id + " with status " + noteEntity.getStatus());
                return;
            }
            // The location is written only once. A note that already has coordinates keeps them
            // and its address.
            if (noteEntity.isLocationSet()) {
                LOGGER.debug("SKIP: note _" + id + " with location " + noteEntity.getAddress() + " [" + noteEntity.getLatitude() + ", " + noteEntity.getLongitude() + "]");
                return;
            }
            ContentValues initialValues = new ContentValues();
            initialValues.put(LATITUDE, location.getLatitude());
            initialValues.put(LONGITUDE, location.getLongitude());
            initialValues.put(ADDRESS, address);
            updateNote(id, initialValues);
        } finally {
            LOGGER.debug("note _" + id + " location: [" + address + "]");
        }
    }

    /**
     * Writes title and body with no status check, so it applies to a note in any state. The title
     * is logged whether or not the update succeeds.
     */
    public void updateTitleAndBody(int id, String title, String body) {
        try {
            ContentValues initialValues = new ContentValues();
            initialValues.put(TITLE, title);
            initialValues.put(BODY, body);
            updateNote(id, initialValues);
        } finally {
            LOGGER.debug("note _" + id + " title: [" + title + "]");
        }
    }

}
