/*
 * Builds a debug report zip on a background thread and can upload it to a bug-report server.
 * getDebugInfoZip writes several things under one top-level folder named after the player and the
 * current time: pretty-printed JSON from info, cacheFilesInfo and stackTracesInfo, a screenshot,
 * the log and monitor folders, and cache metadata plus a bounded set of recently accessed cache
 * files. It then hands the finished temp file to a ZipCallback. writeFileToZip and listFilesToZip
 * share one set of entry paths per zip, so each file path is written once. loginAndUploadZip signs
 * in with JSON, turns the returned cookies into one Cookie header and passes it to uploadZip,
 * which posts the zip as multipart form data and parses the reply into BugReportData.
 */
package com.evbetia.player.util;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.conf.ContentCacheManager;
import com.evbetia.player.app.conf.IAppContext;
import com.evbetia.player.app.conf.IDependenciesProvider;
import com.evbetia.player.app.conf.IEnvConf;
import com.evbetia.player.app.conf.IHardwareInfo;
import com.evbetia.player.app.conf.IPlayerInfo;
import com.evbetia.player.app.log.ObjectLogger;
import com.evbetia.player.model.base.MediaType;
import com.evbetia.player.model.update.UpdateThreadManager;
import com.evbetia.player.platform.IPlatform;
import com.evbetia.player.platform.Platform;
import com.evbetia.player.ui.view.IView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.RandomStringUtils;
import org.apache.commons.lang.time.FastDateFormat;

public class DebugInfoUtil {

    private static final ObjectLogger logger = new ObjectLogger(AppContext.getInstance().getLogger(), DebugInfoUtil.class.getName());

    /**
     * A pretty-printing Gson shared by the JSON zip entries, the login body and parsing of the
     * upload reply.
     */
    private static final Gson GSON;

    /** Metadata files to add to debug info zip */
    private static final List<String> ALLOWED_SUFFIXES;

    static {
        GsonBuilder gsonBuilder = new GsonBuilder();
        gsonBuilder.setPrettyPrinting();
        GSON = gsonBuilder.create();

        // Copies META_SUFFIXES and drops .part and .tmp. List.remove drops only the first match
        // and does nothing when the suffix is absent. The read-only result decides which sibling
        // metadata files are copied next to each cache file.
        List<String> tmp = new ArrayList<String>(Arrays.asList(ContentCacheManager.META_SUFFIXES));
        tmp.remove(".part");
        tmp.remove(".tmp");
        ALLOWED_SUFFIXES = Collections.unmodifiableList(tmp);
    }

