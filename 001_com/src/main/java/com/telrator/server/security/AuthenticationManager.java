package com.telrator.server.security;

import com.telrator.common.security.CompositeSecurityException;
import com.telrator.common.services.Provided;
import com.telrator.common.services.SingletonProvider;
import com.telrator.server.repository.RepositoryConnection;
import com.telrator.server.repository.User;
import com.telrator.server.security.authenticator.AuthIdentity;

import java.util.Map;

import javax.security.auth.Subject;

/**
 * Authentication entry points. Every overload returns the authenticated User or reports failure by
 * throwing CompositeSecurityException.
 */
public interface AuthenticationManager extends Provided {

    /**
     * Shared instance, backed by DefaultAuthenticationManager.getInstance(). Callers get the
     * implementation through this field.
     */
    static final SingletonProvider<AuthenticationManager> Provider =
            new SingletonProvider(AuthenticationManager.class, DefaultAuthenticationManager.getInstance());


    // Authenticates the given login name and password against the given domain.
    //
    User authenticate(final RepositoryConnection connection, final String name, final String dom, final String pwd)
            throws CompositeSecurityException;

    /**
     * Perform a platform centric Authentication.
     *
     * @param connection
     * @param login username
     * @param domain
     * @param password
     * @param props (optional) additional properties to attach to the authenticated user.
     * @param ident (optional) subject to associate with the login context.
     * @return the authenticated user
     * @throws CompositeSecurityException
     */
    public User authenticate(final RepositoryConnection connection, final String login, final String domain, final String password,
                             final Map<String, ?> props, final Subject ident)
            throws CompositeSecurityException;

    // Perform a platform centric authentication of the given identity.
    //
    public User authenticate(final RepositoryConnection connection, final AuthIdentity identity,
                             final Map props)
            throws CompositeSecurityException;

    /**
     * Perform a platform centric Authentication.
     * The provided resource must be an existing user resource.
     *
     * @param connection
     * @param resource
     * @param ident optional subject to associate with the login context
     * @param props optional list of properties to forward to the authenticator
     * @return the authenticated user
     * @throws CompositeSecurityException
     */
    User authenticate(final RepositoryConnection connection, final User resource, Subject ident,
                      final Map props)
            throws CompositeSecurityException;

    /**
     * Perform a platform centric DIGEST authentication.
     *
     * @param connection
     * @param userName, the user attempting to authenticate
     * @param realm, the specified realm
     * @param nonce, the nonce we expect to see in the digest
     * @param clientResponse, the response to the challenge
     * @param properties, a set of properties used to initialize the authenticators
     *
     * @return the authorized user
     *
     * @throws CompositeSecurityException
     */
    public User authenticateDigest(final RepositoryConnection connection, final String userName, final String realm,
                                   final String nonce, final String clientResponse, final Map<String, ?> properties)
            throws CompositeSecurityException;

    /**
     * Perform a platform centric DIGEST authentication.
     *
     * @param connection
     * @param userName, the user attempting to authenticate
     * @param realm, the specified realm
     * @param nonce, the nonce we expect to see in the digest
     * @param clientResponse, the response to the challenge
     *
     * @return the authorized user
     *
     * @throws CompositeSecurityException
     */
    public User authenticateDigest(final RepositoryConnection connection, final String userName, final String realm,
                                   final String nonce, final String clientResponse)
            throws CompositeSecurityException;

    /**
     * Perform a platform centric HTTP DIGEST authentication.
     *
     * @param connection
     * @param digest, a Map containing all the info relating to the Digest exchange
     * @param properties, a set of properties used to initialize the authenticators
     *
     * @return the authorized user
     *
     * @throws CompositeSecurityException
     */
    public User authenticateHttpDigest(final RepositoryConnection connection, final Map<String, String> digest,
                                       final Map<String, ?> properties)
            throws CompositeSecurityException;

}
