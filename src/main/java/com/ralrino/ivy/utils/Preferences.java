/*
 * Wraps one private SharedPreferences file named "prefs" that holds note defaults, the chosen
 * notebook, user names and several flags. Each setter opens an editor, writes, and commits before
 * returning. Getters fall back to null, false or -1 when a key is absent. getSettings copies the
 * stored note defaults into a fresh SettingsHolder, and saveSettings writes them back. A static
 * instance serves getInstance.
 */
package com.ralrino.ivy.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.ralrino.ivy.R;
import com.ralrino.ivy.data.SettingsHolder;

public class Preferences {
    private static final String PREFS_NAME = "prefs";
    private static final boolean DEFAULT_SNAP_PICTURE = false;
    private static final boolean DEFAULT_RECORD_AUDIO = false;
    /**
     * The Facebook-login flag is stored under the key text "skip_location"; changing that text
     * would make saved flags read as false.
     */
    private static final String FB_IS_LOGIN = "skip_location";
    private static final String NOTE_TEXT = "note_text";
    private static final String NOTE_TITLE = "note_title";
    private static final String NB_POSITION = "nb_position";
    private static final String IS_UPDATED = "is_updated";
    private static final String IS_EXCEPTION = "is_exception";
    private static final String NB_TITLE = "nb_title";
    private static final String USER_NAME = "user_name";
    private static final String FB_USER_NAME = "fb_user_name";
    private static final String RECORD_AUDIO = "record_audio";
    private static final String SNAP_PICTURE = "snap_picture";
    private static final String TITLE_DATE = "title_date";
    private static final String TITLE_ADDRESS = "title_address";
    private static final String VIDEO_NEW = "video_new";
    private static final String SAVE_NOTE = "save_note";
    /**
     * Every constructor call overwrites this, so the most recently constructed object is the one
     * getInstance returns.
     */
    private static Preferences _preferences;
    private SharedPreferences mSharedPrefs;
    private String mNoDate = null;
    private String currentNoteTitle = null;
    private String currentNoteDescription = null;

    public Preferences(Context ctx) {
        mSharedPrefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        mNoDate = ctx.getString(R.string.no_date);
        _preferences = this;
    }



    /**
     * Builds an instance only when none exists; later calls ignore the passed context.
     */
    public static Preferences getInstance(final Context context) {
        if (_preferences == null) {
            _preferences = new Preferences(context);
        }
        return _preferences;
    }

    /**
     * Writes six of the note defaults. The notebook title is not among them; saveNotebook stores
     * it separately.
     */
    public void saveSettings(SettingsHolder settingHolder) {
        SharedPreferences.Editor editor = mSharedPrefs.edit();
        editor.putString(NOTE_TEXT, settingHolder.getNoteText());
        editor.putString(NOTE_TITLE, settingHolder.getNoteTitle());
        editor.putBoolean(SNAP_PICTURE, settingHolder.isSnapPicture());
        editor.putBoolean(RECORD_AUDIO, settingHolder.isRecordAudio());
        editor.putString(TITLE_ADDRESS, settingHolder.getTitleAddress());
        editor.putString(TITLE_DATE, settingHolder.getTitleDate());
        // commit writes synchronously, so the values are persisted by the time this returns.
        editor.commit();
    }
    public void setIsNewVideo(boolean isNew){
        SharedPreferences.Editor editor = mSharedPrefs.edit();
        editor.putBoolean(VIDEO_NEW, isNew);
        editor.commit();
    }

    public boolean isNewVideo(){
        return mSharedPrefs.getBoolean(VIDEO_NEW, false);
    }

    public void saveNotebook(String title){
        SharedPreferences.Editor editor = mSharedPrefs.edit();
        editor.putString(NB_TITLE, title);
        editor.commit();
    }

    public void saveNotebookPosition(int position){
        SharedPreferences.Editor editor = mSharedPrefs.edit();
        editor.putInt(NB_POSITION, position);
        editor.commit();
    }

    public void saveStatusSave(boolean status){
        SharedPreferences.Editor editor = mSharedPrefs.edit();
        editor.putBoolean(SAVE_NOTE, status);
        editor.commit();
    }

    public void saveIsFacebookLogin(boolean status){
        SharedPreferences.Editor editor = mSharedPrefs.edit();
        editor.putBoolean(FB_IS_LOGIN, status);
        editor.commit();
    }

    public boolean isFacebookLogin(){
        return mSharedPrefs.getBoolean(FB_IS_LOGIN, false);
    }

