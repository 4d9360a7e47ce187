package com.telrator.server.repository;

/**
 * All upgrade modules must implement this interface.
 */
public interface RepositoryUpgradeModule
{
    /**
     * Initiates repository schema upgrade.  Upgrade every schema from version <code>fromVersion</code>
     * to version <code>toVersion</code>.
     *
     * @param connection The db connection.
     * @param fromVersion The base schema version.
     * @param toVersion The target schema version.
     */
    void upgrade(RepositoryConnection connection, int fromVersion, int toVersion);
}
