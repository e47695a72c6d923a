/*
 * Logging contract shared by the logger classes: level methods take a source object used as the
 * tag and an optional throwable. Level queries let callers skip building costly messages, and
 * lifecycle calls close, switch debug, reload settings and flush.
 */
package com.evbetia.player.app.log;

import com.evbetia.player.app.conf.IAppContext;

public interface ILogger
{
	void trace(Object cl, CharSequence message);

	void debug(Object cl, CharSequence message);

	void debug(Object cl, CharSequence message, Throwable e);

	void info(Object cl, CharSequence message);

	void warn(Object cl, CharSequence message);

	void warn(Object cl, CharSequence message, Throwable e);

	void error(Object cl, CharSequence message);

	void error(Object cl, CharSequence message, Throwable e);

	boolean isDebug(Object cl);

	boolean isTrace(Object cl);

	boolean isViewTraceEnabled();

	void wtf(Object cl, CharSequence message, Throwable e);
	void wtf(Object cl, CharSequence message);

	void close();

	void setDebug(boolean b);

	void updateFromContext(IAppContext context);

	void forceFlush();
}
