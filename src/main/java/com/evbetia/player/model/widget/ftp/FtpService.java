/*
 * Lists files in a remote FTP directory and downloads single files into the local content cache,
 * using Apache Commons Net. list connects, logs in, switches to passive mode and reads the
 * directory with MLSD, falling back to LIST. listAsJson sorts that result by name and writes it as
 * text that fromJson turns back into FtpEntry objects. loadData takes one such entry and skips the
 * transfer when the cached copy is not older and has the same size. Otherwise it streams the file
 * into a ".part" cache file and then renames it over the cached one. Progress, sizes and the final
 * failure flag reach callers only through the FtpBinaryUpdateHandler.
 */
package com.evbetia.player.model.widget.ftp;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.conf.IAppContext;
import com.evbetia.player.app.conf.IContentCacheManager;
import com.evbetia.player.app.conf.IDependenciesProvider;
import com.evbetia.player.app.log.ILogger;
import com.evbetia.player.model.base.Loggable;
import com.evbetia.player.util.TimeProvider;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;

public class FtpService extends Loggable {

    final IAppContext context;
    final ILogger logger;
    /**
     * Sets the client buffer; the stream buffers and the read array derive from it as 16384 bytes
     * for input, 131072 bytes for output and 8192 bytes for the read array.
     */
    private static final int BUFFER_SIZE = 65536;
    /**
     * Timeouts are in milliseconds, 20 seconds each; a data read that stalls this long raises the
     * SocketTimeoutException that loadData resumes from.
     */
    private static final int DATA_TIMEOUT = 20000;
    private static final int CONNECT_TIMEOUT = 20000;
    /**
     * Number of resumes after a read timeout, so one transfer gets at most three attempts in
     * total.
     */
    private static final int RESUME_TRIES = 2;

    public static final Comparator<FtpEntry> byNameComparator = new Comparator<FtpEntry>() {
        @Override
        public int compare(FtpEntry lhs, FtpEntry rhs) {
            return lhs.name.compareTo(rhs.name);
        }
    };

    /**
     * Orders newest first: the larger timestamp sorts earlier, and equal timestamps tie.
     */
    public static final Comparator<FtpEntry> byDateComparator = new Comparator<FtpEntry>() {
        @Override
        public int compare(FtpEntry lhs, FtpEntry rhs) {
            return lhs.timestamp > rhs.timestamp ? -1 : lhs.timestamp < rhs.timestamp ? 1 : 0;
        }
    };

    public FtpService(IAppContext context) {
        this.context = context;
        this.logger = context.getLogger();
    }

    /**
     * Accepts only a 2xx reply to the last command; otherwise the server's reply, folded onto one
     * line, becomes the exception message.
     */
    private static void validateReply(FTPClient client, String command) throws IOException {
        if (!FTPReply.isPositiveCompletion(client.getReplyCode())) {
            throw new IOException("FTP " + command + " error: " + client.getReplyString().replace('\n', ' ').replace('\r', ' ').trim());
        }
    }

    /**
     * The host setting may name a port, as in "ftp.example.com:2121"; without one the FTP port 21
     * is used.
     */
    private static void connect(FTPClient client, String host) throws IOException {
        // Splits only when exactly one colon is present and it is not the first character. A host
        // with several colons, such as an IPv6 literal, goes to connect unsplit on the default
        // port. A non-numeric port makes parseInt throw NumberFormatException.
        int colon = host.lastIndexOf(':');
        if (colon > 0 && host.indexOf(':') == colon) {
            client.connect(host.substring(0, colon), Integer.parseInt(host.substring(colon + 1)));
        } else {
            client.connect(host);
        }
    }

