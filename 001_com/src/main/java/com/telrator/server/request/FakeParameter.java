/*
 * An in-memory Parameter attached to a procedure that holds only a name, data type, direction and
 * nullability. The repository identity methods return fixed values: id and user id -1, type and
 * subtype 1234, cid 0, and a null path. Every other setter, delete and dependency method does
 * nothing, and isReadOnly reports true.
 */
package com.telrator.server.request;

import com.telrator.common.repository.Path;
import com.telrator.data.DataType;
import com.telrator.server.repository.Dependency;
import com.telrator.server.repository.Metadata;
import com.telrator.server.repository.Parameter;
import com.telrator.server.repository.Procedure;
import com.telrator.server.repository.RepositoryConnection;
import com.telrator.server.repository.Resource;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class FakeParameter
implements Parameter {
    /**
     * A shared zero-length array, so callers need not allocate an empty one.
     */
    public static final FakeParameter[] EMPTY_ARRAY = new FakeParameter[0];
    /**
     * The owning procedure. getDatasourceId and getConnection delegate to it, so they need a
     * non-null proc.
     */
    private Procedure proc;
    private String name;
    private DataType dataType;
    private byte direction;
    private byte isNullable;

    public FakeParameter(Procedure proc, String name, byte direction, DataType type, byte isNullable) {
        this.proc = proc;
        this.name = name;
        this.direction = direction;
        this.dataType = type;
        this.isNullable = isNullable;
    }

    @Override
    public void setName(String name) {
        this.name = name;
    }

    @Override
    public DataType getDataType() {
        return this.dataType;
    }

    @Override
    public void setDataType(DataType dataType) {
        this.dataType = dataType;
    }

    @Override
    public byte getNullable() {
        return this.isNullable;
    }

    @Override
    public void setNullable(byte nullable) {
        this.isNullable = nullable;
    }

    @Override
    public byte getDirection() {
        return this.direction;
    }

    @Override
    public void setDirection(byte dir) {
        this.direction = dir;
    }

    @Override
    public Procedure getProcedure() {
        return this.proc;
    }

    @Override
    public String getAnnotation() {
        return null;
    }

    @Override
    public void setAnnotation(String annotation) {
    }

    @Override
    public int getId() {
        return -1;
    }

    @Override
    public String getName() {
        return this.name;
    }

    @Override
    public Path getPath() {
        return null;
    }

    @Override
    public int getUserId() {
        return -1;
    }

    @Override
    public void setUserId(int id) {
    }

    @Override
    public int getDatasourceId() {
        // Reports the owning procedure's data source rather than a value of its own.
        return this.proc.getDatasourceId();
    }

    @Override
    public void delete() {
    }

    @Override
    public boolean isReadOnly() {
        return true;
    }

    @Override
    public short getType() {
        return 1234;
    }

    @Override
    public short getSubType() {
        return 1234;
    }

    @Override
    public Resource getParent() {
        return this.proc;
    }

    @Override
    public RepositoryConnection getConnection() {
        return this.proc.getConnection();
    }

    @Override
    public int getCid() {
        return 0;
    }

    @Override
    public boolean isDeleted() {
        return false;
    }

    @Override
    public Metadata getChild(String name, short type) {
        return null;
    }

    @Override
    public Metadata getChild(String name, short type, boolean caseSensitive) {
        return null;
    }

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
    public Iterator getAttributeNames() {
        return null;
    }

    @Override
    public Iterator getSortedAttributeNames() {
        return null;
    }

    @Override
    public boolean setAttribute(String name, Object value) {
        // No attribute is stored, so every attempt to set one reports false.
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

    public void addDependency(Dependency dep) {
    }

    public void removeDependency(Dependency dep) {
    }

    public void removeDependencies() {
    }

    public List getDependencies() {
        return null;
    }

    @Override
    public void setDirty() {
    }

    @Override
    public boolean isDirty() {
        return false;
    }

    @Override
    public Map<String, Object> getAttributes() {
        return null;
    }

    @Override
    public Metadata[] getChildrenAsArray() {
        // Unlike getChildren, this returns an empty array rather than null.
        return new Metadata[0];
    }

    @Override
    public void clearAttributes() {
    }

    public int getImpactLevel() {
        return 0;
    }

    public void setImpactLevel(int level) {
    }

    public String getImpactMessage() {
        return null;
    }

    public void setImpactMessage(String msg) {
    }

    @Override
    public void setSubType(short subtype) {
    }

    @Override
    public long getChangeToken() {
        return 0L;
    }

    @Override
    public void setChangeToken(long changeToken) {
    }

    @Override
    public boolean isChangeTokenNewer(long changeToken) {
        // With the change token fixed at 0, no token is ever reported as newer.
        return false;
    }
}
