/*
 * Checks a login by clear password, WS-Security digest, HTTP digest, an established identity or an
 * already known user. Every successful path ends in accept, which checks the lockout state, runs
 * the login modules and fills the subject. Every credential failure goes through failed, which
 * logs a login-fail event and counts the failure against the user when one is known. The manager
 * holds no per-call state, so the single instance serves all callers.
 */
package com.telrator.server.security;

import com.telrator.common.logging.Logger;
import com.telrator.common.security.CompositeSecurityException;
import com.telrator.common.security.EncryptedString;
import com.telrator.server.repository.Domain;
import com.telrator.server.repository.Group;
import com.telrator.server.repository.RepositoryConnection;
import com.telrator.server.repository.User;
import com.telrator.server.security.api.SecurityApi;
import com.telrator.server.security.authenticator.AuthIdentity;
import com.telrator.server.security.services.AuthenticationLockoutService;
import com.telrator.server.services.event.ServerEvents;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Map;

import javax.security.auth.Subject;

/**
 * Authenticates users through the domain manager, and keeps the lockout state: a failure counts
 * against the user, a locked user is refused. An authenticated user passes the registered login
 * modules, and its principals (the user and its groups) are added to the subject given.
 */
public final class DefaultAuthenticationManager implements AuthenticationManager {

    /**
     * The logger is keyed to the AuthenticationManager interface, so its messages go under that
     * category rather than this class.
     */
    static final Logger logger = Logger.getLogger(AuthenticationManager.class);
    /**
     * Used when no domain name is given, and the only domain that the two digest paths look users
     * up in.
     */
    private static final String DEFAULT_DOMAIN = "composite";
    /**
     * Eagerly built; the private constructor means getInstance is the only way to reach it.
     */
    private static final DefaultAuthenticationManager instance = new DefaultAuthenticationManager();

    private DefaultAuthenticationManager() {
    }

    static DefaultAuthenticationManager getInstance() {
        return instance;
    }

    @Override
    public User authenticate(RepositoryConnection connection, String name, String dom, String pwd)
            throws CompositeSecurityException {
        // No properties and no subject: a failure event then logs null host, address and client
        // type, and no principals are added anywhere.
        return authenticate(connection, name, dom, pwd, null, null);
    }

    @Override
    public User authenticate(RepositoryConnection connection, String login, String domainName, String password,
                             Map<String, ?> props, Subject ident) throws CompositeSecurityException {
        // A null domain name falls back to DEFAULT_DOMAIN. An unknown domain fails before any user
        // lookup, and the error names the domainName as given, which may be null.
        Domain domain = connection.getDomain(domainName == null ? DEFAULT_DOMAIN : domainName);
        if (domain == null) {
            throw failed(null, login, domainName, props, new CompositeSecurityException(1900203, new Object[]{login, domainName}));
        }
        // Looked up before the password check so that a failed attempt can be counted against an
        // existing user; an unknown login gives null, and failed then only logs the event.
        User known = domain.getUser(login);
        User user;
        try {
            // The domain manager's provider does the actual password check; its exception is
            // passed on through failed with the domain's own name.
            user = DomainManager.Provider.getInstance().authenticate(connection, domain, login, password);
        } catch (CompositeSecurityException e) {
            throw failed(known, login, domain.getName(), props, e);
        }
        return accept(connection, user, props, ident);
    }

    @Override
    public User authenticate(RepositoryConnection connection, AuthIdentity identity, Map props)
            throws CompositeSecurityException {
        // A user already loaded into the identity wins; only otherwise is the user fetched by id.
        User user = identity.getUser() != null ? identity.getUser() : connection.getUser(identity.getUserId());
        if (user == null) {
            // The error carries the id as text and DEFAULT_DOMAIN; this path logs no failure event
            // and counts nothing toward a lockout.
            throw new CompositeSecurityException(1900202, new Object[]{String.valueOf(identity.getUserId()), DEFAULT_DOMAIN});
        }
        return accept(connection, user, props, identity.getSubject());
    }

    @Override
    public User authenticate(RepositoryConnection connection, User resource, Subject ident, Map props)
            throws CompositeSecurityException {
        // The caller supplies the user itself, so only the lockout check and the login modules
        // stand between it and success.
        return accept(connection, resource, props, ident);
    }

