/*
 * Declares a node in the repository's metadata tree: a named, typed and subtyped entry with a
 * path, an owning user id and a datasource id. Each node has a parent Resource and children that
 * can be fetched by name and type or listed by type, by type and subtype, or by a type given as
 * text. Each node also carries a string-keyed attribute map with get, set, presence checks and
 * clearing, plus a dirty flag and a change token with a newness check, in the same shape as
 * Member. Nodes are tied to the RepositoryConnection they came from.
 */
package com.telrator.server.repository;

import com.telrator.common.repository.MetadataConstants;
import com.telrator.common.repository.Path;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Extending MetadataConstants gives implementations and callers the same constants that
 * MetadataAttributeCoder implements.
 */
public interface Metadata
    extends MetadataConstants
{
    //*********************************************************************************************
    // METADATA ATTRIBUTES
    //*********************************************************************************************
    //*****************************************
    // ANNOTATION
    public String getAnnotation();
    public void setAnnotation(String annotation);
    
    //*****************************************
    // ID
    public int  getId();
    
    //*****************************************
    // NAME
    public String  getName();
    public void  setName(String name);

    //*****************************************
    // PATH
    public Path getPath();
    
    //*****************************************
    // USER-ID
    public int  getUserId();
    public void setUserId(int id);
    
    //*****************************************
    // DATASOURCE-ID
    public int getDatasourceId();
    
    //*****************************************
    // DELETED
    public void delete();
    public boolean isReadOnly();
    public boolean isDeleted();
    
    //*****************************************
    // TYPE
    public short getType();
    
    //*****************************************
    // SUBTYPE
    public short getSubType();
    public void  setSubType(short subType);
    
    
    //*********************************************************************************************
    // HIERARCHY
    //*********************************************************************************************
    public Resource getParent();
    
    public Metadata getChild(String childName, short childType);
    /**
     * The followRef overload lets the caller choose whether references are followed; the
     * two-argument form leaves that choice to the implementation.
     */
    public Metadata getChild(String childName, short childType, boolean followRef);
    
    /**
     * The list-returning lookups are raw, so callers cast each element; the overloads narrow by
     * numeric type, type and subtype, or a type name.
     */
    public List getChildren();
    public List getChildren(short childType);
    public List getChildren(short childType, short childSubType);
    public List getChildren(String childType);
    public List getChildren(String childType, boolean followRef);
    
    /**
     * Child references are listed through their own method, apart from getChildren.
     */
    public List getChildResourceRefs();
    
    
    //*********************************************************************************************
    // ATTRIBUTES
    //*********************************************************************************************
    public Object     getAttribute(String key);
    public Map<String, Object> getAttributes();
    public Iterator   getAttributeNames();
    /**
     * Both unsorted and sorted name iterators are offered; getAttributes gives names and values
     * together as a Map.
     */
    public Iterator   getSortedAttributeNames();
    /**
     * Returns a boolean, as does clearAttribute, while clearAttributes returns nothing.
     */
    public boolean    setAttribute(String key, Object value);

    public boolean    isAttributeSet(String key);
    public boolean    clearAttribute(String key);
    
    public void       clearAttributes();

    
    //*********************************************************************************************
    // CONNECTION
    //*********************************************************************************************
    public RepositoryConnection getConnection();

    
    //*********************************************************************************************
    // CLASS-ID
    //*********************************************************************************************
    public int getCid();
    
    //*********************************************************************************************
    // DIRTY
    //*********************************************************************************************
    public void setDirty();
    public boolean isDirty();
    
    
    //*********************************************************************************************
    // MISC METHODS
    //*********************************************************************************************
    public Metadata[] getChildrenAsArray();
    
    
    //*********************************************************************************************
    // CHANGE-TOKEN METHODS
    //*********************************************************************************************
    public long getChangeToken();
    public void setChangeToken(long changeToken);
    public boolean isChangeTokenNewer(long changeToken);

}
