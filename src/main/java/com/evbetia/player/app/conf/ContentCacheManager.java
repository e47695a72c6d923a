/*
 * Keeps cached resources as files under one cache directory, keyed by relative path, and keeps
 * sidecar meta files beside each one: '.accessed' for last use, '.modified' for the source
 * timestamp, and '.md5'/'.md5b' for integrity signatures. Every per-key read, write or remove
 * takes the read side of clearLock and then a per-key lock from cacheLockPool, so clearCacheDir,
 * which takes the write side, waits for them and runs alone. Each lookup through getCachedFile
 * touches the '.accessed' file, and cleanup deletes files by that access time. shouldCleanupCache
 * decides from free space and the oldest access time that the last full cleanup recorded. init
 * must succeed before use, because getContentCacheDir throws until a directory is set.
 */
package com.evbetia.player.app.conf;

import com.evbetia.player.model.base.Loggable;
import com.evbetia.player.util.FileInfo;
import com.evbetia.player.util.LockPool;
import com.evbetia.player.util.Pair;
import com.evbetia.player.util.TimeProvider;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

/**
 * Helps to manage the content cache: store and retrieve files, check integrity.
 * Also cleans up the cache folder by deleting the files which were least recently accessed.
 * Thread safe, because multiple threads could be trying to clean the cache.
 */
public class ContentCacheManager extends Loggable implements IContentCacheManager {

    // text file, stores the last-modified timestamp of the cached resource
    public static final String MODIFIED_SUFFIX = ".modified";
    // empty file, its modification time is the last-accessed time
    public static final String ACCESSED_SUFFIX = ".accessed";
    // labels the downloaded file as partially loaded
    public static final String PART_SUFFIX = ".part";
    // temporary meta file
    public static final String TMP_SUFFIX = ".tmp";
    // MD5 of the entire file (files up to 300 KB) or of sampled blocks of larger files
    public static final String MD5_SUFFIX = ".md5";
    /**
     * Holds the sampled-block digest used for files larger than FULL_MD5_MAX_FILE_SIZE, while
     * '.md5' holds the whole-file digest; checkFileSignature and generateSignature both choose
     * between them with the same size test.
     */
    public static final String MD5B_SUFFIX = ".md5b";
    // size of the file
    public static final String SIZE_SUFFIX = ".size";

    /**
     * 300 * 1024 = 307200 bytes: a file of exactly 307200 bytes still gets a full MD5, and a file
     * of 307201 bytes gets a sampled one.
     */
    protected static final int FULL_MD5_MAX_FILE_SIZE = 300 * 1024;

    /**
     * Keys ending in any of these seven suffixes are treated as meta files by isMetaFile and never
     * get their own '.accessed' file.
     */
    public static final String[] META_SUFFIXES = {
            MODIFIED_SUFFIX, ACCESSED_SUFFIX, PART_SUFFIX, TMP_SUFFIX, MD5_SUFFIX, MD5B_SUFFIX, SIZE_SUFFIX };

    /**
     * Excluded from the file list built for cleanup, and recreated after clearCacheDir.
     */
    public static final String NOMEDIA = ".nomedia";

    /**
     * Set by init and set back to null by shutdown, so methods that read the shared store need
     * init to have run.
     */
    IAppContext appContext;

    /**
     * Per-key read/write locks. Keys are the relative cache keys, except in the public
     * cleanCacheDir, which locks the directory's absolute path.
     */
    LockPool cacheLockPool = new LockPool();

    /**
     * Its read side is held by every per-key operation and its write side only by clearCacheDir,
     * so a full clear cannot overlap any store, read or remove.
     */
    ReentrantReadWriteLock clearLock = new ReentrantReadWriteLock();

    /**
     * Used only with tryLock, so at most one thread runs the full cleanup and any other caller
     * returns (or throws in debug mode) instead of waiting.
     */
    ReentrantReadWriteLock cleanLock = new ReentrantReadWriteLock();

    File contentCacheDir = null;

    /**
     * Absolute form of contentCacheDir, used to turn scanned absolute paths into cache-relative
     * paths for cleanup.
     */
    String contentCacheDirPath = null;

