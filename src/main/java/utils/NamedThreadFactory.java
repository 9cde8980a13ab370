package utils;

import org.springframework.scheduling.concurrent.CustomizableThreadFactory;

/**
 * Daemon threads named with the given prefix and a running number.
 */
public class NamedThreadFactory extends CustomizableThreadFactory {

    public NamedThreadFactory(String prefix) {
        super(prefix);
        setDaemon(true);
    }
}
