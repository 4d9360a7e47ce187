/*
 * Brings up the server's administrative consoles as a composite module. When the module manager
 * raises this module through its levels, moveUpToLevel lets the base class handle the level first,
 * and only at level 4 it runs upToInitThree, which calls each console's static init in a fixed
 * order. Moving down is left entirely to the base class.
 */
package com.telrator.server.module;

import com.telrator.cdms.datasource.DataSourceConsole;
import com.telrator.common.logging.Logger;
import com.telrator.server.cache.CacheConsole;
import com.telrator.server.request.RequestConsole;
import com.telrator.server.request.TransactionConsole;
import com.telrator.server.services.event.EventsConsole;
import com.telrator.server.services.io.IOConsole;
import com.telrator.server.services.memory.MemoryConsole;
import com.telrator.server.services.storage.StorageConsole;
import com.telrator.server.services.system.SystemConsole;
import com.telrator.server.session.SessionConsole;
import com.telrator.server.trigger.TriggerConsole;

public class ConsoleModule extends AbstractCompositeModule
{
  private static Logger logger              = Logger.getLogger(ConsoleModule.class);

  public final static String MODULE_NAME = "Console";

  protected ConsoleModule() {
    super(MODULE_NAME);
  }

  @Override
  public void moveUpToLevel(int ctx)
  {
    if (logger.isDebug()) {
      // The message is built only when debug logging is on; ctx indexes LEVEL_NAMES, so an
      // out-of-range level throws here before the base class ever sees it.
      logger.debug("Entering level \"" + CompositeModule.LEVEL_NAMES[ctx] + "\"");
    }

    // The base class finishes its work for the level before any console is initialized.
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

  /**
   * Calls each console's static init in sequence; an exception from one propagates out of
   * moveUpToLevel and leaves every later console in the list uninitialized.
   */
  private void upToInitThree()
  {
    if (logger.isDebug()) logger.debug("Initializing System Overview Console");
    SystemConsole.init();

    if (logger.isDebug()) logger.debug("Initializing Requests Console");
    RequestConsole.init();

    if (logger.isDebug()) logger.debug("Initializing Transactions Console");
    TransactionConsole.init();

    if (logger.isDebug()) logger.debug("Initializing Cached Views Console");
    CacheConsole.init();

    if (logger.isDebug()) logger.debug("Initializing Trigger Console");
    TriggerConsole.init();

    if (logger.isDebug()) logger.debug("Initializing Data Source Console");
    DataSourceConsole.init();

    if (logger.isDebug()) logger.debug("Initializing Events Console");
    EventsConsole.init();

    if (logger.isDebug()) logger.debug("Initializing Sessions Console");
    SessionConsole.init();

    if (logger.isDebug()) logger.debug("Initializing Memory Console");
    MemoryConsole.init();

    if (logger.isDebug()) logger.debug("Initializing Storage Console");
    StorageConsole.init();

    if (logger.isDebug()) logger.debug("Initializing I/O Console");
    IOConsole.init();

  }//-- upToInitThree
}
