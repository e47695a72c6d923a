/*
 * Sends ILogger calls to Android's Log, splitting every message through the inner LogChunkIterator
 * into lines no longer than 4000 characters, each prefixed with "[tag] ". Trace and debug output
 * is gated by flags resolved lazily from the shared store's debug setting on first query, or set
 * directly by setDebug; info, warn, error and wtf are always written.
 */
package com.evbetia.player.app.log;

import android.util.Log;

import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.conf.IAppContext;
import com.evbetia.player.app.conf.IDependenciesProvider;

import java.util.Iterator;

public class AndroidLogger implements ILogger {

    /**
     * Limit on one emitted line, counting the "[tag] " prefix and any chunk marker.
     */
    static final int MAX_MESSAGE_LENGHT = 4000;

    LogTagFormatter tagFormatter = new LogTagFormatter(this);
    public static boolean printTagToMessage = false;

    /**
     * Static, so one switch serves every instance through isViewTraceEnabled.
     */
    public static boolean isViewTraceEnabled = false;

    /**
     * Null means not yet resolved; isTrace and isDebug fill them on first use and reuse the cached
     * value afterwards.
     */
    volatile Boolean isTraceEnabled = null;
    volatile Boolean isDebugEnabled = null;

    public AndroidLogger() {
    }

    public CharSequence formatTag(Object source) {
        return tagFormatter.formatTag(source);

    }

    @Override
    public void trace(Object source, CharSequence message) {
        if (isTrace(source)) {

            LogChunkIterator it = new LogChunkIterator(source, message);

            while (it.hasNext()) {
                String chunk = it.next();
                // The formatted tag goes to Log as the tag and also appears in the chunk text
                // through the prefix.
                Log.v(it.tag, chunk);
            }
        }

    }

    @Override
    public void debug(Object source, CharSequence message) {
        if (isDebug(source)) {
            LogChunkIterator it = new LogChunkIterator(source, message);

            while (it.hasNext()) {
                String chunk = it.next();
                Log.d(it.tag, chunk);
            }
        }
    }

    @Override
    public void debug(Object source, CharSequence message, Throwable e) {
        if (isDebug(source)) {
            LogChunkIterator it = new LogChunkIterator(source, message);

            while (it.hasNext()) {
                String chunk = it.next();
                // The throwable is passed with every chunk, so a message split into several chunks
                // logs its stack trace once per chunk.
                Log.d(it.tag, chunk, e);
            }
        }
    }

    @Override
    public void info(Object source, CharSequence message) {
        LogChunkIterator it = new LogChunkIterator(source, message);

        while (it.hasNext()) {
            String chunk = it.next();
            Log.i(it.tag, chunk);
        }

    }

    @Override
    public void warn(Object source, CharSequence message) {
        LogChunkIterator it = new LogChunkIterator(source, message);

        while (it.hasNext()) {
            String chunk = it.next();
            Log.w(it.tag, chunk);
        }
    }

    @Override
    public void warn(Object source, CharSequence message, Throwable e) {
        LogChunkIterator it = new LogChunkIterator(source, message);

        while (it.hasNext()) {
            String chunk = it.next();
            Log.w(it.tag, chunk, e);
        }
    }

    @Override
    public void error(Object source, CharSequence message, Throwable e) {
        LogChunkIterator it = new LogChunkIterator(source, message);
        while (it.hasNext()) {
            String chunk = it.next();
            Log.e(it.tag, chunk, e);
        }
    }

    @Override
    public void error(Object source, CharSequence message) {
        LogChunkIterator it = new LogChunkIterator(source, message);
        while (it.hasNext()) {
            String chunk = it.next();
            Log.e(it.tag, chunk);
        }
    }


    @Override
    public boolean isTrace(Object source) {
        if (isTraceEnabled == null) {
            try {
                IDependenciesProvider instance = AppContext.getInstance();
                // No AppContext means off; any exception while reading the store turns trace on.
                // Both flags follow the same store debug setting.
                isTraceEnabled = instance == null ? false : instance.getSharedStore().isDebug();

            } catch (Exception e) {
                e.printStackTrace();
                // lets be verbose on error:
                isTraceEnabled = true;
            }
        }
        return isTraceEnabled;
    }

