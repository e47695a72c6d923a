/*
 * Prints log calls as timestamped lines, trace, debug and info to System.out and warn, error and
 * wtf to System.err, in the form "HH:mm:ss.SSS L [tag] message". A single flag set through
 * setDebug gates trace and debug; throwables print their stack traces separately. close,
 * forceFlush and updateFromContext do nothing.
 */
package com.evbetia.player.app.log;

import com.evbetia.player.app.conf.IAppContext;

import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Logger that prints to the console, supports all Object source related methods
 *
 */
public class ConsoleLogger implements ILogger {
    /**
     * Starts false, so trace and debug stay silent until setDebug(true); isTrace and isDebug both
     * return it, ignoring the source.
     */
    private boolean isDebug = false;
    LogTagFormatter tagFormatter = new LogTagFormatter(this);

    public ConsoleLogger() {
        super();
    }

    @Override
    public void setDebug(boolean debug) {
        isDebug = debug;
    }

    public CharSequence formatTag(Object source) {
        return tagFormatter.formatTag(source);
    }

    @Override
    public void trace(Object source, CharSequence message) {
        if (isTrace(source))
            log("T", formatTag(source), message);
    }

    @Override
    public void debug(Object source, CharSequence message) {
        if (isDebug(source))
            log("D", formatTag(source), message);

    }

    @Override
    public void debug(Object source, CharSequence message, Throwable e) {
        if (isDebug(source)) {
            log("D", formatTag(source), message);
            // printStackTrace writes to System.err while the debug line went to System.out, so the
            // two may appear apart on a shared console.
            stackTrace(e);
        }

    }

    @Override
    public void info(Object source, CharSequence message) {
        log("I", formatTag(source), message);
    }

    @Override
    public void warn(Object source, CharSequence message) {
        logErr("W", formatTag(source), message);
    }

    @Override
    public void warn(Object source, CharSequence message, Throwable e) {
        logErr("W", formatTag(source), message);
        stackTrace(e);
    }

    @Override
    public void error(Object source, CharSequence message, Throwable e) {
        logErr("E", formatTag(source), message);
        stackTrace(e);
    }

    @Override
    public void error(Object source, CharSequence message) {
        logErr("E", formatTag(source), message);
    }

    private void stackTrace(Throwable e) {
        // A null throwable leaves only the message line.
        if (e != null)
            e.printStackTrace();
    }

    /**
     * Static helper producing "name=value", e.g. valueStr("count", 3) gives "count=3", and a null
     * value prints as "null".
     */
    public static CharSequence valueStr(CharSequence name, Object value) {
        return name + "=" + value;
    }

    public void log(CharSequence level, CharSequence tag, CharSequence message) {
        log(System.out, level, tag, message);
    }

    public void logErr(CharSequence level, CharSequence tag, CharSequence message) {
        log(System.err, level, tag, message);
    }

    public void log(PrintStream sink, CharSequence level, CharSequence tag, CharSequence message) {
        // A fresh SimpleDateFormat per call keeps threads from sharing one, since that class isn't
        // thread-safe; an info call with tag "Foo" prints e.g. "14:05:09.123 I [Foo] started".
        sink.println(new SimpleDateFormat("HH:mm:ss.SSS", Locale.UK).format(new Date()) + " " + level + " [" + tag
                + "] " + message);
    }


    @Override
    public boolean isDebug(Object source) {
        return isDebug;
    }

    @Override
    public boolean isTrace(Object source) {
        return isDebug;
    }

    @Override
    public void wtf(Object source, CharSequence message, Throwable e) {
        logErr("WTF", formatTag(source), message);
        stackTrace(e);
    }

    @Override
    public void wtf(Object source, CharSequence message) {
        logErr("WTF", formatTag(source), message);
    }

    @Override
    public void close() {
    }


    @Override
    public void forceFlush() {
    }

    @Override
    public boolean isViewTraceEnabled() {
        // Always false: this logger never traces views.
        return false;
    }

    @Override
	public void updateFromContext(IAppContext context) {
	}
	
}
