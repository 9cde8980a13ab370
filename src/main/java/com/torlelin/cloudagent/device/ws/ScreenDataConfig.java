/*
 * Serializable holder of one frame's width, height, orientation and optional rate; ScreenDataDTO
 * builds one per frame.
 */
package com.torlelin.cloudagent.device.ws;

import java.io.Serializable;

public final class ScreenDataConfig implements Serializable {
    private int width;
    private int height;
    private int orientation;
    /**
     * Boxed so that it can be null when no rate is known; ScreenDataDTO.toBinary writes null as 0.
     */
    private Integer rate;

    public ScreenDataConfig(int width, int height, int orientation, Integer rate) {
        this.width = width;
        this.height = height;
        this.orientation = orientation;
        this.rate = rate;
    }

    public int getWidth() {
        return this.width;
    }

    public int getHeight() {
        return this.height;
    }

    public int getOrientation() {
        return this.orientation;
    }

    public Integer getRate() {
        return this.rate;
    }
}
