package com.telrator.common.config;

import com.telrator.common.FileUtil;

import java.io.File;
import java.io.IOException;

/**
 * File commands of the installation.
 */
public class Cmd {

  /** Runs chmod with the mode (such as "ug+rx") on the file; a failure throws. */
  public static void chmod(File file, String mode) throws IOException, InterruptedException {
    Process p = new ProcessBuilder("chmod", mode, file.getPath()).redirectErrorStream(true).start();
    p.getInputStream().close();
    int rc = p.waitFor();
    if (rc != 0) {
      throw new IOException("chmod " + mode + " " + file.getPath() + " failed with exit code " + rc);
    }
  }

  /**
   * Copies the files of the folder from, with its subfolders, into the folder to, replacing
   * files of the same names. A missing folder from copies nothing.
   */
  public static void overwriteFiles(File from, File to) throws IOException {
    File[] files = from.listFiles();
    if (files == null) {
      return;
    }
    for (File f : files) {
      File target = new File(to, f.getName());
      if (f.isDirectory()) {
        overwriteFiles(f, target);
      } else {
        FileUtil.copyFile(f, target);
      }
    }
  }
}
