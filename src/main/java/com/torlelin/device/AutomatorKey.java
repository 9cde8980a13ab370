/*
 * Immutable, serializable key event for an automator: a key code and meta state, plus optional
 * original text.
 */
package com.torlelin.device;

import java.io.Serializable;

public final class AutomatorKey implements Serializable {
    public final int keyCode;
    public final int metaState;
    public final String originalText;

    /**
     * True only for keys built through the package-private constructor with text; the public
     * constructor sets originalText to null and this flag to false.
     */
    public final boolean simpleText;

    public AutomatorKey(int keyCode, int metaState) {
        this(keyCode, metaState, null, false);
    }

    AutomatorKey(int keyCode, int metaState, String originalText) {
        this(keyCode, metaState, originalText, true);
    }

    private AutomatorKey(int keyCode, int metaState, String originalText, boolean simpleText) {
        this.keyCode = keyCode;
        this.metaState = metaState;
        this.originalText = originalText;
        this.simpleText = simpleText;
    }
}
