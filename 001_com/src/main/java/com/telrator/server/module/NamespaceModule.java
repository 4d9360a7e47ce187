/*
 * Drives the system namespace through server startup levels: at level 5 it creates the initial
 * namespace and flags a first start, at level 9 that flag triggers a one-time load of the preload
 * CAR as a backup archive, and at level 10 the examples CAR is imported when configuration allows.
 * ModuleManager only enters level 5 while the server has not started and no namespace is loaded
 * yet, so the first-start path runs against an empty database. Both CAR loads go through
 * loadCarFile, which reads the whole file into memory and applies it through Archive.
 */
package com.telrator.server.module;

import com.telrator.cdms.webapi.support.WMessage;
import com.telrator.common.archive.ArchiveChangeInfo;
import com.telrator.common.config.NewConfig;
import com.telrator.common.logging.Logger;
import com.telrator.common.services.security.IdentityService;
import com.telrator.common.services.security.SecurityContext;
import com.telrator.server.api.core.Archive;
import com.telrator.server.namespace.NamespaceLoader;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NamespaceModule extends AbstractCompositeModule {
 private static Logger logger = Logger.getLogger(NamespaceModule.class);

 public static final String MODULE_NAME = "Namespace";

 /**
  * Set at level 5 and cleared at level 9 after the preload, so the preload CAR is applied at most
  * once per first start.
  */
 private boolean firstStart = false;

 protected NamespaceModule () {
  super(MODULE_NAME);
 }

 public void moveUpToLevel (int level) {
  if (logger.isDebug()) {logger.debug("Entering level \"" + CompositeModule.LEVEL_NAMES[level] + "\"");}
  super.moveUpToLevel(level);
  // Levels other than 5, 9 and 10 only get the superclass handling.
  switch (level) {
   case 5:
    upToFirstStart();
    break;
   case 9:
    upToRunning();
    break;
   case 10:
    loadExamples();
    break;
   default:
  }
  if (logger.isDebug()) {logger.debug("Exiting level \"" + CompositeModule.LEVEL_NAMES[level] + "\"");}
 }

 /** Level transition methods **/

 private void upToFirstStart () {
  try {
   logger.info("Server started with an empty database.  Creating the initial system database entries.");
   NamespaceLoader.loadNamespace();
  } catch (Throwable t) {
   logger.log("Failed to create namespace", t);
   // hardExit halts the JVM with status 1, so after a thrown failure the isNamespaceLoaded check
   // below is never reached.
   moduleManager.hardExit();
  }

  // Catches a load that returned normally yet left no namespace, which is treated as just as
  // fatal.
  if (! NamespaceLoader.isNamespaceLoaded()) {
   logger.log("Failed to create namespace (no exception thrown)");
   moduleManager.hardExit();
  }

  firstStart = true;
 }

 private void upToRunning() {
  if (firstStart) {
   loadPreload();
   firstStart = false;
  }
 }

 /* See if we need to create any preload objects */

 private void loadPreload() {
  String fileName = NewConfig.getString("/server/config/files/serverAppsInstallDirectory") +
       NewConfig.getString("/server/config/files/serverDirectory") +
       File.separator + "lib" + File.separator + "preload.car";
  // Applied as a backup archive with verbose off, so a missing preload.car is only logged at debug
  // level and startup continues.
  loadCarFile(fileName, null, true, false);
 }

 private void loadExamples () {
  if (! NewConfig.getBoolean("/server/config/database/loadExamples")) {
   logger.info("Did not load examples.car because system is configured to not load examples.");
   return;
  }

  String fileName = NewConfig.getString("/server/config/files/serverAppsInstallDirectory") +
       File.separator + "docs" + File.separator + "examples" + File.separator + "examples.car";

  // Rewrites attribute values of the three example data sources as the archive is imported,
  // putting ${...} placeholder strings into their URL port and URL settings.
  ArchiveChangeInfo aci = new ArchiveChangeInfo();
  aci.addAttributeValue("/shared/examples/ds_inventory", "DATA_SOURCE", "raw:urlPort", "${DB_PORT}");
  aci.addAttributeValue("/shared/examples/ds_orders", "DATA_SOURCE", "raw:urlPort", "${DB_PORT}");
  aci.addAttributeValue("/shared/examples/ds_XML", "DATA_SOURCE", "raw:url", "${INSTALL_DIR_URL}/docs/examples/productCatalog.xml");

  SecurityContext priorContext = null;
  try {
   // The import runs under the context returned by beginContext; the finally block puts back the
   // caller's context even if the load throws.
   priorContext = IdentityService.Provider.getInstance().beginContext(-1973);

   loadCarFile(fileName, aci, false, true);
  } finally {
   IdentityService.Provider.getInstance().setContext(priorContext);
  }

  // Runs after every import attempt, whether or not the file was found or applied.
  NewConfig.setBoolean("/server/config/database/loadExamples", false, null);
 }

 /**
  * Reads the CAR file into memory and applies it either as a backup
  * archive or as an import archive.
  *
  * @param fileName path of the CAR file
  * @param aci attribute changes to apply while loading, may be null
  * @param isBackup apply as a backup archive instead of an import archive
  * @param verbose log a missing file at info level instead of debug
  */
 private void loadCarFile(String fileName, ArchiveChangeInfo aci, boolean isBackup, boolean verbose) {
  InputStream is = null;
  byte[] data = new byte[0];

  try {
   File f = new File(fileName);
   is = new BufferedInputStream(new FileInputStream(f));
   // The loop copies until read returns -1, so the array holds every byte actually read, whatever
   // the reported length.
   ByteArrayOutputStream os = new ByteArrayOutputStream((int)f.length());
   int len = 0;
   byte[] buf = new byte[4096];
   while ((len = is.read(buf)) != -1) {
    os.write(buf, 0, len);
   }
   data = os.toByteArray();
   os.close();
  } catch (FileNotFoundException ex) {
   // This is not an error
   if (verbose) {
    // A missing file returns before any archive work; verbose picks info for the examples CAR and
    // debug for the preload CAR.
    logger.info("Did not load optional CAR file '" + fileName + "' because it was not found.");
    return;
   } else {
    logger.debug("Did not load optional CAR file '" + fileName + "' because it was not found.");
    return;
   }
  } catch (Exception ex) {
   logger.log("Failed to load CAR file '" + fileName + "'");
   logger.log(ex);
   return;
  } finally {
   // Runs on every path, including the early returns above, so the file stream is closed even when
   // reading fails.
   try { if (is != null) { is.close(); } } catch (Exception ex) {}
  }

  try {
   Map header = Archive.parseHeaderFile(data);
   // The header is checked before anything is applied, so an unsupported version changes nothing.
   if (! Archive.isSupportedArchiveVersion(moduleManager, header)) {
    logger.log("Failed to load CAR file '" + fileName + "' because it is an unsupported archive version.");
    return;
   }
   Map settings = new HashMap();
   settings.put("includeSecurity", Boolean.TRUE);
   settings.put("noCaching", Boolean.TRUE);
   settings.put("includePhysicalSourceInfo", Boolean.TRUE);
   settings.put("includeCustomJars", Boolean.TRUE);

   List reqIncludes = new ArrayList(0);
   List reqExcludes = new ArrayList(0);

   List messages;
   if (isBackup) {
    messages = Archive.applyBackupArchive(null, header, settings, aci, data, false);
   } else {
    messages = Archive.applyImportArchive(null, header, settings, aci, data, false);
   }
   logger.info("CAR file '" + fileName + "' loaded.");
   for (int i = 0; i < messages.size(); i++) {
    WMessage wm = (WMessage)messages.get(i);
    if (wm.getLevel() == 1 || wm.getLevel() == 2) {
     logger.log("Import Message: " + wm.getMessage());
    }
   }
  } catch (Exception ex) {
   // Parse or apply failures are logged and swallowed, so the level move that called this carries
   // on.
   logger.log("Failed to load CAR file '" + fileName + "'");
   logger.log(ex);
  }
 }
}
