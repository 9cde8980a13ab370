/*
 * Checks that ReleaseResourcesOnFinalize runs a registered release action once its object is
 * garbage-collected. It also checks that an EventLoopGroupMap shuts down its event loop groups
 * when the map itself becomes unreachable. The first registration's action throws, and the second
 * test step still has to see its own action run afterwards.
 */
package com.torlelin.cloudagent.api;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torlelin.cloudagent.api.netty4.DhmNioEventLoopGroupSource;
import com.torlelin.cloudagent.api.netty4.EventLoopGroupMap;

import io.netty.channel.nio.NioEventLoopGroup;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.Test;

class ReleaseResourcesOnFinalizeTest {

    @Test
    void resourcesOfCollectedObjectsAreReleased() throws Exception {
        AtomicBoolean failingClosed = new AtomicBoolean();
        // The release action sets its flag and then throws, so the later steps show that one
        // failing action does not stop later releases.
        ReleaseResourcesOnFinalize.register(new Object(), () -> {
            failingClosed.set(true);
            throw new IllegalStateException("close failed");
        });
        awaitCollected(failingClosed::get);

        AtomicBoolean closed = new AtomicBoolean();
        ReleaseResourcesOnFinalize.register(new Object(), () -> closed.set(true));
        // Dropping the map below leaves the group reachable only through the test's local
        // variable, so only the map's own release can shut the group down.
        EventLoopGroupMap<NioEventLoopGroup> map = new EventLoopGroupMap<>();
        NioEventLoopGroup group = map.getEventLoopGroup(new DhmNioEventLoopGroupSource(getClass()), () -> new NioEventLoopGroup(1));
        map = null;
        awaitCollected(() -> closed.get() && group.isShuttingDown());
    }

    /**
     * Polls the condition, calling System.gc() every 100 ms, and fails once 10 s pass without the
     * resources being released.
     */
    private static void awaitCollected(BooleanSupplier released) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!released.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < end, "the resources were not released");
            System.gc();
            Thread.sleep(100);
        }
    }
}
