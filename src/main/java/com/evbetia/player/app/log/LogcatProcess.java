/*
 * Records system logcat output to a file on a thread of its own, one instance per recording.
 * start() launches the thread; run() cleans the directory, spawns logcat writing to '<start
 * time>_<tag>.log' and waits for it to exit. terminate() sets a flag and interrupts the thread,
 * which then asks the process to quit, waits up to a second and destroys it. Afterwards the file
 * is renamed to include the end time and compressed. markFinished() then runs the listener given
 * to terminate(Runnable), or terminate runs it itself if recording had already finished.
 */
package com.evbetia.player.app.log;

import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.conf.IAppContext;
import com.evbetia.player.util.FileUtil;
import com.evbetia.player.util.SystemUtil;
import com.evbetia.player.util.TimeProvider;

import java.io.File;
import java.io.FileNotFoundException;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;

public class LogcatProcess implements Runnable
{
    ILogger logger;
    IAppContext appContext;
    String tag;
    Thread recorderThread;
    /**
     * Shared across instances to number the recorder thread names.
     */
    static volatile int threadNum;
    File logFile;
    String recordFileName;
    /**
     * Set by terminate(); lets run() tell a requested stop from an unexpected interrupt.
     */
    AtomicBoolean isTerminated = new AtomicBoolean(false);
    /**
     * Also the lock paired with finishListener, so a listener given to terminate(Runnable) is
     * neither lost nor run twice.
     */
    AtomicBoolean isFinished = new AtomicBoolean(false);
    /**
     * Static, so the leftover cleanup in startProcess happens only for the first recording started
     * after the class loads.
     */
    private static AtomicBoolean isFirstRun = new AtomicBoolean(true);
    Runnable finishListener;
    /**
     * Retention age; startProcess turns it into a cutoff of now minus 3 × 86,400,000 = 259,200,000
     * ms.
     */
    long daysToKeep = 3;
    SimpleDateFormat fileNameDateFormat = new SimpleDateFormat("dd-MM-yy_HH-mm-ss-SSS", Locale.getDefault());
    String startDateFileName;

    public LogcatProcess(IAppContext context, File logDir, String tag)
    {
        this.tag = tag;
        startDateFileName = fileNameDateFormat.format(new Date());
        // File name while recording: start time, an underscore and the tag.
        recordFileName = startDateFileName + "_" + tag;
        logFile = new File(logDir, recordFileName + ".log");
        appContext = context;
        // Entries logged through this decorator carry a "[logcat <recordFileName>] " prefix.
        logger = new LoggerTagMessageDecorator("logcat " + recordFileName, context.getLogger());
        recorderThread = new Thread(this, "log-recorder-" + threadNum++);
    }

    public void start()
    {
        logger.trace(this, "start()");
        recorderThread.start();
    }

    public void terminate()
    {
        logger.trace(this, "terminate()");
        isTerminated.set(true);
        // The field is read once into a local and then cleared, so a second terminate() finds null
        // and does not interrupt again.
        Thread recorderThread = this.recorderThread;
        if (recorderThread != null)
        {
            recorderThread.interrupt();
        }
        this.recorderThread = null;
    }

    public void terminate(Runnable listener)
    {
        // The listener then runs here, on the caller's thread, if recording is over. Otherwise it
        // is stored for markFinished to run on the recorder thread; both paths hold the isFinished
        // lock, so neither misses the other.
        terminate();
        synchronized (isFinished)
        {
            if (isFinished.get())
            {
                listener.run();
            }
            else
            {
                finishListener = listener;
            }
        }
    }

    public boolean isFinished()
    {
        return isFinished.get();
    }

    public ILogger getLogger()
    {
        return logger;
    }

