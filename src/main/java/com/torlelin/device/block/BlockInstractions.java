/*
 * Holds activity blocks and finds the first whose text matches an activity name.
 */
package com.torlelin.device.block;

import java.io.Serializable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BlockInstractions implements Serializable {
	private ActivityBlock[] activities = null;

	public ActivityBlock[] getActivities() {
		return activities;
	}

	public void setActivities(final ActivityBlock[] activities) {
		this.activities = activities;
	}

	/**
	 * Walks the blocks in array order and returns the first match. Blocks with null text, a null
	 * match type or an unknown match type are skipped. Null is returned when nothing matches or
	 * the array is null or empty.
	 */
	public ActivityBlock findActivityBlock(final String activityName) {
		if (getActivities() == null || getActivities().length == 0) {
			return null;
		}

		for (final ActivityBlock activityBlock : this.activities) {
			if (activityBlock.getActivityText() != null) {
				final String matchType = activityBlock.getMatchType();
				if (matchType != null) {
					// exact and partial ignore case, so partial text "Login" matches
					// "com.app.LoginActivity".
					if (matchType.equalsIgnoreCase("exact")) {
						if (activityName.equalsIgnoreCase(activityBlock.getActivityText())) {
							return activityBlock;
						}
					} else if (matchType.equalsIgnoreCase("partial")) {
						if (activityName.toLowerCase().contains(activityBlock.getActivityText().toLowerCase())) {
							return activityBlock;
						}
					} else if (matchType.equalsIgnoreCase("regex")) {
						// The pattern is compiled on every check and uses find, so it may match
						// anywhere in the name.
						final Pattern pattern = Pattern.compile(activityBlock.getActivityText());
						final Matcher matcher = pattern.matcher(activityName);
						if (matcher.find()) {
							return activityBlock;
						}
					}
				}
			}
		}
		return null;
	}
}
