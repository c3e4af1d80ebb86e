/*
 * Carries note defaults and preference values as plain fields and turns them into a fresh note.
 * newNote copies the note text into the body and the note title into the title, then stamps the
 * current time. The other fields are not read by newNote.
 */
package com.ralrino.ivy.data;

public class SettingsHolder {

    private String nbTitle;
    private String noteTitle;
    private String noteText;
    private boolean snapPicture;
    private boolean recordAudio;
    private String titleAddress;
    private String titleDate;

    public String getNbTitle() {
        return nbTitle;
    }

    public void setNbTitle(String nbTitle) {
        this.nbTitle = nbTitle;
    }

    public String getNoteTitle() {
        return noteTitle;
    }

    public void setNoteTitle(String noteTitle) {
        this.noteTitle = noteTitle;
    }

    public String getNoteText() {
        return noteText;
    }

    public void setNoteText(String noteText) {
        this.noteText = noteText;
    }

    public boolean isSnapPicture() {
        return snapPicture;
    }

    public void setSnapPicture(boolean snapPicture) {
        this.snapPicture = snapPicture;
    }

    public boolean isRecordAudio() {
        return recordAudio;
    }

    public void setRecordAudio(boolean recordAudio) {
        this.recordAudio = recordAudio;
    }

    public String getTitleAddress() {
        return titleAddress;
    }

    public void setTitleAddress(String titleAddress) {
        this.titleAddress = titleAddress;
    }

    public String getTitleDate() {
        return titleDate;
    }

    public void setTitleDate(String titleDate) {
        this.titleDate = titleDate;
    }

    /**
     * The result is unsaved, with id -1, status NEW, zero tries and no location, address or video.
     * isReadyForPublish stays false for it until a video path is set.
     */
    public NoteEntity newNote() {
        NoteEntity entity = new NoteEntity();
        entity.setBody(getNoteText());
        entity.setTitle(getNoteTitle());
        entity.setTime(System.currentTimeMillis());
        return entity;
    }
}
