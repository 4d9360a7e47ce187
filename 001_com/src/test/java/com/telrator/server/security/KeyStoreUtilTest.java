/*
 * Checks that filterKeystoreByAlias keeps only the requested alias, using an in-memory PKCS12
 * store that holds three AES secret keys named a, b and c.
 */
package com.telrator.server.security;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.security.KeyStore;
import java.util.Collections;
import java.util.List;

import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;

public class KeyStoreUtilTest {

  @Test
  public void keyAliasFilterKeepsOnlyThatAlias() throws Exception {
    KeyStore ks = KeyStore.getInstance("PKCS12");
    // Loading with a null stream and password creates an empty store; setEntry refuses a store
    // that was never loaded.
    ks.load(null, null);
    for (String alias : new String[]{"a", "b", "c"}) {
      ks.setEntry(alias, new KeyStore.SecretKeyEntry(new SecretKeySpec(new byte[16], "AES")),
          new KeyStore.PasswordProtection("pw".toCharArray()));
    }
    assertEquals(List.of("b"), Collections.list(KeyStoreUtil.filterKeystoreByAlias(ks, "b").aliases()));
  }
}