    /**
     * Message thrown by getContentCacheDir while no directory is set; init clears it on success
     * and stores the failure's message otherwise.
     */
    String contentCacheDirError = "not initialized";

    /**
     * Recorded only by the full cleanup. It stays 0 until the first one finishes, so
     * isOldFilesCleanupRequired reports true for any realistic clock until then.
     */
    private long oldestAccessTimestamp = 0;

    /**
     * Volatile because the cleanup loop reads it from a different thread than shutdown, so it can
     * stop part-way through a scan.
     */
    volatile boolean isShutdown = false;

    /**
     * Local fonts are stored in the 'font' subdirectory of the cache folder.
     */
    static final String LOCAL_FONT_DIR = "font";

    @Override
    public void init(IAppContext appContext) {
        isShutdown = false;
        this.appContext = appContext;
        // Any failure is logged and not rethrown. If it happens before the directory is assigned,
        // later calls to getContentCacheDir throw with the saved message.
        try {
            File cacheDir = appContext.getCacheDirectory();

            // mkdirs returns false when the directory already exists, so success is judged by
            // isDirectory instead.
            cacheDir.mkdirs();
            if (!cacheDir.isDirectory()) {
                throw new RuntimeException("can't create directory paths " + cacheDir);
            }
            contentCacheDir = cacheDir;
            contentCacheDirPath = contentCacheDir.getAbsolutePath();
            contentCacheDirError = null;
            prepareCacheDirectory(contentCacheDir);
        } catch (Throwable e) {
            AppContext.logger().error(ContentCacheManager.class, "error initializing content directory", e);
            this.contentCacheDirError = e.getMessage();
        }
    }

    /**
     * The cache root folder must have the '.nomedia' file (Android requirement).
     */
    public void prepareCacheDirectory(File cacheDir) throws IOException {

        File noMedia = new File(cacheDir, NOMEDIA);

        // Missing parent folders are created first, because createNewFile fails when the parent is
        // absent.
        if (!noMedia.exists()) {
            if (!noMedia.getParentFile().exists()) {
                noMedia.getParentFile().mkdirs();
            }
            boolean status = noMedia.createNewFile();
            logDebug(".nomedia: " + noMedia + ", created: " + status);
        }
    }

    @Override
    public void shutdown(IAppContext appContext) {
        // Raised before the fields are cleared so a running cleanup loop sees it and stops;
        // getContentCacheDir then throws "not initialized".
        isShutdown = true;
        this.contentCacheDir = null;
        this.contentCacheDirError = "not initialized";
        this.appContext = null;
    }

    @Override
    public boolean store(String url, String data) {
        return store(url, data, false);
    }

    @Override
    public boolean store(String url, String data, boolean withSign) {
        // Strings are always stored as UTF-8, matching the decoding in getCachedString; the
        // platform-default branch applies only if UTF-8 is reported missing.
        byte[] bytes;
        try {
            bytes = data.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            logError("ContentCacheManager utf8 not supported");
            bytes = data.getBytes();
        }
        return store(url, bytes, withSign);
    }

    private boolean store(String url, byte[] data, boolean withSign) {
        // Holds the write lock for the whole write and signing, so readers of the same key never
        // see a half-written file.
        lockWrite(url);
        try {
            // The lookup also touches the key's '.accessed' file, so storing counts as an access
            // for cleanup.
            File cachedFile = getCachedFile(url);
            if ( isLogTrace()  ){
                logTrace("ContentCacheManager storing data for key " + url);
            };
            OutputStream stream = new BufferedOutputStream(new FileOutputStream(cachedFile));
            try {
                stream.write( data );
            } finally{
                // A failed close reports false and skips signing, since the bytes on disk may be
                // incomplete.
                try {
                    stream.close();
                } catch (Throwable e) {
                    logError("ContentCacheManager error closing stream");
                    return false;
                }

                if ( withSign ){
                    // Writes key + ".md5" or key + ".md5b" through store, which takes the locks
                    // for that signature key, so signing nests inside this key's write lock.
                    createSignatureFile(url, cachedFile);
                }
            }
            return true;
        } catch (Exception e) {
            logError("ContentCacheManager error storing cache " + e);
            return false;
        } finally {
            unlockWrite(url);
        }
    }

    @Override
    public String getCachedString(String url) {
        return getCachedString(url, false);
    }

