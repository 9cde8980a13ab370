/*
 * Decides whether Netty traffic debugging is on, either because a logger has trace enabled or
 * because a process-wide flag forces it. getChannelTracker uses that decision to return a shared
 * tracker or a no-op. The shared tracker stores each registered channel by id with its direction
 * and registration time. It adds a close listener that removes the entry and logs the channel's
 * lifetime at debug level. Separate helpers pause or resume reading on a channel by toggling its
 * auto-read setting.
 */
package com.torlelin.cloudagent.api.netty4;

import io.netty.channel.Channel;
import io.netty.channel.ChannelId;
import io.netty.util.concurrent.Future;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class Netty4Utils {
    private final static Logger _log = LoggerFactory.getLogger(Netty4Utils.class);
    /**
     * Returned when debugging is off, so callers can register channels without checking the flag
     * themselves.
     */
    private static final IChannelTracker voidChannelTracker = (ch,d) -> {};
    /**
     * Volatile so that a change made by forceDebugNettyTraffic on one thread is seen by reads on
     * the event-loop threads.
     */
    private static volatile boolean debugNettyTrafficForced = false;

    public static IChannelTracker getChannelTracker() {
        // Decided on each call, so a tracker obtained earlier keeps being used even after the
        // trace level or the forced flag changes.
        return shouldDebugNettyTraffic(_log) ? ChannelTracker.msInstance : voidChannelTracker;
    }

    public static boolean shouldDebugNettyTraffic(Logger log) {
        return log.isTraceEnabled() || debugNettyTrafficForced;
    }

    public static void forceDebugNettyTraffic(boolean toForce) {
        debugNettyTrafficForced = toForce;
    }

    /**
     * Accepts any object with a public no-argument isTraceEnabled() found by reflection. If the
     * method is missing, inaccessible or throws, the failure is logged and the result is false
     * unless the flag forces debugging.
     */
    public static boolean shouldDebugNettyTraffic(Object log) {
        if (debugNettyTrafficForced)
            return true;

        try {
            Method m = log.getClass().getMethod("isTraceEnabled");
            return (Boolean)m.invoke(log);
        } catch (NoSuchMethodException e) {
            _log.error("Class {} does not contain method isTraceEnabled()", log.getClass().getCanonicalName());
        } catch (IllegalAccessException e) {
            _log.error("{}.isTraceEnabled() is inaccessible", log.getClass().getCanonicalName());
        } catch (InvocationTargetException e) {
            _log.error("Failed to execute " + log.getClass().getCanonicalName() + ".isTraceEnabled()", e);
        }
        return false;
    }

    public static void resumeChannelReadability(Channel ch) {
        ch.config().setAutoRead(true);
        // Besides turning auto-read back on, requests a read right away so data is pulled from the
        // socket again.
        ch.read();
    }

    public static void pauseChannelReadability(Channel ch) {
        ch.config().setAutoRead(false);
    }

    private interface IChannelTracker {
        void registerChannel(Channel channel, ChannelDirection direction);
    }

    private enum ChannelDirection {
        INBOUND("<<<"),
        OUTBOUND(">>>");

        private final String description;

        private ChannelDirection(String description) {
            this.description = description;
        }

        @Override
        public String toString() {
            return description;
        }
    }

    private static class ChannelTracker implements IChannelTracker {
        private static class ChannelTrackInfo {
            /**
             * Captured when the entry is created, which is when the channel is first registered.
             */
            private final long registrationTime = System.currentTimeMillis();
            private final Channel channel;
            private final ChannelDirection channelDirection;

            private ChannelTrackInfo(Channel ch, ChannelDirection direction) {
                channel = ch;
                channelDirection = direction;
            }

            private void reportOnClose(final Logger log) {
                long now = System.currentTimeMillis();
                // Lifetime is the wall-clock time from registration to the close callback, in
                // milliseconds.
                log.debug("Channel {} is closed; it's been alive during {} ms", describe(), now - registrationTime);
            }

            private String describe() {
                // Gives, for example, "<<< " followed by the channel's own toString for an inbound
                // channel.
                return channelDirection.toString() + ' ' + channel.toString();
            }
        }

        private static final ChannelTracker msInstance = new ChannelTracker();
        private final Logger _log = LoggerFactory.getLogger(ChannelTracker.class);
        /**
         * Synchronized because registration and close callbacks can run on different threads.
         */
        private final Map<ChannelId, ChannelTrackInfo> channels = Collections.synchronizedMap(new HashMap<>());

        @Override
        public void registerChannel(Channel ch, ChannelDirection direction) {
            // computeIfAbsent keeps the first entry for a channel id, so registering again does
            // not reset its time or direction. Each call still adds another close listener, and
            // once the first listener removes the entry, the later ones log the untracked-channel
            // warning.
            channels.computeIfAbsent(ch.id(), id -> new ChannelTrackInfo(ch, direction));
            ch.closeFuture().addListener(f -> channelClosed(ch, f));
        }

        private void channelClosed(Channel ch, Future<? super Void> closeFuture) {
            // Removing the entry on close keeps the map from holding closed channels.
            ChannelTrackInfo info = channels.remove(ch.id());
            if (info == null)
                _log.warn("An untracked channel is being closed");
            else
                info.reportOnClose(_log);
        }
    }
}
