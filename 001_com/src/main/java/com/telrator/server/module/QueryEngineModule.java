/*
 * Prepares the query engine as the server climbs levels and has no teardown of its own. At level 3
 * it loads a fixed list of cursor classes, gets the QueryEngine instance and initialises the
 * statistics manager. At level 6 it starts statistics monitoring, so in a rising sequence init
 * comes before start.
 */
package com.telrator.server.module;

import com.telrator.common.logging.Logger;
import com.telrator.server.qe.QueryEngine;
import com.telrator.server.qe.stats.StatisticsManager;

/**
 * QueryEngine server module.
 *
 */
public class QueryEngineModule extends AbstractCompositeModule {
    private static Logger logger = Logger.getLogger(QueryEngineModule.class);

    public static final String MODULE_NAME = "QueryEngine";

    protected QueryEngineModule() {
        super("QueryEngine");
    }

    @Override
    public void moveUpToLevel(final int level) {
        if (logger.isDebug()) {
            logger.debug("Entering level \"" + LEVEL_NAMES[level] + "\"");
        }

        super.moveUpToLevel(level);

        switch (level) {
            case 3:
                upToInitTwo();
                break;
            case 6:
                upToSafeMode();
                break;
        }

        if (logger.isDebug()) {
            logger.debug("Exiting level \"" + LEVEL_NAMES[level] + "\"");
        }
    }

    private void upToInitTwo() {
        // The cursor classes are loaded before the engine instance is obtained on the next line.
        preloadCursorClasses();

        // The result is discarded; the call is made only to get the instance at this point in
        // startup.
        QueryEngine.getInstance();

        StatisticsManager.init();
    }

    private void upToSafeMode() {
        // start all statistics monitoring
        StatisticsManager.start();
    }

    public void preloadCursorClasses() {
        // If any class fails to load, the remaining loads are skipped and the exception is only
        // logged, so the level change goes on.
        try {
            // pre-load cursor classes
            this.getClass().forName("com.telrator.server.cursors.AbstractHashCursor");
            this.getClass().forName("com.telrator.server.cursors.AggregateCursor");
            this.getClass().forName("com.telrator.server.cursors.DistinctCursor");
            this.getClass().forName("com.telrator.server.cursors.PipeCursor");
            this.getClass().forName("com.telrator.server.cursors.SeekableCursor");
            this.getClass().forName("com.telrator.server.cursors.SortedCursor");
        } catch (Exception ex) {
            logger.log(ex);
        }
    }

}