    @Override
    public String getCachedString(String key, boolean verifySignature ) {
        if ( isLogTrace() ){
            logTrace("ContentCacheManager loading cache for key " + key);
        }
        lockRead(key);
        try{
            byte[] data = getCachedBytes(key);
            // Missing and empty files both give null, because getCachedBytes treats a length of 0
            // as no data.
            if ( data == null ) return null;
            try {
                // With verification, a file whose signature differs from its stored one returns
                // null, the same result as a cache miss.
                if ( !verifySignature || checkFileSignature(key) ){
                    return new String(data, "UTF-8");
                } else {
                    logWarning("signature validation for " + key + " has failed" );
                    return null;
                }
            } catch (UnsupportedEncodingException e) {
                logError("ContentCacheManager utf8 not supported");
            }
            return new String(data);
        } finally {
            unlockRead(key);
        }
    }

    private byte[] getCachedBytes(String url) {
        File file = getCachedFile(url);
        try {
            // File.length() is 0 for a file that does not exist, so this one test covers both the
            // missing and the empty case.
            if (file.length() <= 0) {
                return null;
            }
            // The array is sized from the current length, so this only suits files under 2 GB.
            byte[] input = new byte[(int) file.length()];

            InputStream stream = new BufferedInputStream(new FileInputStream(file));
            try{
                // Reads in a single call without checking the count returned.
                stream.read(input);
            }
            finally {
                try {
                    stream.close();
                } catch (Throwable e) {
                    logError("ContentCacheManager error closing stream");
                }
            }
            return input;
        } catch (Exception e) {
            logError("ContentCacheManager error reading " + file.length() + " bytes from " + file.getAbsolutePath());
            return null;
        }
    }

    @Override
    public boolean isCached(String url) {
        return getCachedFileIfExists(url) != null;
    }

    @Override
    public File getCachedFile(String key) {
        // Builds the path even when nothing exists there; callers test existence themselves.
        File cachedFile = new File(getCacheDir(), key);
        // Directories and keys ending in '/' get no '.accessed' file. An empty key fails here,
        // because charAt(-1) throws.
        if (!cachedFile.isDirectory() && key.charAt(key.length() - 1) != '/') {
            setAccessTimestamp(key);
        }
        return cachedFile;
    }

    @Override
    public File getCachedFileIfExists(String url) {
        lockRead(url);
        try {
            File file = getCachedFile(url);
            if (file == null || !file.exists()) {
                return null;
            } else if (file.length() <= 0) { // empty file
                return null;
            } else {
                return file;
            }
        } finally {
            unlockRead(url);
        }
    }

    @Override
    public boolean checkFileSignature(String key) {

        // A configuration switch makes every file pass verification without reading any signature.
        if (appContext.getSharedStore().isDisableSignatureVerification() ){
            return true;
        }

        try {
            File file = getCachedFileIfExists(key);
            if (file == null) return false;

            // read both full and partial sign files, the one matching the file size is used
            String fileSign = getCachedString(key + MD5_SUFFIX);
            String partialSign = getCachedString(key + MD5B_SUFFIX);

            // For example, a 500000-byte file is compared with its '.md5b' content, because
            // generateSignature also produces the sampled digest for sizes above 307200.
            if (file.length() > FULL_MD5_MAX_FILE_SIZE) {
                fileSign = partialSign;
            }

            Pair<String, String> sign = generateSignature(key, getCachedFile(key));
            if (sign.second.equals(fileSign)) {
                return true;
            }
            // Create a signature if one does not exist
            else if (fileSign == null) {
                createSignatureFile(key, file);
                return true;
            }
            else {
                return false;

            }
        } catch (IOException e) {
            logError("error reading/writing file/signature", e);
            return false;
        }
    }

    @Override
    public boolean remove(String url) {
        lockWrite(url);
        try {
            // Absent and empty files both return true here; an empty file is not deleted because
            // the lookup reports it as not cached.
            File cachedFile = getCachedFileIfExists(url);
            if (cachedFile == null) {
                return true;
            }
            return cachedFile.delete();
        } finally {
            unlockWrite(url);
        }
    }

    protected File getCacheDir() {
        return getContentCacheDir();
    }

