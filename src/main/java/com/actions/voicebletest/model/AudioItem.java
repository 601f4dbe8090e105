/*
 * Holds serializable details of one audio recording: its length in seconds, file name, file path,
 * a display time string and a sender flag, each with a plain getter and setter.
 */
package com.actions.voicebletest.model;

import java.io.Serializable;

public class AudioItem implements Serializable {

    /**
     * 音频时长（秒）
     */
    private long seconds;
    private String filename;

    public String getTimeStr() {
        return timeStr;
    }

    public void setTimeStr(String timeStr) {
        this.timeStr = timeStr;
    }

    /**
     * The time string is stored on its own, so setting seconds does not update it and setting it
     * does not update seconds.
     */
    private String timeStr;

    public String getFilepath() {
        return filepath;
    }

    public void setFilepath(String filepath) {
        this.filepath = filepath;
    }

    private String filepath;

    public boolean isSender() {
        return isSender;
    }

    public void setSender(boolean sender) {
        isSender = sender;
    }

    private boolean isSender;

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public long getSeconds() {
        return seconds;
    }

    public void setSeconds(long seconds) {
        this.seconds = seconds;
    }
}
