/*
 * Fans each ILogger call out to a list of loggers in the order given to the constructor, dropping
 * null entries at construction. Level and view-trace queries answer true as soon as one member
 * does, and false for an empty list; lifecycle calls such as setDebug, close and forceFlush reach
 * every member.
 */
package com.evbetia.player.app.log;

import com.evbetia.player.app.conf.IAppContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ComposedLogger implements ILogger {

	/**
	 * Calls run through members one after another on the caller's thread, so an exception from one
	 * member stops the loggers after it.
	 */
	List<ILogger> loggers;

	public ComposedLogger(ILogger... loggers) {
		this.loggers = new ArrayList<ILogger>(Arrays.asList(loggers));
		// Every null is dropped, one List.remove(Object) call at a time. The list is a copy, so later changes to
		// the argument array don't reach it.
		while (this.loggers.remove(null));
	}

	@Override
	public void trace(Object source, CharSequence message) {
		for (ILogger iLogger : loggers) {
			// A member's own isTrace setting decides whether it writes; no level check happens
			// here.
			iLogger.trace(source, message);
		}
	}

	@Override
	public void debug(Object source, CharSequence message) {
		for (ILogger iLogger : loggers) {
			iLogger.debug(source, message);
		}
	}

	@Override
	public void debug(Object source, CharSequence message, Throwable e) {
		for (ILogger iLogger : loggers) {
			iLogger.debug(source, message, e);
		}
	}

	@Override
	public void info(Object source, CharSequence message) {
		for (ILogger iLogger : loggers) {
			iLogger.info(source, message);
		}
	}

	@Override
	public void warn(Object source, CharSequence message) {
		for (ILogger iLogger : loggers) {
			iLogger.warn(source, message);
		}
	}

	@Override
	public void warn(Object source, CharSequence message, Throwable e) {
		for (ILogger iLogger : loggers) {
			iLogger.warn(source, message, e);
		}
	}

	@Override
	public void error(Object source, CharSequence message, Throwable e) {
		for (ILogger iLogger : loggers) {
			iLogger.error(source, message, e);
		}
	}

	@Override
	public void error(Object source, CharSequence message) {
		for (ILogger iLogger : loggers) {
			iLogger.error(source, message);
		}
	}

	/**
	 * Return true if at least one logger has debug enabled.
	 */
	@Override
	public boolean isDebug(Object source) {
		for (ILogger iLogger : loggers) {
			if (iLogger.isDebug(source)) {
				return true;
			}
		}

		return false;
	}

	@Override
	public boolean isTrace(Object source) {
		for (ILogger iLogger : loggers) {
			// Stops at the first member reporting true, so later members aren't queried.
			if (iLogger.isTrace(source)) {
				return true;
			}
		}

		return false;
	}

	@Override
	public void wtf(Object source, CharSequence message, Throwable e) {
		for (ILogger iLogger : loggers) {
			iLogger.wtf(source, message, e);
		}
	}

	@Override
	public void wtf(Object source, CharSequence message) {
		for (ILogger iLogger : loggers) {
			iLogger.wtf(source, message);
		}
	}
	@Override
	public boolean isViewTraceEnabled() {
		for (ILogger iLogger : loggers) {
			// Same short-circuit; with an AndroidLogger and a ConsoleLogger, the answer is
			// AndroidLogger's static switch, since ConsoleLogger reports false.
			if (iLogger.isViewTraceEnabled()) {
				return true;
			}
		}

		return false;
	}
	@Override
	public void close() {
		for (ILogger iLogger : loggers) {
			iLogger.close();
		}
	}

	@Override
	public void setDebug(boolean debug) {
		for (ILogger iLogger : loggers) {
			// Each member applies the flag its own way; for AndroidLogger and ConsoleLogger it
			// enables both debug and trace.
			iLogger.setDebug(debug);
		}
	}

	@Override
	public void updateFromContext(IAppContext context) {
		for (ILogger iLogger : loggers) {
			iLogger.updateFromContext(context);
		}
	}


	@Override
	public void forceFlush() {
		for (ILogger iLogger : loggers) {
			iLogger.forceFlush();
		}
	}
}