    @Override
    public File getContentCacheDir() {
        // Reads the field once into a local, so a concurrent shutdown cannot make the null check
        // and the return see different values.
        File contentCacheDir = this.contentCacheDir;
        if ( contentCacheDir == null ){
           throw new RuntimeException(contentCacheDirError);
        }
        return contentCacheDir;
    }

    @Override
    public void cleanCacheDir(long currentTime) {

        if (!shouldCleanupCache()) {
            return;
        }

        // Checks only whether another thread is cleaning; the cleanup itself does not hold any
        // per-key lock.
        if (!cleanLock.writeLock().tryLock()) {
            if (appContext.getSharedStore().isDebug()) {
                throw new RuntimeException("tried to get a 'cleanLock' without success. Cache cleaning was already under way by other thread");
            } else {
                return;
            }
        }

        try {
            if ( isLogDebug() ){
                logDebug("Starting cleanup of the cache folder");
            }
            // Full scan with the free-space rules and with the oldest access time recomputed for
            // the next shouldCleanupCache call.
            this.cleanCacheDir(getContentCacheDir(), currentTime, true, true);
            if ( isLogDebug() ){
                logDebug("Finished cleanup of the cache folder");
            }
        } catch (Exception e) {
            logError("error cleaning cache directory", e);
        } finally {
            cleanLock.writeLock().unlock();
        }
    }

    @Override
    public boolean shouldCleanupCache() {

        // do not perform a cleanup after shutdown, if disabled via configuration, or with non-existing cache directory
        if ( isShutdown || ! isAutoCleanCacheEnabled() || ! getContentCacheDir().exists()) {
            if ( isLogDebug() ){
                logDebug("shouldCleanupCache returns 'false'");
            }
            return false;
        }

        long minFreeCache = appContext.getSharedStore().getMinFreeCache();
        long availableMb = getAvailableMB();
        // For example, with minFreeCache 200 and 150 MB available, this is true and a cleanup runs
        // even if no file has aged out.
        boolean checkBottomTreshold = availableMb < minFreeCache;
        boolean oldFilesCleanupRequired = this.isOldFilesCleanupRequired();
        boolean needClean = checkBottomTreshold || oldFilesCleanupRequired;

        // The 50 MB warning is independent of minFreeCache and is reported on every check while
        // space stays that low.
        if (availableMb < 50) {
            appContext.reportUnexpectedError(null,
                    "WARNING: free space is low, only " + availableMb + "Mb is available",
                    new Exception("low storage"));
        }

        if ( isLogDebug() ) {
            logDebug("availableMb = " + availableMb);
            logDebug("minFreeCacheMb = " + minFreeCache);
            logDebug("checkBottomTreshold = " + checkBottomTreshold);
            logDebug("oldFilesCleanupRequired = " + oldFilesCleanupRequired);
        }

        if ( isLogDebug() ){
            logDebug("shouldCleanupCache returns '" + needClean + "'");
        }

        return needClean;
    }

    public boolean isOldFilesCleanupRequired() {
        long currentTime = TimeProvider.currentTimeMillis();
        long maxFileAge = AppContext.getInstance().getSharedStore().getMaxFileAge();
        // maxFileAge is in days
        long expirationTime	= oldestAccessTimestamp + (maxFileAge * 1000L * 3600L * 24L);
        return expirationTime < currentTime;
    }

    public boolean isAutoCleanCacheEnabled() {
        return AppContext.getInstance().getSharedStore().isAutoCleanCache();
    }

    @Override
    public void cleanCacheDir(File dir, long currentTime, boolean checkFreeSpace) {
        // Locks the absolute directory path as a pool key, which is separate from the relative
        // keys used by store and reads.
        lockWrite(dir.getAbsolutePath());
        try {
            this.cleanCacheDir(dir, currentTime, checkFreeSpace, false);
        } finally {
            unlockWrite(dir.getAbsolutePath());
        }
    }

