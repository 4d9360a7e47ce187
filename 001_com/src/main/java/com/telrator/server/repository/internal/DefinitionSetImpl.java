/*
 * Implements a definition set: a resource whose properties are stored as named attributes and
 * whose children are type-11 definitions. These properties are source text, target namespace,
 * external and server URLs, schema and WSDL locations, and a source list. Lookups use the state's
 * exact (name, subtype) index first, then a case-insensitive scan that rejects ambiguous matches.
 * Child listing and deletion walk the state's child references through the connection. A
 * DefinitionTypeResolver is built lazily from the sources, path and subtype, cached in the state,
 * and cleared when the source list changes.
 */
package com.telrator.server.repository.internal;

import com.telrator.common.definition.DefinitionTypeResolver;
import com.telrator.common.logging.Logger;
import com.telrator.common.repository.DefinitionSetSource;
import com.telrator.common.repository.Path;
import com.telrator.common.ws.ImportUtils;
import com.telrator.server.repository.Definition;
import com.telrator.server.repository.DefinitionSet;
import com.telrator.server.repository.Metadata;
import com.telrator.server.repository.RepositoryException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class DefinitionSetImpl extends ResourceImpl<DefinitionSetState> implements DefinitionSet
{
	private static final Logger logger = Logger.getLogger(DefinitionSetImpl.class);

	/**
	 * Attribute keys under which each property is stored.
	 */
	private static final String ATTR_TEXT = "sourceText";
	private static final String ATTR_TARGET_NAMESPACE = "targetNamespace";
    private static final String ATTR_EXTERNAL_URL = "sourceURI";
    private static final String ATTR_SERVER_EXTERNAL_URL = "serverBaseURI";
	private static final String ATTR_SCHEMA_LOCATION = "schemaLocation";
	private static final String ATTR_NO_NAMESPACE_SCHEMA_LOCATION = "noNamespaceSchemaLocation";
	private static final String ATTR_WSDL_LOCATION = "wsdlLocation";
	private static final String ATTR_NO_NAMESPACE_WSDL_LOCATION = "noNamespaceWsdlLocation";
    public static final String ATTR_SOURCES = "sources";

	public DefinitionSetImpl(RepositoryConnectionImpl connection, DefinitionSetState state) {
		super(connection, state);
	}

	@Override
	public String getText() {
		return (String)getAttribute(ATTR_TEXT);
	}

	@Override
	public void setText(String text) {
		setAttribute(ATTR_TEXT, text);
	}

	@Override
	public String getTargetNamespace() {
		return (String)getAttribute(ATTR_TARGET_NAMESPACE);
	}

	@Override
	public void setTargetNamespace(String targetNamespace) {
		setAttribute(ATTR_TARGET_NAMESPACE, targetNamespace);
	}

	@Override
	public String getExternalUrl() {
		return (String)getAttribute(ATTR_EXTERNAL_URL);
	}

	@Override
	public void setExternalUrl(String externalUrl) {
		setAttribute(ATTR_EXTERNAL_URL, externalUrl);
	}

	@Override
	public String getServerrExternalUrl() {
		return (String)getAttribute(ATTR_SERVER_EXTERNAL_URL);
	}

	@Override
	public void setServerExternalUrl(String externalUrl) {
		setAttribute(ATTR_SERVER_EXTERNAL_URL, externalUrl);
	}

	@Override
	public String getSchemaLocation() {
		return (String)getAttribute(ATTR_SCHEMA_LOCATION);
	}

	@Override
	public void setSchemaLocation(String schemaLocationString) {
		setAttribute(ATTR_SCHEMA_LOCATION, schemaLocationString);
	}

	@Override
	public String getNoNamespaceSchemaLocation() {
		return (String)getAttribute( DefinitionSetImpl.ATTR_NO_NAMESPACE_SCHEMA_LOCATION);
	}

	@Override
	public void setNoNamespaceSchemaLocation(String schemaLocation) {
		setAttribute(DefinitionSetImpl.ATTR_NO_NAMESPACE_SCHEMA_LOCATION, schemaLocation);
	}

	@Override
	public String getWsdlLocation() {
		return (String)getAttribute(ATTR_WSDL_LOCATION);
	}

	@Override
	public void setWsdlLocation(String wsdlLocationString) {
		setAttribute(ATTR_WSDL_LOCATION, wsdlLocationString);
	}

	@Override
	public String getNoNamespaceWsdlLocation() {
		return (String)getAttribute( DefinitionSetImpl.ATTR_NO_NAMESPACE_WSDL_LOCATION);
	}

	@Override
	public void setNoNamespaceWsdlLocation(String wsdlLocation) {
		setAttribute(DefinitionSetImpl.ATTR_NO_NAMESPACE_WSDL_LOCATION, wsdlLocation);
	}

	@Override
	public List<DefinitionSetSource> getDefinitionSetSources() {

        // When the attribute is absent or empty and source text exists, a one-element list is
        // built from the text and this set's path, and that list is not stored. Otherwise the
        // stored value is returned, which may be null or empty.
        List<DefinitionSetSource> sources = (List<DefinitionSetSource>)getAttribute( ATTR_SOURCES);
        // If there are no sources, build one from the source text
        if( sources == null || sources.size() == 0 ){
            String text = (String)getAttribute( ATTR_TEXT);
            if( text != null ){
                DefinitionSetSource source = ImportUtils.makeRootDefinitionSetSource( text,this.getPath().toString() );
                return Arrays.asList(source);

            }
        }
        return sources;
	}

    @Override
    public void setDefinitionSetSources(List<DefinitionSetSource> definitionSetSources ) {
		// setAttribute returns true when it updated the value. Only then is the cached resolver
		// cleared, so the next getDefinitionTypeResolver rebuilds it from the new sources.
		boolean updated = setAttribute(ATTR_SOURCES, definitionSetSources);
		if (updated) {
			state.definitionTypeResolver = null;
		}
    }

	@Override
	public Definition getDefinition(String name, short subType)
	{
		// Defaults to a case-sensitive lookup.
		return getDefinition(name, subType, true);
	}

	public Definition getDefinition(String name, short subType, boolean caseSensitive)
	{
		checkDeletedOrClosed();
   		// An exact (name, subtype) hit is returned without scanning.
   		IdCidPair idCid = state.getChild(name, subType);
		if (idCid != null) {
			return (Definition) connection.getResourceInternal(idCid.id, idCid.cid, true);
		}

		// Need to scan to see if there are two defs with different case
		// Then throw an exception
 		Definition found = null;
 		// The scan calls equalsIgnoreCase on name, so name must not be null here. For example,
 		// with children "Foo" and "FOO" of one subtype, asking for "foo" throws, while asking for
 		// "Foo" returns the exact match.
 		List children = this.getChildren();
    	for (int i=0; i < children.size(); i++) {
    		Definition def = (Definition)children.get(i);
    		if (name.equalsIgnoreCase(def.getName()) && subType==def.getSubType()) {
				if (found != null) {
					throw new RepositoryException(1900102, (new Path(this.getPath(), name)).toString());
				}
				found = def;
    		}
    	}
   		return found;
	}

    @Override
	public Definition createDefinition(String name, short subType) {
		checkDeletedOrClosed();
		checkReadOnly();

		// Same 255-character limit as containers; a null name passes.
		if (name != null && name.length() > 255) {
			throw new RepositoryException(1900101);
		}

		this.setDirty();
		// Children are always created with type 11 and the given subtype, parented to this set.
		// The reference is recorded before the decorated child is returned.
		MetadataImpl child = connection.createMetadataImpl((short) 11, subType, name, getId(), this);
		state.addChildReference(child.getId(), child.getCid(), child.getName(), child.getType(), child.getSubType());
		return (Definition)connection.getRepository().decorate(child);
	}

	@Override
    @NotNull
	public List getDefinitions() {
		return getChildren();
	}

	@Override
    @NotNull
	public List getDefinitions(short subType) {
		// Filters the list returned by getChildren in place through its iterator, so that list
		// must support removal.
		List defs = getDefinitions();
		Iterator it = defs.iterator();
		while (it.hasNext()) {
			Definition d = (Definition) it.next();
			if (d.getSubType() != subType) {
				it.remove();
			}
		}
		return defs;
	}

    @Override
	@NotNull
	public List getChildrenInternal(boolean decorate) {
		DefinitionSetState ls = state;
		List children = new ArrayList();
		Iterator it = ls.getChildReferences().iterator();
		while (it.hasNext()) {
			ChildReference cr = (ChildReference) it.next();
			// References that no longer resolve are left out, so the list can be shorter than the
			// number of references.
			Metadata child = connection.getResourceInternal(cr.id, cr.cid, decorate);
			if (child != null)
				children.add(child);
		}
		return children;
	}

	@Override
	protected void deleteChildrenInternal() {
		DefinitionSetState ls = state;
		Iterator it = ls.getChildReferences().iterator();
		while (it.hasNext()) {
			ChildReference cr = (ChildReference) it.next();
			// Each resolvable child is fetched with decoration and deleted; unresolvable
			// references are skipped.
			Metadata child = connection.getResourceInternal(cr.id, cr.cid, true);
			if (child != null) {
				child.delete();
			}
		}
	}

	DefinitionTypeResolver getDefinitionTypeResolver() {
		DefinitionTypeResolver resolver = state.definitionTypeResolver;
		if (resolver != null) return resolver; // common case; reduce lock contention
		// The cache is re-read under this object's lock, so concurrent first callers build only
		// one resolver and all of them return it.
		synchronized (this) {
			resolver = state.definitionTypeResolver;
			if (resolver != null) return resolver;
			resolver = new DefinitionTypeResolver(this.getDefinitionSetSources(), getPath(), getSubType());
			state.definitionTypeResolver = resolver;
		}
		return resolver;
	}
}
