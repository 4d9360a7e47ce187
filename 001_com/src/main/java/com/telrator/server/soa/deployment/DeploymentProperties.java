package com.telrator.server.soa.deployment;

/**
 * Names of the deployment properties of a bundle that DeploymentWork reads from its manifest.
 */
public enum DeploymentProperties {
    CompositeProjectName,
    CompositeCatalogFile
}