    private void cleanCacheDir(File dir, long currentTime, boolean checkFreeSpace, boolean calculateOldestFile) {
        List<FileInfo> accessedFiles = new ArrayList<FileInfo>();
        Map<String, File> accessedFilePaths = new HashMap<String, File>();
        // Fills the list with every non-'.accessed' file, meta files included, and the map with
        // '.accessed' files keyed by their data file's relative path.
        getAllCachedFiles(dir, accessedFiles, accessedFilePaths);

        // Files are visited in the order ContentCacheAccessIndex returns them, so which files go
        // first under space pressure depends on that order.
        ContentCacheAccessIndex cacheIndex = new ContentCacheAccessIndex(this, accessedFiles, accessedFilePaths, checkFreeSpace);
        for (FileInfo fileInfo : cacheIndex.getFiles()) {
            if (isShutdown){
                return;
            }

            if (shouldBeCleaned(currentTime, fileInfo, checkFreeSpace)) {
                logDebug("cleaning cache file " + fileInfo.getFile().getAbsolutePath());
                // The paired '.accessed' file is deleted too, so a deleted entry leaves no stale
                // access record behind.
                fileInfo.getFile().delete();
                fileInfo.setDeleted(true);
                if (fileInfo.getAccessFile() != null) {
                    fileInfo.getAccessFile().delete();
                }
            }
        }

        if (calculateOldestFile) {
            long fileTimestamp = 0;
            // Starts from the current time, so if no file with an access record remains, the next
            // age-based cleanup waits a full maxFileAge.
            long oldestTimestamp = TimeProvider.currentTimeMillis();

            for (FileInfo fileInfo : accessedFiles) {
                if (!fileInfo.isDeleted() && fileInfo.getAccessFile() != null) {
                    fileTimestamp = fileInfo.getAccessedTimestamp();
                    if (fileTimestamp < oldestTimestamp) {
                        oldestTimestamp = fileTimestamp;
                    }
                }
            }

            this.oldestAccessTimestamp = oldestTimestamp;
        }
    }

    private boolean shouldBeCleaned(long currentTime, FileInfo fileInfo, boolean checkFreeSpace) {
        // files accessed within the last minute are kept
        if ( fileInfo.getAccessedTimestamp() + 60000L > currentTime) {
            return false;
        }
        if (checkFreeSpace){
            long maxFileAge = appContext.getSharedStore().getMaxFileAge();
            // Expired files go regardless of free space. This age test uses the live clock, while
            // the grace test above uses the passed currentTime.
            if ( fileInfo.getAccessedTimestamp() + (maxFileAge * 1000L * 3600L * 24L) < TimeProvider.currentTimeMillis() ){
                return true;
            }
            long maxFreeCache = appContext.getSharedStore().getMaxFreeCache();
            long freeCache = getAvailableMB();
            // Free space is measured again for each file, so deletions go on while available MB
            // stays below maxFreeCache and stop once it reaches it.
            return maxFreeCache > freeCache;
        } else {
            // Without the free-space rules, every file outside the one-minute grace period is
            // deleted.
            return true;
        }
    }

    @Override
    public long getAvailableMB() {
        // Bytes to whole MB, rounded down: for example, 52,428,800 bytes gives 50.
        return appContext.getAvailableSpace(getCacheDir()) / 1048576L;
    }

    private String stripCacheDirPath(String path) {
        if (path.startsWith(this.contentCacheDirPath)) {
            // Leaves the leading separator: with a cache directory "/c", "/c/img/a.png" becomes
            // "/img/a.png".
            return path.substring(this.contentCacheDirPath.length());
        }
        return path;
    }

    private void getAllCachedFiles(File dir, List<FileInfo> accessedFiles, Map<String, File> accessFilePaths) {
        if (dir.isDirectory()) {
            File[] files = dir.listFiles();
            if (files!=null) for (File file : files) {

                // The 'font' folder at any depth is skipped, so local fonts are never candidates
                // for cleanup.
                if (file.isDirectory() && !LOCAL_FONT_DIR.equals(file.getName())) {
                    getAllCachedFiles(file, accessedFiles, accessFilePaths);
                } else if (file.isFile()) {
                    String filePath = stripCacheDirPath(file.getAbsolutePath());
                    if (file.getName().endsWith(ACCESSED_SUFFIX)) {
                        // For example, "/img/a.png.accessed" is stored under "/img/a.png", the
                        // same path the data file's FileInfo carries, which lets the two be
                        // paired.
                        accessFilePaths.put(filePath.substring(0, filePath.length()
                                - ACCESSED_SUFFIX.length()), file);
                    } else {
                        if ( !file.getName().equals(NOMEDIA)) {
                            accessedFiles.add(new FileInfo(file, filePath));
                        }
                    }
                }
            }
        }
    }

