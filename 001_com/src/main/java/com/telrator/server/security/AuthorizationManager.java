package com.telrator.server.security;

import com.telrator.common.security.AuthorizationConstants;
import com.telrator.common.services.Provided;
import com.telrator.common.services.SingletonProvider;
import com.telrator.server.repository.Member;
import com.telrator.server.repository.Metadata;
import com.telrator.server.repository.RepositoryConnection;
import com.telrator.server.repository.Resource;

import java.util.List;

/**
 * Rights and privilege queries against the repository. Per the comment below, verify* methods
 * report a denial by throwing, while has* methods return false.
 */
public interface AuthorizationManager extends Provided, AuthorizationConstants
{
    static final SingletonProvider<AuthorizationManager> Provider =
            new SingletonProvider(AuthorizationManager.class, DefaultAuthorizationManager.getInstance());

    // CIS Permissions: throw exceptions or return boolean values!
    void verifyPermission(               RepositoryConnection connection, CisPermission cp, Resource... resources);
    /**
     * Boolean counterpart of verifyPermission. The resources are passed as varargs to the
     * CisPermission check.
     */
    boolean hasPermission(               RepositoryConnection connection, CisPermission cp, Resource... resources);

    // Check if a given right includes the current user's effective rights
    //
    boolean hasEffectiveRight(           int rightsMask);
    /**
     * Overloads with neither a Member nor a userId act on the current user's effective rights.
     */
    boolean hasEffectiveRight(           RepositoryConnection connection, int rightsMask);
    boolean hasEffectiveRight(           RepositoryConnection connection, int rightsMask, int responsibilities_id);
    /**
     * Checks the given member's rights instead of the current user's.
     */
    boolean hasEffectiveRight(           RepositoryConnection connection, Member member, int rightsMask);
    void    verifyEffectiveRight(        RepositoryConnection connection, int rightsMask);
    /**
     * AuthorizedMethodInvoker passes "ClassName.methodName" as the message text here.
     */
    void    verifyEffectiveRight(        RepositoryConnection connection, int rightsMask, String optionalErrorMessage);
    void    verifyEffectiveRight(        RepositoryConnection connection, int rightsMask, int responsibilities_id);
    int     getEffectiveRights(          RepositoryConnection connection);
    int     getEffectiveRights(          RepositoryConnection connection, int resourceId);
    int     getEffectiveRights(          RepositoryConnection connection, Member member);
    /**
     * Inherited rights are the part of the effective rights that comes from elsewhere rather than
     * being held directly.
     */
    int     getInheritedRights(          RepositoryConnection connection, int userId);
    int     getInheritedRights(          RepositoryConnection connection);
    int     getInheritedRights(          RepositoryConnection connection, Member member);
    int     getInheritedRightsInternal(  RepositoryConnection connection, Member member);

    // Check if a given privilege includes the current user's effective table or view privilege
    //
    boolean hasEffectiveResourcePrivilege(RepositoryConnection connection, int resourceId, int privilege);
    /**
     * The userId and Member overloads evaluate that user or member instead of the current one.
     */
    boolean hasEffectiveResourcePrivilege(RepositoryConnection connection, int userId, int resourceId, int privilege);
    boolean hasEffectiveResourcePrivilege(RepositoryConnection connection, int resourceId, Member member, int privilege);
    boolean hasEffectiveResourcePrivilege(RepositoryConnection connection, Metadata metadata, int userId, int privilege);
    boolean hasEffectiveResourcePrivilege(RepositoryConnection connection, Metadata metadata, int privilege);

    // Check if a given privilege includes the current user's effective table or view column privilege
    //
    boolean hasEffectiveColumnPrivilege(RepositoryConnection connection, int resourceId, int columnId, int privilege);
    boolean hasEffectiveColumnPrivilege(RepositoryConnection connection, int userId, int resourceId, int columnId, int privilege);

    // Get a user's explicit privilege to an object
    //
    int getExplicitUserResourcePrivilege(RepositoryConnection connection, int userId, int resourceId);

