package daemon.android;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Supplier;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

import utils.NamedThreadFactory;

/**
 * Log lines of the relay threads. A line is composed on the caller's thread, only when its level is
 * enabled, and written to the given logger by one background thread, so relays never wait for the
 * log file.
 */
public final class LogQueue {

	private static final ExecutorService QUEUE = Executors.newSingleThreadExecutor(new NamedThreadFactory("log-queue-"));

	private LogQueue() {
	}

	public static void addInfo(Logger log, Supplier<String> message) {
		add(log, Level.INFO, message, null);
	}

	public static void addWarn(Logger log, Supplier<String> message) {
		add(log, Level.WARN, message, null);
	}

	public static void addError(Logger log, Supplier<String> message, Throwable t) {
		add(log, Level.ERROR, message, t);
	}

	public static void addError(Logger log, String message, Throwable t) {
		add(log, Level.ERROR, () -> message, t);
	}

	private static void add(Logger log, Level level, Supplier<String> message, Throwable t) {
		if (log.isEnabledFor(level)) {
			String line = message.get();
			QUEUE.execute(() -> log.log(level, line, t));
		}
	}
}
