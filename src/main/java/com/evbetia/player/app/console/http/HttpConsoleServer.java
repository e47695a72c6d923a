/*
 * Runs the HTTP management console. The constructor builds the request-serving server from the
 * context's player API client and the given credentials, then installs a bounded thread pool as
 * its async runner so client connections run on pool threads. start opens the listener. terminate
 * stops the server and the pool and drops both, after which isAlive reports false.
 */
package com.evbetia.player.app.console.http;

import com.evbetia.player.app.api.IPlayerApiServiceClient;
import com.evbetia.player.app.conf.IAppContext;
import com.evbetia.player.app.log.ILogger;
import com.evbetia.player.app.log.LoggerTagMessageDecorator;
import fi.iki.elonen.NanoHTTPD;

import java.io.IOException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.concurrent.BasicThreadFactory;

public class HttpConsoleServer {

    String password;

    String userName;

    int port;

    IAppContext appContext;

    ILogger logger;
    
    NanoHTTPD server;
    
    TpAsyncRunner asyncRunner;

    public HttpConsoleServer(IAppContext appContext, int port, String userName, String password) {
        this.port = port;
        this.userName = userName;
        this.password = password;
        this.appContext = appContext;
        // Wraps the context logger so that messages from this console carry the http-console tag.
        this.logger = new LoggerTagMessageDecorator("http-console", appContext.getLogger());
        IPlayerApiServiceClient playerApi = appContext.getPlayerApi();
        server = new SignageHTTPD(playerApi, port, userName, password);
        asyncRunner= new  TpAsyncRunner();
        // Installed before start, so the first accepted connection already goes through the pool.
        server.setAsyncRunner(asyncRunner);
    }

    public int getPort() {
        return port;
    }

    public void start() throws IOException {
        server.start();
    }

    public synchronized boolean isAlive() {
        // True only while both the server and the pool are running; after terminate, the null
        // fields make this false.
        return server != null && server.isAlive()&& asyncRunner!=null&& asyncRunner.isAlive();
    }

    public synchronized void terminate() {
        server.stop();
        asyncRunner.stop();
        server = null;
        asyncRunner=null;
    }

    static class TpAsyncRunner implements NanoHTTPD.AsyncRunner {

        ThreadPoolExecutor executor;

        public TpAsyncRunner() {
            TimeUnit keepAliveTimeUnit = TimeUnit.MILLISECONDS;
            BlockingQueue<Runnable> workQueue = new LinkedBlockingDeque<Runnable>(100);
            BasicThreadFactory.Builder tfb = new BasicThreadFactory.Builder();
            tfb.priority(4)
                    .namingPattern("manage-console-httpd-%d")
                    .daemon(true);
            BasicThreadFactory threadFactory = tfb.build();
            // Fixed at four threads with a queue of 100: with four connections busy and 100
            // queued, the 105th is rejected. Idle threads exit after 10 seconds because core
            // threads are allowed to time out.
            executor = new ThreadPoolExecutor(4, 4, 10000L, keepAliveTimeUnit, workQueue, threadFactory);
            executor.allowCoreThreadTimeOut(true);
        }

        public void stop() {
            // Interrupts running handlers and discards queued ones.
            executor.shutdownNow();
        }

        public boolean isAlive() {
            return !executor.isShutdown();
        }

        @Override
        public void closeAll() {
 
        }

        @Override
        public void closed(NanoHTTPD.ClientHandler clientHandler) {
            
        }

        @Override
        public void exec(NanoHTTPD.ClientHandler code) {
            try {
                this.executor.execute(code);
            } catch (RejectedExecutionException e) {
                // A rejected connection is closed at once instead of waiting for a free thread.
                code.close();
            }
        }
    }
}
