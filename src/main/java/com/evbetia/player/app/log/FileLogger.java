/*
 * Writes timestamped log lines to a size-rotated set of files through one background thread.
 * Callers on any thread format an entry in log() and put it on an unbounded queue. The daemon
 * LogWriteThread takes entries one at a time and appends them as UTF-8. It flushes every entry or
 * every fifth one, and rotates the files when the byte count reaches the per-file limit. The level
 * threshold lives in FileLogger and setDebug can change it. The size limits are volatile fields on
 * the thread, so updateFromContext takes effect on later writes. close() stops the thread by
 * setting its flag and interrupting it.
 */
package com.evbetia.player.app.log;

import com.evbetia.player.app.conf.IAppContext;
import com.evbetia.player.util.Strings;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingDeque;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.logging.log4j.Level;

public class FileLogger implements ILogger
{
	private static final String FILE_NAME = "application.log";
    /**
     * Shared by all instances; log() locks on it because SimpleDateFormat keeps mutable state
     * while formatting.
     */
    private static final DateFormat DATE_FORMAT = new SimpleDateFormat("dd/MM HH:mm:ss.SSS", Locale.UK);
    /**
     * Owns the output stream: only this thread writes, rotates and reopens it, while flush() may
     * be called from other threads.
     */
    public static class LogWriteThread extends Thread
    {
        private final static int ITERATIONS_BEFORE_FLUSH = 5;
        /**
         * Entries waiting to be written; producers call put() and this thread blocks in take(),
         * and with no capacity bound put() never waits for space.
         */
        BlockingQueue<String> messages = new LinkedBlockingDeque<String>();
        volatile boolean finished = false;
        /**
         * Bytes in the current file, seeded from the existing file length because the file is
         * opened for append; reset to 0 after rotation.
         */
        long currentLength = 0;
        /**
         * Counts writes modulo ITERATIONS_BEFORE_FLUSH to pace flushes when instantFlush is off.
         */
        int iteration = 0;
        OutputStream out = null;
        File logDir;
        /**
         * Rotation threshold in bytes per file; volatile because updateFromContext sets it from
         * another thread.
         */
        volatile long logFileSize;
        /**
         * Highest backup index kept during rotation; also set from other threads.
         */
        volatile int logFilesCount;
        private final boolean instantFlush;
        private final String logFileName;

        public LogWriteThread(File logDir, long logFileSize, int logFilesCount, boolean instantFlush, String logFileName)
        {
            this.logDir = logDir;
            this.logFileSize = logFileSize;
            this.logFilesCount = logFilesCount;
            this.instantFlush = instantFlush;
            this.logFileName = logFileName;
            // As a daemon, a still-running writer does not keep the JVM alive at exit.
            setDaemon(true);
            setName("LogWrite");
        }

        @Override
        public void run()
        {
            // The result is not checked, so a directory that cannot be created shows up as the
            // IOException from opening the stream.
            logDir.mkdirs();
            File logFile = new File(logDir, logFileName);
            if (logFile.exists())
            {
                currentLength += logFile.length();
            }
            try
            {
                // Appends to any existing file, so earlier lines stay in place across restarts.
                out = new BufferedOutputStream(new FileOutputStream(logFile, true));
                while (!finished)
                {
                    try
                    {
                        // Blocks until an entry arrives; the interrupt from close() lands here and
                        // ends the loop.
                        String message = messages.take();
                        byte[] bytes = message.getBytes(Strings.UTF8);
                        out.write(bytes);
                        // Without instantFlush the counter runs 1, 2, 3, 4, 0, so the fifth, tenth
                        // and later multiples of five flush the buffer.
                        if (instantFlush || (iteration = (iteration + 1) % ITERATIONS_BEFORE_FLUSH) == 0)
                        {
                            out.flush();
                        }
                        currentLength += bytes.length;
                        // Rotation follows the write that crosses the limit, so a file can exceed
                        // logFileSize by up to one entry; e.g. limit 1000, length 990, a 30-byte
                        // entry gives 1020 and then rotates.
                        if (currentLength >= logFileSize)
                        {
                            // The stream is closed before rotateLogs renames the file it writes
                            // to.
                            out.close();
                            rotateLogs();
                            currentLength = 0;
                            // Opens a fresh, truncated base file to match the length just reset to
                            // 0.
                            out = new BufferedOutputStream(new FileOutputStream(logFile, false));
                        }
                    }
                    catch (InterruptedException e)
                    {
                        finished = true;
                    }
                    catch (IOException e)
                    {
                        // A write or rotation error loses that entry; the stream is closed and
                        // reopened in append mode and the loop carries on.
                        System.out.println("Cannot write log file" + e.getMessage());
                        try
                        {
                            out.close();
                        }
                        catch (Exception ignored)
                        {}
                        try
                        {
                            out = new BufferedOutputStream(new FileOutputStream(logFile, true));
                        }
                        catch (IOException ignored)
                        {}
                    }
                }
            }
            catch (IOException e)
            {
                // A failure to open the file ends the writer thread.
                System.out.println("Cannot open log file" + e.getMessage());
            }
            finally
            {
                // Runs when the loop ends and releases whichever stream is current at that point.
                try
                {
                    if (out != null)
                    {
                        out.close();
                    }
                }
                catch (Exception ignored)
                {}
            }
        }

