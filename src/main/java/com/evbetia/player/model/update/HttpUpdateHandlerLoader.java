/*
 * Downloads a URL into a content cache file: the connection is retried on server errors,
 * If-Modified-Since is sent from the cached file's stored timestamp, and the body is streamed into
 * a ".part" temporary file while progress is reported to the update handler. Once the byte count
 * is checked, the file is validated and renamed over the cache file under the cache file's write
 * lock. The handler supplies cancellation, progress state and the not-modified-since time. The
 * validator is consulted before connecting, after connecting and before committing, and a
 * retryable InvalidResponseException restarts the whole download with a smaller fail count.
 */
package com.evbetia.player.model.update;

import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.conf.IAppContext;
import com.evbetia.player.app.conf.IContentCacheManager;
import com.evbetia.player.model.base.Loggable;
import com.evbetia.player.model.update.validators.EmptyHttpResponseValidator;
import com.evbetia.player.model.update.validators.IHttpResponseValidator;
import com.evbetia.player.model.update.validators.InvalidResponseException;
import com.evbetia.player.platform.Platform;
import com.evbetia.player.util.TimeProvider;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.HttpsURLConnection;

public class HttpUpdateHandlerLoader extends Loggable {
    /**
     * Bound for the retry loop counter, which runs from 0 through this value inclusive, so at most
     * six connection attempts are made while the status stays at 500 or above.
     */
    private static final int MAX_EXCEPTION_RETR = 5;

    /**
     * Uses a failCount of 3, so a retryable validation failure can restart the download up to
     * three more times, four attempts in total.
     */
    public void loadData(UpdateHandlerBase<?> updateHandler, String fullUrl, String cacheFileName, IHttpConnHandler connHandler, IHttpResponseValidator responseValidator) throws IOException, InterruptedException {
        loadData(updateHandler, fullUrl, cacheFileName, connHandler, responseValidator, 3);
    }

