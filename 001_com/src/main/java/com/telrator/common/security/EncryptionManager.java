package com.telrator.common.security;

import com.telrator.common.config.NewConfig;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts the secrets the server stores (passwords in the repository and settings) with the
 * server's AES key, and decrypts the passwords clients send. The key is made on first use and
 * kept in conf/server/encryption.key under the server's configuration install directory; before
 * the settings are loaded it lives only as long as the process. Encrypted text is Base64 of a 12 byte IV
 * followed by the AES/GCM cipher text.
 */
public class EncryptionManager {

  static final String KEY_FILE = "conf/server/encryption.key";
  private static final int IV_LENGTH = 12;

  private static SecretKey serverKey;
  private static SecretKey transientKey;
  private static final SecureRandom random = new SecureRandom();

  private EncryptionManager() {
  }

  public static String encrypt(String clearText) throws CompositeSecurityException {
    if (clearText == null)
      return null;
    try {
      return Base64.getEncoder().encodeToString(encrypt(getServerKey(), clearText.getBytes(StandardCharsets.UTF_8)));
    } catch (GeneralSecurityException e) {
      throw new CompositeSecurityException(1900708, new Object[] {}, e);
    }
  }

  public static String decrypt(String encryptedText) throws CompositeSecurityException {
    if (encryptedText == null)
      return null;
    SecretKey key = getServerKey();
    try {
      return decrypt(key, encryptedText);
    } catch (CompositeSecurityException e) {
      SecretKey fallback;
      synchronized (EncryptionManager.class) {
        fallback = transientKey;
      }
      if (fallback == null || fallback == key)
        throw e;
      return decrypt(fallback, encryptedText);
    }
  }

  /**
   * Decrypts a password a client sent: the session key is an AES key encrypted with the server's
   * public key, and the password is encrypted with that session key.
   */
  public static String decrypt(String encryptedText, String sessionKey, Key privateKey) throws CompositeSecurityException {
    if (encryptedText == null)
      return null;
    try {
      Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
      rsa.init(Cipher.DECRYPT_MODE, privateKey);
      byte[] keyBytes = rsa.doFinal(Base64.getDecoder().decode(sessionKey));
      return decrypt(new SecretKeySpec(keyBytes, "AES"), encryptedText);
    } catch (GeneralSecurityException | IllegalArgumentException e) {
      throw new CompositeSecurityException(1900708, new Object[] {}, e);
    }
  }

  /** Reads a password as clients of protocol 1.3 and before send it: Base64 of its UTF-8 bytes. */
  public static String clientDecrypt(String encodedText) throws CompositeSecurityException {
    if (encodedText == null)
      return null;
    try {
      return new String(Base64.getDecoder().decode(encodedText), StandardCharsets.UTF_8);
    } catch (IllegalArgumentException e) {
      throw new CompositeSecurityException(1900708, new Object[] {}, e);
    }
  }

  private static String decrypt(SecretKey key, String encryptedText) throws CompositeSecurityException {
    try {
      byte[] data = Base64.getDecoder().decode(encryptedText);
      if (data.length <= IV_LENGTH)
        throw new GeneralSecurityException("encrypted text too short");
      Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
      cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, data, 0, IV_LENGTH));
      return new String(cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH), StandardCharsets.UTF_8);
    } catch (GeneralSecurityException | IllegalArgumentException e) {
      throw new CompositeSecurityException(1900708, new Object[] {}, e);
    }
  }

  private static byte[] encrypt(SecretKey key, byte[] clear) throws GeneralSecurityException {
    byte[] iv = new byte[IV_LENGTH];
    random.nextBytes(iv);
    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
    cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(128, iv));
    byte[] sealed = cipher.doFinal(clear);
    byte[] out = Arrays.copyOf(iv, IV_LENGTH + sealed.length);
    System.arraycopy(sealed, 0, out, IV_LENGTH, sealed.length);
    return out;
  }

  private static synchronized SecretKey getServerKey() throws CompositeSecurityException {
    if (serverKey != null)
      return serverKey;
    String confDir;
    try {
      confDir = NewConfig.getString(NewConfig.CONF_DIR);
    } catch (IllegalArgumentException e) {
      confDir = null; // the settings are not loaded
    }
    try {
      if (confDir == null) {
        if (transientKey == null)
          transientKey = newKey();
        return transientKey;
      }
      File file = new File(confDir, KEY_FILE);
      if (file.isFile()) {
        serverKey = new SecretKeySpec(Base64.getDecoder().decode(new String(Files.readAllBytes(file.toPath()),
            StandardCharsets.US_ASCII).trim()), "AES");
      } else {
        serverKey = newKey();
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), Base64.getEncoder().encode(serverKey.getEncoded()));
      }
    } catch (Exception e) {
      throw new CompositeSecurityException(1900708, new Object[] {}, e);
    }
    return serverKey;
  }

  private static SecretKey newKey() throws GeneralSecurityException {
    KeyGenerator gen = KeyGenerator.getInstance("AES");
    gen.init(128, random);
    return gen.generateKey();
  }
}
