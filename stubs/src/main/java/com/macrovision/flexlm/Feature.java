/*
 * Stand-in for the FlexLM licence library (com.macrovision.flexlm), which no package registry serves.
 * A licence feature; the stand-in never yields one, since LicenseString refuses every licence.
 */
package com.macrovision.flexlm;

public interface Feature {

  String getName();

  String getVersion();

  String getVendorString();

  String getExpirationDate();

  String getHostIdString();

  String getNotice();

  ExpirationDate getExpirationDateObject();

  interface ExpirationDate {
    int daysUntilExpiration();
  }
}
