/*
 * Describes a browser environment in public fields; toString joins browser name, version, OS and
 * agent name.
 */
package com.torlelin.cloud.model.server;

public class BrowserDtoV2 {
    public String osName;
    public String platform;
    public String browserName;
    public String browserVersion;
    public String agentName;

    @Override
    public String toString() {
        // Platform is left out, and any null field is printed as the text null.
        return browserName + ", " + browserVersion + ", " + osName + ", " + agentName;
    }
}
