/*
 * Receiver of screen frames through newScreen, the only method without a default; getImage throws
 * UnsupportedOperationException unless overridden.
 */
package com.torlelin.cloudagent.device;

import com.torlelin.cloudagent.device.ws.ScreenDataDTO;
import com.torlelin.device.android.ImageInfo;

public interface ScreenListener {
    void newScreen(ScreenDataDTO screenData);

    default ImageInfo getImage(long timeout) {
        throw new UnsupportedOperationException("getImage");
    }

    default void stopListening() {
    }

    default void startListening() {
    }

    default void screenSupplierClosing() {
    }
}
