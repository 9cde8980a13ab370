/*
 * Carries one captured screen frame: the raw body bytes, a timestamp, a frame number, the capture
 * source, the device serial and a ScreenDataConfig built from the dimensions. Two convenience
 * constructors stamp the current time and delegate to the full constructor. toBinary packs the
 * frame as a length-prefixed JSON header followed by the body, and createCopy builds a new
 * instance with the same values.
 */
package com.torlelin.cloudagent.device.ws;

import com.torlelin.cloudagent.configuration.ScreenProviderSource;

import java.io.Serializable;
import java.nio.ByteBuffer;

public class ScreenDataDTO implements Serializable {
    private final int frameNo;
    private final long timestamp;
    private final byte[] body;
    private final ScreenDataConfig config;
    private final ScreenProviderSource providerSource;
    private final String serialNumber;

    public ScreenDataDTO(byte[] body, int width, int height, int orientation, ScreenProviderSource providerSource, String deviceId) {
        // For frames without a rate or frame number: rate stays null and frameNo is -1.
        this(System.currentTimeMillis(), body, width, height, orientation, (Integer) null, -1, providerSource, deviceId);
    }

    public ScreenDataDTO(byte[] body, int width, int height, int orientation, int rate, int frameNo, ScreenProviderSource providerSource, String deviceId) {
        this(System.currentTimeMillis(), body, width, height, orientation, rate, frameNo, providerSource, deviceId);
    }

    public ScreenDataDTO(long timestamp, byte[] body, int width, int height, int orientation, Integer rate, int frameNo, ScreenProviderSource providerSource, String deviceId) {
        this.frameNo = frameNo;
        this.timestamp = timestamp;
        // The array is stored as given, not copied, so later changes to the caller's array show in
        // this frame and in toBinary output.
        this.body = body;
        this.config = new ScreenDataConfig(width, height, orientation, rate);
        this.providerSource = providerSource;
        this.serialNumber = deviceId;
    }

    public long getTimestamp() {
        return this.timestamp;
    }

    public ScreenProviderSource getProviderSource() {
        return this.providerSource;
    }

    public byte[] getBody() {
        return this.body;
    }

    public ScreenDataConfig getConfig() {
        return this.config;
    }

    public byte[] toBinary() {
        // Header is compact JSON. A null rate becomes 0, and the timestamp is written as a quoted
        // string, e.g. "timestamp":"12345".
        String strCfg = String.format("{\"config\":{\"width\":%d,\"height\":%d,\"orientation\":%d,\"rate\":%d},\"timestamp\":\"%d\"}", this.config.getWidth(), this.config.getHeight(), (int)this.config.getOrientation(), this.config.getRate() == null ? 0 : this.config.getRate(), this.timestamp);
        byte[] header = strCfg.getBytes();
        // Four-byte big-endian length prefix (ByteBuffer's default order); a reader takes the
        // first 4 bytes as the header size, then that many header bytes, then the rest as body.
        byte[] headerLength = ByteBuffer.allocate(4).putInt(header.length).array();
        // Example: a 60-byte header and a 1000-byte body give 1064 bytes, with the body starting
        // at offset 64.
        byte[] combined = new byte[header.length + this.body.length + 4];
        System.arraycopy(headerLength, 0, combined, 0, 4);
        System.arraycopy(header, 0, combined, 4, header.length);
        System.arraycopy(this.body, 0, combined, header.length + 4, this.body.length);
        return combined;
    }

    public ScreenDataDTO createCopy() {
        // getBody returns the field itself, so the copy shares the same body array; only the
        // ScreenDataConfig is a new object.
        ScreenDataDTO copy = new ScreenDataDTO(this.getTimestamp(), this.getBody(), this.getConfig().getWidth(), this.getConfig().getHeight(), this.getConfig().getOrientation(), this.getConfig().getRate(), this.getFrameNo(), this.getProviderSource(), this.getSerialNumber());
        return copy;
    }

    public String getSerialNumber() {
        return this.serialNumber;
    }

    public int getFrameNo() {
        return this.frameNo;
    }
}
