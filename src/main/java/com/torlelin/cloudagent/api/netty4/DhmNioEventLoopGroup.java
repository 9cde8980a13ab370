/*
 * Hands out NIO event loop groups, one cached group per source in a shared map, and gives each
 * group constructed a process-wide id. The id and source go to a select strategy factory, which
 * wraps Netty's default strategy once per strategy it creates and numbers each wrapper within its
 * group. A wrapper passes results through, but turns a "Broken pipe" IOException into one that
 * names the source, group id and strategy number. Shutdown is asked of each child executor in
 * turn, and only distinct failures are logged.
 */
package com.torlelin.cloudagent.api.netty4;

import io.netty.channel.DefaultSelectStrategyFactory;
import io.netty.channel.SelectStrategy;
import io.netty.channel.SelectStrategyFactory;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.util.IntSupplier;
import io.netty.util.concurrent.EventExecutor;
import io.netty.util.concurrent.Future;

import java.io.IOException;
import java.nio.channels.spi.SelectorProvider;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedList;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
 * An event loop group whose select strategy reports [Broken pipe] errors thrown while selecting
 * with a full stack trace at most once per five minutes, tagged with the group and strategy ids.
 */
public class DhmNioEventLoopGroup extends NioEventLoopGroup implements DhmEventLoopGroupWithId
{
    private static final Logger _log = LoggerFactory.getLogger(DhmNioEventLoopGroup.class);

    /**
     * Incremented once per group built through the private constructors, so the first group gets
     * id 1.
     */
    private static final AtomicLong lgCounter = new AtomicLong(0);

    /**
     * Shared by every call to get(), so the same source always yields the same cached group.
     */
    private static final EventLoopGroupMap<DhmNioEventLoopGroup> loopGroups = new EventLoopGroupMap<>();

    private final long id;

    public static DhmNioEventLoopGroup get(DhmNioEventLoopGroupSource type)
    {
        return get(type, null);
    }

    /**
     * The supplier runs only when the source has no group yet, so a thread factory passed on a
     * later call for the same source is ignored.
     */
    public static DhmNioEventLoopGroup get(DhmNioEventLoopGroupSource type, Executor threadFactory)
    {
        return loopGroups.getEventLoopGroup(type,
                () -> new DhmNioEventLoopGroup(type, 0, threadFactory));
    }

    /**
     * Bypasses the cache, so the new group gets a fresh id but is never stored in the map.
     */
    public DhmNioEventLoopGroup(DhmNioEventLoopGroupSource type)
    {
        this(type, 0, null);
    }

    private DhmNioEventLoopGroup(DhmNioEventLoopGroupSource type, int nThreads, Executor threadFactory)
    {
        this(type, nThreads, threadFactory, lgCounter.incrementAndGet());
    }

    /**
     * The id is drawn once by the caller, so the strategy factory and the id field hold the same
     * value; nThreads 0 leaves the thread count to Netty's default.
     */
    private DhmNioEventLoopGroup(DhmNioEventLoopGroupSource type, int nThreads, Executor threadFactory, long id)
    {
        super(nThreads, threadFactory, SelectorProvider.provider(), new DhmSelectStrategyFactory(type, id));
        this.id = id;
    }

    @Override
    public Future<?> shutdownGracefully(long quietPeriod, long timeout, TimeUnit unit)
    {
        // Created only on the first failure.
        Collection<Exception> earlier = null;
        // Each executor is asked separately, so one failing does not stop the rest from shutting
        // down.
        for (EventExecutor l : this)
        {
            try
            {
                l.shutdownGracefully(quietPeriod, timeout, unit);
            }
            catch(Exception e)
            {
                if (earlier == null)
                {
                    earlier = new LinkedList<>();
                }

                if (!alreadyCaught(e, earlier))
                {
                    // There's no point in adding multiple instances of the same exception being thrown by different event executors.
                    // That's why we store anything thrown in the 'earlier' collection.
                    earlier.add(e);

                    _log.error("An exception in shutdownGracefully() of DhmNioEventLoopGroup's executor", e);
                }
            }
        }
        // The group's own super.shutdownGracefully is not called; callers wait on the termination
        // future instead.
        return terminationFuture();
    }

