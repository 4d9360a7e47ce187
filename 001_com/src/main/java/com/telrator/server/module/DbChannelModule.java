/*
 * Creates the database channel manager at level 4 and lets other code ask whether the module
 * manager has reached level 6, or wait until it has. upToInitThree builds a new
 * DefaultChannelManager and hands it this module. Moving down adds only logging around the
 * base-class call.
 */
package com.telrator.server.module;

import com.telrator.common.logging.Logger;
import com.telrator.server.dbchannel.DefaultChannelManager;

public class DbChannelModule extends AbstractCompositeModule
{
  private static Logger logger              = Logger.getLogger(DbChannelModule.class);

  public final static String MODULE_NAME = "DbChannel";

  protected DbChannelModule() {
    super(MODULE_NAME);
  }

  /**
   * Accept sessions for this module?
   * @return true once the module manager has reached the level that allows sessions
   */
  public boolean canAcceptSessions()
  {
    // moduleManager comes from the base class; this is a direct level check and does not wait.
    return moduleManager.checkForLevel(6);
  }

  public void waitForAcceptSessions()
  {
    // Uses the same level 6 as canAcceptSessions, so a change to one should be mirrored in the
    // other.
    moduleManager.waitForLevel(6);
  }

  @Override
  public void moveUpToLevel(int ctx)
  {
    if (logger.isDebug()) {
      logger.debug("Entering level \"" + CompositeModule.LEVEL_NAMES[ctx] + "\"");
    }

    super.moveUpToLevel(ctx);

    switch (ctx) {
    case 4:
      upToInitThree();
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

    if (logger.isDebug()) {
      logger.debug("Exiting level \"" + CompositeModule.LEVEL_NAMES[ctx] + "\"");
    }
  }

  private void upToInitThree()
  {
    // The manager is not kept in a field here; it gets this module so it can reach the
    // session-level methods above.
    new DefaultChannelManager().init(this);

  }//-- upToInitThree
}
