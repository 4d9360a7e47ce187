/*
 * Acts as a repository domain that creates, finds and lists its users and groups through the
 * connection, using member type 15 for users and 16 for groups with this domain's id as owner.
 * Every public operation first checks that the domain is not deleted or closed, and the create
 * methods also require a writable connection. The domain category is kept as the resource subtype,
 * and the external type name in an attribute that is only written for category 3. Deleting a
 * domain deletes all of its users and then all of its groups before the domain itself.
 */
package com.telrator.server.repository.internal;

import com.telrator.server.repository.Domain;
import com.telrator.server.repository.Group;
import com.telrator.server.repository.RepositoryException;
import com.telrator.server.repository.User;

import java.util.Iterator;
import java.util.List;

/***************************************************************************************************
 * base Domain class.
 */
public class DomainImpl
        extends MetadataImpl
        implements Domain
{

    /**
     * Adds nothing to the superclass setup; the connection it passes on is the one later used for
     * all member lookups.
     */
    public DomainImpl(
            final RepositoryConnectionImpl connection,
            final ResourceState state)
    {
        super(connection, state);
    }

    /*************************************
     * @see com.telrator.server.repository.Domain#createUser(java.lang.String)
     */
    @Override
    public User createUser(
            final String name)
    {
        // Both checks run before the duplicate check, so a deleted, closed or read-only domain
        // throws before any name is checked.
        checkDeletedOrClosed();
        checkReadOnly();

        // The duplicate check runs before the length check. A name already taken throws 1900112
        // with the name and this domain's name, whatever the name's length.
        if (getUser(name) != null) {
            throw new RepositoryException(1900112, name, getName());
        }

        // A null name skips the length check and goes on to createMemberImpl. A name of 255
        // characters is accepted; 256 throws 1900101.
        if (name != null && name.length() > 255) {
            throw new RepositoryException(1900101);
        }

        // Type 15 matches the type getUser looks up, which is what lets the duplicate check above
        // find users made here.
        return connection.createMemberImpl((short)15, name, getId(), this);
    }


    /*************************************
     * @see com.telrator.server.repository.Domain#createGroup(java.lang.String)
     */
    @Override
    public Group createGroup(
            final String name)
    {
        checkDeletedOrClosed();
        checkReadOnly();

        // Same order of checks as createUser, with 1900113 for an existing group and type 16 for
        // the new member.
        if (getGroup(name) != null) {
            throw new RepositoryException(1900113, name, getName());
        }

        if (name != null && name.length() > 255) {
            throw new RepositoryException(1900101);
        }

        return connection.createMemberImpl((short)16, name, getId(), this);
    }


    /*************************************
     * @see com.telrator.server.repository.Domain#getUser(java.lang.String)
     */
    @Override
    public User getUser(
            final String name)
    {
        checkDeletedOrClosed();

        // The cast assumes the connection returns a User for type 15; a name with no match gives
        // whatever getMember returns for it.
        return (User)connection.getMember(state.id, name, (short)15);
    }


    /*************************************
     * @see com.telrator.server.repository.Domain#getGroup(java.lang.String)
     */
    @Override
    public Group getGroup(
            final String name)
    {
        checkDeletedOrClosed();

        return (Group)connection.getMember(state.id, name, (short)16);
    }


    /*************************************
     * @see com.telrator.server.repository.Domain#getUsers()
     */
    @Override
    public List getUsers()
    {
        checkDeletedOrClosed();

        // Lists only members of type 15 owned by this domain's id.
        return connection.getDomainMembers(state.id, (short)15);
    }


    /*************************************
     * @see com.telrator.server.repository.Domain#getGroups()
     */
    @Override
    public List getGroups()
    {
        checkDeletedOrClosed();

        return connection.getDomainMembers(state.id, (short)16);
    }


    /*************************************
     * @see com.telrator.server.repository.Domain#getMembers()
     */
    @Override
    public List getMembers()
    {
        checkDeletedOrClosed();

        // Passes 32003 rather than 15 or 16, so the list can differ from users plus groups only in
        // ways the connection decides.
        return connection.getDomainMembers(state.id, (short)32003);
    }

    /*******************************************
     * @see com.telrator.server.repository.Domain#getDomainTypeCategory()
     */
    @Override
    public short getDomainTypeCategory() {
        // The category is the resource subtype itself; setDomainTypeCategory writes the same value
        // through setSubType.
        return getSubTypeInternal();
    }

    /*******************************************
     * @see com.telrator.server.repository.Domain#setDomainTypeCategory(short)
     */
    @Override
    public void setDomainTypeCategory(short typeCategory) {
        setSubType(typeCategory);
    }

    /*******************************************
     * @see com.telrator.server.repository.Domain#getDomainTypeName()
     */
    @Override
    public String getDomainTypeName() {
        // Categories 1 and 2 return fixed names. Any other value, 3 or an unset 0 alike, returns
        // the stored attribute: with category 2 the result is "DYNAMIC" even if the attribute was
        // set earlier.
        short category = getDomainTypeCategory();
        if (category == 1) {
            return "COMPOSITE";
        }
        if (category == 2) {
            return "DYNAMIC";
        }
        // default is EXTERNAL
        return (String)getAttributeInternal("a_domain_external_type");
    }

    /*******************************************
     * @see com.telrator.server.repository.Domain#setDomainTypeName(java.lang.String)
     */
    @Override
    public void setDomainTypeName(String domainTypeName) {
        // With any category other than 3 the call does nothing, so the category must be set to 3
        // before a name can be stored.
        short category = getDomainTypeCategory();
        if (category == 3) {
            // don't set the value if it isn't EXTERNAL
            setAttribute("a_domain_external_type", domainTypeName);
        }
    }


    @SuppressWarnings("unchecked")
    @Override
    public void deleteInternal() {
        // The domain is marked dirty before any member is deleted.
        setDirty();
        // get the list of users and groups before we start deleting
        List users = getUsers();
        List groups = getGroups();
        // delete users
        for (Iterator userIterator = users.iterator(); userIterator.hasNext();) {
            User user = (User)userIterator.next();
            // Users are deleted before groups, and both before the domain itself.
            user.delete();
        }
        // delete groups
        for (Iterator groupIterator = groups.iterator(); groupIterator.hasNext();) {
            Group group = (Group)groupIterator.next();
            group.delete();
        }
        // delete domain
        super.deleteInternal();
    }

}
