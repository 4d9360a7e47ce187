package com.telrator.server.soa.runtime.core;

/**
 * The deployer of services into the shared SCA domain, as SOAContainerService holds it. Bundles
 * are deployed through the BundleStoreManager and CisSCADomain.addContribution.
 */
public class CisServiceDeployer {
}
