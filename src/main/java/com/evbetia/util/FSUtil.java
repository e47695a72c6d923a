/*
 * Splits a large UTF-8 text file into line-aligned chunk files beside it, deletes files with a
 * deferred fallback, and estimates a file's zipped size in memory. splitTextFile writes each chunk
 * under a ".tmp" name and renames them all only after the input is fully read. Any failure deletes
 * this run's names, and the result is found by listing the directory for the run's random id.
 */
package com.evbetia.util;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;

public class FSUtil {

  public static Iterator<File> splitTextFile(File file, int chunkSize, boolean removeOrigin) throws IOException {
    Logger lg = Logger.getLogger(FSUtil.class.getName());

    // A file that already fits gives no chunks and is left in place, even when removeOrigin is
    // set.
    if (file.length() <= chunkSize) {
      return emptyFileIterator();
    }

    BufferedReader inputReader = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));

    String nameNoExt = FilenameUtils.removeExtension(file.getName());
    String ext = FilenameUtils.getExtension(file.getName());
    String tmpId = UUID.randomUUID().toString();
    File dir = file.getParentFile();

    int i = 0;
    String splitName;
    String tmpSplitName;
    File tmpSplitFile;

    try {
      String line = inputReader.readLine();
      if (line == null) return emptyFileIterator(); //~ actually empty file

      // Each pass fills one chunk, starting from the row left over by the previous pass, so i ends
      // as the chunk count.
      for (; line != null; i++) {
        splitName = nameNoExt + "." + i + "." + tmpId + "." + ext;
        tmpSplitName = splitName + ".tmp";
        tmpSplitFile = new File(dir, tmpSplitName);

        BufferedOutputStream outputStream = new BufferedOutputStream(new FileOutputStream(tmpSplitFile));
        if (lg.isLoggable(Level.FINE)) lg.fine("writing chunk " + i);
        try {
          byte[] bb = line.getBytes("UTF-8");
          // A row plus its newline must stay below chunkSize, or it could never fit and each pass
          // would write an empty chunk.
          if (bb.length + 1 >= chunkSize) throw new IOException("line is too lage");//~ line can't go into chunk
          int written = 0;
          for (; line != null;) {
            // With chunkSize 10 and rows "abc", "defg", "hi", the first chunk takes 4 then 9
            // bytes, and "hi" would make 12, so it opens the next chunk.
            if (bb.length + written + 1 < chunkSize) {
              outputStream.write(bb);
              outputStream.write('\n');

              written += bb.length + 1;

              line = inputReader.readLine();

              if (line != null) bb = line.getBytes("UTF-8");
            } else {
              break;
            }
          }
        } finally {
          outputStream.close();
        }
      }

      for (int ii = 0; ii < i; ii++) {
        splitName = nameNoExt + "." + ii + "." + tmpId + "." + ext;
        tmpSplitName = splitName + ".tmp";

        tmpSplitFile = new File(dir, tmpSplitName);
        final File dstSplit = new File(dir, splitName);

        // A destination name already in use aborts the split through the catch block below.
        if (dstSplit.exists()) {
          throwRenameError("already exists: " + dstSplit.getAbsolutePath());
        }

        if (!tmpSplitFile.renameTo(dstSplit)) {
          if (!dstSplit.exists()) {
            try {
              inputReader.close();
            } catch (Exception ex) {
            }
            throwRenameError(tmpSplitFile.getAbsolutePath() + " to " + dstSplit.getAbsolutePath());
          }
        }
      }

      if (removeOrigin) {
        try {
          inputReader.close();
        } catch (Exception ex) {
        }

        if (!file.delete() && file.exists())
          throw new IOException("can't delete dile " + file.getAbsolutePath());
      }

      // Lists files in dir whose names end in the id and extension, not recursively, in
      // directory-listing order rather than chunk order.
      return FileUtils.iterateFiles(dir, new String[] {tmpId + "." + ext}, false);
    } catch (Throwable thr) {
      // Removes both the ".tmp" and the renamed name for each chunk index up to i, whichever stage
      // the failure reached.
      for (int ii = 0; ii <= i; ii++) {
        splitName = nameNoExt + "." + ii + "." + tmpId + "." + ext;
        tmpSplitName = splitName + ".tmp";
        tmpSplitFile = new File(dir, tmpSplitName);
        tmpSplitFile.delete();
        tmpSplitFile = new File(dir, splitName);
        tmpSplitFile.delete();
      }
      // An oversized row also ends up here, wrapped as the cause.
      throw new IOException("error transferring file", thr);
    } finally {
      try {
        inputReader.close();
      } catch (Exception ex) {
      }
    }
  }

  private static void throwRenameError(String s) throws IOException {
    throw new IOException("can't rename " + s);
  }

  public static Iterator<File> emptyFileIterator() {
    return Collections.<File>emptyList().iterator();
  }

  /**
   * Always true; the results of deleteFile are ignored.
   */
  public static boolean deleteFiles(File ... files) {
    for (File file : files) {
      deleteFile(file);
    }
    return true;
  }

  public static boolean deleteFiles(List<File> files) {
    for (File file : files) {
      deleteFile(file);
    }
    return true;
  }

  /**
   * If deleting fails, the file is renamed to its path plus ".tmp" to free the name, and both
   * paths are marked for deletion at JVM exit; true means the delete or the rename worked.
   */
  public static boolean deleteFile(File file) {
    boolean deleted;
    if (file.delete()) {
      deleted = true;
    } else {
      File renamed = new File(file.getAbsolutePath() + ".tmp");
      deleted = file.renameTo(renamed);
      file.delete();
      file.deleteOnExit();
      renamed.deleteOnExit();
    }
    return deleted;
  }

  /**
   * Zips the whole file into memory as one entry; closing the stream in finally writes the zip
   * trailer before size() is read. On a read error the partial size is returned after a warning,
   * and a missing file gives file.length(), which is 0.
   */
  public static long estimateZippedFileSize(File file) {
    Logger lg = Logger.getLogger(FSUtil.class.getName());
    if(file.exists()) {
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      ZipOutputStream zos = null;
      FileInputStream fis = null;
      try {
        byte[] buf = new byte[1024];
        zos = new ZipOutputStream(baos);
        zos.putNextEntry(new ZipEntry("test"));
        fis = new FileInputStream(file);
        int i = 0;
        while ((i = fis.read(buf)) > 0) {
          zos.write(buf, 0, i);
        }
        zos.closeEntry();
      } catch (Exception ex) {
        lg.warning("Could not estimate the zipped size of "+file.getAbsolutePath());
      } finally {
        IOUtils.closeQuietly(zos);
        IOUtils.closeQuietly(fis);
        IOUtils.closeQuietly(baos);
      }
      return baos.size();
    } else {
      return file.length();
    }
  }

}
