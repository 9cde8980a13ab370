/*
 * Collects statistics for a session as screen acknowledgements arrive. updateWithNewScreenAck adds
 * each latency to three sets of figures: lifetime min, max, total and average, one interval pair
 * read and cleared by getAndClearScreensTimeMilliesAvgInInterval, and a second pair folded into a
 * ring buffer by updateAndReturnCurrLatencyAvgInIntervalInspection. The two readers clear only
 * their own pair, so they can run on different schedules. The click, swipe, key and install
 * counters change only through their setters.
 */
package com.torlelin.cloudagent.api.a2s;

import java.io.Serializable;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

/**
 * Counts session actions and screen acknowledgement latency, overall and per interval.
 * updateWithNewScreenAck and the interval readers lock on this instance.
 */
public class SessionStats implements ISessionStats, Serializable {
    private Long clicks = 0L;
    private Long swipes = 0L;
    private Long keysSent = 0L;
    private Long installs = 0L;
    private Long screensSent = 0L;
    private Float screenMinutes = 0.0F;
    private long screensTimeMilliesTotal;
    private long firstAckTimestampMillies = 0L;
    /**
     * Min starts at Long.MAX_VALUE and max at Long.MIN_VALUE, so the first latency replaces both;
     * before that toString hides them as "n/a".
     */
    private Long screensTimeMilliesMin = Long.MAX_VALUE;
    private Long screensTimeMilliesMax = Long.MIN_VALUE;
    /**
     * Stays null until the first acknowledgement sets it.
     */
    private Float screensTimeMilliesAvg;
    private long screensTimeMilliesInInterval = 0L;
    private long screensSentInInterval = 0L;
    private long latencyAvgScreensTimeMilliesInInterval = 0L;
    private long latencyAvgScreensSentInInterval = 0L;
    /**
     * Ring buffer of past interval averages, one slot per inspection call; unwritten slots stay 0.
     */
    private float[] lastLatencyAvgInIntervalArray;
    /**
     * Slot the next interval average overwrites, wrapping to 0 at the array length.
     */
    private int writeIndex = 0;

    /**
     * A length of 0 makes the inspection average always 0; a negative value throws
     * NegativeArraySizeException.
     */
    public SessionStats(int latencyTimeInspection) {
        lastLatencyAvgInIntervalArray = new float[latencyTimeInspection];
    }

    public Long getClicks() {
        return clicks;
    }

    public void setClicks(Long clicks) {
        this.clicks = clicks;
    }

    public Long getSwipeDistance() {
        return swipes;
    }

    public void setSwipeDistance(Long swipeDistance) {
        this.swipes = swipeDistance;
    }

    public Long getKeysSent() {
        return keysSent;
    }

    public void setKeysSent(Long keysSent) {
        this.keysSent = keysSent;
    }

    public Long getInstalls() {
        return installs;
    }

    public void setInstalls(Long installs) {
        this.installs = installs;
    }

    public Long getScreensSent() {
        return screensSent;
    }

    public void setScreensSent(Long screensSent) {
        this.screensSent = screensSent;
    }

    public long getScreensTimeMilliesTotal() {
        return screensTimeMilliesTotal;
    }

    public void setScreensTimeMilliesTotal(long screensTimeMilliesTotal) {
        this.screensTimeMilliesTotal = screensTimeMilliesTotal;
    }

    public Long getScreensTimeMilliesMin() {
        return screensTimeMilliesMin;
    }

    public void setScreensTimeMilliesMin(Long screensTimeMilliesMin) {
        this.screensTimeMilliesMin = screensTimeMilliesMin;
    }

    public Long getScreensTimeMilliesMax() {
        return screensTimeMilliesMax;
    }

    public void setScreensTimeMilliesMax(Long screensTimeMilliesMax) {
        this.screensTimeMilliesMax = screensTimeMilliesMax;
    }

    public Float getScreensTimeMilliesAvg() {
        return screensTimeMilliesAvg;
    }

    public void setScreensTimeMilliesAvg(Float screensTimeMilliesAvg) {
        this.screensTimeMilliesAvg = screensTimeMilliesAvg;
    }

