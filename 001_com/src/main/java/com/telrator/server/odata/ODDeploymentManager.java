package com.telrator.server.odata;

import com.telrator.common.services.Provided;
import com.telrator.common.services.SingletonProvider;
import com.telrator.server.repository.Container;
import com.telrator.server.repository.Relational;

import java.util.List;

/**
 * Obtained through the Provider field.
 */
public interface ODDeploymentManager extends Provided
{
  SingletonProvider<ODDeploymentManager> Provider = new SingletonProvider<ODDeploymentManager>(ODDeploymentManager.class);

  /**
   * Start the module.
   *
   * Starts the repository listeners and publishes the OData producers of the database services.
   */
  void start();

  /**
   * Shutdown the module.
   *
   * The repository listeners are shut down, and all published servlets are stopped and unregistered.
   */
  void shutdown();

  /**
   * Returns {type, subtype, path, message} entries, sorted by path.
   */
  List<String[]> getUnsupportedResources(Relational relational);

  /**
   * Sorted URLs, one or two per published container; empty when nothing is published.
   */
  List<String> getEndpointURLs(Relational databaseService);

  List<Container> getContainersRecursive(Container container, List<Container> containers);
}
