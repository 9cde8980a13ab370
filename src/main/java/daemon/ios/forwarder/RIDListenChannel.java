/*
 * Pairs a session in Listen state with its own message-tag counter; incrementAndGetTag adds one
 * first, so the first call returns initialTag + 1.
 */
package daemon.ios.forwarder;

import java.util.concurrent.atomic.AtomicInteger;

public class RIDListenChannel {
    private final RIDClientSession session;
    private final AtomicInteger tag;

    public RIDListenChannel(RIDClientSession session, int initialTag) {
        this.session = session;
        this.tag = new AtomicInteger(initialTag);
    }

    public int incrementAndGetTag() {
        return tag.incrementAndGet();
    }

    public RIDClientSession getSession() {
        return session;
    }
}
