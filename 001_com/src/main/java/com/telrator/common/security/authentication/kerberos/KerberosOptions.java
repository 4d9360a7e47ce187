/*
 * Holds the settings of a Kerberos login and turns them into the string map that the JDK's
 * Krb5LoginModule takes as options. Callers fill the fields through the setters and then call
 * toLoginModuleOptions from this package. The user name and password never go into that map and
 * are read separately through their getters.
 */
package com.telrator.common.security.authentication.kerberos;

import java.util.HashMap;
import java.util.Map;

/**
 * The options of a Kerberos login (those of the JDK's Krb5LoginModule), with the user name and
 * password a login with useFirstPass takes.
 */
public class KerberosOptions {

  private boolean debug;
  private String principal;
  private String keyTab;
  /**
   * The flags from here to useFirstPass have no getters; toLoginModuleOptions is their only
   * reader.
   */
  private boolean useKeyTab;
  private boolean storeKey;
  private boolean doNotPrompt;
  private boolean useTicketCache;
  private boolean useFirstPass;
  private String userName;
  private String password;

  public boolean isDebug() {
    return debug;
  }

  /** null leaves debugging off. */
  public void setDebug(Boolean debug) {
    // Unboxes with a null check, so a missing setting counts as false instead of throwing a
    // NullPointerException.
    this.debug = debug != null && debug.booleanValue();
  }

  public String getPrincipal() {
    return principal;
  }

  public void setPrincipal(String principal) {
    this.principal = principal;
  }

  public String getKeyTab() {
    return keyTab;
  }

  public void setKeyTab(String keyTab) {
    this.keyTab = keyTab;
  }

  public void setUseKeyTab(boolean useKeyTab) {
    this.useKeyTab = useKeyTab;
  }

  public void setStoreKey(boolean storeKey) {
    this.storeKey = storeKey;
  }

  public void setDoNotPrompt(boolean doNotPrompt) {
    this.doNotPrompt = doNotPrompt;
  }

  public void setUseTicketCache(boolean useTicketCache) {
    this.useTicketCache = useTicketCache;
  }

  public void setUseFirstPass(boolean useFirstPass) {
    this.useFirstPass = useFirstPass;
  }

  public String getUserName() {
    return userName;
  }

  public void setUserName(String userName) {
    this.userName = userName;
  }

  public String getPassword() {
    return password;
  }

  public void setPassword(String password) {
    this.password = password;
  }

  /** The options as Krb5LoginModule reads them. */
  Map<String, String> toLoginModuleOptions() {
    Map<String, String> o = new HashMap<String, String>();
    o.put("debug", Boolean.toString(debug));
    // A null or blank principal or key tab is left out of the map, and a present one is trimmed,
    // so " a@B " becomes "a@B"; every boolean is always written, as "true" or "false".
    if (principal != null && principal.trim().length() > 0)
      o.put("principal", principal.trim());
    if (keyTab != null && keyTab.trim().length() > 0)
      o.put("keyTab", keyTab.trim());
    o.put("useKeyTab", Boolean.toString(useKeyTab));
    o.put("storeKey", Boolean.toString(storeKey));
    o.put("doNotPrompt", Boolean.toString(doNotPrompt));
    o.put("useTicketCache", Boolean.toString(useTicketCache));
    o.put("useFirstPass", Boolean.toString(useFirstPass));
    return o;
  }
}
