/*
 * Owns one LogcatProcess; it creates the log directory and forwards start, stop and queries to it.
 */
package com.evbetia.player.app.log;

import com.evbetia.player.app.conf.IAppContext;

import java.io.File;

public class LogcatRecorder
{
    Thread recorderThread;
    LogcatProcess logcatProcess;

    public LogcatRecorder(IAppContext context, File logDir, String tag)
    {
        logDir.mkdirs();
        logcatProcess = new LogcatProcess(context, logDir, tag);
    }

    public void start()
    {
        logcatProcess.start();
    }

    /**
     * Clears the reference, so the getters must not be called after destroy.
     */
    public void destroy()
    {
        logcatProcess.terminate();
        logcatProcess = null;
    }
    
    /**
     * The listener runs once recording has finished, possibly before this returns.
     */
    public void destroy(Runnable finishListener)
    {
        logcatProcess.terminate(finishListener);
        logcatProcess = null;
    }

    public String getTag()
    {
        return logcatProcess.tag;
    }

    public File getLogFile()
    {
        return logcatProcess.logFile;
    }

    public String getRecordFileName()
    {
        return logcatProcess.recordFileName;
    }

    public ILogger getLogger()
    {
        return logcatProcess.getLogger();
    }
}
