package com.telrator.common.api;

import com.telrator.common.repository.Path;

/**
 * Folders of the namespace that the admin API treats apart. The paths are shared: copy one
 * before changing it.
 */
public interface ApiConstants {

  Path PATH_SERVICES = new Path("/services");
  Path PATH_SERVICES_DATABASES = new Path("/services/databases");
  Path PATH_SERVICES_DATABASES_SYSTEM = new Path("/services/databases/system");
  Path PATH_SERVICES_WEBSERVICES = new Path("/services/webservices");
  Path PATH_SERVICES_WEBSERVICES_SYSTEM = new Path("/services/webservices/system");
  /** The server's own resources, hidden from clients but for the connectors. */
  Path PATH_SYSTEM = new Path("/system");
  Path PATH_SYSTEM_CONNECTOR = new Path("/system/connectors");
}
