package com.telrator.common.security;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.security.Key;
import java.security.KeyStore;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.security.interfaces.DSAKey;
import java.security.interfaces.ECKey;
import java.security.interfaces.RSAKey;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.security.auth.Subject;

/**
 * Loading, storing and inspecting key stores, and adding a user's certificates to them.
 */
public class KeyStoreUtil {

  /** The alias and size in bits of one key of a key store. */
  public static class KeyInformation {
    public final String alias;
    public final int keySize;

    KeyInformation(String alias, int keySize) {
      this.alias = alias;
      this.keySize = keySize;
    }
  }

  private static volatile boolean useStrongEncryptionMode;

  private KeyStoreUtil() {
  }

  /** True when the server runs with the strong key and trust stores. */
  public static boolean isUseStrongEncryptionMode() {
    return useStrongEncryptionMode;
  }

  public static void setUseStrongEncryptionMode(Boolean strong) {
    useStrongEncryptionMode = strong != null && strong.booleanValue();
  }

  public static KeyStore loadKeyStore(byte[] data, String type, String password) throws CompositeSecurityException {
    try {
      KeyStore ks = KeyStore.getInstance(type);
      ks.load(new ByteArrayInputStream(data), password == null ? null : password.toCharArray());
      return ks;
    } catch (Exception e) {
      throw new CompositeSecurityException(e);
    }
  }

  public static KeyStore loadKeyStore(File file, String type, String password) throws CompositeSecurityException {
    return loadKeyStore(readFile(file), type, password);
  }

  /** The bytes of the key store file, after checking that they load with the type and password. */
  public static byte[] loadKeyStoreBytes(File file, String type, String password) throws CompositeSecurityException {
    byte[] data = readFile(file);
    loadKeyStore(data, type, password);
    return data;
  }

  private static byte[] readFile(File file) throws CompositeSecurityException {
    try {
      return Files.readAllBytes(file.toPath());
    } catch (IOException e) {
      throw new CompositeSecurityException(e);
    }
  }

  public static byte[] storeKeyStore(KeyStore keyStore, String password) throws Exception {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    keyStore.store(out, password == null ? null : password.toCharArray());
    return out.toByteArray();
  }

  /**
   * The key store held in the map under dataKey (bytes), typeKey and passwdKey (encrypted
   * password); a wrapper without key store when the map holds none.
   */
  public static KeyStoreWrapper loadKeyStoreFromMap(Map map, String dataKey, String typeKey, String passwdKey)
      throws Exception {
    if (map == null || map.get(dataKey) == null)
      return new KeyStoreWrapper(null, null, null);
    String type = (String) map.get(typeKey);
    Object pw = map.get(passwdKey);
    EncryptedString password = pw instanceof EncryptedString ? (EncryptedString) pw
        : EncryptedString.getEncryptedString(pw);
    KeyStore ks = loadKeyStore((byte[]) map.get(dataKey), type, password == null ? null : password.getClearText());
    return new KeyStoreWrapper(ks, type, password);
  }

  public static Key getKey(KeyStore keyStore, String password, String alias)
      throws java.security.KeyStoreException, java.security.NoSuchAlgorithmException, java.security.UnrecoverableKeyException {
    return keyStore.getKey(alias, password == null ? null : password.toCharArray());
  }

  public static boolean isAliasInKeyStore(KeyStore keyStore, String password, String alias) throws Exception {
    return alias != null && keyStore.containsAlias(alias);
  }

  /** The keys of the key store with their sizes in bits. */
  public static List<KeyInformation> getKeys(KeyStore keyStore, String password)
      throws java.security.KeyStoreException, java.security.NoSuchAlgorithmException, java.security.UnrecoverableKeyException {
    List<KeyInformation> keys = new ArrayList<KeyInformation>();
    for (String alias : Collections.list(keyStore.aliases())) {
      if (!keyStore.isKeyEntry(alias))
        continue;
      Certificate cert = keyStore.getCertificate(alias);
      Key key = cert != null ? cert.getPublicKey() : getKey(keyStore, password, alias);
      keys.add(new KeyInformation(alias, keySize(key)));
    }
    return keys;
  }