    /**
     * Collects device, memory, storage, settings and graphics facts into a LinkedHashMap, so the
     * JSON keeps this key order. Sizes go through Strings.formatByteSize and the report time
     * through Strings.formatFullDate. The view is passed on to the hardware info for its misc
     * parameters.
     */
    private static Map<String, Object> info(IView view) {
        IAppContext appContext = AppContext.getInstance();
        IPlatform platform = Platform.INSTANCE;

        Map<String, Object> result = new LinkedHashMap<String, Object>();
        IPlayerInfo playerInfo = appContext.getPlayerInfo();
        IHardwareInfo hardwareInfo = platform.getHardwareInfo();
        Runtime runtime = Runtime.getRuntime();

        result.put("reportTime", Strings.formatFullDate(new Date()));
        result.put("playerName", playerInfo.getPlayerName());
        result.put("playerId", playerInfo.getPlayerId());
        result.put("playerVersion", playerInfo.getPlayerVersion());
        result.put("playerType", playerInfo.getPlayerType());
        result.put("playerBrand", playerInfo.getPlayerBrand());
        result.put("osName", playerInfo.getOsName());
        result.put("osVersion", playerInfo.getOsVersion());
        result.put("deviceName", playerInfo.getDeviceName());
        result.put("cpuCount", playerInfo.getCpuCount());
        result.put("addressInfo", playerInfo.getAddressInfo());
        // Stores the second element of the pair returned by getLocalIpAddress under the macAddress
        // key.
        result.put("macAddress",  NetworkUtil.instance().getLocalIpAddress().second);

        result.put("miscOsParams", hardwareInfo.getMiscParameters(view));
        result.put("totalMemory", Strings.formatByteSize(hardwareInfo.getTotalMemory()));
        result.put("freeMemory", Strings.formatByteSize(hardwareInfo.getFreeMemory()));
        // Heap figures come from this JVM's Runtime, unlike the device-wide memory totals just
        // above.
        result.put("totalHeap", Strings.formatByteSize(runtime.totalMemory()));
        result.put("freeHeap", Strings.formatByteSize(runtime.freeMemory()));

        File storageDirectory = appContext.getStorageDirectory();
        result.put("diskTotalSpace", Strings.formatByteSize(storageDirectory.getTotalSpace()));
        result.put("diskFreeSpace", Strings.formatByteSize(storageDirectory.getFreeSpace()));
        result.put("storageDirectory", storageDirectory.getAbsolutePath());

        // Preferences and configuration are dumped as their complete maps.
        IEnvConf envConf = appContext.getSharedStore().getEnvConf();
        result.put("preferences", envConf.getPreferences().getAll());
        result.put("configuration", envConf.getConfiguration().getAll());

        result.put("reportsDirData", reportsInfo());

        result.put("systemInfo", playerInfo.getSystemInfo());
        // glInfo appears only when the player has GL info. Its inner map is a HashMap, so its four
        // keys have no fixed order in the JSON.
        if (playerInfo.getGlInfo() != null) {
            Map<String, Object> map = new HashMap<String, Object>();
            // The inner map is put into result before it is filled; it is the same object, so the
            // later puts still show up in the report.
            result.put("glInfo", map);

            map.put("glVersion", playerInfo.getGlInfo().getGlVersion());
            map.put("glVendor", playerInfo.getGlInfo().getGlVendor());
            map.put("glRenderer", playerInfo.getGlInfo().getGlRenderer());
            map.put("glExtensions", playerInfo.getGlInfo().getGlExtensions());
        }

        return result;
    }
    
    /**
     * Summarises the reports folder under storage as a file count plus the oldest and newest
     * modification times, kept as raw epoch milliseconds rather than formatted dates.
     */
    private static Map<String, Object> reportsInfo() {
        IAppContext appContext = AppContext.getInstance();

        // data of files in reports dir:

        Map<String, Object> result = new LinkedHashMap<String, Object>();
        File reportsDir = new File(appContext.getStorageDirectory(), "reports");
        // A missing folder is created; if that fails, the map stays empty with no fileCount key.
        // An existing empty folder gives fileCount 0 and no time keys.
        if (!reportsDir.isDirectory()) {
            if (!reportsDir.mkdir()) {
                return result;
            }
        }

        // A null extension array and true make listFiles return every file in all subfolders.
        Collection<File> fileList = org.apache.commons.io.FileUtils.listFiles(reportsDir, null, true);
        result.put("fileCount", fileList.size());

        if (!fileList.isEmpty()) {
            long firstModified = Long.MAX_VALUE;
            long lastModified = Long.MIN_VALUE;

            // One pass keeps both the minimum and the maximum: times 300, 100, 200 end with
            // earliest 100 and latest 300.
            for (File file : fileList) {
                if (file.lastModified() < firstModified) {
                    firstModified = file.lastModified();
                }
                if (file.lastModified() > lastModified) {
                    lastModified = file.lastModified();
                }
            }

            result.put("earliestModification", firstModified);
            result.put("latestModification", lastModified);
        }

        return result;
    }

