package com.torlelin.device.android;

import java.io.Serializable;

import org.apache.commons.lang3.ArrayUtils;

public interface IADBCommand extends Serializable {
	
	public String[] getCurr();

	/**
	 * Order is prefix, then getCurr() when non-null, then options; a null getCurr() adds nothing.
	 */
	default String[] generateCommand(final String... options) {
		String[] r;
		final String[] cmd = getCurr();

		if (cmd == null) {
			r = getPrefix();
		} else {
			r = ArrayUtils.addAll(getPrefix(), getCurr());
		}
		return ArrayUtils.addAll(r, options);
	}

	/**
	 * Get prefix of adb command, placed before the command's own arguments.
	 *
	 * @return the prefix
	 */
	default String[] getPrefix() {
		// Empty by default, so commands carry no prefix unless overridden.
		return new String[0];
	}
}
