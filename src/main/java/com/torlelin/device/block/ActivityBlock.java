/*
 * Serializable bean for a rule that matches activity text and names an action. Match type and
 * action are plain strings: the class constants list the known values, but the setters accept any
 * string.
 */
package com.torlelin.device.block;

import java.io.Serializable;

public class ActivityBlock implements Serializable {
    public static final String EXACT_TYPE = "exact";
    public static final String PARTIAL_TYPE = "partial";
    public static final String REGEX_TYPE = "regex";
    public static final String NOT_SUPPORTED_TYPE = "not_supported";

    public static final String KILL_ACTION = "kill";
    public static final String NOTIFY_ACTION = "notify";
    public static final String HOME_ACTION = "home";
    public static final String NOT_SUPPORTED_ACTION = "not_supported";

    private String activityText = null;
    private String matchType = null;
    private String action = null;

    public String getActivityText() {
        return activityText;
    }

    public void setActivityText(String activityText) {
        this.activityText = activityText;
    }

    public String getMatchType() {
        return matchType;
    }

    public void setMatchType(String matchType) {
        this.matchType = matchType;
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    @Override
    public String toString() {
        // Joins the three fields with single spaces in match type, text, action order, and unset
        // fields print as "null", for example "exact null kill".
        return matchType + " " + activityText + " " + action;
    }
}
