package com.lanlelix.discovery;

import com.telrator.common.memory.MemoryResourceInfo;
import com.telrator.common.services.SingletonProvider;
import com.lanlelix.discovery.index.IndexManager;
import com.lanlelix.discovery.relationship.RelationshipManager;

/**
 * This singleton manages the resources used by discovery.
 *
 */
public interface DiscoveryManager {

	/**
	 * Server code reaches the singleton through this provider. The short DiscoveryScanner
	 * constructor uses it to draw each new scan id.
	 */
	public static SingletonProvider<DiscoveryManager> Provider = new SingletonProvider<DiscoveryManager>
		(DiscoveryManager.class);

	/**
	 * Initialize discovery on startup or upon registration of the first valid discovery license.
	 */
	public void initialize();

	/**
	 * Shut down discovery.
	 */
	public void shutdown();

	/**
	 * Get the index manager.
	 */
	public IndexManager getIndexManager();

	/**
	 * Get the relationship manager.
	 */
	public RelationshipManager getRelationshipManager();

	/**
	 * Get the memory resource info object that has been allocated for indexing and
	 * relationship usage.
	 */
	public MemoryResourceInfo getMemoryResourceInfo();

	/**
	 * Get the next scan id.
	 */
	public int getNextScanId();

	/**
	 * Clear the index and relationship manager caches if we have no active tasks.
	 */
	public void clearCacheIfInactive();

	}
