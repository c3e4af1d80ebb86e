/*
 * Wraps the per-status counts and the latest note time gathered by NotesStorage.getStatistic and
 * formats them for display.
 */
package com.ralrino.ivy.data;

import com.ralrino.ivy.IvyApp;
import com.ralrino.ivy.R;

import java.io.Serializable;
import java.util.Date;
import java.util.Map;

public class StatisticsHolder implements Serializable {

    private Map<NoteStatus, Integer> statistics;
    private Date lastDate;

    public Map<NoteStatus, Integer> getStatistics() {
        return statistics;
    }

    public void setStatistics(Map<NoteStatus, Integer> statistics) {
        this.statistics = statistics;
    }

    public Date getLastDate() {
        return lastDate;
    }

    public void setLastDate(Date lastDate) {
        this.lastDate = lastDate;
    }

    public String getLastDateMessage(){
        // With no notes there is no date, and a dash is shown instead.
        return getLastDate() == null ? "-" : NoteEntity.DATE_FORMAT.format(lastDate);
    }

    public String getCountMessage(){
        return getDoneCount() + "";
    }

    private int getNewCount() {
        return getCount(NoteStatus.NEW);
    }

    private int getDoneCount() {
        return getCount(NoteStatus.DONE);
    }

    /**
     * A null map, or a status with no rows, counts as 0.
     */
    private int getCount(NoteStatus status) {
        return statistics != null && statistics.containsKey(status) ? statistics.get(status) : 0;
    }

    /**
     * The done count selects the plural form and is the first format argument. When NEW notes
     * exist, a second resource also receives the new count. For example, 3 done and 2 new uses
     * note_running_x_new with arguments 3 and 2.
     */
    public String getNotificationMessage() {
        String msg;
        if(getNewCount() > 0) {
            msg = IvyApp.getInstance().getResources().getQuantityString(R.plurals.note_running_x_new, getDoneCount(), getDoneCount(), getNewCount());
        } else {
            msg = IvyApp.getInstance().getResources().getQuantityString(R.plurals.note_running, getDoneCount(), getDoneCount());
        }
        return msg;
    }
}