    public synchronized Float getAndClearScreensTimeMilliesAvgInInterval() {
        // With no screens in the interval it returns 0 and leaves the counters alone.
        if (screensSentInInterval == 0)
            return 0F;
        // Example: 3 screens totalling 450 ms give 150.0, then both counters reset.
        float val = ((float) screensTimeMilliesInInterval / screensSentInInterval);
        screensTimeMilliesInInterval = 0;
        screensSentInInterval = 0;
        return val;
    }

    public synchronized float updateAndReturnCurrLatencyAvgInIntervalInspection() {
        // If no acknowledgement arrived since the last call, no slot is written and the average
        // repeats from older values.
        if (lastLatencyAvgInIntervalArray.length != 0 && latencyAvgScreensTimeMilliesInInterval != 0 && latencyAvgScreensSentInInterval != 0) {
            // Example: 900 ms over 3 screens stores 300.0 in the current slot.
            lastLatencyAvgInIntervalArray[writeIndex++] = (float) latencyAvgScreensTimeMilliesInInterval / latencyAvgScreensSentInInterval;
            if (writeIndex == lastLatencyAvgInIntervalArray.length)
                writeIndex = 0;
            latencyAvgScreensTimeMilliesInInterval = 0;
            latencyAvgScreensSentInInterval = 0;
        }
        float sum = 0;
        for (float f : lastLatencyAvgInIntervalArray) {
            sum += f;
        }
        // Divides by the full array length, counting empty slots: length 4 with one value of 300
        // gives 75.
        return lastLatencyAvgInIntervalArray.length == 0 ? 0 : sum / lastLatencyAvgInIntervalArray.length;
    }

    public Float getScreenMinutes() {
        return screenMinutes;
    }

    public void setScreenMinutes(Float screenMinutes) {
        this.screenMinutes = screenMinutes;
    }

    @Override
    public String toString() {
        // screensSent is unboxed here, so it must not be null.
        boolean isEmpty = screensSent == 0;

        return new ToStringBuilder(this, ToStringStyle.NO_CLASS_NAME_STYLE)
                .append("clicks", isEmpty ? "n/a" : clicks)
                .append("swipeDistance", isEmpty ? "n/a" : swipes)
                .append("keysSent", isEmpty ? "n/a" : keysSent)
                .append("installs", isEmpty ? "n/a" : installs)

                .append("screensSent", isEmpty ? "n/a" : screensSent)
                .append("screenMinutes", formatFloat(screenMinutes))
                .append("screensTimeMilliesMin", isEmpty ? "n/a" : screensTimeMilliesMin)
                .append("screensTimeMilliesMax", isEmpty ? "n/a" : screensTimeMilliesMax)
                .append("screensTimeMilliesAvg", isEmpty ? "n/a" : formatFloat(screensTimeMilliesAvg))

                .toString();
    }

    public void updateWithNewScreenAck(long latency) {
        // The clock is read before taking the lock, so waiting for the lock does not delay the
        // timestamp.
        final long nowInMillis = System.currentTimeMillis();
        synchronized (this) {
            screensSent++;
            screensSentInInterval++;
            latencyAvgScreensSentInInterval++;
            // The first acknowledgement only records its time; later ones set screenMinutes from
            // it, so an acknowledgement 90,000 ms later gives 1.5.
            if (firstAckTimestampMillies == 0) {
                firstAckTimestampMillies = nowInMillis;
            } else
                screenMinutes = (nowInMillis - firstAckTimestampMillies) / 60000.0F;

            if (latency < screensTimeMilliesMin) {
                screensTimeMilliesMin = latency;
            }

            if (latency > screensTimeMilliesMax)
                screensTimeMilliesMax = latency;

            screensTimeMilliesTotal += latency;
            screensTimeMilliesInInterval += latency;
            latencyAvgScreensTimeMilliesInInterval += latency;
            // Recomputed on each acknowledgement from the running total, so 450 ms over 3 screens
            // gives 150.0.
            screensTimeMilliesAvg = (float) this.screensTimeMilliesTotal / this.screensSent;
        }
    }

}
