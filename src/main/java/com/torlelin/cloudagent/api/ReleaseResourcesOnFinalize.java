/*
 * Ties Closeable resources to owner objects through weak references registered on one shared
 * queue. A daemon thread, started when the class is initialized, blocks on that queue and closes a
 * resource once its owner has been garbage collected; activelyClose releases resources early.
 * Either path first removes the entry from the shared map and closes only what that removal
 * returned, so each resource is closed at most once.
 */
package com.torlelin.cloudagent.api;

import java.io.Closeable;
import java.io.IOException;
import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.stream.Collectors;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Ensures that each time an object is garbage collected, associated resources are released.
 */
public class ReleaseResourcesOnFinalize {

    private ReleaseResourcesOnFinalize() {
    }

    private static final Log log = LogFactory.getLog(ReleaseResourcesOnFinalize.class);
    /**
     * WeakReference keys compare by identity, so every register call adds its own entry, even when
     * the same owner is registered twice.
     */
    private static ConcurrentMap<Reference<?>, ClosableAndInfo> createdClients = new ConcurrentHashMap<Reference<?>, ClosableAndInfo>();
    private static ReferenceQueue<Object> clearedWeakRefs = new ReferenceQueue<Object>();

    static {
        new ClearServiceHttpClients().start();
    }

    /**
     * Register the resource 'c' to be released when 'reference' is GC-ed
     * @param reference
     * @param c
     */
    public static void register(Object reference, Closeable c) {
        // The map holds c strongly. If c itself references the owner, the owner is never collected
        // and this entry is never cleared.
        createdClients.put(new WeakReference<>(reference, clearedWeakRefs), new ClosableAndInfo(c));
    }

    public static void activelyClose(Object ref) {
        // Matches entries by equals on the referent and closes every resource registered for it. A
        // cleared reference yields null, so passing null closes resources whose objects were
        // already collected. Only the thread whose removal succeeds closes the resource.
        createdClients.entrySet().stream().filter(ref2closable -> Objects.equals(ref2closable.getKey().get(), ref)).forEach(ref2closable -> {
            close(createdClients.remove(ref2closable.getKey()));
        });
    }

   public static class ClearServiceHttpClients extends Thread {
        public ClearServiceHttpClients() {
            super("ClearGarbageResources");
            // As a daemon, the thread does not keep the JVM alive. Its loop ends only on
            // interrupt.
            setDaemon(true);
        }

        @Override
        public void run() {
            while(true) {
                try {
                    Reference<?> ref = clearedWeakRefs.remove();
                    if(ref != null) {
                        // The result is null when activelyClose has already removed and closed
                        // this entry.
                        ClosableAndInfo closeable = createdClients.remove(ref);
                        if(closeable != null) {
                            boolean traceEnabled = log.isTraceEnabled();
                            if(log.isTraceEnabled()) {
                                log.trace("Closing resources for garbage collected object created at: " +
                                    Arrays.stream(closeable.getCreationTrace().getStackTrace()).filter(frame -> traceEnabled || (frame.getClassName().contains("experitest") && frame.getLineNumber() > 0))
                                    .map(Object::toString)
                                    .collect(Collectors.joining(", at ")));
                            }
                            close(closeable);
                        }
                    }
                } catch(InterruptedException e) {
                    Thread.currentThread().interrupt();
                    break;
                }
            }
        }
    }

    public static class ClosableAndInfo implements Closeable {
        private Closeable closable;
        private Exception creationTrace;

        public ClosableAndInfo(Closeable closable) {
            this.closable = closable;
            // Records the stack of the register call. The only use of this trace is the trace log
            // written when the owner is collected.
            this.creationTrace = new Exception();
        }

        @Override
        public void close() throws IOException {
            closable.close();
        }

        public Exception getCreationTrace() {
            return creationTrace;
        }
    }


    /**
     * Logs IOException and RuntimeException and does not rethrow them, so one failing resource
     * cannot stop the cleanup thread.
     */
    private static void close(Closeable closeable) {
        if(closeable != null) {
            try {
                closeable.close();
            } catch(IOException | RuntimeException e) {
                log.warn("Closing " + closeable + "failed", e);
            }
        }
    }
}
