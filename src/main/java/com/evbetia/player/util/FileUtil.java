package com.evbetia.player.util;

import com.evbetia.player.app.conf.AppContext;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;
import java.util.zip.GZIPOutputStream;

/**
 * File helpers on top of commons-io and java.util.zip.
 */
public class FileUtil {

    /**
     * Longest name most file systems accept.
     */
    static final int MAX_FILE_NAME_LENGTH = 255;

    static final String COMPRESSED_SUFFIX = ".gz";

    /**
     * Lowercased extension without the dot: "a/b.JPG" gives "jpg", a name without one gives "".
     */
    public static String getExtension(String fileName) {
        return FilenameUtils.getExtension(fileName).toLowerCase(Locale.ROOT);
    }

    /**
     * A single path segment made from any text: characters that are not safe in file names become
     * 'x' (so "/" can't reach a parent directory), and a long name is cut to 255 characters.
     */
    public static String generateFileSafeName(String name) {
        return Strings.getFileNameFromLabel(name, MAX_FILE_NAME_LENGTH, true);
    }

    /**
     * Deletes the files under dir, with one of the extensions (all files when null), last
     * modified before olderThanMs. Directories are kept. A missing dir is left alone.
     */
    public static void deleteFiles(File dir, String[] extensions, boolean recursive, long olderThanMs) {
        if (!dir.isDirectory()) {
            return;
        }
        for (File file : FileUtils.listFiles(dir, extensions, recursive)) {
            if (file.lastModified() < olderThanMs && !file.delete()) {
                AppContext.logger().warn(FileUtil.class, "can't delete " + file);
            }
        }
    }

    /**
     * Deletes every file under dir and its subdirectories with one of the extensions (all files
     * when null).
     */
    public static void deleteAllFiles(File dir, String[] extensions) {
        deleteFiles(dir, extensions, true, Long.MAX_VALUE);
    }

    /**
     * Gzips file into "name.gz" beside it and deletes the original. Returns the compressed file, or
     * the original one if compression failed (the error is logged, a partial .gz is removed).
     */
    public static File compressFile(File file) {
        File compressed = new File(file.getPath() + COMPRESSED_SUFFIX);
        try {
            InputStream in = new FileInputStream(file);
            try {
                OutputStream out = new GZIPOutputStream(new FileOutputStream(compressed));
                try {
                    IOUtils.copy(in, out);
                } finally {
                    out.close();
                }
            } finally {
                in.close();
            }
        } catch (IOException e) {
            AppContext.logger().warn(FileUtil.class, "can't compress " + file, e);
            compressed.delete();
            return file;
        }
        compressed.setLastModified(file.lastModified());
        file.delete();
        return compressed;
    }
}