    /**
     * Lists one entry per cached content file that has a .accessed marker beside it. Each entry
     * holds the relative name, the access time taken from the marker's modification time, the
     * content's modification time and its formatted size.
     */
    private static List<Map<String, Object>> cacheFilesInfo() {
        IDependenciesProvider appContext = AppContext.getInstance();

        List<Map<String, Object>> result = new ArrayList<Map<String, Object>>();
        File cacheDir = appContext.getCacheManager().getContentCacheDir();
        Collection<File> files = org.apache.commons.io.FileUtils.listFiles(cacheDir, new String[] {"accessed"}, true);
        for (File accessFile : files) {
            // Stripping the trailing .accessed gives the content name: clip.mp4.accessed becomes
            // clip.mp4. Markers whose content is missing or is a folder are skipped.
            String contentFileName = accessFile.getName().replaceAll("\\.accessed$", "");
            File contentFile = new File(accessFile.getParentFile(), contentFileName);
            if (!contentFile.isFile()) {
                continue;
            }

            Map<String, Object> fInfo = new LinkedHashMap<String, Object>();
            // Cuts off the cache dir and one separator and uses forward slashes: with cacheDir /c
            // and file /c/a/clip.mp4, the name is a/clip.mp4.
            fInfo.put("name", contentFile.toString().substring(cacheDir.toString().length() + 1).replace('\\', '/'));
            fInfo.put("accessed", Strings.formatFullDate(new Date(accessFile.lastModified())));
            fInfo.put("modified", Strings.formatFullDate(new Date(contentFile.lastModified())));

            fInfo.put("size", Strings.formatByteSize(contentFile.length()));
            result.add(fInfo);
        }

        return result;
    }

    /**
     * Snapshots every live thread's name, state and frames, each frame written as a Class::method
     * string.
     */
    private static List<Map<String, Object>> stackTracesInfo() {
        Map<Thread, StackTraceElement[]> allStackTraces = Thread.getAllStackTraces();
        List<Map<String, Object>> result = new ArrayList<Map<String, Object>>();

        for (Map.Entry<Thread, StackTraceElement[]> entry : allStackTraces.entrySet()) {
            Map<String, Object> data = new LinkedHashMap<String, Object>();
            Thread thread = entry.getKey();
            data.put("name", thread.getName());
            data.put("state", thread.getState());

            List<Object> stackTrace = new ArrayList<Object>();
            for (StackTraceElement element : entry.getValue()) {
                String line = element.getClassName() + "::" + element.getMethodName();
                if (element.getLineNumber() > 0) {
                    line += " (line " + element.getLineNumber() + ")";
                }
                stackTrace.add(line);
            }

            // Threads with no frames get no stackTrace key at all.
            if (!stackTrace.isEmpty()) {
                data.put("stackTrace", stackTrace);
            }

            result.add(data);
        }

        return result;
    }

    /**
     * Returns the path of file relative to storageDir with forward slashes. It assumes file lies
     * under that dir, since it just removes the dir's length plus one separator.
     */
    private static String getPathInDir(File storageDir, File file) {
        return file.getAbsolutePath().substring(storageDir.getAbsolutePath().length() + 1).replace('\\', '/');
    }

    /**
     * Copies the file into os and closes the input on both success and failure. os stays open, so
     * a zip stream can continue with closeEntry.
     */
    private static void writeFileToOutputStream(File file, OutputStream os) throws IOException {
        InputStream is = new FileInputStream(file);
        try {
            IOUtils.copy(is, os);
        } catch (Throwable e) {
            try {
                is.close();
            } catch (Throwable ignored) {
            }
            throw e;
        }
        is.close();
    }


    /**
     * Adds the file under path unless this zip already holds that path; a false result from
     * Set.add marks a duplicate, which is logged and skipped. The entry time is the file's
     * modification time.
     */
    private static void writeFileToZip(File file, ZipOutputStream zip, String path, Set<String> added) throws IOException {
        if (!added.add(path)) {
            logger.debug("the file is already added to the zip: " + path);
            return;
        }

        ZipEntry entry = new ZipEntry(path);
        entry.setTime(file.lastModified());
        // No size is declared: a log file that grows during the copy is zipped as far as it was read.

        zip.putNextEntry(entry);
        writeFileToOutputStream(file, zip);
        zip.closeEntry();
    }

