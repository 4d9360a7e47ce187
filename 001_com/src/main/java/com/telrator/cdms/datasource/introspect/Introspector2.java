/*
 * Declares the operations an introspection implementation provides. A DataSource is held through a
 * getter and setter, resource ids are gathered through queue objects, fields are handed over
 * through a BlockingQueue, and resources, messages and errors go into caller-supplied maps keyed
 * by PathTypeSubtype. Most operations declare a checked Exception.
 */
package com.telrator.cdms.datasource.introspect;

import com.telrator.cdms.datasource.DataSource;
import com.telrator.cdms.datasource.introspect.resource.IntroField;
import com.telrator.cdms.datasource.introspect.resource.IntroResource;
import com.telrator.cdms.datasource.introspect.task.IntrospectableResourceIdPriorityQueue;
import com.telrator.common.api.AttributeDefList;
import com.telrator.common.repository.LinkableResourceId;
import com.telrator.common.repository.Path;
import com.telrator.common.repository.PathTypeSubtype;
import com.telrator.common.repository.TypeSubtypePair;
import com.telrator.server.api.core.MessageEntry;

import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface Introspector2
{
	DataSource getDataSource();
	
	void setDataSource(DataSource ds);
	
	String getIntrospectableResourceAnnotation(Path path, short resourceType);
	
	/**
	 * Starts from a root id and adds to the supplied queues object. The int result and a thrown
	 * Exception are the only outcomes the signature declares.
	 */
	int getIntrospectableResourceIds(LinkableResourceId rootId, boolean skipCollections,
			IntrospectableResourceIdQueues queues) throws Exception;
	
	/**
	 * Child-level counterpart of getIntrospectableResourceIds, taking a priority queue alongside
	 * the same queues type.
	 */
	int getIntrospectableResourceChildIds(LinkableResourceId parentId,
			IntrospectableResourceIdQueues queues, 
			IntrospectableResourceIdPriorityQueue priorityQueue) throws Exception;
	
	/**
	 * Fields are handed back through a BlockingQueue, the java.util.concurrent type built for
	 * passing items between threads, rather than as a return value. Unlike its neighbours, this
	 * method declares no checked exception.
	 */
	int getIntrospectableResourceFields(PathTypeSubtype pathTypeSubtype, BlockingQueue<IntroField> fieldQueue);
	
	Map<TypeSubtypePair, AttributeDefList> getIntrospectionAttributeDefs();

	void cancelIntrospection();
	
	void verifyNotCancelled();
	
	void prepareForIntrospection() throws Exception;
	
	void cleanupAfterIntrospection() throws Exception;
	
	void prepareForIntrospectables() throws Exception;
	
	void cleanupAfterIntrospectables() throws Exception;
	
	void cleanupCancelOperation() throws Exception;
	
	int getMaxBatchSize();
	
	/**
	 * The JetBrains annotations require both the resource and the message list to be non-null.
	 */
	void introspectResource(final @NotNull IntroResource resource,
			final @NotNull List<MessageEntry> messages) throws Exception;

	/**
	 * path is the only nullable argument. The resource, message and error maps share
	 * PathTypeSubtype keys, so the results for one path, type and subtype can be matched across
	 * all three.
	 */
	void introspectResources(final @Nullable Path path, final short resourceType,
			final short subType, final @NotNull Map<PathTypeSubtype, IntroResource> resources,
			final @NotNull Map<PathTypeSubtype, List<MessageEntry>> messages,
			final @NotNull Map<PathTypeSubtype, Throwable> errors) throws Exception;

	/**
	 * The four per-kind methods that follow repeat the map trio of introspectResources without the
	 * resourceType argument and without nullness annotations.
	 */
	void introspectDataSources(final Path path, final short subType,
			final Map<PathTypeSubtype, IntroResource> resources,
			final Map<PathTypeSubtype, List<MessageEntry>> messages,
			final Map<PathTypeSubtype, Throwable> errors) throws Exception;

	void introspectContainers(final Path path, final short subType,
			final Map<PathTypeSubtype, IntroResource> resources,
			final Map<PathTypeSubtype, List<MessageEntry>> messages,
			final Map<PathTypeSubtype, Throwable> errors) throws Exception;

	void introspectTables(final Path containerPath, final short subType,
			final Map<PathTypeSubtype, IntroResource> resources,
			final Map<PathTypeSubtype, List<MessageEntry>> messages,
			final Map<PathTypeSubtype, Throwable> errors) throws Exception;

	void introspectProcedures(final Path containerPath, final short subType,
			final Map<PathTypeSubtype, IntroResource> resources,
			final Map<PathTypeSubtype, List<MessageEntry>> messages,
			final Map<PathTypeSubtype, Throwable> errors) throws Exception;

	void incrementWaitingOrRunning();

	boolean useIntrospector1();
}