        /**
         * Called from other threads through forceFlush; the local copy keeps the null check and
         * the flush on the same stream even if the writer swaps it meanwhile.
         */
        public void flush() throws IOException
        {
            OutputStream out = this.out;
            if (out != null)
            {
                out.flush();
            }
        }

        /**
         * Shifts every file up one index: base to .1, .1 to .2 and so on, and deletes any file
         * whose index is already logFilesCount or more.
         */
        private void rotateLogs()
        {
            File[] logs = logDir.listFiles(new FileFilter()
            {
                @Override
                public boolean accept(File pathname)
                {
                    // Accepts the base name on its own or followed by a dot and digits.
                    return pathname.isFile() && pathname.getName().matches(logFileName + "(\\.[0-9]+)?");
                }
            });
            // The base file sorts last and numbered files sort by descending number, so renames go
            // from the highest index down and never hit a name still in use. With logFilesCount 3
            // and files base, .1, .2, .3, the file .3 is deleted, .2 becomes .3, .1 becomes .2 and
            // base becomes .1.
            Arrays.sort(logs, new Comparator<File>()
            {
                @Override
                public int compare(File f1, File f2)
                {
                    if (f1.getName().equals(logFileName))
                    {
                        return 1;
                    }
                    else if (f2.getName().equals(logFileName))
                    {
                        return -1;
                    }
                    return -Integer.compare(Integer.valueOf(f1.getName().substring(logFileName.length() + 1)), Integer.valueOf(f2.getName().substring(logFileName.length() + 1)));
                }
            });
            for (File log : logs)
            {
                // The base file counts as index 0.
                int logIndex = 0;
                if (log.getName().equals(logFileName))
                {
                    logIndex = 0;
                }
                else
                {
                    logIndex = Integer.valueOf(log.getName().substring(logFileName.length() + 1));
                }
                if (logIndex >= logFilesCount)
                {
                    log.delete();
                }
                else
                {
                    ++logIndex;
                    log.renameTo(new File(logDir, logFileName + "." + logIndex));
                }
            }
        }
    }

    private LogWriteThread writeThread;
    private Level logLevel;
    LogTagFormatter tagFormatter = new LogTagFormatter(this);

    /**
     * logTotalSize is split evenly across the files, e.g. 10,000,000 bytes over 5 files gives a
     * 2,000,000-byte limit per file; logFilesCount must not be zero because it is the divisor.
     */
    public FileLogger(File logDir, boolean debug, long logTotalSize, int logFilesCount, boolean instantFlush, String logFileName)
    {
        logLevel = getLogLevel(debug);
        if (logFileName != null)
        {
            // A given name is a stem that gets the extension; null falls back to FILE_NAME.
            logFileName += ".log";
        }
        else
        {
            logFileName = FILE_NAME;
        }
        writeThread = new LogWriteThread(logDir, logTotalSize / logFilesCount, logFilesCount, instantFlush, logFileName);
        writeThread.start();
        // Queued after the thread starts, so it is the first entry this logger writes.
        info(this, FileLogger.class.getSimpleName() + " initialized with time zone: " + TimeZone.getDefault().getID());
    }