    /**
     * Serialises obj to pretty JSON in UTF-8 and stores it with its exact byte length. The path is
     * not recorded in added.
     */
    private static void writeJsonToZip(Object obj, ZipOutputStream zip, String path) throws IOException {
        String data = GSON.toJson(obj);
        byte[] bytes = data.getBytes(Strings.UTF8);

        ZipEntry entry = new ZipEntry(path);
        entry.setSize(bytes.length);
        zip.putNextEntry(entry);
        zip.write(bytes);
        zip.closeEntry();
    }

    /**
     * Returns at once, because the work runs on a new single-thread executor; shutdown after
     * submit lets that one task finish before the thread ends. The screen is notified at the start
     * and on failure; on success, only action receives the zip.
     */
    public static void getDebugInfoZip(final IView view, final ZipCallback action) {
        ThreadFactory useThreadFactory = UpdateThreadManager.createThreadFactory("getDebugInfoZip", Thread.NORM_PRIORITY);
        ExecutorService executor = Executors.newSingleThreadExecutor(useThreadFactory);
        executor.submit(new Runnable() {
            @Override
            public void run() {
                final IAppContext appContext = AppContext.getInstance();

                appContext.getLogger().info(this, "creating debug report");
                Platform.UI.showScreenNotification(view, "creating debug info zip, please wait...");

                try {
                    // All entries go under one folder: the player name passed through
                    // Strings.getFileNameFromLabel with 25 and true, an underscore, a
                    // day_month_year__hour_minute_second stamp whose pattern itself starts with an
                    // underscore, and a slash.
                    String zipDirPrefix = Strings.getFileNameFromLabel(appContext.getPlayerInfo().getPlayerName(), 25, true) + "_" +
                            FastDateFormat.getInstance("_dd_MM_yy__hh_mm_ss").format(System.currentTimeMillis()) + "/";
                    // The zip is built in a temp file that is not deleted here; action receives it
                    // and owns it.
                    File zipFile = File.createTempFile("debugInfo", ".zip");
                    OutputStream fileOut = new FileOutputStream(zipFile);
                    try {
                        ZipOutputStream zip = new ZipOutputStream(fileOut);
                        try {
                            // Shared by every file entry of this zip, so each path is written
                            // once.
                            Set<String> added = new HashSet<String>();
                            writeJsonToZip(info(view), zip, zipDirPrefix + "info.json");
                            writeJsonToZip(cacheFilesInfo(), zip, zipDirPrefix + "cacheFilesInfo.json");
                            writeJsonToZip(stackTracesInfo(), zip, zipDirPrefix + "stackTracesInfo.json");

                            // The screenshot entry is opened here, the hardware info writes its
                            // bytes straight into the zip stream, and the entry is closed
                            // afterwards.
                            ZipEntry screenshotEntry = new ZipEntry(zipDirPrefix + "screenshot.png");
                            zip.putNextEntry(screenshotEntry);
                            Platform.INSTANCE.getHardwareInfo().writeScreenshot(view, zip);
                            zip.closeEntry();

                            // Log and monitor folders go under logs/ and monitor/. listFilesToZip
                            // skips a folder that does not exist.
                            listFilesToZip(new File(appContext.getStorageDirectory(), "log"), zip, zipDirPrefix, "logs/", added);
                            listFilesToZip(new File(appContext.getStorageDirectory(), "monitor/info"), zip, zipDirPrefix, "monitor/", added);

                            List<FileInfo> cacheFiles = new ArrayList<FileInfo>();
                            File cacheDir = appContext.getCacheManager().getContentCacheDir();
                            Collection<File> files = org.apache.commons.io.FileUtils.listFiles(cacheDir, new String[] {"accessed"}, true);
                            // Uses the same marker lookup as cacheFilesInfo, but keeps anything
                            // that exists and is not a directory. The marker's modification time
                            // becomes the sort key.
                            for (File accessFile : files) {
                                String contentFileName = accessFile.getName().replaceAll("\\.accessed$", "");
                                File file = new File(accessFile.getParentFile(), contentFileName);
                                FileInfo info = new FileInfo(file, file.getAbsolutePath());
                                info.setAccessFile(accessFile);
                                info.setAccessedTimestamp(accessFile.lastModified());
                                if (file.exists() && !file.isDirectory()) {
                                    cacheFiles.add(info);
                                }
                            }

                            // most recently accessed files first
                            Collections.sort(cacheFiles, new Comparator<FileInfo>() {
                                @Override
                                public int compare(FileInfo o1, FileInfo o2) {
                                    // Returns -1 when o1 is newer: with o1 at 200 and o2 at 100,
                                    // t2 < t1, so o1 sorts first. Comparing rather than
                                    // subtracting keeps a large long gap from overflowing an int
                                    // result.
                                    long t2 = o2.getAccessedTimestamp();
                                    long t1 = o1.getAccessedTimestamp();
                                    return t2 < t1 ? -1 : (t2 == t1 ? 0 : 1);
                                }
                            });

                            // The budget for copied cache content: 50 * 1024 * 1024 = 52,428,800
                            // bytes (50 MiB), computed in int, where it still fits.
                            long maxCacheSize = 50 * 1024 * 1024;
                            long cacheSize = 0;

                            for (FileInfo fileInfo : cacheFiles) {
                                String cachePath = getPathInDir(cacheDir, fileInfo.getFile());
                                // Metadata siblings for each allowed suffix are copied for every
                                // file the loop reaches, before the type and size checks. Skipped
                                // images, videos and large files therefore still get their
                                // metadata.
                                for (String suffix : ALLOWED_SUFFIXES) {
                                    File metaFile = new File(fileInfo.getFile().getParentFile(), fileInfo.getFile().getName() + suffix);
                                    if (metaFile.isFile()) {
                                        writeFileToZip(metaFile, zip, zipDirPrefix + "cache/" + cachePath + suffix, added);
                                    }
                                }

                                String ext = fileInfo.extension;
                                // Image and video contents are not copied and do not count against
                                // the budget.
                                if (MediaType.isImageFileExtension(ext) || MediaType.isVideoFileExtension(ext)) {
                                    continue;
                                }

                                long size = fileInfo.getFile().length();
                                // Files over 10240 * 1024 = 10,485,760 bytes (10 MiB) are skipped
                                // without counting.
                                if (size > 10240 * 1024) {
                                    continue;
                                }

                                // Size is added before the check, so the file that crosses the
                                // limit is not written and the loop stops; less recent files then
                                // get no metadata either. Example: files of 8, 20, 15 and 10 MiB
                                // give running totals 8, 28, 43 and 53, so the fourth ends the
                                // loop.
                                cacheSize += size;
                                if (cacheSize > maxCacheSize) {
                                    break;
                                }
                                writeFileToZip(fileInfo.getFile(), zip, zipDirPrefix + "cache/" + cachePath, added);
                            }
                        } catch (Throwable e) {
                            // On failure the zip is closed first and the error is rethrown; the
                            // outer handler closes fileOut and rethrows again.
                            try {
                                zip.close();
                            } catch (Throwable ignored) {
                            }
                            throw e;
                        }
                        // Closing the zip writes its central directory and also closes fileOut
                        // through the wrapped stream.
                        zip.close();
                    } catch (Throwable e) {
                        try {
                            fileOut.close();
                        } catch (Throwable ignored) {
                        }
                        throw e;
                    }
                    fileOut.close();
                    // action runs only after both streams are closed, so it sees a complete zip.
                    // Anything it throws is reported the same way as a build failure.
                    action.act(zipFile);
                } catch (Throwable e) {
                    // Any Throwable, Errors included, is logged and shown on screen with its
                    // message instead of escaping the executor task.
                    logger.error("failed to create debug info zip", e);
                    Platform.UI.showScreenNotification(view,"failed to create debug info zip: " + e.getMessage());
                }
            }
        });

        executor.shutdown();
    }

