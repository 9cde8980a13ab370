/*
 * Callback for when a screen-streaming connection to a device starts or stops, naming the kind of
 * provider that carried it.
 */
package com.torlelin.cloudagent.api;

public interface ScreenConnectionListener {

    void onStartConnection(String deviceId, ScreenProviderServiceType screenProviderServiceType);

    void onStopConnection(String deviceId, ScreenProviderServiceType screenProviderServiceType);

    enum ScreenProviderServiceType {
        MINICAP,
        IOS_PALTIELX
    }
}
