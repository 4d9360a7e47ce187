/*
 * Checks that LdapUrl splits an LDAP URL into protocol, host, port, DN, attributes, search scope
 * and filter, and fills defaults when the parts after the host are absent. It also checks that a
 * non-LDAP scheme, a non-numeric port and an unknown scope each raise DataSourceException.
 */
package com.telrator.cdms.datasource.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.telrator.cdms.datasource.DataSourceException;

import javax.naming.directory.SearchControls;

import org.junit.jupiter.api.Test;

public class LdapUrlTest {

  @Test
  public void readsEveryPartOfTheUrl() throws Exception {
    // The parts after the DN are split on "?". The empty item in "cn,,mail" is dropped, "one" maps
    // to one-level scope, and the filter keeps its own "?" because it is the last part.
    LdapUrl u = new LdapUrl("ldaps://dir.example.com:636/ou=people,dc=example?cn,,mail?one?(uid=a?b)");
    assertEquals("ldaps", u.getProtocol());
    assertEquals("dir.example.com", u.getHost());
    assertEquals(636, u.getPort());
    assertEquals("ou=people,dc=example", u.getDN());
    assertArrayEquals(new String[] {"cn", "mail"}, u.getAttributeArray());
    assertEquals(SearchControls.ONELEVEL_SCOPE, u.getScope());
    assertEquals("(uid=a?b)", u.getFilter());

    // With no path, the DN is empty, the attributes are null and the scope falls back to subtree.
    u = new LdapUrl("ldap://dir.example.com");
    assertEquals(LdapUrl.DEFAULT_PORT, u.getPort());
    assertEquals("", u.getDN());
    assertNull(u.getAttributeArray());
    assertEquals(SearchControls.SUBTREE_SCOPE, u.getScope());
    assertEquals(LdapUrl.DEFAULT_FILTER, u.getFilter());
  }

  @Test
  public void rejectsWrongProtocolPortAndScope() {
    assertThrows(DataSourceException.class, () -> new LdapUrl("http://dir.example.com/o=x"));
    assertThrows(DataSourceException.class, () -> new LdapUrl("ldap://dir.example.com:port/o=x"));
    // "deep" is not a known scope name.
    assertThrows(DataSourceException.class, () -> new LdapUrl("ldap://dir.example.com/o=x?cn?deep"));
  }
}
