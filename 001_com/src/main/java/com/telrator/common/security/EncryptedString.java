package com.telrator.common.security;

import com.telrator.common.CompositeRuntimeException;
import com.telrator.common.Sizeof;

import java.util.IdentityHashMap;

/**
 * A secret held in its encrypted form (see EncryptionManager); the clear text is made on demand.
 * toString() gives the encrypted form, so the secret is not shown by accident.
 */
public class EncryptedString implements Sizeof {

  private final String encrypted;

  private EncryptedString(String encrypted) {
    this.encrypted = encrypted;
  }

  public static EncryptedString createFromEncryptedText(String encryptedText) {
    return encryptedText == null ? null : new EncryptedString(encryptedText);
  }

  public static EncryptedString createFromClearText(String clearText) {
    if (clearText == null)
      return null;
    try {
      return new EncryptedString(EncryptionManager.encrypt(clearText));
    } catch (CompositeSecurityException e) {
      throw new CompositeRuntimeException(e);
    }
  }

  /**
   * The value as an EncryptedString: an EncryptedString as it is, a text that decrypts with the
   * server key as encrypted text, any other text as clear text.
   */
  public static EncryptedString getEncryptedString(Object value) {
    if (value == null || value instanceof EncryptedString)
      return (EncryptedString) value;
    return getEncryptedString(value.toString());
  }

  public static EncryptedString getEncryptedString(String text) {
    if (text == null)
      return null;
    try {
      EncryptionManager.decrypt(text);
      return new EncryptedString(text);
    } catch (CompositeSecurityException e) {
      return createFromClearText(text);
    }
  }

  public String getEncrypted() {
    return encrypted;
  }

  public String getClearText() {
    try {
      return EncryptionManager.decrypt(encrypted);
    } catch (CompositeSecurityException e) {
      throw new CompositeRuntimeException(e);
    }
  }

  /** The length of the clear text. */
  public int length() {
    return getClearText().length();
  }

  public int sizeof(IdentityHashMap isVisited) {
    if (isVisited != null && isVisited.put(this, 1) != null)
      return 0;
    return 16 + 8 + 40 + 2 * encrypted.length();
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof EncryptedString && ((EncryptedString) o).getClearText().equals(getClearText());
  }

  @Override
  public int hashCode() {
    return getClearText().hashCode();
  }

  @Override
  public String toString() {
    return encrypted;
  }
}
