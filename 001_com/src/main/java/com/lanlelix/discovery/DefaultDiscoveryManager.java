package com.lanlelix.discovery;

import com.telrator.common.memory.MemoryManager;
import com.telrator.common.memory.MemoryResourceInfo;
import com.telrator.common.primitives.ClassPrimitives;
import com.telrator.common.task.TaskCategory;
import com.telrator.server.license.LicenseChangeListener;
import com.telrator.server.license.LicenseManager;
import com.telrator.server.module.DiscoveryModule;
import com.telrator.server.repository.RepositoryManager;
import com.telrator.server.repository.Sequence;
import com.telrator.server.task.TaskManager;
import com.lanlelix.discovery.index.IndexManager;
import com.lanlelix.discovery.index.Indexer;
import com.lanlelix.discovery.index.MultiColumnIndexer;
import com.lanlelix.discovery.index.MultiColumnTableIndexer;
import com.lanlelix.discovery.index.PartitionedIndexer;
import com.lanlelix.discovery.index.TableIndexer;
import com.lanlelix.discovery.logging.DiscoveryLogger;
import com.lanlelix.discovery.relationship.ColumnScanner;
import com.lanlelix.discovery.relationship.CrossColumnScanner;
import com.lanlelix.discovery.relationship.MultiColumnKeyScanner;
import com.lanlelix.discovery.relationship.MultiColumnRelationshipScanner;
import com.lanlelix.discovery.relationship.PostProcess;
import com.lanlelix.discovery.relationship.RelationshipAnalysis;
import com.lanlelix.discovery.relationship.RelationshipManager;
import com.lanlelix.discovery.relationship.RelationshipScanner;

/**
 * This is the implementation of the DiscoveryManager interface
 * which serves as the DiscoveryManager singleton in the server.
 *
 */
public class DefaultDiscoveryManager implements DiscoveryManager {

	private static DiscoveryLogger logger = DiscoveryLogger.getLogger(DiscoveryManager.class);
	/**
	 * Created eagerly when the class loads, and the constructor is private, so getInstance()
	 * always returns this one object.
	 */
	private static DefaultDiscoveryManager instance = new DefaultDiscoveryManager();
	private Sequence scanIdSequence;
	private MemoryResourceInfo memoryResourceInfo;
	private IndexManager indexManager;
	private RelationshipManager relationshipManager;

	public static DefaultDiscoveryManager getInstance() {
		return instance;
		}

	private DefaultDiscoveryManager() {
		}

	/* Initialize discovery on startup or upon registration of the first valid discovery license. */
	@Override
	public void initialize() {
		// The task API is always registered; setup waits until a valid discovery license is present.
		DiscoveryModule.setDiscoveryTaskApi(new DiscoveryTaskApiImpl());
		// Check for a discovery license
		LicenseManager lm = LicenseManager.Provider.getInstance();
		// With a valid license, setup runs now. Otherwise it waits for a license change, and until
		// then every getter returns null.
		if (lm.isDiscoveryServerValid())
			setup();
		else
			lm.registerListener(new LicenseChangeListener() {
				// indexManager is set only in setup(), so a null value here means setup has not
				// yet run. Later license changes therefore do not set things up a second time.
				@Override
				public void licenseChange() {
					// Set up only once, when a valid discovery license shows up
					if (LicenseManager.Provider.getInstance().isDiscoveryServerValid() &&
							indexManager == null)
							setup();
					}
				});
		}

