package com.telrator.cdms.services.dlm;

import com.telrator.common.CompositeException;
import com.telrator.common.services.SingletonProvider;
import com.telrator.server.services.CompositeService;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Manages dynamic load modules.
 *
 */
public interface DlmManager extends CompositeService {

  /**
   * Interface fields are implicitly public static final, so every user shares this one provider
   * object, typed to DlmManager and built from the interface class.
   */
  SingletonProvider<DlmManager> Provider = new SingletonProvider<DlmManager>(DlmManager.class);

  /**
   * Register a module from its archive file.
   * 
   * @param file the archive file of the module to be registered.
   * @throws DlmException if the module cannot be registered.
   */
  void registerModule(File file) throws DlmException;

  /**
   * Unregister a module.
   * 
   * @param name the module to remove
   * @throws DlmException if the module cannot be unregistered
   */
  void unregisterModule(String name) throws DlmException;

  /**
   * Load a registered module.
   * 
   * @throws DlmException if the module cannot be loaded.
   */
  void loadModule(String name) throws DlmException;

  /**
   * Unload a module.
   * 
   * @param name the name of the module to unload
   * @throws DlmException if there is an error unloading the module.
   */
  void unloadModule(String name) throws DlmException;

  /**
   * Returns the set of module names.
   * 
   * @return Set of module names
   */
  Set getModuleNames();

  /**
   * Returns true if the module is registered.
   * 
   * @param name the module name
   */
  boolean isModuleRegistered(String name);

  /**
   * Returns true if the module is currently loaded.
   * 
   * @param name the module name
   */
  boolean isModuleLoaded(String name);

  /**
   * Returns the module description.
   * 
   * @param name the name of the module
   */
  String getModuleDescription(String name) throws DlmException;

  /**
   * Returns the names of the modules on which this module depends.
   * 
   * @param name the name of the module
   */
  List getModuleDependencies(String name) throws DlmException;

  /**
   * Returns the class name of the module's entry point.
   * 
   * @param name the name of the module
   */
  String getModuleEntryPointClassName(String name) throws DlmException;

  /**
   * Returns the instance of the module's entry point.
   * 
   * @param name the name of the module
   * @throws DlmException if the entry point cannot be obtained.
   * @return the module's entry point instance.
   */
  DlmEntryPoint getModuleEntryPointInstance(String name) throws DlmException;

  /**
   * Returns the class loader of the module.
   * 
   * @param name the module name
   */
  ClassLoader getModuleClassLoader(String name) throws DlmException;

  /**
   * Returns the directory associated with the module.
   * 
   * @param name the module name
   */
  File getModuleDirectory(String name) throws DlmException;

  /**
   * Returns a list of module config elements.
   * 
   * @param name the name of the module
   */
  List getModuleConfigurationElements(String name) throws DlmException;

  /**
   * Exports the archive of the specified module to the given file.
   * 
   * @param name the module name
   */
  void exportModuleArchive(String name, File archiveFile) throws DlmException;

  /**
   * Returns true if the file is a module archive.
   * 
   * @param moduleFile the module file.
   */
  boolean isModuleArchive(File moduleFile);

  /**
   * The lifecycle methods override CompositeService and keep its checked exceptions, so callers
   * that hold only a DlmManager must still handle CompositeException from them.
   */
  @Override
  void init() throws CompositeException;

  @Override
  void start() throws CompositeException;

  /**
   * Unlike init and start, stop also declares InterruptedException, so callers must handle being
   * interrupted while stopping. The timeout is passed to the implementation unchanged.
   */
  @Override
  void stop(long timeout) throws CompositeException, InterruptedException;

  /** Get the name of this feature. */
  String getName();

  /* Property Information */

  /**
   * Get the properties for configuring the feature.
   */
  Map getProperties();

  /**
   * Set the properties for configuring the feature.
   * 
   * @param properties the properties for assigning.
   */
  void setProperties(Map properties);

  /* Status Information */

  /**
   * Returns <code>true</code> if this feature is stopped.
   */
  boolean isStopped();
}