    /**
     * failCount is how many restarts remain after a retryable InvalidResponseException. Any other
     * failure propagates to the caller after the handler is marked failed.
     */
    public void loadData(UpdateHandlerBase<?> updateHandler, String fullUrl, String cacheFileName, IHttpConnHandler connHandler, IHttpResponseValidator responseValidator, int failCount) throws IOException, InterruptedException {
        try {
            Platform.INSTANCE.setThreadTrafficStatsTag(5);
            int loadProgress = updateHandler.getLoadProgress();
            // A negative progress value is clamped to 0 so the download starts from a known
            // progress.
            if (loadProgress<0) {
                updateHandler.setLoadProgress(0);
            }
            // A missing validator is replaced by EmptyHttpResponseValidator so the three later
            // validator calls need no null checks.
            if (responseValidator==null) {
                responseValidator = new EmptyHttpResponseValidator();
            }
            IAppContext appContext = AppContext.getInstance();
            IContentCacheManager cacheManager = appContext.getCacheManager();
            // The body goes to a ".part" name first and is only renamed onto the cache file after
            // all checks pass, so a broken download leaves the existing cached copy in place. The
            // ".size" name is only handed to the validator.
            String tmpFileName = cacheFileName + ".part";
            String sizeFileName = cacheFileName + ".size";
            File tmpFile = cacheManager.getCachedFile(tmpFileName);
            File cacheFile = cacheManager.getCachedFile(cacheFileName);
            long notModSinceTime = updateHandler.getNotModifiedSince();
            // Held for the whole download and released in the outer finally, whatever the outcome.
            cacheManager.lockWrite(tmpFileName);
            HttpURLConnection conn = null;
            InputStream in = null;
            OutputStream out = null;
            try {
                responseValidator.validateBeforeConnect(cacheFileName, sizeFileName);

                long modifiedTimestamp = 0;
                // Only an existing cache file supplies a timestamp. A value of 0 means no
                // If-Modified-Since header is sent.
                if (cacheFile.exists()) {
                    modifiedTimestamp = cacheManager.getModifiedTimestamp(cacheFileName);
                }
                Exception exception = null;
                URL url = null;
                // Starting at 500 forces at least one pass. The loop stops once a status below 500
                // arrives or the counter passes MAX_EXCEPTION_RETR.
                int responseCode = HttpURLConnection.HTTP_INTERNAL_ERROR;
                for (int exceptionTry = 0; exceptionTry <= MAX_EXCEPTION_RETR && responseCode >= HttpURLConnection.HTTP_INTERNAL_ERROR; exceptionTry++) {
                    // The first two attempts run without delay. Later ones wait min(attempt*1000,
                    // 3000) ms in 100 ms steps so cancellation is noticed: attempt 2 waits 2000 ms
                    // (20 steps), and attempts 3 to 5 wait 3000 ms each.
                    if (exceptionTry > 1) {
                        for (int i=0, w = Math.min(exceptionTry*1000, 3000); i*100<w; i++) {
                            if (updateHandler.isTerminated()) {
                                throw new InterruptedException("download has been canceled");
                            }
                            Thread.sleep(100);
                        }
                    }
                    // The connection from a previous attempt is released before a new one is
                    // opened.
                    if (conn!=null) {
                        conn.disconnect();
                    }
                    url = new URL(fullUrl);
                    conn = (HttpURLConnection) url.openConnection();
                    conn.setConnectTimeout(appContext.getConnectionTimeout());
                    conn.setReadTimeout(appContext.getReadTimeout());
                    conn.setRequestMethod("GET");
                    conn.setDoOutput(false);
                    conn.setInstanceFollowRedirects(true);
                    conn.setRequestProperty("User-Agent", appContext.getUserAgentString());
                    // For HTTPS the socket factory is replaced by a TLSSocketFactory. If that
                    // cannot be built, the error is only logged and the connection keeps its
                    // default factory.
                    if (conn instanceof HttpsURLConnection) {
                        try {
                            ((HttpsURLConnection)conn).setSSLSocketFactory(new TLSSocketFactory());
                        } catch (KeyManagementException | NoSuchAlgorithmException e2) {
                            logError("set custom SSLSocketFactory", e2);
                        }
                    }
                    if (modifiedTimestamp > 0) {
                        conn.setIfModifiedSince(modifiedTimestamp);
                    }
                    if (connHandler!=null) {
                        connHandler.initConnection(conn);
                    }
                    // Cleared on each attempt, so only an EOFException from the last attempt
                    // survives the loop.
                    exception = null;
                    try {
                        if (updateHandler.isTerminated()) {
                            throw new InterruptedException("download has been canceled");
                        }
                        logDebug("opening connection to " + fullUrl);
                        conn.connect();
                        // Reading the status is tried a second time. If that also throws, the
                        // exception leaves the loop; only an EOFException is turned into a
                        // retryable 500, and anything else fails the download.
                        try {
                            responseCode = conn.getResponseCode();
                        } catch (Exception e1) {
                            responseCode = conn.getResponseCode();
                        }

                    } catch (EOFException e1) {
                        // Treated as a server error so the loop tries again. If this was the last
                        // attempt, the stored exception is rethrown after the loop.
                        exception = e1;
                        responseCode = HttpURLConnection.HTTP_INTERNAL_ERROR;
                    }
                }
                if (exception==null) {
                    // Any status of 400 or above, including a 5xx left after retries run out,
                    // becomes an HttpResultException carrying the error body. Failures while
                    // reading that body are swallowed so the status is still reported.
                    if (responseCode>=HttpURLConnection.HTTP_BAD_REQUEST) {
                        StringBuilder sb = new StringBuilder();
                        try {
                            // the input stream is only a fallback when the error stream can't be obtained
                            try {
                                in = conn.getErrorStream();
                            } catch (Exception e1) {
                                in = conn.getInputStream();
                            }
                            if(in!=null) {
                                InputStreamReader isr = new InputStreamReader(in);
                                BufferedReader br = new BufferedReader(isr);
                                String line;
                                while ((line = br.readLine()) != null) {
                                    sb.append(line);
                                }
                            }

                        } catch (Exception ignored) {
                        }
                        exception = new HttpResultException(responseCode, "error " + responseCode, sb.toString());
                    } else {
                        in = null;
                    }
                    if (exception==null) {
                        // Server time is set only once, and only from the Date header of responses
                        // whose host ends with one of the two suffixes below.
                        if(!TimeProvider.DEFAULT_TIME_PROVIDER.hasServerTime()) {
                            //set time from the response Date header
                            //only the own servers' Date header is trusted to carry the current server time,
                            // so third-party responses are skipped by a simple domain check
                            if (url.getHost().endsWith("content-server.example")
                                    || url.getHost().endsWith("player-backend.example")
                            ) {
                                TimeProvider.DEFAULT_TIME_PROVIDER.setServerTime(conn.getDate());
                            }
                        }

                        if (connHandler!=null) {
                            connHandler.onResponse(conn);
                        }

                        // On 304 the cache file is kept, and its stored timestamp advances to the
                        // handler's not-modified-since time when that is newer. Progress is then
                        // reported as complete using the cached file's length.
                        if (responseCode == HttpURLConnection.HTTP_NOT_MODIFIED) {
                            logDebug("HTTP_NOT_MODIFIED, skip "+fullUrl);
                            if (notModSinceTime > modifiedTimestamp) {
                                cacheManager.setModifiedTimestamp(cacheFileName, notModSinceTime);
                            }
                            int fileLen = (int)cacheFile.length();
                            updateHandler.setLoadSize(fileLen);
                            updateHandler.setLoadProgress(fileLen);
                            updateHandler.dispatchProgress(fileLen);
                        } else {
                            // getContentLength gives -1 when the length is unknown, which also
                            // disables the size comparison after reading.
                            int contentLen = conn.getContentLength();
                            updateHandler.setLoadSize(contentLen);
                            in = new BufferedInputStream(conn.getInputStream(), 1024 * 16);

                            logDebug("reading data from "+fullUrl);
                            if (!tmpFile.getParentFile().exists()) {
                                tmpFile.getParentFile().mkdirs();
                            }

                            // Runs after the response is known but before any byte is written to
                            // the temporary file.
                            responseValidator.validateAfterConnect(conn, cacheFileName, sizeFileName);

                            FileOutputStream fileOut = new FileOutputStream(tmpFile);
                            out = new BufferedOutputStream(fileOut, 1024 * 16) ;
                            long progressTs = TimeProvider.elapsedRealtime();
                            long sleepTs = TimeProvider.elapsedRealtime();
                            long totalBytesRead = 0;
                            byte[] buff = new byte[1024 * 8];
                            // The first-chunk dump is built only when debug logging is on. It
                            // covers up to 64 bytes, printing printable ASCII as-is and other
                            // bytes as "x" plus hex; negative bytes show sign-extended, e.g.
                            // xffffff80.
                            boolean firstBuff = isLogDebug();
                            while (true) {
                                int readLen = in.read(buff);
                                if (readLen>0) {
                                    if (firstBuff) {
                                        firstBuff = false;
                                        StringBuilder sb = new StringBuilder(" done first chunk ");
                                        sb.append(readLen);
                                        sb.append(" bytes: ");
                                        for (int i=0; i<readLen && i<64; i++) {
                                            if (buff[i]>=0x20 && buff[i]<0x7F) {
                                                sb.append((char) buff[i]);
                                            } else {
                                                sb.append("x").append(Integer.toHexString(buff[i]));
                                            }
                                        }
                                        logDebug(sb.append("... ").append(fullUrl).toString());
                                    }
                                    // Checked after every read. The output is closed and nulled
                                    // before throwing so the finally block does not close it
                                    // again, and the outer catch deletes the partial file.
                                    if (updateHandler.isTerminated()) {
                                        logDebug("handler is terminated, interrupting download");
                                        out.close();
                                        out = null;
                                        throw new InterruptedException("download has been canceled");
                                    }
                                    out.write(buff, 0, readLen);
                                    totalBytesRead += readLen;
                                    // When more bytes arrive than Content-Length announced, the
                                    // size is reset to -1 (unknown).
                                    if (contentLen < totalBytesRead) {
                                        updateHandler.setLoadSize(-1);
                                    }
                                    updateHandler.setLoadProgress((int) totalBytesRead);
                                    // Until loading completes, a 10 ms sleep is taken at most once
                                    // per second. Progress is dispatched here, at most once per
                                    // second, only for handlers whose update interval is 0 or
                                    // less.
                                    if (!updateHandler.isLoadComplete()) { //update once per sec
                                        if (TimeProvider.elapsedRealtime() - sleepTs > 1000) {
                                            sleepTs = TimeProvider.elapsedRealtime();
                                            Thread.sleep(10);
                                        }
                                        if (updateHandler.getUpdateInterval()<=0) {
                                            if ((TimeProvider.elapsedRealtime() - progressTs) > 1000) {
                                                progressTs = TimeProvider.elapsedRealtime();
                                                updateHandler.dispatchProgress(totalBytesRead);
                                            }
                                        }
                                    }
                                } else {
                                    break;
                                }
                            }
                            out.flush();
                            out.close();
                            out = null;
                            logDebug("done reading "+totalBytesRead+" bytes from "+fullUrl);
                            tmpFile = new File(tmpFile.getAbsolutePath());
                            // A file shorter than the byte count means the write failed, and a
                            // file under 2 bytes is rejected as empty, e.g. a 1-byte body. With a
                            // known length, e.g. 1000 expected and 800 read, the mismatch also
                            // fails.
                            if (tmpFile.length()<totalBytesRead && totalBytesRead>0) {
                                throw new IOException("error writing to disk");
                            }
                            if (tmpFile.length()<2) {
                                throw new IOException("empty content received");
                            }
                            if (contentLen!=-1 && totalBytesRead!=contentLen) {
                                throw new IOException("total read bytes is not equal to expected content size: "+totalBytesRead+" != "+contentLen);
                            }
                            // The cache file's own lock covers only the signature, the commit
                            // validation, the rename and the timestamp. The signature is created
                            // from the temporary file before validation runs.
                            try {
                                cacheManager.lockWrite(cacheFileName);
                                cacheManager.createSignatureFile(cacheFileName, tmpFile);
                                responseValidator.validateBeforeCommit(tmpFile);
                                renameFile(tmpFile, cacheFile);
                                long serverTs = conn.getLastModified();
                                // Stores the later of the server's Last-Modified and the handler's
                                // not-modified-since time. Last-Modified is 0 when the header is
                                // missing, so a not-modified-since of 5000 with no header stores
                                // 5000.
                                cacheManager.setModifiedTimestamp(cacheFileName, notModSinceTime>serverTs ? notModSinceTime : serverTs);
                            } finally {
                                cacheManager.unlockWrite(cacheFileName);
                            }
                            logDebug("renamed tmp to cache file "+cacheFile+" for "+fullUrl);
                            updateHandler.dispatchProgress(totalBytesRead);
                        }
                    }

                }
                // Checked in this order: an IOException, such as a stored EOFException, is
                // rethrown unchanged. Otherwise an HttpResultException is wrapped in an
                // IOException naming the status, and anything else is wrapped with its message.
                if (exception!=null) {
                    if (exception instanceof IOException) {
                        throw (IOException)exception;
                    } else if (exception instanceof HttpResultException) {
                        throw new IOException("HTTP error: "+((HttpResultException)exception).getHttpStatus(), exception);
                    }
                    throw new IOException(exception.getMessage(), exception);
                }

                // After a successful rename, nothing is left at the temporary path. After a 304,
                // any leftover ".part" file is removed here.
                updateHandler.setDownloadFailed(false);
                if (tmpFile!=null) {
                    tmpFile.delete();
                }
            } catch (Throwable e) {
                // Any failure, including cancellation and validation errors, marks the handler
                // failed and removes the partial file before rethrowing. An
                // InvalidResponseException then still reaches the outer catch.
                updateHandler.setDownloadFailed(true);
                if (tmpFile!=null) {
                    tmpFile.delete();
                }
                throw e;
            } finally {
                // Errors while closing are only logged, so cleanup always goes on to disconnect
                // and release the temporary file's lock.
                if (in!=null) {
                    try {
                        in.close();
                    } catch (Exception e1) {
                        logError("error closing in");
                    }
                }
                if (out!=null) {
                    try {
                        out.close();
                    } catch (Exception e1) {
                        logError("error closing out");
                    }
                }
                if (conn!=null) {
                    conn.disconnect();
                }
                cacheManager.unlockWrite(tmpFileName);
            }
        } catch (InvalidResponseException ir) {
            // A retryable validation failure restarts the whole method after a 3 s pause with
            // progress reset to 0 and failCount reduced by one. Starting from 3, the fourth such
            // failure is thrown to the caller.
            if (ir.shouldRetry() && failCount>0) {
                logWarning("Response validateion has failed, retrying", ir);
                updateHandler.setLoadProgress(0);
                updateHandler.dispatchProgress(0);
                Thread.sleep(3000);
                loadData(updateHandler, fullUrl, cacheFileName, connHandler, responseValidator, failCount-1);
                return;
            }
            throw ir;
        }
    }

    /**
     * The old cache file is deleted first because File.renameTo can fail when the target exists on
     * some platforms. Either step failing throws an IOException, which the caller's catch handles
     * by deleting the temporary file.
     */
    private void renameFile(File tmpFile, File destFile) throws IOException {
		if (destFile.exists() && !destFile.delete()) {
            throw new IOException("can not delete old cache file " + destFile);
        }
        if (!tmpFile.renameTo(destFile)) {
            throw new IOException("can not rename new data file to cache file " + destFile);
        }
    }

}
