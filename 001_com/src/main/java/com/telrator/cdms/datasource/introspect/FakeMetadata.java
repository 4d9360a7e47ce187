/*
 * Implements Metadata by keeping only a type and a subtype, both set through setters and read back
 * unchanged. Every other getter returns a constant: null for objects, lists, maps and iterators,
 * zero for numbers, false for flags, and an empty array from getChildrenAsArray. Every other
 * setter and mutator discards its argument, so later reads never reflect it.
 */
package com.telrator.cdms.datasource.introspect;

import com.telrator.common.repository.Path;
import com.telrator.server.repository.Metadata;
import com.telrator.server.repository.RepositoryConnection;
import com.telrator.server.repository.Resource;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class FakeMetadata implements Metadata {

    /**
     * Package-private and uninitialized, so type and subtype read as 0 until setType or setSubType
     * runs; these two fields are the only state an instance holds.
     */
    short type;
    short subType;

    @Override
    public short getType() {
        return type;
    }

    public void setType(short type) { this.type = type;  }

    @Override
    public short getSubType() {
        return subType;
    }

    @Override
    public void setSubType(short subtype) { subType = subtype;  }

    @Override
    public String getAnnotation() {
        return null;
    }

    @Override
    public void setAnnotation(String annotation) {
    }

    @Override
    public int getId() {
        return 0;
    }

    @Override
    public String getName() {
        return null;
    }

    @Override
    public void setName(String name) {
    }

    @Override
    public Path getPath() {
        return null;
    }

    @Override
    public int getUserId() {
        return 0;
    }

    @Override
    public void setUserId(int userId) {
    }

    @Override
    public int getDatasourceId() {
        return 0;
    }

    /**
     * Does nothing, so isDeleted still returns false after a call.
     */
    @Override
    public void delete() {
    }

    @Override
    public boolean isReadOnly() {
        return false;
    }

    @Override
    public boolean isDeleted() {
        return false;
    }

    @Override
    public Resource getParent() {
        return null;
    }

    @Override
    public Metadata getChild(String name, short type) {
        return null;
    }

    @Override
    public Metadata getChild(String name, short type, boolean caseSensitive) {
        return null;
    }

    /**
     * Returns null rather than an empty list, as do the other getChildren overloads and
     * getChildResourceRefs, so a caller must check for null before iterating.
     */
    @Override
    public List getChildren() {
        return null;
    }

    @Override
    public List getChildren(short type) {
        return null;
    }

    @Override
    public List getChildren(short type, short subtype) {
        return null;
    }

    @Override
    public List getChildren(String name) {
        return null;
    }

    @Override
    public List getChildren(String name, boolean caseSensitive) {
        return null;
    }

    @Override
    public List getChildResourceRefs() {
        return null;
    }

    @Override
    public Object getAttribute(String name) {
        return null;
    }

    @Override
    public Map<String, Object> getAttributes() {
        return null;
    }

    @Override
    public Iterator getAttributeNames() {
        return null;
    }

    @Override
    public Iterator getSortedAttributeNames() {
        return null;
    }

    /**
     * Drops the value and returns false, so isAttributeSet and getAttribute still give false and
     * null for the same name afterwards.
     */
    @Override
    public boolean setAttribute(String name, Object value) {
        return false;
    }

    @Override
    public boolean isAttributeSet(String name) {
        return false;
    }

    @Override
    public boolean clearAttribute(String name) {
        return false;
    }

    @Override
    public void clearAttributes() {
    }

    @Override
    public RepositoryConnection getConnection() {
        return null;
    }

    @Override
    public int getCid() {
        return 0;
    }

    /**
     * Does nothing, so isDirty keeps returning false.
     */
    @Override
    public void setDirty() {
    }

    @Override
    public boolean isDirty() {
        return false;
    }

    /**
     * Returns a new empty array on each call, so a loop over it runs zero times, unlike the null
     * from getChildren.
     */
    @Override
    public Metadata[] getChildrenAsArray() {
        return new Metadata[0];
    }

    @Override
    public long getChangeToken() {
        return 0;
    }

    @Override
    public void setChangeToken(long changeToken) {
    }

    /**
     * Returns false for every token, and getChangeToken stays 0 because setChangeToken discards
     * its value.
     */
    @Override
    public boolean isChangeTokenNewer(long changeToken) {
        return false;
    }
}