	/**
	 * Assigns every field the getters return. Task types are registered only after both managers
	 * exist and are initialized.
	 */
	private void setup() {
		// Sequence source for scan ids.
		this.scanIdSequence = RepositoryManager.Provider.getInstance().getRepository().getSequence("discovery_scan.id", 100, 1);
		// We'll use half the available memory.
		this.memoryResourceInfo = new MemoryResourceInfo(MemoryManager.getAvailableMemory()/2);
		// We've got memory and a sequence source -- create our manager objects.
		this.indexManager = new IndexManager();
		indexManager.initialize();
		this.relationshipManager = new RelationshipManager();
		relationshipManager.initialize();
		// Register the task types for the discovery tasks.
		TaskManager taskManager = TaskManager.getDiscoveryInstance();
		// The last argument is 0 for DiscoveryScanner, 1 for each task type DiscoveryScanner.run()
		// schedules, and 2 for the remaining types.
		taskManager.registerTaskType(ClassPrimitives.getBaseName(DiscoveryScanner.class),
				DiscoveryScanner.class,
				TaskCategory.DISCOVERY,
				0);
		// Now for index tasks
		taskManager.registerTaskType(ClassPrimitives.getBaseName(Indexer.class),
				Indexer.class,
				TaskCategory.INDEXING,
				1);
		taskManager.registerTaskType(ClassPrimitives.getBaseName(PartitionedIndexer.class),
				PartitionedIndexer.class,
				TaskCategory.INDEXING,
				2);
		taskManager.registerTaskType(ClassPrimitives.getBaseName(TableIndexer.class),
				TableIndexer.class,
				TaskCategory.INDEXING,
				2);
		// Now for relationship scanner and associated tasks.
		taskManager.registerTaskType(ClassPrimitives.getBaseName(RelationshipScanner.class),
				RelationshipScanner.class,
				TaskCategory.RELATIONSHIP,
				1);
		taskManager.registerTaskType(ClassPrimitives.getBaseName(ColumnScanner.class),
				ColumnScanner.class,
				TaskCategory.RELATIONSHIP,
				2);
		taskManager.registerTaskType(ClassPrimitives.getBaseName(CrossColumnScanner.class),
				CrossColumnScanner.class,
				TaskCategory.RELATIONSHIP,
				2);
		taskManager.registerTaskType(ClassPrimitives.getBaseName(RelationshipAnalysis.class),
				RelationshipAnalysis.class,
				TaskCategory.RELATIONSHIP,
				1);
		taskManager.registerTaskType(ClassPrimitives.getBaseName(MultiColumnIndexer.class),
				MultiColumnIndexer.class,
				TaskCategory.INDEXING,
				1);
		taskManager.registerTaskType(ClassPrimitives.getBaseName(MultiColumnTableIndexer.class),
				MultiColumnTableIndexer.class,
				TaskCategory.INDEXING,
				2);
		taskManager.registerTaskType(ClassPrimitives.getBaseName(MultiColumnRelationshipScanner.class),
				MultiColumnRelationshipScanner.class,
				TaskCategory.RELATIONSHIP,
				1);
		taskManager.registerTaskType(ClassPrimitives.getBaseName(MultiColumnKeyScanner.class),
				MultiColumnKeyScanner.class,
				TaskCategory.RELATIONSHIP,
				2);
		taskManager.registerTaskType(ClassPrimitives.getBaseName(PostProcess.class),
				PostProcess.class,
				TaskCategory.RELATIONSHIP,
				1);

		// Log the startup of discovery.
		logger.info("discovery",  5300001, null, null);
		}

	/**
	 * Shut down discovery.
	 */
	@Override
	public void shutdown() {
		// Each null check lets shutdown run even if setup never happened because no valid license
		// appeared.
		if (indexManager != null)
			indexManager.shutdown();
		if (relationshipManager != null)
			relationshipManager.shutdown();
		if (memoryResourceInfo != null)
			memoryResourceInfo.releaseAllMemory();
		}

	/**
	 * Get the index manager.
	 */
	@Override
	public IndexManager getIndexManager() {
		return indexManager;
		}

	/**
	 * Get the relationship manager.
	 */
	@Override
	public RelationshipManager getRelationshipManager() {
		return relationshipManager;
		}

	/**
	 * Get the memory resource info object that has been allocated for indexing and
	 * relationship usage.
	 */
	@Override
	public MemoryResourceInfo getMemoryResourceInfo() {
		return memoryResourceInfo;
	}

	/**
	 * Get the next scan id.
	 */
	@Override
	public int getNextScanId() {
		// Valid only after setup, since scanIdSequence is null before then. The long sequence
		// value is narrowed to int.
		return (int) scanIdSequence.getNextValue();
		}

	/**
	 * Clear the index and relationship manager caches if we have no active tasks.
	 */
	@Override
	public void clearCacheIfInactive() {
		// Both managers are dereferenced without a check, so this must only be called after setup.
		if (!TaskManager.getDiscoveryInstance().hasActiveTasks()) {
			indexManager.clearCache();
			relationshipManager.clearCache();
			}
		}

	}
