package com.telrator.cdms.datasource;

import com.telrator.cdms.datasource.introspect.AbstractIntrospector2;
import com.telrator.cdms.datasource.introspect.resource.IntroResource;
import com.telrator.common.repository.Path;
import com.telrator.common.repository.PathTypeSubtype;
import com.telrator.server.api.core.MessageEntry;

import java.util.List;
import java.util.Map;

/**
 * Base for relational introspectors with empty hooks; adapters override the ones they need.
 */
public abstract class RelationalIntrospector2 extends AbstractIntrospector2 {

	protected RelationalIntrospector2() { ; }

	/*
	 * This should be overridden by adapter to perform additional introspection of the top level folder
	 */
	public void introspectDataSources(Path parentPath, short subtype, 
			Map<PathTypeSubtype, IntroResource> resourcesById, 
			Map<PathTypeSubtype, List<MessageEntry>> messagesByResourceId,
			Map<PathTypeSubtype, Throwable> exceptionsById) throws Exception {
	}

	/*
	 * This should be overridden by adapter to perform additional introspection of catalogs
	 * 
	 */
	public void introspectContainers(Path parentPath, short subtype, 
			Map<PathTypeSubtype, IntroResource> resourcesById, 
			Map<PathTypeSubtype, List<MessageEntry>> messagesByResourceId,
			Map<PathTypeSubtype, Throwable> exceptionsById) throws Exception {
	}
	
	/**
	 * Per-resource hooks; the defaults add no messages and do nothing.
	 */
	protected void introspectDataSource( IntroResource res, List<MessageEntry> messages ) throws Exception {
		;
	}
	
	protected void introspectCatalog( IntroResource res, List<MessageEntry> messages ) throws Exception {
		;
	}

}
