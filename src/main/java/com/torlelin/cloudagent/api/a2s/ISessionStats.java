package com.torlelin.cloudagent.api.a2s;

import java.util.Locale;

/**
 * Statistics of one device session.
 */
public interface ISessionStats {

    /**
     * Two decimals, "n/a" for a value not computed yet.
     */
    default String formatFloat(Float value) {
        return value == null ? "n/a" : String.format(Locale.ROOT, "%.2f", value);
    }
}
