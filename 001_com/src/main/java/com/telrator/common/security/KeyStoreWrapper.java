package com.telrator.common.security;

import java.security.KeyStore;

/**
 * A key store together with its type and (encrypted) password, as one value that can be
 * filled in place.
 */
public class KeyStoreWrapper {

  private KeyStore keyStore;
  private String type;
  private EncryptedString password;

  public KeyStoreWrapper(KeyStore keyStore, String type, EncryptedString password) {
    this.keyStore = keyStore;
    this.type = type;
    this.password = password;
  }

  /** Takes the key store, type and password of the other wrapper; null leaves all null. */
  public void copyFrom(KeyStoreWrapper other) {
    keyStore = other == null ? null : other.keyStore;
    type = other == null ? null : other.type;
    password = other == null ? null : other.password;
  }

  public KeyStore getKeyStore() {
    return keyStore;
  }

  public String getType() {
    return type;
  }

  public EncryptedString getPassword() {
    return password;
  }
}