    @Override
    public void wtf(Object source, CharSequence message, Throwable e) {
        LogChunkIterator it = new LogChunkIterator(source, message);

        while (it.hasNext()) {
            String chunk = it.next();
            Log.wtf(it.tag, chunk, e);
        }

    }

    @Override
    public void wtf(Object source, CharSequence message) {
        LogChunkIterator it = new LogChunkIterator(source, message);

        while (it.hasNext()) {
            String chunk = it.next();
            Log.wtf(it.tag, chunk);
        }

    }


    @Override
    public boolean isDebug(Object source) {
        if (isDebugEnabled == null) {
            try {
                IDependenciesProvider instance = AppContext.getInstance();
                isDebugEnabled = instance != null && instance.getSharedStore().isDebug();
            } catch (Throwable e) {
                e.printStackTrace();
                //lets be verbose on error:
                isDebugEnabled = true;
            }
        }
        return isDebugEnabled;
    }

    @Override
    public boolean isViewTraceEnabled() {
        return isViewTraceEnabled;
    }


    @Override
    public void close() {
    }

    @Override
    public void setDebug(boolean debug) {
        // Non-null values stop the lazy lookup, so this overrides the store setting until setDebug
        // is called again.
        isDebugEnabled = debug;
        isTraceEnabled = debug;
    }

    @Override
	public void updateFromContext(IAppContext context) {
	}
    
    
	@Override
	public void forceFlush() {
		
	}

	/**
     * Helper class do the chunking, tagging, etc.
     *
     */
    class LogChunkIterator implements Iterator<String> {
        /**
         * After construction, holds the whole prefixed text for a short message, or the raw
         * message for a long one.
         */
        private CharSequence message;

        /**
         * Index of the next unread character; hasNext compares it to the message length.
         */
        private int startPos = 0;
        private int chunkIndex = 0;
        protected String tag;

        private String messagePrefix;

        public LogChunkIterator(Object source, CharSequence message) {
            super();

            this.message = message;
            this.tag = formatTag(source).toString();

            StringBuilder logMsg = new StringBuilder();
            logMsg.append("[").append(tag).append("] ");

            // With tag "Foo", a 3000-character message takes this branch and is emitted as one
            // line; one of 3994 characters or more goes to chunking.
            if (message.length() + logMsg.length() < MAX_MESSAGE_LENGHT) {
                // short message - prefixed and logged in one piece
                logMsg.append(message);
                this.messagePrefix = null;
                this.message = logMsg.toString();
            } else {
                this.messagePrefix = logMsg.toString();
            }
        }

        @Override
        public boolean hasNext() {
            return startPos < message.length();
        }

        @Override
        public String next() {

            if (messagePrefix == null) {
                // single message - simple one
                startPos = Integer.MAX_VALUE;
                return message.toString();
            }

            if (!hasNext()) {
                // An exhausted iterator yields an empty string instead of throwing
                // NoSuchElementException.
                return "";
            }

            int messageLen = message.length() - startPos;

            // From chunk index 10 the marker grows to 17 characters, shrinking those chunks by one
            // more.
            String chunkMarker = chunkIndex > 0 ? "..logchunk[" + chunkIndex + "].. " : "";

            // long messages are split into parts of at most MAX_MESSAGE_LENGHT characters
            int chunkSize = Math.min(MAX_MESSAGE_LENGHT - messagePrefix.length() - chunkMarker.length(), messageLen);


            // With tag "Foo" the prefix "[Foo] " is 6 characters, so the first chunk carries up to
            // 3994 message characters and later chunks 16 fewer for the marker. A 9000-character
            // message gives 3994, 3978 and 1028.
            StringBuilder result = new StringBuilder();
            result.append(messagePrefix);
            result.append(chunkMarker);
            // chunkSize never exceeds the remaining length, so the sub-sequence stays in bounds
            // and the last chunk ends exactly at the message end.
            result.append(message.subSequence(startPos, startPos + chunkSize));
            chunkIndex++;
            startPos += chunkSize;

            return result.toString();
        }

        @Override
        public void remove() {
            // Chunks are produced one by one from the message, so there is nothing to remove.
            throw new UnsupportedOperationException();
        }
    }
}
