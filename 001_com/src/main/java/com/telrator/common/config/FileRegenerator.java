package com.telrator.common.config;

import com.telrator.common.logging.Logger;

/**
 * Writes again the files made from the server's settings (the values file of NewConfig), for
 * instance after a patch replaced them.
 */
public class FileRegenerator {

  private static final Logger logger = Logger.getLogger(FileRegenerator.class);

  /** With silent, success is not logged. */
  public static void regenerateFiles(boolean silent) {
    NewConfig.writeValues();
    if (!silent) {
      logger.info("Regenerated the server settings files");
    }
  }
}