    public void saveNoteTitle(String title){
        SharedPreferences.Editor editor = mSharedPrefs.edit();
        editor.putString(NOTE_TITLE, title);
        editor.commit();
    }

    public String getNotebookTitle() {
        return mSharedPrefs.getString(NB_TITLE, null);
    }
    public void saveUserName(String userName){
        SharedPreferences.Editor editor = mSharedPrefs.edit();
        editor.putString(USER_NAME, userName);
        editor.commit();
    }

    public void saveFBUserName(String userName){
        SharedPreferences.Editor editor = mSharedPrefs.edit();
        editor.putString(FB_USER_NAME, userName);
        editor.commit();
    }
    public String getUserName() {
        return mSharedPrefs.getString(USER_NAME, null);
    }
    public String getFBUserName() {
        return mSharedPrefs.getString(FB_USER_NAME, null);
    }
    public int getNotebookPosition(){
        // -1 means no position was saved; clearSettings writes -1 back explicitly.
        return mSharedPrefs.getInt(NB_POSITION, -1);
    }
    public SettingsHolder getSettings() {
        SettingsHolder settings = new SettingsHolder();
        settings.setNbTitle(mSharedPrefs.getString(NB_TITLE, null));
        settings.setNoteText(mSharedPrefs.getString(NOTE_TEXT, null));
        settings.setNoteTitle(mSharedPrefs.getString(NOTE_TITLE, null));
        settings.setSnapPicture(mSharedPrefs.getBoolean(SNAP_PICTURE, DEFAULT_SNAP_PICTURE));
        settings.setRecordAudio(mSharedPrefs.getBoolean(RECORD_AUDIO, DEFAULT_RECORD_AUDIO));
        settings.setTitleAddress(mSharedPrefs.getString(TITLE_ADDRESS, null));
        settings.setTitleDate(mSharedPrefs.getString(TITLE_DATE, null));
        return settings;
    }

    /**
     * The two arguments are kept in fields and used as defaults only when the stored text or title
     * is absent. SharedPreferences treats putString(key, null) as a removal, so after
     * clearSettings, getSettings("Trip", "desc") returns the title "Trip" and the text "desc".
     */
    public SettingsHolder getSettings(String noteTitle, String noteDescription) {
        currentNoteTitle = noteTitle;
        currentNoteDescription = noteDescription;

        SettingsHolder settings = new SettingsHolder();
        settings.setNbTitle(mSharedPrefs.getString(NB_TITLE, null));
        settings.setNoteText(mSharedPrefs.getString(NOTE_TEXT, currentNoteDescription));
        settings.setNoteTitle(mSharedPrefs.getString(NOTE_TITLE, currentNoteTitle));
        settings.setSnapPicture(mSharedPrefs.getBoolean(SNAP_PICTURE, DEFAULT_SNAP_PICTURE));
        settings.setRecordAudio(mSharedPrefs.getBoolean(RECORD_AUDIO, DEFAULT_RECORD_AUDIO));
        settings.setTitleAddress(mSharedPrefs.getString(TITLE_ADDRESS, null));
        settings.setTitleDate(mSharedPrefs.getString(TITLE_DATE, null));
        return settings;
    }


    /**
     * Resets note defaults, notebook position and the video and exception flags. It leaves user
     * names, the login flag, the updated flag and the save flag untouched.
     */
    public void clearSettings() {
        SharedPreferences.Editor editor = mSharedPrefs.edit();
        editor.putString(NB_TITLE, null);
        editor.putString(NOTE_TITLE, null);
        editor.putString(NOTE_TEXT, null);
        editor.putBoolean(SNAP_PICTURE, DEFAULT_SNAP_PICTURE);
        editor.putBoolean(RECORD_AUDIO, DEFAULT_RECORD_AUDIO);
        editor.putString(TITLE_ADDRESS, null);
        editor.putString(TITLE_DATE, null);
        editor.putInt(NB_POSITION, -1);
        editor.putBoolean(VIDEO_NEW, false);
        editor.putBoolean(IS_EXCEPTION, false);
        editor.commit();
    }

    public void setUpdated(){
        mSharedPrefs.edit().putBoolean(IS_UPDATED, true).commit();
    }

    public boolean isUpdated(){
        return mSharedPrefs.getBoolean(IS_UPDATED, false);
    }

    /**
     * Removes only the updated flag, so isUpdated then falls back to false.
     */
    public void clearAuthenticationResult() {
        SharedPreferences.Editor edit = mSharedPrefs.edit();
        edit.remove(IS_UPDATED);
        edit.commit();
    }
}
