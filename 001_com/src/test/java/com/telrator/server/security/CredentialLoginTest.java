/*
 * Checks how credential, HTTP Basic and HTTP Digest logins look up domains and report failure,
 * against a repository connection built from dynamic proxies that knows one domain, composite,
 * with no users in it. The connection's handler appends every name passed to getDomain to
 * domainsAsked, so the tests check both the outcome and exactly which lookups ran, in order. JUnit
 * creates a new instance for each test method, so the list starts empty in each test but collects
 * the lookups of every context that test builds.
 */
package com.telrator.server.security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.telrator.common.security.CompositeSecurityException;
import com.telrator.server.repository.Domain;
import com.telrator.server.repository.RepositoryConnection;
import com.telrator.server.security.authenticator.AuthenticatorContext;
import com.telrator.server.security.authenticator.CredentialAuthenticator;
import com.telrator.server.security.authenticator.token.HttpBasicAuthenticator;
import com.telrator.server.security.authenticator.token.HttpDigestAuthenticator;

import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

public class CredentialLoginTest {

  @BeforeAll
  public static void registerDomainManager() {
    // as RepositoryModule does through DefaultDomainManager.init()
    DomainManager.Provider.register(DefaultDomainManager.getInstance());
  }

  private final List<Object> domainsAsked = new ArrayList<>();

  // A repository holding only the composite domain (category 1), which has no users.
  private AuthenticatorContext context() {
    // The handler answers getDomainTypeCategory with the short 1, getName with composite and null
    // for everything else; a null returned for any other method with a primitive result would
    // throw NullPointerException.
    Domain composite = (Domain) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[]{Domain.class},
        (p, m, a) -> m.getName().equals("getDomainTypeCategory") ? (Object) (short) 1
            : m.getName().equals("getName") ? "composite" : null);
    RepositoryConnection conn = (RepositoryConnection) Proxy.newProxyInstance(getClass().getClassLoader(),
        new Class[]{RepositoryConnection.class}, (p, m, a) -> {
          if (m.getName().equals("getDomain")) {
            domainsAsked.add(a[0]);
            // Only the exact name composite finds a domain; any other name, null included, gets
            // null.
            return "composite".equals(a[0]) ? composite : null;
          }
          return null;
        });
    AuthenticatorContext ctx = new AuthenticatorContext(false);
    ctx.setRepositoryConnection(conn);
    return ctx;
  }

  @Test
  public void loginLooksUpTheGivenDomainAndRefusesUnknownUsers() {
    CompositeSecurityException e = assertThrows(CompositeSecurityException.class,
        () -> new CredentialAuthenticator(context()).authenticate("bob", "composite", "pw"));
    assertEquals(1900202, e.getErrorCode());
    assertEquals(List.of("composite"), domainsAsked);

    // a null domain means composite
    e = assertThrows(CompositeSecurityException.class,
        () -> new CredentialAuthenticator(context()).authenticate("bob", null, "pw"));
    assertEquals(1900202, e.getErrorCode());

    e = assertThrows(CompositeSecurityException.class,
        () -> new CredentialAuthenticator(context()).authenticate("bob", "ldap1", "pw"));
    // ldap1 finds no domain, and the error code differs from the one for a missing user in a known
    // domain.
    assertEquals(1900203, e.getErrorCode());
    // The middle entry comes from the null-domain login, which looked the domain up under the name
    // composite.
    assertEquals(List.of("composite", "composite", "ldap1"), domainsAsked);
  }

  @Test
  public void httpBasicFailureIsRecordedNotThrown() throws Exception {
    AuthenticatorContext ctx = context();
    String token = Base64.getEncoder().encodeToString("bob:pw".getBytes(StandardCharsets.UTF_8));
    // Basic authentication reports failure through the context rather than by throwing, so a call
    // that returns normally still has to be checked through getErrorMessage.
    new HttpBasicAuthenticator(ctx, "Basic").authenticate(token);
    // A Basic user name with no domain part was looked up in composite, once.
    assertEquals(List.of("composite"), domainsAsked);
    assertNotNull(ctx.getErrorMessage());
    assertNull(ctx.getAuthToken());
    assertNull(ctx.getIdentity());
  }

  @Test
  public void httpDigestLooksUpTheNamedUserAndRefusesAuthInt() throws Exception {
    String header = "username=\"bob\", realm=\"r\", nonce=\"dcd98b\", uri=\"/a\", qop=%s, nc=00000001, "
        + "cnonce=\"0a4f\", response=\"6629fae4\"";
    AuthenticatorContext ctx = context();
    // With qop=auth the user is looked up in composite, where bob does not exist, so the login
    // fails.
    new HttpDigestAuthenticator(ctx, "Digest").authenticate(String.format(header, "auth"));
    assertNotNull(ctx.getErrorMessage());
    assertNull(ctx.getAuthToken());
    assertEquals(List.of("composite"), domainsAsked);

    // auth-int is refused before any lookup
    ctx = context();
    new HttpDigestAuthenticator(ctx, "Digest").authenticate(String.format(header, "\"auth,auth-int\""));
    assertEquals("Authentication with integrity protection is not supported", ctx.getErrorMessage());
    // domainsAsked still holds only the first case's lookup, which shows the second context asked
    // for no domain at all.
    assertEquals(List.of("composite"), domainsAsked);
  }
}
