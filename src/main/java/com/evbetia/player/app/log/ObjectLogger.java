/*
 * Binds a logger to one tag and an optional prefix so callers pass only the message. Debug and
 * trace permission is read once in the constructor and cached, so later level changes on the
 * logger do not affect this instance. With a prefix, messages read "{prefix} message".
 */
package com.evbetia.player.app.log;

public class ObjectLogger
{

	Object tag;
	ILogger logger;
	/**
	 * Cached level checks; debug and trace calls are dropped when these are false.
	 */
	boolean isDebug, isTrace;
	String prefix;

	public ObjectLogger(ILogger logger, Object tag)
	{
		this.tag = tag;
		this.logger = logger;
		isDebug = logger.isDebug(tag);
		isTrace = logger.isTrace(tag);
	}

	public ObjectLogger(ILogger logger, Object tag, String prefix)
	{
		this(logger, tag);
		this.prefix = prefix;
	}

	protected String formatMessage(String message)
	{
		return prefix != null ? "{" + prefix + "} " + message : message;
	}

	public void debug(String message)
	{
		if (isLogDebug())
		{
			logger.debug(tag, formatMessage(message));
		}
	}

	public void debug(String message, Throwable e)
	{
		if (isLogDebug())
		{
			logger.debug(tag, formatMessage(message), e);
		}
	}

	public void info(String message)
	{
		logger.info(tag, formatMessage(message));
	}

	/**
	 * Same behaviour as warn(String); both spellings are offered.
	 */
	public void warning(String message)
	{
		logger.warn(tag, formatMessage(message));
	}

	public void warning(String message, Throwable e)
	{
		logger.warn(tag, formatMessage(message), e);
	}

	public void warn(String message)
	{
		logger.warn(tag, formatMessage(message));
	}

	public void warn(String message, Throwable e)
	{
		logger.warn(tag, formatMessage(message), e);
	}

	public void trace(String message)
	{
		if (isLogTrace())
		{
			logger.trace(tag, formatMessage(message));
		}
	}

	public void error(String message)
	{
		logger.error(tag, formatMessage(message));
	}

	public void error(String message, Throwable e)
	{
		logger.error(tag, formatMessage(message), e);
	}

	public boolean isLogDebug()
	{
		return isDebug;
	}

	public boolean isLogTrace()
	{
		return isTrace;
	}
}
