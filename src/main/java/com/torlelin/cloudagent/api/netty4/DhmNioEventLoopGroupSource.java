package com.torlelin.cloudagent.api.netty4;

import java.util.Objects;

/**
 * Names the place that uses an event loop group; groups are kept per source.
 */
public class DhmNioEventLoopGroupSource {
    private final Class<?> user;

    public DhmNioEventLoopGroupSource(Class<?> user) {
        this.user = user;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof DhmNioEventLoopGroupSource && Objects.equals(user, ((DhmNioEventLoopGroupSource) o).user);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(user);
    }

    @Override
    public String toString() {
        return user.getSimpleName();
    }
}
