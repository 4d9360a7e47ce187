/*
 * Declares the operations on authentication domains, their users, groups and memberships. Callers
 * reach a single shared implementation through Provider, as DefaultAuthenticationManager does for
 * its password check. Every method that can fail throws CompositeSecurityException.
 */
package com.telrator.server.security;

import com.telrator.common.api.AttributeList;
import com.telrator.common.security.CompositeSecurityException;
import com.telrator.common.security.EncryptedString;
import com.telrator.common.services.Provided;
import com.telrator.common.services.SingletonProvider;
import com.telrator.server.repository.Domain;
import com.telrator.server.repository.Group;
import com.telrator.server.repository.RepositoryConnection;
import com.telrator.server.repository.User;

import java.util.List;

/**
 * Manages the authentication domains, their types, users and groups. DefaultDomainManager.init()
 * registers the implementation with Provider.
 */
public interface DomainManager extends Provided {

    /**
     * As an interface field it is implicitly public static final, so every caller shares this one
     * provider.
     */
    SingletonProvider<DomainManager> Provider = new SingletonProvider<DomainManager>(DomainManager.class);

    /**
     * The password arrives in clear text; DefaultAuthenticationManager treats a thrown
     * CompositeSecurityException as a failed login to log and count, and a returned user as the
     * one to accept.
     */
    User authenticate(RepositoryConnection repoConn, Domain domain, String userName, String clearPassword) throws CompositeSecurityException;
    User loadExternalUser(RepositoryConnection repoConn, Domain domain, String userName) throws CompositeSecurityException;
    void addUserToGroup(RepositoryConnection repoConn, User user, Group group, boolean generateEvents) throws CompositeSecurityException;
    AttributeList getDomainAttributes(Domain domain) throws CompositeSecurityException;
    DomainType getDomainType(String domainTypeName) throws CompositeSecurityException;
    /**
     * The List results and parameters here are raw, so the compiler checks no element types;
     * callers and the implementation must agree on what the lists hold.
     */
    List getDomainTypes();
    List getExternalGroupNames(Domain domain) throws CompositeSecurityException;
    List getExternalUserNames(Domain domain) throws CompositeSecurityException;
    List getExternalUserGroupNames(Domain domain, String userName) throws CompositeSecurityException;
    void removeUserFromGroup(RepositoryConnection repoConn, Group group, User user, boolean generateEvents) throws CompositeSecurityException;
    void setLocallyDefinedGroups(RepositoryConnection repoConn, Domain domain, List groupNames) throws CompositeSecurityException;
    /**
     * Overloaded: this form also takes a Group, the next form omits it.
     */
    void synchronizeExternalDomainUsers(RepositoryConnection repoConn, Domain domain, boolean generateEvents, Group group) throws CompositeSecurityException;
    void synchronizeExternalDomainUsers(RepositoryConnection repoConn, Domain domain, boolean generateEvents) throws CompositeSecurityException;
    /**
     * Takes a User where the user-synchronizing methods take a Group.
     */
    void synchronizeExternalDomainGroups(RepositoryConnection repoConn, Domain domain, boolean generateEvents, User user) throws CompositeSecurityException;
    void addUsersToGroup(RepositoryConnection repoConn, List memberReferences, Group group, boolean generateEvents) throws CompositeSecurityException;
    void addUserToGroups(RepositoryConnection repoConn, User user, List memberships, boolean generateEvents) throws CompositeSecurityException;
    /**
     * Both passwords are plain strings here, while createUser takes an EncryptedString.
     */
    void changeUserPassword(RepositoryConnection repoConn, User user, String oldPassword, String newPassword, boolean generateEvents) throws CompositeSecurityException;
    /**
     * Returns the new Domain; the attributes come as an AttributeList, the same type
     * getDomainAttributes returns.
     */
    Domain createExternalDomain(RepositoryConnection repoConn, String domainName, String domainTypeName, String annotation, AttributeList attributes, boolean generateEvents, boolean enableTestConnection) throws CompositeSecurityException;
    Group createGroup(RepositoryConnection repoConn, Domain domain, String groupName, int explicitRights, String annotation, boolean generateEvents, boolean enableTestConnection) throws CompositeSecurityException;
    User createUser(RepositoryConnection repoConn, Domain domain, String userName, EncryptedString password, int explicitRights, String annotation, boolean generateEvents, boolean enableTestConnection) throws CompositeSecurityException;
    void deleteDomain(RepositoryConnection repoConn, Domain domain, boolean generateEvents) throws CompositeSecurityException;
    /**
     * deleteGroup and deleteUser take an enableSync flag in addition to generateEvents.
     */
    void deleteGroup(RepositoryConnection repoConn, Group group, boolean generateEvents, boolean enableSync) throws CompositeSecurityException;
    void deleteUser(RepositoryConnection repoConn, User user, boolean generateEvents, boolean enableSync) throws CompositeSecurityException;
    void removeUsersFromGroup(RepositoryConnection repoConn, List memberReferences, Group group, boolean generateEvents) throws CompositeSecurityException;
    void removeUserFromGroups(RepositoryConnection repoConn, User user, List memberships, boolean generateEvents) throws CompositeSecurityException;
    void synchronizeExternalDomain(RepositoryConnection repoConn, Domain domain, boolean generateEvents) throws CompositeSecurityException;
    void updateDomain(RepositoryConnection repoConn, Domain domain, AttributeList attributes, boolean generateEvents, boolean enableTestConnection) throws CompositeSecurityException;
    /**
     * Takes a list of member references, as addUsersToGroup and removeUsersFromGroup do.
     */
    void updateGroupUsers(RepositoryConnection repoConn, Group group, List memberReferences, boolean generateEvents) throws CompositeSecurityException;
    void updateUserGroups(RepositoryConnection repoConn, User user, List membershipReferences, boolean generateEvents) throws CompositeSecurityException;
}
