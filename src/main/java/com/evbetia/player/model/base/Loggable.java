/*
 * Base class that gives subclasses logging helpers forwarding to the application-wide logger,
 * passing the instance itself as the source so the logger can decide per object.
 */
package com.evbetia.player.model.base;

import com.evbetia.player.app.conf.AppContext;

/**
 * Class can log message
 * <p>
 * Wraps the app context's logger and provides a single point for logging.
 */
public class Loggable {

	protected void logInfo(String message) {
		AppContext.logger().info(this, message);
	}

	protected void logDebug(String message) {
		// Debug and trace messages are dropped before reaching the logger unless it reports that
		// level enabled for this object; info, warning and error have no such check and are always
		// forwarded.
		if(isLogDebug()) {
			AppContext.logger().debug(this, message);
		}
	} 

	protected void logDebug(String message, Throwable exception) { 
		if(isLogDebug()) {
			AppContext.logger().debug(this, message, exception);
		}
	} 

	protected void logWarning(String message) {
		AppContext.logger().warn(this, message);
	}

	protected void logWarning(String message, Throwable exception) {
		AppContext.logger().warn(this, message, exception);
	}

	protected void logTrace(String message) {
		if(isLogTrace()) {
			AppContext.logger().trace(this, message);
		}
	}

	protected void logError(String message) {
		AppContext.logger().error(this, message);
	}

	protected void logError(String message, Throwable exception) {
		AppContext.logger().error(this, message, exception);
	}

	/**
	 * Subclasses can call this before building an expensive message, as ModelElement does with its
	 * string concatenations.
	 */
	protected boolean isLogDebug() {
		return AppContext.logger().isDebug(this);
	}
	
	protected boolean isLogTrace() {
		return AppContext.logger().isTrace(this);
	}
}
