/*
 * Wraps one Metadata instance and forwards every call of the interface to it unchanged, including
 * toString, so a decorator behaves exactly like the object it wraps. Subclasses in this package
 * build on it: they keep the forwarding and add typed accessors that store values through
 * getAttribute and setAttribute, or cast the wrapped object to a narrower interface such as
 * Procedure or Parameter. Nothing is cached here, so all state (name, attributes, dirty flag,
 * change token, children) lives in the wrapped object and is shared with anyone else holding it.
 */
package com.telrator.server.repository;

import com.telrator.common.repository.Path;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class MetadataDecorator implements Metadata {
	/**
	 * The wrapped object that receives every call; it is fixed at construction, so a decorator can
	 * never be re-pointed, and subclasses read it directly when they need a narrower type.
	 */
	protected final Metadata metadata;

	/**
	 * No null check is made: a null argument is accepted here and every later call then throws
	 * NullPointerException.
	 */
	public MetadataDecorator(final Metadata metadata) {
		this.metadata = metadata;
	}

	public String getAnnotation() {
		return metadata.getAnnotation();
	}

	public void setAnnotation(final String annotation) {
		metadata.setAnnotation(annotation);
	}

	public int getId() {
		return metadata.getId();
	}

	public String getName() {
		return metadata.getName();
	}

	public void setName(final String name) {
		metadata.setName(name);
	}

	public Path getPath() {
		return metadata.getPath();
	}

	public int getUserId() {
		return metadata.getUserId();
	}

	public void setUserId(final int userId) {
		metadata.setUserId(userId);
	}

	public int getDatasourceId() {
		return metadata.getDatasourceId();
	}

	public void delete() {
		metadata.delete();
	}

	public boolean isReadOnly() {
		return metadata.isReadOnly();
	}

	public boolean isDeleted() {
		return metadata.isDeleted();
	}

	public short getType() {
		return metadata.getType();
	}

	public short getSubType() {
		return metadata.getSubType();
	}

	public void setSubType(final short subtype) {
		metadata.setSubType(subtype);
	}

	public Resource getParent() {
		return metadata.getParent();
	}

	public Metadata getChild(final String name, final short type) {
		return metadata.getChild(name, type);
	}

	public Metadata getChild(final String name, final short type, final boolean caseSensitive) {
		return metadata.getChild(name, type, caseSensitive);
	}

	public List getChildren() {
		return metadata.getChildren();
	}

	public List getChildren( short type ) {
		return metadata.getChildren(type);
	}

	public List getChildren( short type, short subtype ) {
		return metadata.getChildren(type, subtype);
	}

	public List getChildren( String name ) {
		return metadata.getChildren(name);
	}

	public List getChildren(String name, boolean caseSensitive) {
		return metadata.getChildren(name, caseSensitive);
	}

	public List getChildResourceRefs() {
		return metadata.getChildResourceRefs();
	}

	public Object getAttribute( String name ) {
		return metadata.getAttribute( name );
	}

	public Iterator getAttributeNames()	{
		return metadata.getAttributeNames();
	}

	public Iterator getSortedAttributeNames() {
		return metadata.getSortedAttributeNames();
	}

	public boolean setAttribute( String name, Object newValue )	{
		return metadata.setAttribute( name, newValue );
	}

	public boolean isAttributeSet( String name ) {
		return metadata.isAttributeSet( name );
	}

	public boolean clearAttribute(String name) {
		return metadata.clearAttribute(name);
	}

	public void clearAttributes() {
		metadata.clearAttributes();
	}

	public RepositoryConnection getConnection() {
		return metadata.getConnection();
	}

	public int getCid() {
		return metadata.getCid();
	}

	/**
	 * Marking dirty through the decorator sets the flag on the wrapped object, so the wrapped
	 * instance reports isDirty true as well.
	 */
	public void setDirty()	{
		metadata.setDirty();
	}

	public boolean isDirty() {
		return metadata.isDirty();
	}

	public Map<String, Object> getAttributes() {
		return metadata.getAttributes();
	}

	public Metadata[] getChildrenAsArray() {
		return metadata.getChildrenAsArray();
	}

	public long getChangeToken() {
		return metadata.getChangeToken();
	}

	public void setChangeToken( final long changeToken ) {
		metadata.setChangeToken( changeToken );
	}

	public boolean isChangeTokenNewer( final long changeToken ) {
		return metadata.isChangeTokenNewer( changeToken );
	}

	/**
	 * Forwarding toString makes logs and debugger views show the wrapped object rather than the
	 * decorator.
	 */
	public String toString() {
		return metadata.toString();
	}
}
