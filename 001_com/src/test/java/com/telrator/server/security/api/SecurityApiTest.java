/*
 * Checks that runLoginModules, given a sequence of one passing and one failing JAAS login module,
 * puts no CisGroupPrincipal in the subject, not even for the group the passing module names.
 * Repository objects are dynamic proxies that answer by method name from fixed maps. Before the
 * call, the SecurityConfiguration for that connection gets an enabled bundle, PAM enabled and the
 * two-module sequence.
 */
package com.telrator.server.security.api;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.telrator.server.repository.Domain;
import com.telrator.server.repository.Group;
import com.telrator.server.repository.RepositoryConnection;
import com.telrator.server.repository.User;
import com.telrator.server.security.CisGroupPrincipal;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.security.auth.Subject;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.login.FailedLoginException;
import javax.security.auth.login.LoginException;
import javax.security.auth.spi.LoginModule;

import org.junit.jupiter.api.Test;

public class SecurityApiTest {

  /**
   * Succeeds at every phase and keeps no state; Failing changes only login, which throws
   * FailedLoginException.
   */
  public static class Passing implements LoginModule {
    public void initialize(Subject s, CallbackHandler h, Map<String, ?> state, Map<String, ?> options) {}
    public boolean login() throws LoginException { return true; }
    public boolean commit() { return true; }
    public boolean abort() { return true; }
    public boolean logout() { return true; }
  }

  public static class Failing extends Passing {
    @Override
    public boolean login() throws LoginException { throw new FailedLoginException("refused"); }
  }

  @SuppressWarnings("unchecked")
  private static <T> T proxy(Class<T> type, Map<String, Object> answers) {
    // Every call answers the map's value for the method's name, or null if the map has no such
    // name, whatever the arguments; an unmapped method with a primitive result would throw
    // NullPointerException.
    return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class[] {type}, (p, m, a) -> answers.get(m.getName()));
  }

  /** With known users let in, a sequence that fails grants none of its modules' groups, not even those of modules that passed. */
  @Test
  public void failedSequenceGrantsNoModuleGroups() throws Exception {
    Domain composite = proxy(Domain.class, Map.of("getName", "composite"));
    Group group = proxy(Group.class, Map.of("getId", 7, "getName", "g", "getDomain", composite));
    // getDomain gives, for any name, a composite domain whose getGroup yields group g with id 7.
    RepositoryConnection conn = proxy(RepositoryConnection.class,
        Map.of("getDomain", proxy(Domain.class, Map.of("getName", "composite", "getGroup", group))));
    SecurityConfiguration sc = SecurityConfiguration.getInstance(conn);
    sc.addBundle(new SecurityBundleInfo("b", "/security/b").setEnabled(true)).setPAMEnablement(true);
    LoginModuleInfo passing = new LoginModuleInfo("b", Passing.class, new Properties()).setGroup("g");
    LoginModuleInfo failing = new LoginModuleInfo("b", Failing.class, new Properties());
    passing.setIsEnabled(true);
    failing.setIsEnabled(true);
    // The passing module comes first in the sequence and the failing one second.
    sc.setLoginSequence(List.of(passing, failing));

    Subject subject = new Subject();
    SecurityApi.runLoginModules(conn, proxy(User.class, Map.of("getId", 3, "getName", "u")), null, "pw", subject);
    assertEquals(0, subject.getPrincipals(CisGroupPrincipal.class).size());
  }
}