    // Returns true if the exception 'now' is already contained in the 'earlier' collection. The check is based on an equality
    // of the 'now' exception's stack trace to other ones'.
    private boolean alreadyCaught(Exception now, Collection<Exception> earlier)
    {
        // Two exceptions count as the same when their stack traces match, even if their messages
        // differ.
        return earlier.stream()
            .anyMatch(e -> Arrays.equals(e.getStackTrace(), now.getStackTrace()));
    }

    @Override
    public long getId()
    {
        return id;
    }

    private static class DhmSelectStrategyFactory implements SelectStrategyFactory
    {
        /**
         * Numbers strategies 1, 2, and so on within one group, so "#3.2" in a message means group
         * 3, second strategy.
         */
        private final AtomicLong instanceCounter = new AtomicLong(0);

        private final DhmNioEventLoopGroupSource type;

        private final long factoryId;

        private DhmSelectStrategyFactory(DhmNioEventLoopGroupSource type, long id)
        {
            this.type = type;
            factoryId = id;
        }

        @Override
        public SelectStrategy newSelectStrategy()
        {
            return new DhmSelectStrategy(DefaultSelectStrategyFactory.INSTANCE.newSelectStrategy(), type, factoryId, instanceCounter.incrementAndGet());
        }

        private static class DhmSelectStrategy implements SelectStrategy
        {
            private final SelectStrategy origStrategy;

            private final DhmNioEventLoopGroupSource type;

            private final long factoryId;

            private final long instanceId;

            /**
             * Starts at 0, so the first Broken pipe seen by a strategy always gets a full stack
             * trace.
             */
            private long latestTimeOfStackTraceReport;

            DhmSelectStrategy(SelectStrategy origStrategy, DhmNioEventLoopGroupSource type, long factoryId, long instanceId)
            {
                this.origStrategy = origStrategy;
                this.type = type;
                this.factoryId = factoryId;
                this.instanceId = instanceId;
            }

            @Override
            public int calculateStrategy(IntSupplier selectSupplier, boolean hasTasks) throws Exception
            {
                try
                {
                    return origStrategy.calculateStrategy(selectSupplier, hasTasks);
                } catch (IOException ioe)
                {
                    // Only this exact message is wrapped; any other IOException is rethrown as it
                    // came.
                    if ("Broken pipe".equals(ioe.getMessage()))
                    {
                        long now = System.currentTimeMillis();
                        // 300000 ms, compared strictly: after a report at time t, a failure at
                        // t+200000 gets an empty trace and one at t+300001 gets the full trace and
                        // resets the time.
                        boolean reportStackTrace = (now - latestTimeOfStackTraceReport) > 5 * 60 * 1000; // 5 minutes
                        if (reportStackTrace)
                        {
                            latestTimeOfStackTraceReport = now;
                        }
                        throw new BrokenPipeException(ioe, type, factoryId, instanceId, reportStackTrace);
                    } else
                    {
                        throw ioe;
                    }
                }
            }

            private static class BrokenPipeException extends IOException
            {
                private static final StackTraceElement[] EMPTY_STACKTRACE = new StackTraceElement[]{};

                private BrokenPipeException(IOException rootException, DhmNioEventLoopGroupSource type, long factoryId, long instanceId, boolean reportStackTrace)
                {
                    // For example "Broken pipe in X #1.2", using the source's toString().
                    super(rootException.getMessage()
                            + " in " + type.toString()
                            + " #" + factoryId + '.' + instanceId);
                    // The root is not set as cause, so only its message and, when reported, its
                    // stack trace carry over.
                    setStackTrace(reportStackTrace ? rootException.getStackTrace() : EMPTY_STACKTRACE);
                }
            }
        }
    }
}
