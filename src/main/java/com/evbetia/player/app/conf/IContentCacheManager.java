/*
 * Declares a hash-keyed content cache. Strings and files are stored, looked up, removed and
 * timestamped by hash. Each hash has its own read and write locks, and signature files let stored
 * content be checked. Cleanup, move and clear operations act on the cache directory, and init and
 * shutdown both receive the application context.
 */
package com.evbetia.player.app.conf;

import java.io.File;
import java.io.IOException;

public interface IContentCacheManager {

    String getCachedString(String hash);

    String getCachedString(String hash, boolean disableBackup);

    void init(IAppContext appContext);

    void shutdown(IAppContext appContext);

    File getCachedFile(String hash);

    File getCachedFileIfExists(String hash);

    boolean remove(String hash);

    File getLocalFont(String fontId);

    long getAccessTimestamp(String hash);

    long getModifiedTimestamp(String hash);

    void setAccessTimestamp(String hash);

    void setAccessTimestamp(File file);

    void setModifiedTimestamp(String hash, long started);

    File getContentCacheDir();

    /**
     * Entries are selected by the expiration value. The overload limits cleaning to one directory
     * and can check free space.
     */
    void cleanCacheDir(long expiration);

    void cleanCacheDir(File file, long expiration, boolean checkFreeSpace);

    boolean shouldCleanupCache();

    void moveCacheDir(File dir) throws IOException;

    /**
     * Read and write locking are declared per hash, with a separate lock and unlock call for each.
     */
    void unlockRead(String hash);

    void unlockWrite(String hash);

    void lockRead(String hash);

    void lockWrite(String hash);

    boolean isAborted();

    /**
     * The overload adds a setStamp flag alongside the stored data.
     */
    boolean store(String hash, String data);

    boolean store(String hash, String data, boolean setStamp);

    boolean isCached(String hash);

    long getAvailableMB();

    boolean clearCacheDir();

    void createSignatureFile(String hash, File file) throws IOException;

    boolean checkFileSignature(String hash);

    boolean isMetaFile(String hash);

}