    /**
     * Adds files with a null extension filter and recursion turned on.
     */
    static void listFilesToZip(File dir, ZipOutputStream zip, String zipDirPrefix, String debugInfoDir, Set<String> added) throws IOException {
        listFilesToZip(dir, zip, zipDirPrefix, debugInfoDir, added, null, true);
    }

    /**
     * A missing dir adds nothing. Each file under dir, at any depth, goes to zipDirPrefix +
     * debugInfoDir + its path relative to dir: dir/a/b.txt with logs/ becomes prefix +
     * logs/a/b.txt.
     */
    static void listFilesToZip(File dir, ZipOutputStream zip, String zipDirPrefix, String debugInfoDir, Set<String> added, String extensionFilter, boolean recursive) throws IOException {
        if (!dir.exists()) {
            return;
        }

        Collection<File> files = org.apache.commons.io.FileUtils.listFiles(dir, null, true);
        for (File file : files) {
            writeFileToZip(file, zip, zipDirPrefix + debugInfoDir + getPathInDir(dir, file), added);
        }
    }

    /**
     * Posts {username, password} as JSON to the bug-report base URL + /api/auth/in, then uploads
     * using the session cookies from the reply. Reading the response code is what sends the
     * request and waits for the answer.
     */
    public static BugReportData loginAndUploadZip(String login, String password, File zipFile, String description) throws MalformedURLException, IOException {
        String bugReportUrl = AppContext.getInstance().getBugReportUrl();
        String loginUrl = bugReportUrl + "/api/auth/in";
        Map<String, String> loginData = new LinkedHashMap<String, String>();
        loginData.put("username", login);
        loginData.put("password", password);
        String jsonLogin = GSON.toJson(loginData);
        
        byte[] jsonLoginData = jsonLogin.getBytes(Strings.UTF8);
        HttpURLConnection loginConn = (HttpURLConnection) new URL(loginUrl).openConnection();
        loginConn.setRequestMethod("POST");
        loginConn.setRequestProperty("Content-Type", "application/json");
        loginConn.setRequestProperty("Content-Length", "" + jsonLoginData.length);
        loginConn.setDoOutput(true);
        loginConn.getOutputStream().write(jsonLoginData);

        // Any status other than 200 is logged and thrown as a RuntimeException carrying the error
        // body (or <empty>), the response headers and the login name.
        if (loginConn.getResponseCode() != 200) {
            String responseText = loginConn.getErrorStream() == null ? "<empty>" : IOUtils.toString(loginConn.getErrorStream(), Strings.UTF8);
            String errMsg = "login request response code is not 200: " + loginConn.getResponseCode() + " "
                    + loginConn.getResponseMessage() + "\n" +
                    "response text: " + responseText + getConnectionDebugLog(loginConn) + "\n" +
                    "Login user: " + login;
            logger.error(errMsg);
            throw new RuntimeException(errMsg);
        }

        // Each Set-Cookie value is cut at its first ';' to drop its attributes, and the pairs are
        // joined with ';': SID=abc; Path=/ and X=1; Secure give SID=abc;X=1.
        List<String> cookies = loginConn.getHeaderFields().get("Set-Cookie");
        StringBuilder sb = new StringBuilder();
        for (String cookie : cookies) {
            if (sb.length() != 0) {
                sb.append(';');
            }
            cookie = cookie.replaceAll(";.*", "");
            sb.append(cookie);
        }

        return uploadZip(zipFile, sb.toString(), description);
    }

