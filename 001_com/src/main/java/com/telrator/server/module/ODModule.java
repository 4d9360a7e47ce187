/*
 * Starts an OData deployment manager when the server reaches level 4 and shuts it down when
 * leaving that level, and offers checks and waits on the server level through the ModuleManager.
 * The manager is built once and reused, so a later climb back to level 4 registers and starts the
 * same instance again.
 */
package com.telrator.server.module;

import com.telrator.common.logging.Logger;
import com.telrator.server.odata.DefaultODDeploymentManager;
import com.telrator.server.odata.ODDeploymentManager;

public class ODModule extends AbstractCompositeModule {
 private static Logger logger = Logger.getLogger(ODModule.class);

 public static final String MODULE_NAME = "ODATA";

 private DefaultODDeploymentManager deploymentManager;

 protected ODModule() {
  super(MODULE_NAME);
 }

 /**
  * True only at level 6 or above with no pending move below 6; canUpdateRepository applies the
  * same test for 8.
  */
 public boolean canAcceptRequests() {
  return moduleManager.checkForLevel(6);
 }

 public boolean canUpdateRepository() {
  return moduleManager.checkForLevel(8);
 }

 public void waitForAcceptRequests() {
  moduleManager.waitForLevel(6);
 }

 public void waitForAdminMode() {
  moduleManager.waitForLevel(8);
 }

 public void moveUpToLevel (int level) {
  if (logger.isDebug()) {logger.debug("Entering level \"" + CompositeModule.LEVEL_NAMES[level] + "\"");}
  super.moveUpToLevel(level);
  switch (level) {
   case 4:
    upToInitThree();
    break;
   default:
  }
  if (logger.isDebug()) {logger.debug("Exiting level \"" + CompositeModule.LEVEL_NAMES[level] + "\"");}
 }

 public void moveDownFromLevel (int level, boolean force) {
  if (logger.isDebug()) {logger.debug("Entering level \"" + CompositeModule.LEVEL_NAMES[level] + "\"");}
  super.moveDownFromLevel(level, force);
  // ModuleManager passes the level being left, so case 4 runs when the server drops from 4 to 3.
  switch (level) {
   case 4:
    downFromInitThree();
    break;
   default:
  }
  if (logger.isDebug()) {logger.debug("Exiting level \"" + CompositeModule.LEVEL_NAMES[level] + "\"");}
 }

 /** Level transition methods **/
 private void upToInitThree() {
  if (deploymentManager == null) {
   deploymentManager = new DefaultODDeploymentManager(this);
  }
  ODDeploymentManager.Provider.register(deploymentManager);
  deploymentManager.start();
 }

 private void downFromInitThree() {
  deploymentManager.shutdown();
 }

 /**
  * Getters and setters
  */
 public DefaultODDeploymentManager getODDeploymentManager() {
  return deploymentManager;
 }

 public ModuleManager getModuleManager() {
  return super.getModuleManager();
 }
}
