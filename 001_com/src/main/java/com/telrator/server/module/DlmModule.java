/*
 * Drives the lifecycle of the DefaultDlmManager singleton across module levels: init at level 2,
 * start at level 3, and stop when moving down from level 2. A checked CompositeException from init
 * or start, and any exception from stop, is rethrown as CompositeRuntimeException, so a failure
 * aborts the level transition in progress. The base class always handles the level before the
 * manager is called.
 */
package com.telrator.server.module;

import com.telrator.cdms.services.dlm.DefaultDlmManager;
import com.telrator.common.CompositeException;
import com.telrator.common.CompositeRuntimeException;
import com.telrator.common.logging.Logger;

public class DlmModule extends AbstractCompositeModule
{
  private static Logger logger              = Logger.getLogger(DlmModule.class);

  public final static String MODULE_NAME = "DLM";

  protected DlmModule() {
    super(MODULE_NAME);
  }

  @Override
  public void moveUpToLevel(int ctx)
  {
    if (logger.isDebug()) {
      logger.debug("Entering level \"" + CompositeModule.LEVEL_NAMES[ctx] + "\"");
    }

    super.moveUpToLevel(ctx);

    switch (ctx) {
    case 2:
      upToInitOne();
      break;
    case 3:
      upToInitTwo();
      break;
    }

    if (logger.isDebug()) {
      logger.debug("Exiting level \"" + CompositeModule.LEVEL_NAMES[ctx] + "\"");
    }
  }

  @Override
  public void moveDownFromLevel(int ctx, boolean burn)
  {
    if (logger.isDebug()) {
      logger.debug("Entering level \"" + CompositeModule.LEVEL_NAMES[ctx] + "\"");
    }

    super.moveDownFromLevel(ctx, burn);

    // stop is tied to level 2, not to level 3 where start happens, so moving down from level 3
    // leaves the manager running until level 2 is left.
    switch (ctx) {
    case 2:
      downFromInitOne();
      break;
    }

    if (logger.isDebug()) {
      logger.debug("Exiting level \"" + CompositeModule.LEVEL_NAMES[ctx] + "\"");
    }
  }

  private void upToInitOne()
  {
    try {
      if (logger.isDebug()) logger.debug("Initializing DLM Manager");
      DefaultDlmManager.getInstance().init();
    } catch (CompositeException ex) {
      throw new CompositeRuntimeException(ex);
    }
  }//-- upToInitOne

  private void upToInitTwo()
  {
    try {
      DefaultDlmManager.getInstance().start();
    } catch (CompositeException ex) {
      throw new CompositeRuntimeException(ex);
    }
  }//-- upToInitTwo


  private void downFromInitOne()
  {
    try {
      DefaultDlmManager.getInstance().stop(0L);
    } catch (Exception ex) {
      throw new CompositeRuntimeException(ex);
    }
  }//-- downFromInitOne

}