    private Process startProcess()
    {
        // A terminate() before this point means no process is launched; the null return makes
        // run() mark finished and return.
        if (isTerminated.get())
        {
            return null;
        }
        try
        {
            File logDir = logFile.getParentFile();
            long deleteOlderThan = TimeProvider.currentTimeMillis() - ((daysToKeep * 24 * 60 * 60 * 1000));
            FileUtil.deleteFiles(logDir, null, true, deleteOlderThan);
            long totalSize = 0;
            int numFiles = 0;
            // Only one caller ever sees true.
            boolean firstRun = isFirstRun.getAndSet(false);
            for (Iterator<File> files = FileUtils.iterateFiles(logDir, null, true); files.hasNext();)
            {
                File file = files.next();
                // Leftovers from earlier sessions are handled on the first run: .tmp files are
                // deleted and left out of the count, and .log files are compressed and the
                // compressed file is counted instead.
                if (firstRun)
                {
                    String ext = FilenameUtils.getExtension(file.getName());
                    if (ext.equals("tmp"))
                    {
                        file.delete();
                        continue;
                    }
                    else if (ext.equals("log"))
                    {
                        file = FileUtil.compressFile(file);
                    }
                }
                ++numFiles;
                totalSize += file.length();
            }
            // Size in whole KB by integer division, e.g. 5,000 bytes reports 4Kb.
            AppContext.logger().debug(this, "logcat directory: " + numFiles + " files, total=" + (totalSize / 1024) + "Kb");
            // mkdirs() returns false when the directory already exists, so it is treated as failed
            // only if the directory is also missing. Existence is then re-checked up to 20 times,
            // 100 ms apart (about 2 seconds), before giving up.
            if (!logDir.mkdirs() && !logDir.exists())
            {
                for (int i = 0; i < 20; ++i)
                {
                    if (logDir.exists())
                    {
                        break;
                    }
                    logDir = new File(logDir.getAbsolutePath());
                    Thread.sleep(100);
                }
                if (!logDir.exists())
                {
                    throw new FileNotFoundException("can't create directory " + logDir.getAbsolutePath());
                }
            }
            logger.trace(this, "startRecord log to " + logFile);
            // Written at INFO so it appears without debug; the marker holds the file name followed
            // by the full path.
            logger.info(this, "[NVLOGCATREC START=" + logFile.getName() + logFile + "]");
            // @formatter:off
            return Runtime.getRuntime().exec(new String[] { "logcat", "-v", "long", "-f", logFile.getAbsolutePath() });
            // @formatter:on
        }
        catch (Exception e)
        {
            logger.error(this, "error starting log recording, " + e, e);
            // The partial file is removed. The null return makes run() exit early after setting
            // isFinished.
            logFile.delete();
        }
        return null;
    }

    /**
     * Sets the flag and reads the listener under the lock, then runs the listener outside the
     * lock.
     */
    private void markFinished()
    {
        Runnable finishListener;
        synchronized (isFinished)
        {
            isFinished.set(true);
            finishListener = this.finishListener;
        }
        if (finishListener != null)
        {
            finishListener.run();
        }
    }

    @Override
    public void run()
    {
        Process process = startProcess();
        if (process == null)
        {
            markFinished();
            return;
        }
        // A terminate() that arrives during startup skips both the wait and the file finalization;
        // the launched process is ended (the next first run compresses the file).
        if (isTerminated.get())
        {
            process.destroy();
            markFinished();
            return;
        }
        // From here on the application logger is used directly, so these entries have no decorator
        // prefix.
        ILogger logger = appContext.getLogger();
        boolean traceOutput = logger.isTrace(this);
        int exitCode = 0;
        Integer pid = null;
        try
        {
            // Reads the private pid field of the process object by reflection; if that fails, pid
            // stays null and only destroy() is used to stop the process.
            Field pidField = process.getClass().getDeclaredField("pid");
            pidField.setAccessible(true);
            pid = pidField.getInt(process);
            if (traceOutput)
            {
                logger.trace(this, "launched process pid=" + pid);
            }
        }
        catch (Exception e)
        {
            logger.trace(this, "launched generic process " + process);
        }
        try
        {
            // Blocks until logcat exits; the interrupt from terminate() breaks out of the wait
            // here.
            exitCode = process.waitFor();
        }
        catch (InterruptedException e)
        {
            if (!isTerminated.get())
            {
                // An interrupt without terminate() is logged as an error, with a new exception to
                // supply a stack trace.
                logger.error(this, "process terminated unexpectedly", new Exception("terminated unexpectedly"));
            }
            if (pid != null)
            {
                if (traceOutput)
                {
                    logger.trace(this, "sending quit signal to launched process");
                }
                // Signal 3 is the quit signal named in the trace line above; with a known pid it
                // is tried before any destroy().
                android.os.Process.sendSignal(pid, 3);
            }
            else
            {
                if (traceOutput)
                {
                    logger.trace(this, "destroying launched process");
                }
                process.destroy();
            }
            // Clears any interrupt still pending on this thread before the 1000 ms wait below.
            Thread.interrupted();
            if (!SystemUtil.silentWaitFor(process, 1000L))
            {
                logger.info(this, "launched process does not respond to quit, killing");
                process.destroy();
            }
        }
        // exitCode stays 0 on the interrupt path, so this reports only a non-zero exit of the
        // process itself.
        if (exitCode != 0)
        {
            logger.trace(this, "error launching process, exitCode=" + exitCode);
        }
        // Final name with double underscores: start time, end time and tag, e.g.
        // '<start>__<end>__boot.log'.
        File file = new File(logFile.getParent(), startDateFileName + "__" + fileNameDateFormat.format(new Date()) + "__" + tag + ".log");
        // Only a renamed file is compressed; if renaming fails, the recording is deleted.
        if (logFile.renameTo(file))
        {
            logFile = file;
            logger.info(this, "completed logcat file " + logFile.getAbsolutePath());
            FileUtil.compressFile(logFile);
        }
        else
        {
            logger.warn(this, "error renaming log file to " + file.getAbsolutePath() + ", file exists: " + file.exists(), new Exception("error renaming log file"));
            logFile.delete();
        }
        // Reached on both rename outcomes, so the listener runs after success or failure.
        markFinished();
    }
}