    /**
     * WS-Security digest: the digest must be Base64(SHA-1(nonce + created + password)), the nonce
     * given in Base64, the password the one the user has in the repository.
     */
    @Override
    public User authenticateDigest(RepositoryConnection connection, String userName, String passwordDigest,
                                   String nonce, String created, Map<String, ?> properties)
            throws CompositeSecurityException {
        // storedUser throws, after logging the failure, when the name is null or not a user of
        // DEFAULT_DOMAIN.
        User user = storedUser(connection, userName, properties);
        try {
            MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
            // A null nonce or created value is left out of the hash, not hashed as empty: with
            // neither, the expected digest is Base64(SHA-1(password)).
            if (nonce != null) {
                // A malformed Base64 nonce throws IllegalArgumentException, which the generic
                // catch below turns into error 1900203.
                sha1.update(Base64.getDecoder().decode(nonce));
            }
            if (created != null) {
                sha1.update(created.getBytes(StandardCharsets.UTF_8));
            }
            // A user with no clear-text password is hashed with the empty string.
            sha1.update(clearPassword(user).getBytes(StandardCharsets.UTF_8));
            String expected = Base64.getEncoder().encodeToString(sha1.digest());
            // Exact, case-sensitive comparison of the Base64 text; a null passwordDigest never
            // matches.
            if (!expected.equals(passwordDigest)) {
                throw new CompositeSecurityException(1900203, new Object[]{userName, user.getDomain().getName()});
            }
        } catch (CompositeSecurityException e) {
            // The mismatch error thrown above lands here and is counted against the user under
            // DEFAULT_DOMAIN.
            throw failed(user, userName, DEFAULT_DOMAIN, properties, e);
        } catch (Exception e) {
            // Any other failure, such as a missing SHA-1 algorithm or a bad nonce, becomes 1900203
            // with the cause kept.
            throw failed(user, userName, DEFAULT_DOMAIN, properties, new CompositeSecurityException(1900203, new Object[]{userName, user.getDomain().getName()}, e));
        }
        // No subject is passed, so a digest login adds no principals.
        return accept(connection, user, properties, null);
    }

    @Override
    public User authenticateDigest(RepositoryConnection connection, String userName, String passwordDigest,
                                   String nonce, String created) throws CompositeSecurityException {
        return authenticateDigest(connection, userName, passwordDigest, nonce, created, null);
    }

    /**
     * HTTP digest (RFC 2617, without auth-int): the response must be
     * MD5(HA1:nonce[:nc:cnonce:qop]:HA2), where HA1 = MD5(username:realm:password) and
     * HA2 = MD5(method:uri), the method taken from the "Method" property.
     */
    @Override
    public User authenticateHttpDigest(RepositoryConnection connection, Map<String, String> digest,
                                       Map<String, ?> properties) throws CompositeSecurityException {
        // A null username makes storedUser fail with a null login.
        String userName = digest.get("username");
        User user = storedUser(connection, userName, properties);
        // A missing properties map or missing "Method" entry makes HA2 use GET.
        Object method = properties == null ? null : properties.get("Method");
        try {
            String ha1 = md5(userName + ":" + digest.get("realm") + ":" + clearPassword(user));
            String ha2 = md5((method == null ? "GET" : method) + ":" + digest.get("uri"));
            String qop = digest.get("qop");
            // String concatenation turns a missing map value into the text "null". With qop "auth"
            // the expected value is MD5(HA1:nonce:nc:cnonce:auth:HA2); without qop it is
            // MD5(HA1:nonce:HA2).
            String expected = qop == null
                ? md5(ha1 + ":" + digest.get("nonce") + ":" + ha2)
                : md5(ha1 + ":" + digest.get("nonce") + ":" + digest.get("nc") + ":" + digest.get("cnonce") + ":" + qop + ":" + ha2);
            // md5 yields lowercase hex, so the match ignores case to accept uppercase responses; a
            // null response never matches.
            if (!expected.equalsIgnoreCase(digest.get("response"))) {
                throw new CompositeSecurityException(1900203, new Object[]{userName, user.getDomain().getName()});
            }
        } catch (CompositeSecurityException e) {
            throw failed(user, userName, DEFAULT_DOMAIN, properties, e);
        } catch (Exception e) {
            throw failed(user, userName, DEFAULT_DOMAIN, properties, new CompositeSecurityException(1900203, new Object[]{userName, user.getDomain().getName()}, e));
        }
        return accept(connection, user, properties, null);
    }