    // Get a user's effective privilege to an object
    //
    int getEffectiveUserResourcePrivilege(RepositoryConnection connection, int userId, int resourceId);
    /**
     * Without a userId, the privilege is evaluated for the current user.
     */
    int getEffectiveUserResourcePrivilege(RepositoryConnection connection, int resourceId);
    int getEffectiveUserResourcePrivilege(RepositoryConnection connection, int userId, int resourceId, Member member);
    int getEffectiveUserResourcePrivilege(RepositoryConnection connection, int resourceId, Member member);

    // Get a user's inherited privilege to an object
    //
    int getInheritedUserResourcePrivilege(RepositoryConnection connection, int userId, int resourceId);
    /**
     * Same split as the effective-privilege overloads: an optional userId or Member selects whose
     * privilege is read.
     */
    int getInheritedUserResourcePrivilege(RepositoryConnection connection, int resourceId);
    int getInheritedUserResourcePrivilege(RepositoryConnection connection, int resourceId, Member member);

    // Get a user's explicit privilege to an object's column
    // pass TABLE_COLUMN_ID for a table privilege
    //
    int getExplicitUserColumnOrTablePrivilege(RepositoryConnection connection, int userId, int resourceId, int columnId);

    // Get a user's effective privilege to an object's column
    // pass TABLE_COLUMN_ID for a table privilege
    //
    int getEffectiveUserColumnPrivilege(RepositoryConnection connection, int userId, int resourceId, int columnId);
    /**
     * Column lookups follow the rule above: pass TABLE_COLUMN_ID as columnId for the table-level
     * privilege.
     */
    int getEffectiveUserColumnPrivilege(RepositoryConnection connection, int resourceId, int columnId);
    int getEffectiveUserColumnPrivilege(RepositoryConnection connection, int resourceId, int columnId, Member member);
    int getEffectiveUserColumnPrivilege(RepositoryConnection connection, int userId, int resourceId, int columnId, Member member);

    // Get a user's inherited privilege to an object's column
    // pass TABLE_COLUMN_ID for a table privilege
    //
    int getInheritedUserColumnPrivilege(RepositoryConnection connection, int userId, int resourceId, int columnId);
    /**
     * Inherited column privilege, with the same TABLE_COLUMN_ID rule for the table level.
     */
    int getInheritedUserColumnPrivilege(RepositoryConnection connection, int resourceId, int columnId);
    int getInheritedUserColumnPrivilege(RepositoryConnection connection, int resourceId, int columnId, Member member);

    // Retrieves the resource_browse_explicit_data that pertains to the passed-in
    // resourceId.
    //
    List getExplicitResourcePrivileges(RepositoryConnection connection, int resourceId);

    // Retrieves the resource_browse_column_priv_data that pertains to the passed-in
    // resourceId and passed-in column Id.
    // Pass TABLE_COLUMN_ID for a table privilege
    //
    List getExplicitColumnOrTablePrivileges(RepositoryConnection connection, int resourceId, int columnId);

    // Retrieves the resource_browse_column_priv_data that pertains to the passed-in
    // resourceId and passed-in column Id.  This is essentially the same as above with
    // the column fixed to a == (equals) instead of a >=.
    // Pass TABLE_COLUMN_ID for a table privilege
    //
    List getExplicitColumnPrivileges(RepositoryConnection connection, int resourceId, int columnId);

    // is used to (re)set a single explicit privilege for a given user/role
    //
    boolean setExplicitPrivilege(RepositoryConnection connection, int userId, int resourceId, int privilege);
    /**
     * Bulk form that sets one privilege value for a single user across every listed resource id.
     */
    void    setExplicitPrivilege(RepositoryConnection connection, int userId, int[] resourceIds, int privilege);
    /**
     * Bulk form over several users and resources with one privilege value.
     */
    void    setExplicitPrivilege(RepositoryConnection connection, int[] user_ids, int[] resourceIds, int privilege);

    // used to clean up the table of all things related to a given resource
    //
    boolean clearAllExplicitPrivileges(RepositoryConnection connection, int resourceId);

    // is used to (re)set a single explicit column privilege for a given user/role
    //
    boolean setExplicitColumnPrivilege(RepositoryConnection connection, int resourceId, int column_id, int privilege, int userId);

    // used to clean up the table of all things related to a given column.
    //
    boolean clearExplicitColumnPrivileges(RepositoryConnection connection, int resourceId);
}
