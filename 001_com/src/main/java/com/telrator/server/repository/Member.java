/*
 * Declares the server-side contract for a repository member, a user or a group within a domain, on
 * top of the common security Member type. It covers identity (id, name, domain id, class id,
 * resource type), an editable annotation and name, deletion and read-only state, a dirty flag, and
 * group membership. It also covers a change token with a newness check, and explicit, effective
 * and inherited rights held as ints. Each member is tied to the RepositoryConnection returned by
 * getConnection.
 */
package com.telrator.server.repository;

import java.util.Collection;
import java.util.List;

/**
 *
 * A Member is either a User or a Group within a Domain.
 *
 */

public interface Member
    extends com.telrator.common.security.Member
{
    //*********************************************************************************************
    // MEMBER ATTRIBUTES
    //*********************************************************************************************
    //*****************************************
    // ANNOTATION
    public String getAnnotation();
    public void setAnnotation(String annotation);
    
    //*****************************************
    // ID
    public int getId();
    
    //*****************************************
    // NAME
    public String getName();
    public void setName(String name);
    
    //*****************************************
    // MEMBER-DELETED
    public void delete();
    /**
     * Read-only and deleted are separate states, and delete() is the only mutator of either
     * declared here.
     */
    public boolean isReadOnly();
    public boolean isDeleted();
    
    //*****************************************
    // CONNECTION
    public RepositoryConnection getConnection();
    
    //*****************************************
    // CLASS-ID
    public int getCid();
    
    //*****************************************
    // DIRTY
    public void setDirty();
    public boolean isDirty();
    
    //*****************************************
    // DOMAIN-ID
    public int getDomainId();
    
    //*****************************************
    // RESOURCE-TYPE
    public short getType();
    
    //*********************************************************************************************
    // DOMAIN METHODS
    //*********************************************************************************************
    public Domain getDomain();
    
    
    //*********************************************************************************************
    // MEMBER METHODS
    //*********************************************************************************************
    public boolean isGroup();
    /**
     * Raw List and Collection types, so implementations fix the element types and callers must
     * cast.
     */
    public List         getMemberGroups();
    public Collection   getMemberGroupIds();

    
    //*********************************************************************************************
    // CHANGE-TOKEN METHODS
    //*********************************************************************************************
    public long getChangeToken();
    public void setChangeToken(long changeToken);
    public boolean isChangeTokenNewer(long changeToken);
    

    //*********************************************************************************************
    // RIGHTS METHODS
    //*********************************************************************************************
    public int getExplicitRights();
    /**
     * Only explicit rights are settable here; effective and inherited rights are read-only through
     * this interface.
     */
    public void setExplicitRights(int acl);
    
    public int getEffectiveRights();
    public int getInheritedRights();
}
