package com.telrator.server.wsapi.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

public class HttpBasicAuthTokenParserTest {

  @Test
  public void parsesUserDomainOptionsAndPassword() throws Exception {
    WsapiCredential c = HttpBasicAuthTokenParser.parse("admin@composite?sessionToken=s1&licenseToken=l2:pa:s@s");
    assertEquals("admin", c.getUser());
    assertEquals("composite", c.getDomain());
    assertEquals("s1", c.getSessionToken());
    assertEquals("l2", c.getLicenseToken());
    assertEquals("pa:s@s", c.getPassword());
  }

  @Test
  public void escapedUserAndMissingParts() throws Exception {
    WsapiCredential c = HttpBasicAuthTokenParser.parse("j&amp;d:");
    assertEquals("j&d", c.getUser());
    assertNull(c.getDomain());
    assertNull(c.getPassword());

    c = HttpBasicAuthTokenParser.parse(":secret");
    assertNull(c.getUser());
    assertEquals("secret", c.getPassword());
  }
}
