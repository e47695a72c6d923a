/*
 * Describes one cached content file for sorting and copying: the file, a path string, its
 * lower-cased extension and the path without that extension. It also holds a settable marker file,
 * an access time (0 until set) and a deleted flag.
 */
package com.evbetia.player.util;

import java.io.File;

import org.apache.commons.io.FilenameUtils;

public class FileInfo {

    private File accessFile;
    private long accessedTimestamp = 0L;
    private boolean deleted = false;

    public final File file;
    public final String cachePath;
    public final String extension;
    public final String noExtCachePath;

    public FileInfo(File file, String cachePath) {
        this.file = file;
        this.cachePath = cachePath;

        extension = FilenameUtils.getExtension(file.getName()).toLowerCase();
        // The extension-free path is computed only for extensions of 1 to 9 characters; otherwise
        // it is empty. With cachePath a/clip.MP4, the extension is mp4 and noExtCachePath is
        // a/clip. The cut assumes cachePath ends with the file's own extension.
        if (!extension.isEmpty() && extension.length() < 10) {
            noExtCachePath = cachePath.substring(0, cachePath.length() - extension.length() - 1);
        } else {
            noExtCachePath = "";
        }
    }

    public File getFile() {
        return file;
    }

    public File getAccessFile() {
        return accessFile;
    }

    public void setAccessFile(File accessFile) {
        this.accessFile = accessFile;
    }

    public long getAccessedTimestamp() {
        return accessedTimestamp;
    }

    public void setAccessedTimestamp(long accessedTimestamp) {
        this.accessedTimestamp = accessedTimestamp;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    @Override
    public String toString() {
        return cachePath;
    }
}
