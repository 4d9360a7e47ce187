/*
 * Stand-in for the FlexLM licence library (com.macrovision.flexlm), which no package registry serves.
 * It is a licence server's stand-in: it always refuses, so no licence text is ever accepted.
 */
package com.macrovision.flexlm.licsource;

import com.macrovision.flexlm.Feature;
import com.macrovision.flexlm.VendorInfo;

public class LicenseString {

  public LicenseString(String licenseText, VendorInfo vendorInfo, Object hostIds) throws Exception {
    throw new Exception("No licence server is available: the licence is refused.");
  }

  public String[] getFeatureList() {
    throw new IllegalStateException("refused licence");
  }

  public Feature[] getFeatureDetails(String featureName) {
    throw new IllegalStateException("refused licence");
  }
}
