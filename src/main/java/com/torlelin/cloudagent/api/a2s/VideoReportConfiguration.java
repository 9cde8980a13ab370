/*
 * Immutable, serializable pair of a flag saying whether to generate a video report and a frame
 * rate, both fixed in the constructor; the rate gets no range check.
 */
package com.torlelin.cloudagent.api.a2s;

import java.io.Serializable;

public class VideoReportConfiguration implements Serializable {
    /**
     * A fixed version id keeps serialized instances readable while the class layout stays
     * compatible.
     */
    private static final long serialVersionUID = 1L;
    private final boolean generateVideoReport;
    private final int framePerSecond;

    public VideoReportConfiguration(boolean generateVideoReport, int framePerSecond) {
        this.generateVideoReport = generateVideoReport;
        this.framePerSecond = framePerSecond;
    }

    public boolean isGenerateVideoReport() {
        return generateVideoReport;
    }

    public int getFramePerSecond() {
        return framePerSecond;
    }

    @Override
    public String toString() {
        return "VideoReportConfiguration{" +
                "generateVideoReport=" + generateVideoReport +
                ", framePerSecond=" + framePerSecond +
                '}';
    }
}
