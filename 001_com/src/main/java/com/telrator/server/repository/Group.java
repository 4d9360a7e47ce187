package com.telrator.server.repository;

import java.util.List;

/**
 * A {@code Group} represents a group of {@link User} and {@link Group} members.
 */
public interface Group extends Member
{
   /**
    * Check if a given member is contained with this group.
    * 
    * @param mem the member to check
    * 
    * @return true if the member is in the group
    */
   boolean containsMember(Member mem);

   /**
    * Gets the user with the specified name located in the specified domain that is directly linked to the group.
    * 
    * @param userName the name of the user to find
    * @param domainName the name of the domain where the user is located
    * 
    * @return the user if the user is linked to the group
    */
   User getUser(String userName, String domainName);

   /**
    * Gets the list of users that are directly linked to this group.
    * 
    * @return the list of users
    */
   List getUsers();

   /**
    * Gets the list of names of the users that are directly linked to this group.
    * See {@link #getUsers} for a similar list of {@link User} objects.
    * 
    * @return the list of user names 
    */
   List getUserNames();

   
   /**
    * Gets the group with the specified name located in the specified domain that is directly linked to the group.
    * 
    * @param groupName the name of the group to find
    * @param domainName the name of the domain where the group is located
    * 
    * @return the group if the group is linked to this group
    */
   Group getGroup(String groupName, String domainName);
   
   /**
    * Gets the list of groups that are directly linked to this group.
    * 
    * @return the list of groups
    */
   List getGroups();

   /**
    * Gets the list of names of the groups that are directly linked to this group.
    * See {@link #getGroups} for a similar list of {@link Group} objects.
    * 
    * @return the list of group names 
    */
   List getGroupNames();
   
   // members list -- basic operations
   
   /**
    * Gets the list of members of the current group.
    * 
    * @return the list of members for the group
    */
   List getMembers();
   
   /**
    * Associates a {@link Member} with the current group.
    * 
    * @param mem the member to add
    */
   void acceptMember(Member mem);

   /**
    * Disassociates a member from the current group.
    * 
    * @param mem the member to remove
    */
   void removeMember(Member mem);

   /**
    * @return true if this group represents an external group
    */
   boolean isExternal();

   /**
    * Set if this group is external or not.
    *
    * @param val whether to set the value to 'true' or 'false'
    */
   void setExternal(boolean val);

}// Group