  private static int keySize(Key key) {
    if (key instanceof RSAKey)
      return ((RSAKey) key).getModulus().bitLength();
    if (key instanceof DSAKey)
      return ((DSAKey) key).getParams().getP().bitLength();
    if (key instanceof ECKey)
      return ((ECKey) key).getParams().getCurve().getField().getFieldSize();
    byte[] encoded = key == null ? null : key.getEncoded();
    return encoded == null ? 0 : encoded.length * 8;
  }

  /** The aliases of the key store with the kind and size of each entry, one a line. */
  public static String printKeyStore(KeyStore keyStore, String password) throws Exception {
    StringBuilder sb = new StringBuilder("Key store (" + keyStore.getType() + "):\n");
    for (KeyInformation info : getKeys(keyStore, password))
      sb.append("  key ").append(info.alias).append(" (").append(info.keySize).append(" bits)\n");
    for (String alias : Collections.list(keyStore.aliases()))
      if (keyStore.isCertificateEntry(alias))
        sb.append("  certificate ").append(alias).append(describe(keyStore.getCertificate(alias))).append('\n');
    return sb.toString();
  }

  /** The trusted certificates of the trust store, one a line. */
  public static String printTrustStore(KeyStore trustStore) throws Exception {
    StringBuilder sb = new StringBuilder("Trust store (" + trustStore.getType() + "):\n");
    for (String alias : Collections.list(trustStore.aliases()))
      sb.append("  ").append(alias).append(describe(trustStore.getCertificate(alias))).append('\n');
    return sb.toString();
  }

  private static String describe(Certificate cert) {
    return cert instanceof X509Certificate ? ": " + ((X509Certificate) cert).getSubjectX500Principal().getName() : "";
  }

  /**
   * Adds the user's keys (KeyStore.PrivateKeyEntry private credentials of the subject) to the key
   * store, protected by its password.
   */
  public static void augmentKeystoreCerts(KeyStoreWrapper ksw, Subject subject) throws Exception {
    if (subject == null || ksw.getKeyStore() == null)
      return;
    char[] pw = ksw.getPassword() == null ? null : ksw.getPassword().getClearText().toCharArray();
    int n = 0;
    for (KeyStore.PrivateKeyEntry entry : subject.getPrivateCredentials(KeyStore.PrivateKeyEntry.class))
      ksw.getKeyStore().setEntry("subject-key-" + (n++), entry, new KeyStore.PasswordProtection(pw));
  }

  /** Adds the user's certificates (X509Certificate public credentials) as trusted ones. */
  public static void augmentTruststoreCerts(KeyStore trustStore, Subject subject) throws Exception {
    if (subject == null)
      return;
    for (X509Certificate cert : subject.getPublicCredentials(X509Certificate.class))
      addTrusted(trustStore, cert);
  }

  /** Adds the certificates of the key store (those of its keys too) as trusted ones. */
  public static void augmentTruststoreCerts(KeyStore trustStore, KeyStore keyStore) throws Exception {
    if (keyStore == null)
      return;
    for (String alias : Collections.list(keyStore.aliases())) {
      Certificate[] chain = keyStore.getCertificateChain(alias);
      if (chain != null) {
        for (Certificate c : chain)
          addTrusted(trustStore, c);
      } else if (keyStore.getCertificate(alias) != null) {
        addTrusted(trustStore, keyStore.getCertificate(alias));
      }
    }
  }

  private static void addTrusted(KeyStore trustStore, Certificate cert) throws Exception {
    if (trustStore.getCertificateAlias(cert) != null)
      return;
    PublicKey key = cert.getPublicKey();
    trustStore.setCertificateEntry("trusted-" + Integer.toHexString(key.hashCode()) + "-" + trustStore.size(), cert);
  }
}