    private Level getLogLevel(boolean debug)
    {
        if (debug)
        {
            return Level.DEBUG;
        }
        return Level.INFO;
    }

    public void log(Level level, Object tag, CharSequence message)
    {
        log(level, tag, message, null);
    }

    public void log(Level level, Object tag, CharSequence message, Throwable e)
    {
        // Passes entries at or above the threshold, e.g. with INFO: INFO, WARN, ERROR and higher.
        // TRACE sits below DEBUG and gets through only via isTrace, which is true when the
        // threshold is DEBUG, so debug mode writes TRACE too.
        if (level.isMoreSpecificThan(logLevel) || (level == Level.TRACE && isTrace(tag)))
        {
            try
            {
                String time;
                synchronized (DATE_FORMAT)
                {
                    time = DATE_FORMAT.format(new Date());
                }
                // Entry format: time, level, bracketed tag, message and the platform line
                // separator; if the calling thread is interrupted, this entry is dropped.
                writeThread.messages.put(time + " " + level + " [" + formatTag(tag) + "] " + message + System.lineSeparator());
            }
            catch (InterruptedException e1)
            {}
            // A throwable becomes a second entry with the same level and tag that holds its full
            // stack trace.
            if (e != null)
            {
                log(level, tag, ExceptionUtils.getStackTrace(e), null);
            }
        }
    }

    public CharSequence formatTag(Object tag)
    {
        return tagFormatter.formatTag(tag);
    }

    @Override
    public void trace(Object src, CharSequence message)
    {
        log(Level.TRACE, src, message);
    }

    @Override
    public void debug(Object src, CharSequence message)
    {
        log(Level.DEBUG, src, message);
    }

    @Override
    public void debug(Object src, CharSequence message, Throwable e)
    {
        log(Level.DEBUG, src, message, e);
    }

    @Override
    public void info(Object src, CharSequence message)
    {
        log(Level.INFO, src, message);
    }

    @Override
    public void warn(Object src, CharSequence message)
    {
        log(Level.WARN, src, message);
    }

    @Override
    public void warn(Object src, CharSequence message, Throwable e)
    {
        log(Level.WARN, src, message, e);
    }

    @Override
    public void error(Object src, CharSequence message, Throwable e)
    {
        log(Level.ERROR, src, message, e);
    }

    @Override
    public void error(Object src, CharSequence message)
    {
        log(Level.ERROR, src, message);
    }

    @Override
    public boolean isDebug(Object cl)
    {
        // The argument is ignored; the result depends only on the threshold and is true when it is
        // DEBUG or lower.
        return logLevel.isLessSpecificThan(Level.DEBUG);
    }

    @Override
    public boolean isTrace(Object cl)
    {
        // Trace follows debug, so there is no separate trace switch.
        return isDebug(cl);
    }

    @Override
    public void wtf(Object src, CharSequence message, Throwable e)
    {
        log(Level.ERROR, src, message, e);
    }

    @Override
    public void wtf(Object src, CharSequence message)
    {
        log(Level.ERROR, src, message);
    }

    @Override
    public void close()
    {
        // The flag is set before the interrupt, so the loop condition stops the thread even if the
        // interrupt arrives while it is writing rather than waiting.
        writeThread.finished = true;
        writeThread.interrupt();
    }

    @Override
    public void setDebug(boolean debug)
    {
        logLevel = getLogLevel(debug);
    }

    @Override
    public void updateFromContext(IAppContext context)
    {
        // The count is stored first so that the size division uses the new count; both fields are
        // volatile and the writer picks them up on later writes.
        writeThread.logFilesCount = context.getSharedStore().getLogFilesCount();
        writeThread.logFileSize = context.getSharedStore().getLogTotalSize() / writeThread.logFilesCount;
    }

    @Override
    public void forceFlush()
    {
        try
        {
            // Flush errors are ignored here.
            writeThread.flush();
        }
        catch (IOException e)
        {}
    }

    @Override
    public boolean isViewTraceEnabled()
    {
        return false;
    }
}
