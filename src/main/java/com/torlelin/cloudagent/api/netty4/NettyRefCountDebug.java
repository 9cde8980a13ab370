/*
 * Process-wide singleton that wraps retain and release of Netty reference-counted objects to catch
 * references still alive after a release. When release() leaves the count above zero, the object
 * is queued together with the stack trace of that release. A daemon thread wakes every 30 seconds.
 * It takes due entries from the front of the queue and logs a warning with the recorded stack if
 * the object's count is still positive. For DhmByteBuf instances, a customRefCnt() found by
 * reflection is also consulted. releaseAfter ties the release to completion of a ChannelFuture.
 */
package com.torlelin.cloudagent.api.netty4;

import io.netty.channel.ChannelFuture;
import io.netty.util.IllegalReferenceCountException;
import io.netty.util.ReferenceCountUtil;
import io.netty.util.ReferenceCounted;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NettyRefCountDebug {
    private static final long PROBATION_DELAY_MS = 30000;
    private static NettyRefCountDebug msInstance = null;

    /**
     * The instance is created on the first call, and its constructor starts the probation thread.
     */
    public static NettyRefCountDebug getInstance() {
        if (msInstance == null) {
            synchronized (NettyRefCountDebug.class) {
                if (msInstance == null)
                    msInstance = new NettyRefCountDebug();
            }
        }
        return msInstance;
    }

    private final List<ReleasedReferenceInfo> mReferencesToTrack;
    private final Logger _log;
    private final Thread mProbationThread;
    private Method customRefCnt = null;

    private NettyRefCountDebug() {
        mReferencesToTrack = Collections.synchronizedList(new LinkedList<>());
        _log = LoggerFactory.getLogger(NettyRefCountDebug.class);
        mProbationThread = new Thread(this::probationProcedure, "Dangling netty references");
        // Daemon, so the endless probation loop does not keep the JVM alive.
        mProbationThread.setDaemon(true);
        mProbationThread.start();
    }

    public <T extends ReferenceCounted> T retain(T obj) {
        obj.retain();
        return obj;
    }

    public boolean release(ReferenceCounted obj) {
        boolean released;
        try {
            // An object already at zero, by either count, is treated as freed and returns true
            // without calling release. Non-DhmByteBuf objects report Integer.MAX_VALUE here, so
            // only refCnt() decides for them.
            if (customRefCnt(obj) <= 0 || obj.refCnt() <= 0)
                return true;
            System.identityHashCode(obj);

            // Netty's release() returns true only when the count drops to zero.
            released = obj.release();
            if (released)
                return true;
            else {
                // The count is still positive, so the object goes on probation with the current
                // stack trace.
                mReferencesToTrack.add(new ReleasedReferenceInfo(obj));
                return false;
            }
        } catch (IllegalReferenceCountException icre) {
            //ok
        } catch (Exception e) {
            // Other exceptions are logged, and the method reports false as if the object were not
            // freed.
            _log.error("Releasing object " + obj + " has caused an exception", e);
        }
        return false;
    }

    public <T extends ReferenceCounted> ChannelFuture releaseAfter(final Function<T, ChannelFuture> operation, T obj) {
        ChannelFuture future = operation.apply(obj);
        // The release runs when the future completes, whether the operation succeeded, failed or
        // was cancelled, and the same future is returned.
        return future.addListener((f) -> release(obj));
    }

    private void probationProcedure() {
        while (true) {
            try {
                // Sleeps before each probe, and an interrupt during the sleep ends the thread.
                Thread.sleep(PROBATION_DELAY_MS);
                long now = System.currentTimeMillis();
                probe(now);
            } catch (InterruptedException ie) {
                return;
            } catch (Exception e2) {
                // Other exceptions are logged and the loop continues, so one bad entry does not
                // stop future probes.
                _log.error("An unexpected exception occurred in probationProcedure()", e2);
            }
        }
    }

    private void probe(long now) {
        //mReferencesToTrack is the "probation queue" sorted by the moment when dangling references will be probed
        // in the ascending order, so the first moment is the earliest one.
        while (true) {
            if (mReferencesToTrack.isEmpty())
                break;

            ReleasedReferenceInfo candidate = mReferencesToTrack.get(0);
            // Stops at the first entry not yet due. For example, an object released 5 s after the
            // thread started is due at 35 s, skipped by the probe at 30 s, and checked at 60 s.
            if (candidate.mProbationTime >= now)
                break;

            //this object is about to be checked. Remove it from the queue
            mReferencesToTrack.remove(0);
            try {
                // Warns only when both the custom count and Netty's count are positive.
                if (customRefCnt(candidate.mObj) > 0 && ReferenceCountUtil.refCnt(candidate.mObj) > 0) {
                    // The exception is created only to carry the recorded release stack into the
                    // log output.
                    Exception e = new Exception();
                    e.setStackTrace(candidate.mReleaseStack);
                    _log.warn("Ref-count of buffer " + candidate.mObj + " is still not 0. It was released under the following stacktrace", e);
                }
            } catch (Exception e1) {
                _log.error("An unexpected exception occurred in probe()", e1);
            }
        }
    }

    private int customRefCnt(ReferenceCounted obj) {
        if (obj instanceof DhmByteBuf) {
            try {
                // The Method is looked up from the first DhmByteBuf seen and cached in the field
                // for all later calls.
                if (customRefCnt == null)
                    customRefCnt = obj.getClass().getMethod("customRefCnt");
                return (Integer) customRefCnt.invoke(obj);
            } catch (NoSuchMethodException e) {
                _log.error("Class DhmByteBuf has no method customRefCnt()", e);
                // On any reflection failure MAX_VALUE is returned, so the custom count never
                // blocks a release or suppresses a warning.
                return Integer.MAX_VALUE;
            } catch (IllegalAccessException e) {
                _log.error("Method DhmByteBuf.customRefCnt() is inaccessible", e);
                return Integer.MAX_VALUE;
            } catch (InvocationTargetException e) {
                _log.error("Cannot invoke method DhmByteBuf.customRefCnt()", e);
                return Integer.MAX_VALUE;
            }
        } else
            return Integer.MAX_VALUE;
    }

    private final class ReleasedReferenceInfo {
        final long mProbationTime;
        final ReferenceCounted mObj;
        final StackTraceElement[] mReleaseStack;

        ReleasedReferenceInfo(ReferenceCounted obj) {
            // Due 30 seconds after the release that left the count positive.
            mProbationTime = System.currentTimeMillis() + PROBATION_DELAY_MS;
            mObj = obj;
            // The recorded stack is taken at release time, and its top frame is the getStackTrace
            // call itself.
            mReleaseStack = Thread.currentThread().getStackTrace();
        }
    }
}
