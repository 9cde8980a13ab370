/*
 * Screen-capture sources that ScreenDataDTO records for each frame.
 */
package com.torlelin.cloudagent.configuration;

public enum ScreenProviderSource {
    UIAUTOMATOR,
    MINICAP,
    VALERIA,
    PALTIELX;

    private ScreenProviderSource() {
    }
}
