/*
 * Manages files and directories under one temporary root directory whose path is read from
 * configuration when the class loads. New files get unique names from a shared, synchronized
 * counter. Any file or directory that cannot be deleted but still exists goes into a shared retry
 * list. createTempFile and deleteTempFile both work through that list before doing anything else,
 * so a failed delete is retried on a later call.
 */
package com.telrator.common;

import com.telrator.common.config.NewConfig;
import com.telrator.common.logging.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;

public class TempFileUtil {
  static Logger logger = Logger.getLogger(TempFileUtil.class);

  public static final String CSV_FILE_EXTENSION = ".csv";
  public static final String TEXT_FILE_EXTENSION = ".txt";
  public static final String XML_FILE_EXTENSION = ".xml";

  /**
   * Set once in the static initializer. If the configuration lookup throws, it stays null, and new
   * File(null, child) then resolves the child path on its own, relative to the working directory.
   */
  private static File tmpDir;
  /**
   * Holds entries whose delete failed while they still existed. Every change to the list happens
   * while holding its own monitor.
   */
  private static final ArrayList<File> cleanupList = new ArrayList<File>();
  private static int counter = 0;

  static {
    try {
      String dirname = NewConfig.getString("/server/config/files/tempDirectory");
      tmpDir = new File(dirname);

      // mkdir creates only the last path level, and its result is not checked, so an existing
      // directory is accepted quietly.
      tmpDir.mkdir();
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }

  public static File createTempDir(String dirName) throws IOException {
    if (dirName == null)
      throw new IllegalArgumentException();

    File dir = new File(tmpDir, dirName);
    dir.mkdirs();

    if (logger.isDebug())
      logger.debug("Created temp dir " + dir.getName());

    return dir;
  }

  public static File createTempFile(String dirName, String prefix,
                                    String suffix) throws IOException {
    // Retry deletes that failed earlier
    performCleanup();

    if (dirName == null)
      dirName = "files";
    if (prefix == null)
      prefix = "";
    if (suffix == null)
      suffix = "";

    File dir = new File(tmpDir, dirName);
    dir.mkdirs();

    File tempFile;
    // createNewFile creates the file only if no file of that name exists, and returns false
    // otherwise. A name left over from an earlier run therefore just draws the next id. For
    // example, prefix "exp", id 7 and suffix ".csv" give "exp7.csv".
    do {
      StringBuilder path = new StringBuilder();
      int id = getId();
      path.append(prefix).append(id).append(suffix);
      tempFile = new File(dir, path.toString());
    } while (!tempFile.createNewFile()); // repeats only if the file already exists

    if (logger.isDebug())
      logger.debug("Created temp file " + tempFile.getName());

    return tempFile;
  }

  public static void deleteTempFile(File tempFile) {
    // Retry deletes that failed earlier
    performCleanup();

    // If the delete fails but the file is already gone, nothing is queued for retry.
    if (!tempFile.delete()) {
      // can't delete the file, perhaps it is in use
      // by a client still - retry it later.
      if(tempFile.exists()) {
        synchronized (cleanupList)
        {
          cleanupList.add(tempFile);
        }

        if ( logger.isDebug() ) {
          logger.debug("Failed to delete temp file " + tempFile.getName());
        }
      }
    } else {
      if ( logger.isDebug() ) {
        logger.debug("Deleted temp file " + tempFile.getName());
      }
    }
  }

  public static String createTempDirectory(String dirName) {
    File d = new File(tmpDir, dirName);
    d.mkdirs();
    return d.getPath();
  }

  /**
   * Removes everything inside the directory but keeps the directory itself. A missing directory or
   * a non-directory is ignored.
   */
  public static void clearTempDirectory(String dirName) {
    File d = new File(tmpDir, dirName);
    if (d.isDirectory()) {
      String[] children = d.list();
      if (children != null) {
        for (int i = 0; i < children.length; i++) {
          deleteFileOrDir(new File(d, children[i]));
        }
      }
    }
  }

  public static void writeStringToFile(String value, File file) throws IOException {
    if (logger.isDebug())
      logger.debug("Writing string to file: \"" + file.getCanonicalPath() + "\"");

    PrintStream out = null;
    // The stream is opened before the try block, so if opening fails there is nothing to close.
    // println adds a line separator after the value.
    out = new PrintStream(new FileOutputStream(file));
    try {
      out.println(value);
    } finally {
      try {
        out.close();
      } catch (Exception ex) {}
    }
  }

  /**
   * Works depth-first and deletes the children before the parent, because a directory can only be
   * deleted once it is empty.
   */
  private static void deleteFileOrDir(File d) {
    if (d.isDirectory()) {
      String[] children = d.list();
      if (children != null) {
        for (int i = 0; i < children.length; i++) {
          deleteFileOrDir(new File(d, children[i]));
        }
      }
    }
    if (!d.delete() && d.exists()) {
      // performCleanup will retry this later
      synchronized (cleanupList) {
        cleanupList.add(d);
      }

      if ( logger.isDebug() ) {
        logger.debug("Failed to delete temp file " + d.getName());
      }
    }
  }

  private static void performCleanup() {
    if (cleanupList.size() == 0)
      return;

    synchronized (cleanupList) {
      int i = 0;
      // The index only advances when an entry stays in the list. Removing an entry shifts the next
      // one down into index i.
      while (i < cleanupList.size()) {
        File f = cleanupList.get(i);
        if (f.delete() || !f.exists()) {
          if (logger.isDebug())
            logger.debug("Delayed delete of " + f.getName());
          cleanupList.remove(i);
        }
        else {
          if (logger.isDebug())
            logger.debug("Still cannot delete " + f.getName());
          ++i;
        }
      }
    }
  }

  /**
   * Synchronized so that concurrent callers never receive the same id. The first id handed out is
   * 1.
   */
  private synchronized static int getId() {
    return ++counter;
  }
}
