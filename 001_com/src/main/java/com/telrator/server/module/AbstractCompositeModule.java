package com.telrator.server.module;

/**
 * Base implementation of the CompositeModule interface.
 *
 */
public class AbstractCompositeModule implements CompositeModule {

    /** The name of this module. */
    protected String moduleName;

    /** The module's module manager. */
    protected ModuleManager moduleManager;

    protected AbstractCompositeModule (String moduleName) {
        super ();
        this.moduleName = moduleName;
    }
    /**
     * Gets the current module manager.
     */
    public ModuleManager getModuleManager() {
        // Null until initialize is called.
        return moduleManager;
    }

    /**
     * Gets the module's name.
     */
    @Override
    public String getModuleName () {
        return moduleName;
    }

    /**
     * Initialize this module.
     * @param mgr The module manager.
     */
    @Override
    public void initialize (ModuleManager mgr) {
        moduleManager = mgr;
    }

    /**
     * Moves this module up to the given module level; does nothing here.
     */
    @Override
    public void moveUpToLevel (int level) {}

    /**
     * Moves this module down from the given module level; does nothing here.
     */
    @Override
    public void moveDownFromLevel (int level, boolean forced) {}
}