    private String getCacheName(File file) {
        // remove the cache-specific part
        String cacheDirStr = getCacheDir().getAbsolutePath();
        String fileAbsolutePath = file.getAbsolutePath();
        // Requires at least one character after the directory plus separator. With "/c",
        // "/c/img/a.png" yields "img/a.png", and the cache directory itself yields null.
        if (fileAbsolutePath.startsWith(cacheDirStr)
                && (fileAbsolutePath.length() > cacheDirStr.length() + 1)) {

            int start = cacheDirStr.length();
            boolean nextIsSlash = (fileAbsolutePath.charAt(start) == File.separatorChar);
            return fileAbsolutePath.substring( nextIsSlash ? start + 1 : start);
        }

        return null;
    }

    @Override
    public boolean clearCacheDir() {
        logDebug("started clearCacheDir");

        boolean result = true;
        // Blocks until every per-key operation has released its read hold on clearLock, and keeps
        // new ones waiting until the clear finishes.
        this.clearLock.writeLock().lock();
        try {
            File file = getContentCacheDir();
            if (file != null) {
                result = deleteRecursive(file);
                // Recreates the directory's '.nomedia' file, which the recursive delete removes
                // along with everything else.
                prepareCacheDirectory(file);
            }
        } catch (Exception e) {
            logError("error cleaning cache directory", e);
            result = false;
        } finally {
            this.clearLock.writeLock().unlock();
        }

        logDebug("finished clearCacheDir");
        return result;
    }

    private boolean deleteRecursive(File file) {
        boolean result = true;

        if (file.isDirectory()) {
            for (File child : file.listFiles()) {
                // Do not delete the 'font' subfolder (locally stored fonts), leave them as they are
                boolean needDelete	=
                        !child.isDirectory()
                        || !"font".equals(child.getName());
                if ( needDelete ) {
                    // Deletion goes on after a failure, and the result is false if any child
                    // failed.
                    result = deleteRecursive(child) && result;
                }
            }
        }

        if (!file.delete()) {
            logError("error cleaning cache file or directory " + file);
            // failing to delete the cache root itself is not an error
            if (!file.equals(getCacheDir())) {
                return false;
            }
        }

        return result;
    }

    @Override
    public void setModifiedTimestamp(String key, long modified) {
        // A value of 0 removes the stored timestamp instead of saving "0", so a missing record and
        // 0 both read back as -1.
        if (modified != 0) {
            String strModified = Long.toString(modified);
            store(key + MODIFIED_SUFFIX, strModified);
        } else {
            remove( key + MODIFIED_SUFFIX);
        }
    }

    @Override
    public long getModifiedTimestamp(String key) {
        String modifiedStr = getCachedString(key + MODIFIED_SUFFIX);
        if (modifiedStr != null) {
            try {
                // Stored as decimal text by setModifiedTimestamp; unparsable content falls through
                // to -1, just like a missing record.
                return Long.parseLong(modifiedStr);
            } catch (Exception ex) {
                // do nothing
            }
        }
        return -1;
    }

    @Override
    public void lockRead(String key) {
        // The clearLock read hold is taken before the per-key lock, in the same order in all four
        // lock methods, and each call must be matched by the unlock of the same kind and key.
        clearLock.readLock().lock();
        this.cacheLockPool.lockRead(key);
    }

    @Override
    public void lockWrite(String key) {
        clearLock.readLock().lock();
        this.cacheLockPool.lockWrite(key);
    }

    @Override
    public void unlockRead(String key) {
        clearLock.readLock().unlock();
        this.cacheLockPool.unlockRead(key);
    }

    @Override
    public void unlockWrite(String key) {
        clearLock.readLock().unlock();
        this.cacheLockPool.unlockWrite(key);
    }

