/*
 * Serializable record of one log line: severity, message, timestamp text, thread and process IDs,
 * app name and tag.
 */
package com.torlelin.cloudagent.api;

import java.io.Serializable;

public class LogLine implements Serializable {
    private static final long serialVersionUID = -5399605122490343339L;
    /**
     * Fields are public and mutable, so direct writes are what the getters later return.
     */
    public String severityLevel;
    public String message;
    public String timeStamp;
    public int tid;
    public String appName;
    public String tag;
    public int pid;

    /**
     * Leaves every string null and both tid and pid at 0.
     */
    public LogLine() {
    }

    /**
     * tid and pid are both int, so swapping them still compiles; tid comes fourth and pid last.
     */
    public LogLine(String severityLevel, String message, String timeStamp, int tid, String appName, String tag, int pid) {
        this.severityLevel = severityLevel;
        this.message = message;
        this.timeStamp = timeStamp;
        this.tid = tid;
        this.appName = appName;
        this.tag = tag;
        this.pid = pid;
    }

    public String getMessage() {
        return this.message;
    }

    public int getPid() {
        return this.pid;
    }

    public String getTag() {
        return this.tag;
    }

    public String getAppName() {
        return this.appName;
    }

    public String getTimeStamp() {
        return this.timeStamp;
    }

    public String getSeverityLevel() {
        return this.severityLevel;
    }

    public int getTid() {
        return this.tid;
    }
}
