package com.telrario.common.report;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.config.Property;

/**
 * Watches the log for errors. An ERROR whose exception traces back into one of the watched
 * packages gets queued for later pickup.
 */
final class ErrorWatcher extends AbstractAppender {
	/** What was logged and when. */
	record Caught(Throwable thrown, long at) {
	}

	/** The package prefixes to listen for. */
	static volatile String[] prefixes = new String[0];

	/** Bounded queue; errors arriving while it is full are dropped. */
	private static final BlockingQueue<Caught> QUEUE = new java.util.concurrent.ArrayBlockingQueue<>(32);
	private static boolean installed;

	private ErrorWatcher() {
		// Passing true means exceptions thrown inside append are ignored rather than passed on to
		// the logger.
		super("TelraRioReport", null, null, true, Property.EMPTY_ARRAY);
	}

	/** Attaches to the log4j core context, once. Never throws: failure is only logged. */
	static synchronized void install() {
		if (installed) {
			return;
		}
		// The flag is set before the attempt, so a failed install is never retried.
		installed = true;
		try {
			LoggerContext ctx = (LoggerContext) LogManager.getContext(false);
			Configuration cfg = ctx.getConfiguration();
			ErrorWatcher watcher = new ErrorWatcher();
			watcher.start();
			cfg.addAppender(watcher);
			// The appender is attached to the root logger and filtered at ERROR.
			cfg.getRootLogger().addAppender(watcher, Level.ERROR, null);
			ctx.updateLoggers();
		} catch (Throwable t) {
			Reports.LOG.warn("Couldn't watch the log for errors; reports still work by hand", t);
		}
	}

	@Override
	public void append(LogEvent event) {
		Throwable t = event.getThrown();
		// isMoreSpecificThan(ERROR) lets ERROR and FATAL through. Events with no exception are
		// ignored.
		if (t == null || !event.getLevel().isMoreSpecificThan(Level.ERROR)) {
			return;
		}
		// The volatile array is read once, so a concurrent replacement can't mix two arrays during
		// one check. An empty array turns the watcher off.
		String[] p = prefixes;
		if (p.length != 0 && mentions(t, p)) {
			// offer never blocks the logging thread. Once 32 errors are waiting, new ones are
			// dropped.
			QUEUE.offer(new Caught(t, System.currentTimeMillis()));
		}
	}

	/** Takes the oldest caught error, or null if there is none. */
	static Caught poll() {
		return QUEUE.poll();
	}

	/**
	 * Whether any frame of the exception or its causes, up to ten deep, is in one of the
	 * prefixes.
	 */
	private static boolean mentions(Throwable t, String[] prefixes) {
		int depth = 0;
		// The depth cap of ten also bounds a cause chain that loops back on itself.
		for (Throwable c = t; c != null && depth < 10; c = c.getCause(), depth++) {
			for (StackTraceElement e : c.getStackTrace()) {
				String cls = e.getClassName();
				for (String p : prefixes) {
					if (cls.startsWith(p)) {
						return true;
					}
				}
			}
		}
		return false;
	}
}
