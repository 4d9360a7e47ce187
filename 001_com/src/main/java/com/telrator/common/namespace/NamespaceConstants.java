/*
 * Fixed absolute namespace paths, shared as interface constants and grouped by top folder:
 * services, shared, users, system, security, policy and lib. Within a group, each path nests under
 * the one it extends by text, and no code here checks that nesting.
 */
package com.telrator.common.namespace;

import com.telrator.common.repository.Path;

/**
 * Paths of the server's own folders and resources in the namespace (see NamespaceLoader, which
 * makes them).
 */
public interface NamespaceConstants {

  Path PATH_SERVICES = new Path("/services");
  Path PATH_DATABASES = new Path("/services/databases");
  /**
   * Each path under /services/webservices/system is either a service below admin or util, or that
   * service's operations folder.
   */
  Path PATH_SYSTEM_DATASERVICE = new Path("/services/databases/system");
  Path PATH_WEBSERVICES = new Path("/services/webservices");
  Path PATH_WEBSERVICES_SYSTEM = new Path("/services/webservices/system");
  Path PATH_ADMIN_DATASERVICE = new Path("/services/webservices/system/admin");
  Path PATH_UTIL_DATASERVICE = new Path("/services/webservices/system/util");

  // web services of the admin API: the service (the port of older versions) and its operations
  Path PATH_PORT_ARCHIVE = new Path("/services/webservices/system/admin/archive");
  Path PATH_PORT_EXECUTE = new Path("/services/webservices/system/admin/execute");
  Path PATH_PORT_RESOURCE = new Path("/services/webservices/system/admin/resource");
  Path PATH_PORT_SERVER = new Path("/services/webservices/system/admin/server");
  Path PATH_PORT_USER = new Path("/services/webservices/system/admin/user");
  /**
   * Unlike the other PORT paths, the session service lies under util, not admin.
   */
  Path PATH_PORT_SESSION = new Path("/services/webservices/system/util/session");
  /**
   * Each IMPLEMENTATION path is a service path plus "/operations", for example PATH_PORT_EXECUTE
   * with "/operations" gives PATH_IMPLEMENTATION_EXECUTE.
   */
  Path PATH_IMPLEMENTATION_ARCHIVE = new Path("/services/webservices/system/admin/archive/operations");
  Path PATH_IMPLEMENTATION_EXECUTE = new Path("/services/webservices/system/admin/execute/operations");
  Path PATH_IMPLEMENTATION_RESOURCE = new Path("/services/webservices/system/admin/resource/operations");
  Path PATH_IMPLEMENTATION_SERVER = new Path("/services/webservices/system/admin/server/operations");
  Path PATH_IMPLEMENTATION_USER = new Path("/services/webservices/system/admin/user/operations");
  /**
   * The common and security services under util have no PORT constant of their own; only their
   * operations folders are named here.
   */
  Path PATH_IMPLEMENTATION_COMMON = new Path("/services/webservices/system/util/common/operations");
  Path PATH_IMPLEMENTATION_SECURITY = new Path("/services/webservices/system/util/security/operations");
  Path PATH_IMPLEMENTATION_SESSION = new Path("/services/webservices/system/util/session/operations");

  Path PATH_SHARED = new Path("/shared");
  Path PATH_USERS = new Path("/users");

  Path PATH_SYSTEM = new Path("/system");
  Path PATH_SYSTEM_CONNECTOR = new Path("/system/connectors");
  Path PATH_SYSTEM_CUSTOM_FUNCTIONS = new Path("/system/custom_functions");
  /**
   * The system and repository data sources share the folder /system/datasources, which has no
   * constant of its own.
   */
  Path PATH_SYSTEM_DATASOURCE = new Path("/system/datasources/system");
  Path PATH_REPOSITORY_DATASOURCE = new Path("/system/datasources/repository");
  Path PATH_SYSTEM_SECURITY_HOME = new Path("/system/security");
  Path PATH_TRIGGER_TEST_DATASOURCES = new Path("/system/TestAllDataSources");

  /**
   * This top-level /security is a different folder from PATH_SYSTEM_SECURITY_HOME
   * (/system/security).
   */
  Path PATH_SECURITY_HOME = new Path("/security");

  Path PATH_POLICY_HOME = new Path("/policy");
  Path PATH_POLICY_CACHE = new Path("/policy/cache");
  Path PATH_POLICY_SECURITY = new Path("/policy/security");
  Path PATH_POLICY_SECURITY_USER = new Path("/policy/security/user");
  Path PATH_POLICY_SECURITY_SYSTEM = new Path("/policy/security/system");
  /**
   * Despite its name, this path lies under /policy/security, beside the user and system policies.
   */
  Path PATH_SECURITY_RBS = new Path("/policy/security/rbs");

  Path PATH_LIB = new Path("/lib");
  Path PATH_LIB_DEBUG = new Path("/lib/debug");
  Path PATH_LIB_JMS = new Path("/lib/jms");
  Path PATH_LIB_RESOURCE = new Path("/lib/resource");
  Path PATH_LIB_SERVICES = new Path("/lib/services");
  Path PATH_LIB_SOURCES = new Path("/lib/sources");
  Path PATH_LIB_TYPES = new Path("/lib/types");
  Path PATH_LIB_UTIL = new Path("/lib/util");
  Path PATH_LIB_USERS = new Path("/lib/users");
  /**
   * This data source lies under /lib/sources, not under /system/datasources like the system and
   * repository data sources.
   */
  Path PATH_CACHE_DATASOURCE = new Path("/lib/sources/cacheDataSource");
}
