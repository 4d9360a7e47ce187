package com.telrator.common;

import com.telrator.common.config.NewConfig;
import com.telrator.common.logging.Logger;
import com.telrator.xml.XmlReader;
import com.telrator.xml.XmlWriter;

import java.io.Closeable;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * File helpers: quiet closing and deleting, copying, listing, and the jar files of a class path.
 */
public class FileUtil {

  private static final Logger logger = Logger.getLogger(FileUtil.class);

  /** Closes the stream; a failure to close is logged at debug level only. */
  public static void close(Closeable c) {
    if (c != null) {
      try {
        c.close();
      } catch (IOException e) {
        if (logger.isDebug()) {
          logger.debug("Ignoring error on close", e);
        }
      }
    }
  }

  public static void close(XmlReader reader) {
    if (reader != null) {
      try {
        reader.close();
      } catch (Exception e) {
        if (logger.isDebug()) {
          logger.debug("Ignoring error on close", e);
        }
      }
    }
  }

  public static void close(XmlWriter writer) {
    if (writer != null) {
      try {
        writer.close();
      } catch (Exception e) {
        if (logger.isDebug()) {
          logger.debug("Ignoring error on close", e);
        }
      }
    }
  }

  public static void copyFile(File from, File to) throws IOException {
    File parent = to.getAbsoluteFile().getParentFile();
    if (parent != null) {
      parent.mkdirs();
    }
    Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
  }

  /** Deletes the file or the folder with all it holds; returns whether it is gone. */
  public static boolean deleteFileNoMsg(File file) {
    if (file.isDirectory()) {
      File[] children = file.listFiles();
      if (children != null) {
        for (File child : children) {
          deleteFileNoMsg(child);
        }
      }
    }
    return file.delete() || !file.exists();
  }

  /**
   * The files under dir accepted by the filter, down to depth levels of folders, at most max of
   * them.
   */
  public static List<File> listFiles(File dir, int depth, int max, FilenameFilter filter) {
    List<File> result = new ArrayList<File>();
    collect(dir, depth, max, filter, result);
    return result;
  }

  private static void collect(File dir, int depth, int max, FilenameFilter filter, List<File> result) {
    File[] files = dir.listFiles();
    if (files == null || depth <= 0) {
      return;
    }
    for (File f : files) {
      if (result.size() >= max) {
        return;
      }
      if (filter == null || filter.accept(dir, f.getName())) {
        result.add(f);
      }
      if (f.isDirectory()) {
        collect(f, depth - 1, max, filter, result);
      }
    }
  }

  /** The folder that relative class path entries are resolved against. */
  public static String getInstallationPath() {
    return NewConfig.getString("/server/config/files/serverConfInstallDirectory");
  }

  /**
   * The files named by a class path (entries separated by ';'), relative entries resolved against
   * the installation path. An entry ending in '*' stands for the jar files of its folder; with
   * onlyExisting, missing files are left out (and logged for the owner, if given).
   */
  public static String[] getFilesFromClasspath(String classpath, String owner, boolean onlyExisting) {
    Set<String> result = new LinkedHashSet<String>();
    if (classpath == null) {
      return new String[0];
    }
    for (String entry : classpath.split(";")) {
      entry = entry.trim();
      if (entry.length() == 0) {
        continue;
      }
      File f = new File(entry);
      if (!f.isAbsolute()) {
        f = new File(getInstallationPath(), entry);
      }
      if (f.getName().equals("*")) {
        File[] jars = f.getParentFile().listFiles(new FilenameFilter() {
          public boolean accept(File d, String name) {
            return name.toLowerCase().endsWith(".jar") || name.toLowerCase().endsWith(".zip");
          }
        });
        if (jars != null) {
          for (File jar : jars) {
            result.add(jar.getPath());
          }
        }
      } else if (!onlyExisting || f.exists()) {
        result.add(f.getPath());
      } else if (owner != null) {
        logger.info("Class path entry " + f.getPath() + " of " + owner + " does not exist");
      }
    }
    return result.toArray(new String[result.size()]);
  }

  /**
   * The new class path with each entry that lies in a folder named by a wildcard entry ("dir/*")
   * of the old class path replaced by that wildcard entry.
   */
  public static String reuseWildCards(String oldClasspath, String newClasspath) {
    if (oldClasspath == null || newClasspath == null) {
      return newClasspath;
    }
    List<String> wildcards = new ArrayList<String>();
    for (String entry : oldClasspath.split(";")) {
      entry = entry.trim();
      if (entry.endsWith("*")) {
        wildcards.add(entry);
      }
    }
    Set<String> result = new LinkedHashSet<String>();
    for (String entry : newClasspath.split(";")) {
      entry = entry.trim();
      if (entry.length() == 0) {
        continue;
      }
      String use = entry;
      for (String w : wildcards) {
        String dir = w.substring(0, w.length() - 1);
        int slash = Math.max(entry.lastIndexOf('/'), entry.lastIndexOf('\\'));
        if (slash >= 0 && entry.substring(0, slash + 1).equals(dir)) {
          use = w;
          break;
        }
      }
      result.add(use);
    }
    StringBuilder sb = new StringBuilder();
    for (String e : result) {
      sb.append(e).append(';');
    }
    return sb.toString();
  }
}