    /**
     * Posts the zip as one multipart part named binaryFile to the base URL + /bugreport/submit and
     * returns the parsed reply. The description is URL-encoded into the query, so "a b" becomes
     * a+b.
     */
    public static BugReportData uploadZip(File zipFile, String cookie, String description) throws MalformedURLException, IOException {
        String bugReportUrl = AppContext.getInstance().getBugReportUrl();
        String url = bugReportUrl + "/bugreport/submit?description=" + URLEncoder.encode(description, "UTF-8");
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        // A random 20-character alphanumeric boundary separates the part; the header line and the
        // --boundary lines written below must use the same value.
        String boundary = RandomStringUtils.randomAlphanumeric(20);
        conn.setDoOutput(true);
        conn.setRequestMethod("POST");
        conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);

        conn.setRequestProperty("Cookie", cookie);

        OutputStream out = conn.getOutputStream();
        try {
            // Autoflush acts only on println-style calls, not on append, so the explicit flushes
            // below are still needed.
            PrintWriter writer = new PrintWriter(new OutputStreamWriter(out, Strings.UTF8), true);

            try {
                writer.append("--" + boundary).append("\r\n");
                writer.append("Content-Disposition: form-data; name=\"binaryFile\"; filename=\"debugInfo.zip\"").append("\r\n");
                writer.append("Content-Type: application/zip").append("\r\n");
                writer.append("Content-Transfer-Encoding: binary").append("\r\n");
                writer.append("\r\n");
                // The writer must be flushed before raw zip bytes go straight to out; otherwise
                // buffered header text would land after the file.
                writer.flush();

                FileUtils.copyFile(zipFile, out);
                out.flush();

                writer.append("\r\n");
                // The closing delimiter is the boundary with -- on both sides, and the CRLF before
                // it ends the binary part.
                writer.append("--" + boundary + "--");
                writer.flush();
            } catch (Throwable e) {
                try {
                    writer.close();
                } catch (Throwable ignored) {
                }
                throw e;
            }
            // Closing the writer also closes out through the wrapped streams.
            writer.close();
        } catch (Throwable e) {
            if (out != null) {
                try {
                    out.close();
                } catch (Throwable ignored) {
                }
            }
            throw e;
        }
        if (out != null) {
            out.close();
        }