    /** A user of the default domain whose password the repository holds. */
    private static User storedUser(RepositoryConnection connection, String userName, Map<String, ?> props)
            throws CompositeSecurityException {
        Domain domain = connection.getDomain(DEFAULT_DOMAIN);
        // Skipping the lookup for a null domain or name keeps both cases in the single not-found
        // error below.
        User user = (domain == null || userName == null) ? null : domain.getUser(userName);
        if (user == null) {
            // With no user known, failed logs the event but counts nothing toward a lockout.
            throw failed(null, userName, DEFAULT_DOMAIN, props, new CompositeSecurityException(1900202, new Object[]{userName, DEFAULT_DOMAIN}));
        }
        return user;
    }

    private static String clearPassword(User user) {
        EncryptedString password = user.getPassword();
        String clear = password == null ? null : password.getClearText();
        // Both a missing password and a missing clear text give "", so the digests are then
        // computed over an empty password.
        return clear == null ? "" : clear;
    }

    private static String md5(String text) throws Exception {
        // ISO-8859-1 encoding replaces characters outside Latin-1 with '?' before hashing.
        byte[] hash = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.ISO_8859_1));
        StringBuilder hex = new StringBuilder();
        for (byte b : hash) {
            // Two lowercase hex digits per byte, high nibble first; the & 0xf masks sign
            // extension, so byte -85 (0xAB) gives "ab". The 16-byte hash therefore yields 32
            // characters.
            hex.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
        }
        return hex.toString();
    }

    /**
     * Logs the failed login (with the "hostName", "ipAddress" and "clientType" of props) and counts
     * it against a known user; the error tells of a lockout it caused.
     */
    private static CompositeSecurityException failed(User user, String login, String domainName, Map<String, ?> props,
                                                     CompositeSecurityException e) {
        // Logged for every failure, including unknown users and unknown domains.
        ServerEvents.logLoginFailEvent(login, domainName, prop(props, "hostName"), prop(props, "ipAddress"),
                                       prop(props, "clientType"));
        if (user == null) {
            return e;
        }
        // The failure is counted before filtering, so the error can report a lockout that this
        // very failure caused.
        AuthenticationLockoutService.handleAuthFailure(user);
        Exception filtered = AuthenticationLockoutService.filterAuthenticationError(e, user);
        // The error is rewrapped only when the filter returned a different exception.
        return filtered == e ? e : new CompositeSecurityException(filtered);
    }

    private static String prop(Map<String, ?> props, String name) {
        Object value = props == null ? null : props.get(name);
        // Property values of any type are logged through toString; absent ones stay null.
        return value == null ? null : value.toString();
    }

    /**
     * Refuses a locked user; else runs the registered login modules for it and adds the user's
     * principals to the subject.
     */
    private static User accept(RepositoryConnection connection, User user, Map props, Subject ident) throws CompositeSecurityException {
        try {
            // The lockout check comes first, so a locked user never reaches the login modules,
            // even with correct credentials.
            AuthenticationLockoutService.verifyLockoutStatus(user, props);
        } catch (AuthenticationLockoutService.LockOutException e) {
            throw new CompositeSecurityException(e);
        }
        try {
            // Each module step may return a different user; the callback modules' result is what
            // the PAM sequence receives.
            user = CallbackUtil.runLoginModules(user, props);
            // the login sequence of the PAM settings
            user = SecurityApi.runLoginModules(connection, user, props, null);
        } catch (Exception e) {
            // Any module failure becomes 1900203, naming the user as it stood before the failing
            // step.
            throw new CompositeSecurityException(1900203, new Object[]{user.getName(), user.getDomain().getName()}, e);
        }
        // ident is null on the digest paths and on the three-argument password path, which skips
        // the principals.
        if (ident != null) {
            ident.getPrincipals().add(new CisUserPrincipal(user));
            if (user.getMemberGroups() != null) {
                // Each member group is cast to Group, so the collection must hold only Group
                // objects.
                for (Object group : user.getMemberGroups()) {
                    ident.getPrincipals().add(new CisGroupPrincipal((Group) group));
                }
            }
        }
        // The guard avoids building the message when debug output is off.
        if (logger.isDebug()) {
            logger.debug("Authenticated user '" + user.getName() + "' in domain '" + user.getDomain().getName() + "'");
        }
        return user;
    }
}
