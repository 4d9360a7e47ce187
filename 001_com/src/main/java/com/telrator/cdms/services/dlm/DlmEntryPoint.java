package com.telrator.cdms.services.dlm;

/**
 * The class a dynamic load module names as its entry point. The DlmManager creates it with its
 * no-argument constructor and calls it as the module is registered, loaded, unloaded and
 * unregistered.
 */
public interface DlmEntryPoint {
  void register(String moduleName) throws DlmException;

  void load(String moduleName) throws DlmException;

  void unload(String moduleName) throws DlmException;

  void unregister(String moduleName) throws DlmException;
}
