/*
 * Contract for server modules that are raised and lowered through ordered run levels. Levels are
 * ints from SHUTDOWN (0) to AFTER_SYSTEM_READY (10). LEVEL_NAMES is indexed by those values, so
 * its order must match them. LEVEL_NOT_CHANGING (-1) has no name and cannot be used as an index.
 */
package com.telrator.server.module;

public interface CompositeModule {

    public static final int LEVEL_NOT_CHANGING = -1;
    public static final int LEVEL_SHUTDOWN = 0;
    public static final int LEVEL_PRE_INIT = 1;
    public static final int LEVEL_INIT_1 = 2;
    public static final int LEVEL_INIT_2 = 3;
    public static final int LEVEL_INIT_3 = 4;
    public static final int LEVEL_FIRST_START = 5;
    public static final int LEVEL_SAFE_MODE = 6;
    public static final int LEVEL_CLUSTER_INIT = 7;
    public static final int LEVEL_ADMIN_MODE = 8;
    public static final int LEVEL_RUNNING = 9;
    public static final int LEVEL_AFTER_SYSTEM_READY = 10;

    public static final String[] LEVEL_NAMES = {
        "SHUTDOWN",
        "PRE_INIT",
        "INIT_1",
        "INIT_2",
        "INIT_3",
        "FIRST_START",
        "SAFE_MODE",
        "CLUSTER_INIT",
        "ADMIN_MODE",
        "RUNNING",
        "AFTER_SYSTEM_READY"
    };

    String getModuleName();
    void initialize(ModuleManager moduleManager);
    void moveUpToLevel(final int level);
    void moveDownFromLevel(final int level, final boolean forced);
}