    List<FtpEntry> list(FtpConnectionInfo ftpRequest) throws SocketException, IOException {
        FTPClient client = new FTPClient();
        client.setDataTimeout(DATA_TIMEOUT);
        client.setConnectTimeout(CONNECT_TIMEOUT);
        client.setBufferSize(BUFFER_SIZE);

        if (logger.isDebug(this)) {
            logger.debug(this, "ftp list request " + ftpRequest);
        }

        String host = ftpRequest.host;
        String user = ftpRequest.user;
        String dir = ftpRequest.dir;

        connect(client, host);
        if (logger.isDebug(this)) {
            logger.debug(this, client.getReplyString());
        }
        // The try/finally below is not active yet, so a refused greeting has to disconnect here
        // before throwing.
        if (!FTPReply.isPositiveCompletion(client.getReplyCode())) {
            String reply = client.getReplyString();
            client.disconnect();
            throw new IOException("FTP connect error: " + reply.replace('\n', ' ').replace('\r', ' ').trim());
        }
        if (isLogTrace()) {
            logTrace("connected to " + host);
        }
        try {
            client.login(user, ftpRequest.pswd);
            if (isLogTrace()) {
                logTrace(client.getReplyString());
            }
            validateReply(client, "login");
            if (isLogTrace()) {
                logTrace("logged in to " + host + " as "+ user);
            }

            if (isLogTrace()) {
                logTrace("entering passive mode");
            }
            // Passive mode has the client open each data connection to the server, for listings
            // and transfers alike.
            client.enterLocalPassiveMode();

            if (isLogTrace()) {
                logTrace("listing files in '" + dir + "'");
            }

            FTPFile[] list;
            // MLSD returns machine-readable facts. If it throws or gets a non-2xx reply, the same
            // directory is read again with LIST, and a failure there propagates to the caller.
            try {
                list = client.mlistDir(dir);
                validateReply(client, "mlist");
                if (isLogTrace()) {
                    logTrace(client.getReplyString());
                }
            } catch (Exception e) {
                if (isLogTrace()) {
                    logTrace(client.getReplyString());
                }
                if (isLogTrace()) {
                    logTrace("mlsd has failed, trying regular list (" + e + ")");
                }
                list = client.listFiles(dir);
                validateReply(client, "list");
                if (isLogTrace()) {
                    logTrace(client.getReplyString());
                }
            }
            if (isLogTrace()) {
                logTrace("list contains " + list.length + " entries");
            }

            ArrayList<FtpEntry> result = new ArrayList<FtpEntry>();
            // Directories are dropped, so the result holds only non-directory entries, in server
            // order.
            for (FTPFile file : list) {
                if (!file.isDirectory()) {
                    FtpEntry entry = new FtpEntry(ftpRequest, file);
                    result.add(entry);
                }
            }

            return result;
        } finally {
            // Runs on success and on every exception raised after a good greeting.
            client.disconnect();
        }
    }

    public String listAsJson(FtpConnectionInfo ftpRequest) throws SocketException, IOException {
        List<FtpEntry> result = list(ftpRequest);
        Collections.sort(result, byNameComparator);

        // The key files is written without quotes; fromJson reads it back through Gson's
        // JsonParser.
        StringBuilder json = new StringBuilder("{files:[\n");
        for (FtpEntry e : result) {
            json.append(e.toJson()).append(",\n");
        }
        // With entries the buffer ends in a comma and a newline, and both are cut. With no entries
        // it ends in "[" and a newline, so nothing is cut and the result is "{files:[" followed by
        // two newlines and "]}".
        if (json.charAt(json.length() - 2) == ',') {
            json.setLength(json.length() - 2);
        }
        json.append("\n]}");
        return json.toString();
    }

    /**
     * Null or empty input yields an empty list, and array elements that are not objects are
     * skipped.
     */
    public List<FtpEntry> fromJson(String source) {
        List<FtpEntry> result = new ArrayList<FtpEntry>();
        if (!StringUtils.isEmpty(source)) {
            JsonParser parser = new JsonParser();
            JsonObject filesJson = parser.parse(source).getAsJsonObject();
            JsonArray jsonArray = filesJson.get("files").getAsJsonArray();
            for (int i = 0; i < jsonArray.size(); i++) {
                if (jsonArray.get(i).isJsonObject() ) {
                    result.add(new FtpEntry(jsonArray.get(i).getAsJsonObject()));
                }
            }
        }
        return result;
    }

