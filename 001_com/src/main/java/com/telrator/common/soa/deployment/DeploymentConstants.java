package com.telrator.common.soa.deployment;

import java.io.File;

/**
 * The directories of composite project deployment, all under soa in the server's apps install
 * directory (the system property apps.install.dir, else the working directory): the OSGi bundles
 * shipped with the server and added by users, the working bundle directory (emptied at each
 * start), one store per bundle category, and the deployment status reports.
 */
public interface DeploymentConstants {

  File SOA_DIR = new File(System.getProperty("apps.install.dir", System.getProperty("user.dir")), "soa");

  File SYSTEM_BUNDLE_DIR = new File(SOA_DIR, "bundles/system");
  File USER_BUNDLE_DIR = new File(SOA_DIR, "bundles/user");
  File BUNDLE_DIR = new File(SOA_DIR, "work/bundles");

  File PROJECT_DIR = new File(SOA_DIR, "store/project");
  File SHARED_DIR = new File(SOA_DIR, "store/shared");
  File GLOBAL_DIR = new File(SOA_DIR, "store/global");
  File SECURITY_DIR = new File(SOA_DIR, "store/security");
  File STATUS_DIR = new File(SOA_DIR, "status");

  String PROJECT_STORE_DIR = PROJECT_DIR.getPath();
  String SHARED_STORE_DIR = SHARED_DIR.getPath();
  String GLOBAL_STORE_DIR = GLOBAL_DIR.getPath();
  String SECURITY_STORE_DIR = SECURITY_DIR.getPath();
}
