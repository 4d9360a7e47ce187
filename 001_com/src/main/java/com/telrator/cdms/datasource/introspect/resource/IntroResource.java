/*
 * Holds the identity of an introspected object (its path, type and subtype) together with an
 * attribute map, an owning user id and an optional annotation. Subclasses add their own contents
 * on top of this identity.
 */
package com.telrator.cdms.datasource.introspect.resource;

import com.telrator.common.api.Attribute;
import com.telrator.common.api.ConvertApi;
import com.telrator.common.repository.Path;
import com.telrator.common.repository.PathTypeSubtype;

import java.util.Map;

/**
 * This class is a common parent for composite database objects that we introspect, such as: metaObject (meta-data),
 * composite database object (table, procedure, etc.), definition set, etc.
 *
 */
public class IntroResource {
	private Path             path;
	private short            type;
	private short            subtype;
	/**
	 * Built from the constructor's path argument and never rebuilt, so it keeps the original name
	 * after setName renames the path.
	 */
	private PathTypeSubtype  resourceId;
	private int              userId;
	/**
	 * Kept as the caller's map reference, so addAttribute and removeAttribute change that same
	 * map. After the no-argument constructor it is null, and both methods throw
	 * NullPointerException.
	 */
	private Map<String, Attribute> attributes;
	private String           annotation = null;
	
	public IntroResource(final Path path, final short type, final short subtype, final Map<String, Attribute> attributes) {
		super();
		this.path = new Path(path);
		this.type = type;
		this.subtype = subtype;
		this.resourceId = new PathTypeSubtype(path, type, subtype);
		this.attributes = attributes;	
	}
	
	/**
	 * Leaves every field unset. Because path is null, getName, getParentPath and setName throw
	 * NullPointerException.
	 */
	public IntroResource() {
		super();
	}

	public short getType() {
		return type;
	}

	public short getSubtype() {
		return subtype;
	}

	public Path getPath() {
		return path;
	}
	
	public PathTypeSubtype getResourceId() {
		return resourceId;
	}
	
	public Path getParentPath() {
		return path.getParentPath();
	}

	public String getName() {
		return path.getName();
	}

	public int getUserId() {
		return userId;
	}
	
	public void setUserId(int userId) {
		this.userId = userId;
	}
	
	public Map<String, Attribute> getAttributeMap() {
		return attributes;
	}
	
	public void addAttribute(final String key, final Attribute value) {
		attributes.put(key, value);
	}
	
	public void removeAttribute(final String key) {
		attributes.remove(key);
	}

	public String getAnnotation() {
		return annotation;
	}

	public void setAnnotation(String annotation) {
		this.annotation = annotation;
	}

	/**
	 * Rebuilds the path under the same parent with the new name, so getName then returns that name
	 * while getParentPath is unchanged.
	 */
	public void setName(String name) {
		path = new Path(path.getParentPath(), name);
	}
	
	@Override
	public String toString() {
		// Produces the path followed by the type and subtype names in brackets, in the form path
		// [type/subtype].
		final StringBuilder sb = new StringBuilder();
		sb.append(path);
		sb.append(" [");
		sb.append(ConvertApi.convertMetadataTypeToTypeString(type));
		sb.append("/");
		sb.append(ConvertApi.convertMetadataSubtypeToSubtypeString(subtype));
		sb.append("]");
		return sb.toString();
	}

	/**
	 * This allows us to override the actual subtype of the resource if necessary.
	 * 
	 * @return the subtype to introspect
	 */
	public short getSubtypeToIntrospect() {
		return subtype;
	}

}