    /**
     * Reports a cached file as fully loaded by setting size and progress to its length; a
     * 5000-byte file dispatches 5000 of 5000.
     */
    private static void dispatchExisting(final File cacheFile, final FtpBinaryUpdateHandler handler) {
        int loadSize = (int) cacheFile.length();
        handler.setLoadSize(loadSize);
        handler.setLoadProgress(loadSize);
        handler.dispatchProgress(loadSize);
    }

    public void loadData(FtpEntry fileEntry,
                         FtpConnectionInfo fileConnectionInfo,
                         FtpBinaryUpdateHandler handler,
                         String fileKey)
        throws IOException, InterruptedException
    {
        // A negative progress value is reset so that later progress counts up from zero.
        if (handler.getLoadProgress() < 0) {
            handler.setLoadProgress(0);
        }

        FTPClient client = new FTPClient();
        client.setDataTimeout(DATA_TIMEOUT);
        client.setConnectTimeout(CONNECT_TIMEOUT);
        client.setBufferSize(BUFFER_SIZE);
        IDependenciesProvider dependencies = AppContext.getInstance();
        IContentCacheManager cacheManager = dependencies.getCacheManager();
        // Data is written under fileKey plus ".part" and renamed to fileKey only once complete, so
        // a partial download never replaces the cached file.
        String tmpFilename = fileKey + ".part";
        File tmpCacheFile = dependencies.getCacheManager().getCachedFile(tmpFilename);
        final File cacheFile = dependencies.getCacheManager().getCachedFile(fileKey);

        // The .part name stays write-locked for the whole method; the outer finally block releases
        // it on every path.
        cacheManager.lockWrite(tmpFilename);
        InputStream in = null;
        OutputStream out = null;
        // Stays true unless a path ends in a successful transfer or reuses an up-to-date cache;
        // the finally block hands it to the handler.
        boolean downloadFailed = true;
        try {
            long cacheModifiedTimestamp = 0;
            // This first check uses the caller's listing entry: a cached file that is not older
            // and has the same length is reused without connecting. cacheModifiedTimestamp stays 0
            // when no cached file exists.
            if (cacheFile.exists()) {
                cacheModifiedTimestamp = cacheManager.getModifiedTimestamp(fileKey);
                if (fileEntry.timestamp <= cacheModifiedTimestamp) {
                    if (fileEntry.size == cacheFile.length()) {
                        if (isLogTrace()) {
                            logTrace("ftp file " + fileEntry.name + " is not modified, skip loading");
                        }

                        dispatchExisting(cacheFile, handler);
                        downloadFailed = false;
                        return;
                    }
                }
            }

            if (isLogTrace()) {
                logTrace("opening connection to " + fileConnectionInfo);
            }

            connect(client, fileConnectionInfo.host);

            client.login(fileConnectionInfo.user, fileConnectionInfo.pswd);

            validateReply(client, "login");

            client.enterLocalPassiveMode();

            // Fetches fresh metadata for this single file with MLST first. On failure it falls
            // back to LIST on the path, takes the first entry and warns if several come back.
            String remoteFile = fileConnectionInfo.dir + "/" + fileEntry.name;
            FTPFile newFileEntry = null;
            try {
                newFileEntry = client.mlistFile(remoteFile);
                validateReply(client, "mlist");
                if (isLogTrace()) {
                    logTrace(client.getReplyString());
                }
            } catch (Exception e) {
                if (isLogTrace()) {
                    logTrace(client.getReplyString());
                }
                if (isLogTrace()) {
                    logTrace("mlst has failed, trying regular list (" + e + ")");
                }
                final FTPFile[] newFileEntries = client.listFiles(remoteFile);
                validateReply(client, "list");
                if (newFileEntries != null && newFileEntries.length > 0) {
                    if (newFileEntries.length > 1) {
                        logWarning("FTP server returned more than one file for file list request " + fileConnectionInfo);
                    }
                    newFileEntry = newFileEntries[0];
                }
                if (isLogTrace()) {
                    logTrace(client.getReplyString());
                }
            }
            // No entry from the server means the file is gone. An existing cached copy is still
            // served; otherwise the call fails.
            if(newFileEntry == null) {
                if(!cacheFile.exists()) {
                    throw new IOException("file was removed: " + fileEntry.name);
                }
                dispatchExisting(cacheFile, handler);
                downloadFailed = false;
                return;
            }

            if (handler.isTerminated()) {
                throw new InterruptedException("download has been canceled");
            }

            long fileTimestamp = newFileEntry.getTimestamp().getTimeInMillis();
            long fileSize = newFileEntry.getSize();
            // This second check uses the server's current timestamp and size, so a stale listing
            // entry does not force a needless download.
            if(cacheFile.exists()) {
                if (fileTimestamp <= cacheModifiedTimestamp){
                    if (fileSize == cacheFile.length()) {
                        if (isLogTrace()) {
                            logTrace("ftp file " + fileEntry.name + " is not modified on list, skip loading");
                        }

                        dispatchExisting(cacheFile, handler);
                        downloadFailed = false;
                        return;
                    }
                }
            }


            if (isLogTrace()) {
                logTrace("updating file " + fileEntry.name + " from " + fileConnectionInfo);
            }
            // cacheTimestamp holds the server size narrowed to int and becomes the handler's load
            // size.
            int cacheTimestamp = (int) fileSize;
            handler.setLoadSize(cacheTimestamp);

            if (isLogDebug()) {
                logDebug("reading data from " + remoteFile + " on " + fileConnectionInfo);
            }



            client.setFileType(FTP.BINARY_FILE_TYPE);
            in = client.retrieveFileStream(remoteFile);
            in = new BufferedInputStream(in, BUFFER_SIZE / 4);
            if (!tmpCacheFile.getParentFile().exists()) {
                tmpCacheFile.getParentFile().mkdirs();
            }

            // Free space is checked once, against the whole remote size, before the .part file is
            // opened.
            if(fileSize <= tmpCacheFile.getParentFile().getFreeSpace()) {
                out = new BufferedOutputStream(new FileOutputStream(tmpCacheFile), BUFFER_SIZE * 2);
            } else {
                throw new IOException("not enough free space to download file " + fileKey + ": it won't be downloaded");
            }

            long loadedQuantity = 0;
            int readBytes;
            byte[] data = new byte[BUFFER_SIZE / 8];
            long lastProgressDispatchTime = TimeProvider.elapsedRealtime();
            try {
                // tryNum runs from 0 to RESUME_TRIES, and a complete read breaks out. Timeouts at
                // tryNum 0 and 1 each reconnect and resume at loadedQuantity, say 300000 bytes,
                // appending to the same output stream. A third timeout, at tryNum 2, is rethrown.
                for (int tryNum = 0; tryNum <= RESUME_TRIES; ++tryNum) {
                    try {
                        while ((readBytes = in.read(data)) > 0) {
                            // Cancellation is checked on each read chunk. out is closed and
                            // cleared here so that the finally blocks do not close it again.
                            if (handler.isTerminated()) {
                                logDebug("handler is terminated, interrupting download");
                                out.close();
                                out = null;
                                throw new InterruptedException("download has been canceled");
                            }

                            out.write(data, 0, readBytes);
                            loadedQuantity += readBytes;

                            if (fileSize < loadedQuantity) {
                                // the server reported a smaller size than it sends, so the size is unknown
                                handler.setLoadSize(-1);
                            }
                            handler.setLoadProgress((int) loadedQuantity);

                            // Progress is dispatched at most about once per second; the final
                            // total is dispatched after the rename.
                            if (TimeProvider.elapsedRealtime() - lastProgressDispatchTime > 1000) {
                                lastProgressDispatchTime = TimeProvider.elapsedRealtime();
                                handler.dispatchProgress(loadedQuantity);
                            }
                        }
                        break;
                    } catch (SocketTimeoutException te) {
                        logDebug("timeout while downloading file from the FTP server: " + te.getClass().getSimpleName() + " " + te.getMessage());
                        if (tryNum < RESUME_TRIES) {
                            in.close();
                            logDebug("try to resume file download");
                            try {
                                // The timed-out session is aborted and dropped, ignoring errors. A
                                // new connection then repeats the login, binary type and passive
                                // mode setup.
                                client.abort();
                            } catch (Throwable tt) {
                                logDebug("failed to abort FTP connection: " + tt.getMessage());
                            }
                            if (client.isConnected()) {
                                client.disconnect();
                            }
                            connect(client, fileConnectionInfo.host);
                            client.login(fileConnectionInfo.user, fileConnectionInfo.pswd);
                            validateReply(client, "login");
                            client.setFileType(FTP.BINARY_FILE_TYPE);
                            client.enterLocalPassiveMode();
                            // REST with the bytes already written makes the server send only the
                            // remainder. A null stream means the server refused, and the original
                            // timeout is rethrown.
                            client.setRestartOffset(loadedQuantity);
                            in = client.retrieveFileStream(remoteFile);
                            if(in == null) {
                                logDebug("The FTP server doesn't support REST command, not resuming download: " + client.getReplyString());
                                throw te;
                            }
                            in = new BufferedInputStream(in, BUFFER_SIZE / 4);
                        } else {
                            throw te;
                        }
                    }
                }
                out.flush();
            } finally {
                if (out != null) {
                    out.close();
                }
            }

            // the transfer ends with the server's reply to RETR (commons-net's contract)
            in.close();
            in = null;
            // Reads the server's final reply to RETR; a non-2xx reply fails the download before
            // the cache is touched.
            client.completePendingCommand();
            validateReply(client, "retr");

            if (isLogDebug()) {
                logDebug("done reading data from " + remoteFile + " on " + fileConnectionInfo);
            }

            tmpCacheFile = new File(tmpCacheFile.getAbsolutePath());
            // Checks the written file. A file shorter than the bytes counted means a disk write
            // problem, and a file under two bytes is treated as empty content.
            if (tmpCacheFile.length() < loadedQuantity && loadedQuantity > 0) {
                throw new IOException("error writing to disk");
            } else if (tmpCacheFile.length() < 2) {
                throw new IOException("empty content received");
            }
            // The final name is locked only around signature creation, replacement and the
            // timestamp update. The stored timestamp is the server's, which the next call compares
            // against.
            cacheManager.lockWrite(fileKey);
            try {
                cacheManager.createSignatureFile(fileKey, tmpCacheFile);
                renameFile(tmpCacheFile, cacheFile);
                cacheManager.setModifiedTimestamp(fileKey, fileTimestamp);
            } finally {
                cacheManager.unlockWrite(fileKey);
            }
            if (isLogDebug()) {
                logDebug("renamed tmp to cache file " + cacheFile + " for " + remoteFile + " on " + fileConnectionInfo);
            }

            handler.dispatchProgress(loadedQuantity);

            downloadFailed = false;
        } finally {
            // Cleanup runs on every path. The .part file is deleted, which finds nothing at that
            // path after a successful rename. Streams are closed with errors only logged, then the
            // client is disconnected and the .part lock released.
            handler.setDownloadFailed(downloadFailed);
            if (tmpCacheFile != null) {
                tmpCacheFile.delete();
            }

            if (in != null) {
                try {
                    in.close();
                } catch (Exception e) {
                    logError("error closing in");
                }
            }
            if (out != null) {
                try {
                    out.close();
                } catch (Exception e) {
                    logError("error closing out");
                }
            }
            if (client.isConnected()) {
                client.disconnect();
            }
            cacheManager.unlockWrite(tmpFilename);
        }
    }

    /**
     * Deletes any old cache file first, because File.renameTo can fail when the target exists;
     * either failure throws IOException.
     */
    private void renameFile(File tmpCacheFile, File cacheFile) throws IOException {
        if (cacheFile.exists()) {
            if (!cacheFile.delete()) {
                throw new IOException("can not delete old cache file " + cacheFile);
            }
        }
        if (!tmpCacheFile.renameTo(cacheFile)) {
            throw new IOException("can not rename new data file to cache file " + cacheFile);
        }
    }
}
