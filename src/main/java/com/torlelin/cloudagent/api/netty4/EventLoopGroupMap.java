package com.torlelin.cloudagent.api.netty4;

import com.torlelin.cloudagent.api.ReleaseResourcesOnFinalize;

import io.netty.channel.EventLoopGroup;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EventLoopGroupMap<T extends EventLoopGroup>
{
    /**
     * Guarded by the synchronized getEventLoopGroup. Entries are never removed, so each group
     * lives as long as this map.
     */
    private final Map<DhmNioEventLoopGroupSource, T> loopGroups = new HashMap<>();

    public EventLoopGroupMap()
    {
        Logger _log = LoggerFactory.getLogger(EventLoopGroupMap.class);

        // The cleanup is tied to this instance's lifetime. It shuts down every group and waits for
        // each to terminate. It holds the groups through a local, so it does not keep this
        // instance reachable.
        Map<DhmNioEventLoopGroupSource, T> groups = loopGroups;
        ReleaseResourcesOnFinalize.register(this, () -> {
            for (EventLoopGroup lg : groups.values())
            {
                lg.shutdownGracefully();
                try
                {
                    lg.terminationFuture().sync();
                }
                catch (InterruptedException e)
                {
                    // An interrupt is logged and the loop goes on to the next group; the thread's
                    // interrupt flag is not restored.
                    _log.error("Failure in terminationFuture().sync()", e);
                }
            }
        });
    }

    /**
     * Synchronized so two callers for one source never both create a group. The factory runs while
     * the lock is held.
     */
    public synchronized T getEventLoopGroup(DhmNioEventLoopGroupSource callSite,
                                            Supplier<T> loopGroupFactory)
    {
        T loopGroup = loopGroups.get(callSite);
        if (loopGroup == null)
        {
            loopGroup = loopGroupFactory.get();
            loopGroups.put(callSite, loopGroup);
        }

        return loopGroup;
    }
}
