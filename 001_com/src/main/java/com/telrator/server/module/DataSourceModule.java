/*
 * Registers and starts the data source layer on the way up and destroys pools on the way down. At
 * level 3, upToInitTwo registers the default data source manager, initializes the adapter manager,
 * then initializes the data source manager. When moving down from level 1, downFromPreInit
 * destroys every pool held by PoolManager. In both directions the base class handles the level
 * first.
 */
package com.telrator.server.module;

import com.telrator.cdms.datasource.DefaultDataSourceManager;
import com.telrator.cdms.datasource.util.driver.DefaultAdapterManager;
import com.telrator.common.CompositeException;
import com.telrator.common.CompositeRuntimeException;
import com.telrator.common.logging.Logger;
import com.telrator.common.pool.PoolManager;

public class DataSourceModule extends AbstractCompositeModule
{
  private static Logger logger              = Logger.getLogger(DataSourceModule.class);

  public final static String MODULE_NAME = "DataSource";

  protected DataSourceModule() {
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

    // The base class runs before the pools are destroyed; burn is only passed through and is not
    // otherwise used here.
    super.moveDownFromLevel(ctx, burn);

    switch (ctx) {
    case 1:
      downFromPreInit();
      break;
    }

    if (logger.isDebug()) {
      logger.debug("Exiting level \"" + CompositeModule.LEVEL_NAMES[ctx] + "\"");
    }
  }

  /**
   * A checked CompositeException from registration or adapter setup is rethrown unchecked, because
   * moveUpToLevel declares none. initialize runs only after both steps succeed.
   */
  private void upToInitTwo()
  {
    try {
      DefaultDataSourceManager.register();
      DefaultAdapterManager.getInstance().init();
    } catch (CompositeException ex) {
      throw new CompositeRuntimeException(ex);
    }

    DefaultDataSourceManager.initialize();
  }//-- upToInitTwo

  private void downFromPreInit()
  {
    // Logged without the isDebug guard used elsewhere, which is harmless because the message is a
    // constant string.
    logger.debug("Destroying Pools...");
    PoolManager.getInstance().destroyPools();

  }//-- downFromPreInit
}