        // A reply other than 200 throws with the status and the response headers.
        if (conn.getResponseCode() != 200) {
            throw new RuntimeException("failed to upload zip: " + conn.getResponseCode() + " " +
                    conn.getResponseMessage() + getConnectionDebugLog(conn));
        }

        InputStream is = conn.getInputStream();
        BugReportData data;
        try {
            // The body is read as UTF-8, and Gson maps it onto BugReportData's id and link fields.
            data = GSON.fromJson(IOUtils.toString(is, Strings.UTF8), BugReportData.class);
        } catch (Throwable e) {
            if (is != null) {
                try {
                    is.close();
                } catch (Throwable ignored) {
                }
            }
            throw e;
        }
        if (is != null) {
            is.close();
        }
        return data;
    }

    /**
     * Lists the response headers one per line as name : [values], skipping the null key that
     * HttpURLConnection uses for the status line, then adds the request method and URL.
     */
    private static String getConnectionDebugLog(HttpURLConnection conn) {
        StringBuilder sb = new StringBuilder();
        for (String key : conn.getHeaderFields().keySet()) {
            if (key == null) {
                continue;
            }
            sb.append("\n");
            sb.append(key).append(" : ").append(conn.getHeaderFields().get(key));
        }

        return "\nFor request " + conn.getRequestMethod() + " :" + conn.getURL().toString() + "\n" +
                " Headers: " + sb.toString();
    }

    /**
     * The upload reply. Gson fills id and link by field name, so a field stays null when the reply
     * lacks it.
     */
    public static class BugReportData {
        private String id;
        private String link;

        public String getId() {
            return id;
        }

        public String getLink() {
            return link;
        }
    }

    /**
     * Receives the finished temp zip on the background thread; getDebugInfoZip logs any exception
     * it throws and shows it on screen.
     */
    public interface ZipCallback {
        void act(File zipFile) throws Exception;
    }

}