    @Override
    public void setAccessTimestamp(String file) {
        // Meta keys are skipped, so a lookup of "a.png.md5" does not create "a.png.md5.accessed".
        if (isMetaFile(file)) {
            return;
        }
        File accessTimeFile = new File(getCacheDir(), file + ACCESSED_SUFFIX);
        try {
            if (accessTimeFile.exists()) {
                // Only the modification time matters; the file itself stays empty.
                accessTimeFile.setLastModified(TimeProvider.currentTimeMillis());
            } else {
                File parent = accessTimeFile.getParentFile();
                parent.mkdirs();
                if (!parent.exists()) {
                    logDebug("mkdirs has failed for " + accessTimeFile.getParentFile());
                }
                // Parent folders are created first because the key may contain subdirectories that
                // do not exist yet.
                accessTimeFile.createNewFile();
            }
        } catch (IOException e) {
            this.logError("error while creating/updating the 'last accessed' file "
                    + accessTimeFile.getAbsolutePath(), e);
        }
    }

    @Override
    public void setAccessTimestamp(File file) {
        // Accepts only files inside the cache directory, turning the absolute path back into a
        // key.
        String cacheName = getCacheName(file);
        if ( cacheName != null){
            setAccessTimestamp(cacheName);
        } else {
            this.logWarning("The requested file is not cached: " + file.getAbsolutePath());
        }
    }

    @Override
    public boolean isAborted() {
        return this.isShutdown;
    }

    @Override
    public boolean isMetaFile(String path) {
        // Each suffix is tested in turn; any key ending with one of them counts as meta.
        for (int i = META_SUFFIXES.length - 1; i >= 0; i--) {
            if (path.endsWith(META_SUFFIXES[i])) {
                return true;
            }
        }
        return false;
    }

    @Override
    public long getAccessTimestamp(String file) {
        File dateFile = new File(getCacheDir(), file + ACCESSED_SUFFIX);
        if (dateFile.exists()) {
            return dateFile.lastModified();
        }
        logWarning("Could not find the 'last accessed' file " + dateFile.getAbsolutePath());
        // 0 stands for an unknown access time when the '.accessed' file is missing.
        return 0;
    }

    /**
     * Generates MD5 signature for the file provided.
     */
    private Pair<String, String> generateSignature(String key, File cachedFile) throws IOException {
        if (!cachedFile.exists()) {
            throw new IOException("file " +cachedFile.getAbsolutePath() + " doesn't exists");
        } else {
            try {
                String signExtension;
                String signature;
                long fileSize = cachedFile.length();

                // for large files generate partial signature
                if (fileSize > FULL_MD5_MAX_FILE_SIZE) {
                    signExtension = MD5B_SUFFIX;
                    signature = generatePartialSignature(cachedFile);
                } else {
                    signExtension = MD5_SUFFIX;
                    signature = generateFullSignature(cachedFile);
                }
                String signFileKey = key + signExtension;

                return Pair.create(signFileKey, signature);

            } catch (NoSuchAlgorithmException e) {
                this.logError("could not use MD5 algorithm", e);
                // MD5 support is required by the Java platform, so this wraps a checked exception
                // that is not expected to occur.
                throw new RuntimeException(e);
            }
        }
    }

    @Override
    public void createSignatureFile(String key, File cachedFile) throws IOException {
        Pair<String, String> sign = this.generateSignature(key, cachedFile);
        store(sign.first, sign.second);
    }

    protected String generateFullSignature( File file ) throws IOException, NoSuchAlgorithmException {

        // Guards the whole-file digest so only files up to 307200 bytes are hashed completely.
        if (file.length() > FULL_MD5_MAX_FILE_SIZE){
            throw new RuntimeException("The file '" + file.getAbsolutePath() + "' is too large for MD5. File size is "
            + file.length() + ", and FULL_MD5_MAX_FILE_SIZE=" + FULL_MD5_MAX_FILE_SIZE);
        }

        RandomAccessFile raf = null;
        try {
            MessageDigest sign = MessageDigest.getInstance("MD5");

            raf = new RandomAccessFile(file, "r");
            digestSignatureBlock( raf, 0, file.length(), sign);
            byte[] md5 = sign.digest();
            // Hex.encodeHex turns the 16-byte digest into 32 lowercase hex characters, the text
            // stored in the '.md5' file.
            return new String(Hex.encodeHex(md5));


        } finally {
            IOUtils.closeQuietly(raf);
        }
    }

