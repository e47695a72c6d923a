/*
 * Wraps another ILogger and forwards every call to it, passing messages through formatMessage on
 * the way. Subclasses override formatMessage to rewrite the text; this base returns it unchanged,
 * so a plain instance behaves like the wrapped logger. Level queries, closing, debug switching,
 * settings reload and flushing go straight through.
 */
package com.evbetia.player.app.log;

import com.evbetia.player.app.conf.IAppContext;

public class LoggerMessageDecorator implements ILogger
{
    /**
     * The wrapped logger; all output and all level decisions come from it.
     */
    ILogger logger;

    public LoggerMessageDecorator(ILogger logger)
    {
        this.logger = logger;
    }

    @Override
    public void trace(Object src, CharSequence message)
    {
        // The level is checked before formatting, so trace and debug calls that would not be
        // written skip formatMessage.
        if (logger.isTrace(src))
        {
            logger.trace(src, formatMessage(message));
        }
    }

    @Override
    public void debug(Object src, CharSequence message)
    {
        if (logger.isDebug(src))
        {
            logger.debug(src, formatMessage(message));
        }
    }

    @Override
    public void debug(Object src, CharSequence message, Throwable e)
    {
        if (logger.isDebug(src))
        {
            logger.debug(src, formatMessage(message), e);
        }
    }

    @Override
    public void info(Object src, CharSequence message)
    {
        // Info and higher levels are not pre-checked: the message is always formatted, and the
        // wrapped logger applies its own threshold.
        logger.info(src, formatMessage(message));
    }

    @Override
    public void warn(Object src, CharSequence message)
    {
        logger.warn(src, formatMessage(message));
    }

    @Override
    public void warn(Object src, CharSequence message, Throwable e)
    {
        logger.warn(src, formatMessage(message), e);
    }

    @Override
    public void error(Object src, CharSequence message, Throwable e)
    {
        logger.error(src, formatMessage(message), e);
    }

    @Override
    public void error(Object src, CharSequence message)
    {
        logger.error(src, formatMessage(message));
    }

    @Override
    public boolean isDebug(Object cl)
    {
        return logger.isDebug(cl);
    }

    @Override
    public boolean isTrace(Object cl)
    {
        return logger.isTrace(cl);
    }

    @Override
    public void wtf(Object src, CharSequence message, Throwable e)
    {
        logger.wtf(src, formatMessage(message), e);
    }

    @Override
    public void wtf(Object src, CharSequence message)
    {
        logger.wtf(src, formatMessage(message));
    }

    @Override
    public boolean isViewTraceEnabled()
    {
        return logger.isViewTraceEnabled();
    }

    @Override
    public void close()
    {
        logger.close();
    }

    @Override
    public void setDebug(boolean b)
    {
        logger.setDebug(b);
    }

    @Override
    public void updateFromContext(IAppContext context)
    {
        logger.updateFromContext(context);
    }

    @Override
    public void forceFlush()
    {
        logger.forceFlush();
    }

    /**
     * Hook for subclasses; returns its input unchanged.
     */
    public CharSequence formatMessage(CharSequence message)
    {
        return message;
    }

}
