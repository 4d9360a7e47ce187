package com.telrator.base;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Finds files and directories by name prefix and suffix, where the name may carry a version
 * between them: "cis_ds_jdbc.jar", "cis_ds_jdbc-2.1.jar" and "cis_ds_jdbc_2.1.jar" all match
 * prefix "cis_ds_jdbc" and suffix "jar". Of several matches the one with the highest version
 * wins, an unversioned name counting lowest.
 */
public class FileFinder {

  private FileFinder() {
  }

  /** The latest matching file in the directory, null if none. */
  public static File findFile(String dir, String prefix, String suffix) {
    return findLatest(dir, prefix, suffix, false);
  }

  /** The latest matching file of the first directory that holds one, null if none does. */
  public static File findFile(List<String> dirs, String prefix, String suffix) {
    for (String dir : dirs) {
      File f = findFile(dir, prefix, suffix);
      if (f != null)
        return f;
    }
    return null;
  }

  /** The latest matching directory in the directory; a null suffix asks for none. */
  public static File findDirectory(String dir, String prefix, String suffix) {
    return findLatest(dir, prefix, suffix, true);
  }

  /** All files with the suffix in the directories, directory by directory. */
  public static List<File> findAllFiles(String[] dirs, String suffix) {
    List<File> found = new ArrayList<File>();
    for (String dir : dirs) {
      File[] files = new File(dir).listFiles();
      if (files == null)
        continue;
      for (File f : files)
        if (f.isFile() && suffix.equalsIgnoreCase(getSuffix(f)))
          found.add(f);
    }
    return found;
  }

  /** The URLs of the files, for a class loader. */
  public static URL[] makeClassPath(List files) throws MalformedURLException {
    URL[] urls = new URL[files.size()];
    for (int i = 0; i < urls.length; i++)
      urls[i] = ((File) files.get(i)).toURI().toURL();
    return urls;
  }

  /** The name before the version and the suffix: "customproc-2.1.jar" gives "customproc". */
  public static String getPrefix(File file) {
    String base = baseName(file);
    int v = versionStart(base);
    return v < 0 ? base : base.substring(0, v);
  }

  /** The text after the last dot of the name, "" if there is none. */
  public static String getSuffix(File file) {
    String name = file.getName();
    int dot = name.lastIndexOf('.');
    return dot < 0 ? "" : name.substring(dot + 1);
  }

  private static String baseName(File file) {
    String name = file.getName();
    int dot = name.lastIndexOf('.');
    // a dot within the version ("x-1.2") does not start a suffix
    if (dot > 0 && !Character.isDigit(name.charAt(dot + 1 < name.length() ? dot + 1 : dot)))
      return name.substring(0, dot);
    return name;
  }

  /** Where a version ("-1.2" or "_1.2") begins at the end of a base name, -1 if none. */
  private static int versionStart(String base) {
    for (int i = 1; i < base.length() - 1; i++) {
      char c = base.charAt(i);
      if ((c == '-' || c == '_') && Character.isDigit(base.charAt(i + 1))
          && base.substring(i + 1).matches("[0-9][0-9.]*"))
        return i;
    }
    return -1;
  }

  private static File findLatest(String dir, String prefix, String suffix, boolean directories) {
    File[] files = new File(dir).listFiles();
    if (files == null)
      return null;
    File best = null;
    String bestVersion = null;
    for (File f : files) {
      if (f.isDirectory() != directories)
        continue;
      String name = f.getName();
      String base = name;
      if (suffix != null) {
        if (!name.toLowerCase().endsWith("." + suffix.toLowerCase()))
          continue;
        base = name.substring(0, name.length() - suffix.length() - 1);
      }
      if (!base.startsWith(prefix))
        continue;
      String rest = base.substring(prefix.length());
      if (!rest.isEmpty() && !rest.matches("[-_][0-9][0-9.]*"))
        continue;
      String version = rest.isEmpty() ? "" : rest.substring(1);
      if (best == null || compareVersions(version, bestVersion) > 0) {
        best = f;
        bestVersion = version;
      }
    }
    return best;
  }

  private static int compareVersions(String a, String b) {
    String[] pa = a.isEmpty() ? new String[0] : a.split("\\.");
    String[] pb = b.isEmpty() ? new String[0] : b.split("\\.");
    for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
      long x = i < pa.length && !pa[i].isEmpty() ? Long.parseLong(pa[i]) : -1;
      long y = i < pb.length && !pb[i].isEmpty() ? Long.parseLong(pb[i]) : -1;
      if (x != y)
        return x < y ? -1 : 1;
    }
    return 0;
  }
}