    protected String generatePartialSignature( File file ) throws IOException, NoSuchAlgorithmException {

        RandomAccessFile raf = null;
        try {

            MessageDigest sign = MessageDigest.getInstance("MD5");

            raf = new RandomAccessFile(file, "r");

            long blockSize = 100 * 1024;

            // digest the first, the middle and the last block of the file
            digestSignatureBlock( raf, 0, blockSize, sign );
            // For a 1,000,000-byte file the three 102400-byte blocks start at 0, 448800 (500000 -
            // 51200) and 897600.
            digestSignatureBlock( raf, file.length() / 2 - blockSize / 2, blockSize, sign );
            digestSignatureBlock( raf, file.length() - blockSize, blockSize, sign );

            byte[] md5 = sign.digest();
            return new String(Hex.encodeHex(md5));
        } finally {
            IOUtils.closeQuietly(raf);
        }
    }

    private void digestSignatureBlock( RandomAccessFile raf, long pos, long length, MessageDigest sign) throws IOException {
        int buffSize = 8 * 1024;
        byte[] buffer = new byte[buffSize ];
        long end = pos + length;

        // Full 8192-byte buffers are read while one more fits before end: a 102400-byte block
        // takes 12 buffers (98304 bytes) and a 4096-byte tail.
        for ( ; pos + buffSize < end; ) {
            raf.seek(pos);
            raf.read(buffer);
            sign.update(buffer);
            pos += buffSize;
        }
        if ( pos < end ) {
            byte[] buffer2 = new byte[(int)(end - pos)];
            // The tail is read without a seek, so it relies on the file pointer being at pos, as
            // left by the last loop read or by a fresh file when pos is 0.
            raf.read(buffer2);
            sign.update(buffer2);
        }
    }

    private void changeCacheDir(File other) {
        // Both fields change together, so stripCacheDirPath matches paths under the new directory.
        this.contentCacheDir = other;
        this.contentCacheDirPath = other.getAbsolutePath();
    }

    @Override
    public void moveCacheDir(File other) throws IOException {
        other.mkdirs();
        if (!other.isDirectory()) {
            throw new IOException("cannot create the new cache directory");
        }
        if (! other.canWrite()) {
            throw new IOException("cannot obtain write-access to the new cache directory");
        }

        File oldCache = getCacheDir();
        if (!oldCache.isDirectory()) {
            // old directory does not exist, just start using the new one
            prepareCacheDirectory(other);
            changeCacheDir(other);
        } else {
            // how much space needed to migrate cache
            Collection<File> files = FileUtils.listFiles(oldCache, null, true);
            // The total size of all files in the old cache. The target must have at least that
            // much usable space.
            long totalSize = 0;
            for (File file : files) {
                if (!file.isDirectory()) {
                    totalSize += file.length();
                }
            }
            // For example, 900 MB of cached files needs at least 900 MB of usable space on the
            // target, or nothing is copied.
            if (other.getUsableSpace() < totalSize) {
                throw new IOException("not enough space on target drive");
            }

            try {
                // copy the entire old cache in a synchronous way
                FileUtils.copyDirectory(oldCache, other);

                File old = this.contentCacheDir;
                // The switch happens before the old directory is deleted, so a failed deletion
                // leaves the cache working from the new location.
                changeCacheDir(other);

                try {
                    FileUtils.deleteDirectory(old);
                } catch (IOException ex) {
                    AppContext.logger().error(this, "failed to delete the old cache directory "
                            + old + "; using the new one " + other + " anyway", ex);
                }

            } catch (IOException ex) {
                // remove the partial copy
                try {
                    // Deleting the partial target keeps the old directory as the only copy, and
                    // the original copy error is rethrown.
                    FileUtils.deleteDirectory(other);
                } catch (IOException deletionException) {
                }
                throw ex;
            }
        }
    }

    @Override
    public File getLocalFont(String fontFileName) {
        // Routed through getCachedFile, so fetching a font also updates its '.accessed' file,
        // though the 'font' folder is skipped by both cleanup and clearCacheDir.
        String fontPath = LOCAL_FONT_DIR + "/" + fontFileName;
        return getCachedFile(fontPath);
    }
}
