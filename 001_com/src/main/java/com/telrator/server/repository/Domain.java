package com.telrator.server.repository;

import com.telrator.common.repository.MetadataConstants;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Extends MetadataConstants so implementations can use its constants unqualified. DomainDecorator
 * forwards every method declared here, so adding a method means adding a forwarder there too. The
 * map from getAttributes is for reading; setAttribute and clearAttribute report through their
 * boolean result whether anything changed. A domain carries two change markers: getCid returns a
 * change ID, and the change token is a separate long that callers set and test with
 * isChangeTokenNewer.
 */
public interface Domain extends MetadataConstants {

   // basic domain operations

   /**
    * Gets the annotation for this domain.
    *
    * @return the annotation
    */
   String getAnnotation();

   /**
    * Sets the annotation for this domain.
    *
    * @param annotation new value for the domain annotation
    */
   void setAnnotation(String annotation);

   /**
    * Gets the id of the domain.
    *
    * @return the id
    */
   int getId();

   /**
    * Gets the name of the current domain.
    *
    * @return the name of the domain
    */
   String getName();

   /**
    * Sets the name of the current domain.
    *
    * @param name the new name of the domain
    */
   void setName(String name);

   /**
    * Deletes the domain.
    */
   void delete();

   /**
    * Returns `true` if this object is read-only.
    *
    * @return `true` if modifications are not allowed, `false` otherwise
    */
   boolean isReadOnly();

   /**
    * Returns `true` if this object has been deleted; otherwise `false`.
    *
    * @return `true` if the object is deleted, `false` otherwise
    */
   boolean isDeleted();

   /**
    * Gets the type of the domain.
    *
    * @return the domain type constant
    */
   short getType();

   /**
    * Gets the domain type category.
    *
    * @return the domain type category
    */
   short getDomainTypeCategory();

   /**
    * Sets the domain type category for this domain to the specified value.
    *
    * @param domainTypeCategory value to set the domain type category to.
    */
   void setDomainTypeCategory(short domainTypeCategory);

   /**
    * Gets the domain type name.
    *
    * @return the domain type name
    */
   String getDomainTypeName();

   /**
    * Sets the domain type name for this domain to the specified value.
    *
    * @param domainTypeName value to set the domain type name to.
    */
   void setDomainTypeName(String domainTypeName);

   /**
    * Returns the domain attribute corresponding to the given name, or `null` if the attribute does not exist.
    *
    * @param attribute the name of the attribute
    * @return the value of the specified attribute or `null` if the attribute does not exist.
    */
   Object getAttribute(String attribute);

   /**
    * Returns a map containing the domain attribute names mapped to their values. To modify an attribute, call the
    * setAttribute() method.
    *
    * @return domain attributes in a Map
    * @see #getAttribute(String)
    */
   Map getAttributes();

   /**
    * Returns an iterator over the attribute names of the domain.
    *
    * @return the iterator containing the domain attribute names
    */
   Iterator getAttributeNames();

   /**
    * Sets the specified attribute on the domain to the specified value.
    *
    * @param attribute name of the attribute to set
    * @param value value to set the attribute
    * @return `true` if the attribute was set, `false` otherwise
    */
   boolean setAttribute(String attribute, Object value);

   /**
    * Removes the specified attribute from the domain.
    *
    * @param attribute attribute name to be removed
    * @return `true` if the attribute was cleared, `false` otherwise
    */
   boolean clearAttribute(String attribute);

   /**
    * Clears all attributes from the domain.
    */
   void clearAttributes();

   // get the underlying repository connection of this handle

   RepositoryConnection getConnection();

   /**
    * Gets the change ID of this domain.
    *
    * @return the current change ID
    */
   int getCid();

   /**
    * Manually marks the domain dirty.
    */
   void setDirty();

   /**
    * Returns `true` if the domain has been modified.
    *
    * @return `true` if domain modified, `false` otherwise
    */
   boolean isDirty();



   // user domain operations

   /**
    * Gets the user with the specified name from the domain.
    *
    * @param userName the name of the user to find
    *
    * @return the user with the specified name
    */
   User getUser(String userName);

   /**
    * Gets the group with the specified name from the domain.
    *
    * @param groupName the name of the group to find
    *
    * @return the group with the specified name
    */
   Group getGroup(String groupName);

   /**
    * Gets the list of members of the domain.
    *
    * @return list of members of the domain
    */
   List getMembers();

   /**
    * Gets a list of all users for the current domain.
    *
    * @return the list of users
    */
   List getUsers();

   /**
    * Gets a list of all groups for the current domain.
    *
    * @return the list of all groups
    */
   List getGroups();

   /**
    * Creates a new user with the specified name.
    *
    * @param name name of the new user
    *
    * @return the new user object.
    */
   User createUser(String name);

   /**
    * Creates a new group with the specified name.
    *
    * @param name name of the new group
    *
    * @return the new group object.
    */
   Group createGroup(String name);

   // properties for user rights

   /**
    * Return the user id.
    *
    * @return the user id
    */
   int getUserId();

   /**
    * Set the user id.
    *
    * @param userId
    */
   void setUserId(int userId);

   /**
    * Return the change token.
    *
    * @return the change token
    */
   long getChangeToken();

   /**
    * Sets the change token.
    *
    * @param changeToken
    */
   void setChangeToken(long changeToken);

   /**
    * Does the supplied change token represent a 'newer' modification.
    *
    * @param changeToken
    *
    * @return `true` if the supplied change token is newer
    */
   boolean isChangeTokenNewer(long changeToken);

}// Domain
