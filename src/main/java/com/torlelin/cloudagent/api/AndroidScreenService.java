/*
 * Per-device screen operations keyed by udid: start, look up and close an image server port, and
 * open or stop a screen stream.
 */
package com.torlelin.cloudagent.api;

import java.io.InputStream;

public interface AndroidScreenService {

    Integer createImageServerForDevice(String udid);

    Integer getImageServerPortForDevice(String udid);

    void closeImageServerForDevice(String udid);

    InputStream createScreenPipeForDevice(String udid);

    void stopScreenPipeForDevice(String udid);

}
