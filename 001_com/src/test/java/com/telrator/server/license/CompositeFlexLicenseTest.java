/*
 * Checks CompositeFlexLicense, which reads fields out of a license feature line. validate refuses
 * both lines given here, yet the getters still return the parsed text. versionNotAcceptable checks
 * a version string against a numeric range.
 */
package com.telrator.server.license;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.macrovision.flexlm.VendorInfo;

import org.junit.jupiter.api.Test;

public class CompositeFlexLicenseTest {

  @Test
  public void refusesEveryLicenseAndReadsTheRawText() {
    // The line carries the feature name, version, expiry date and host id, and a VENDOR_STRING
    // whose semicolon-separated key:value pairs give owner and restriction.
    CompositeFlexLicense lic = new CompositeFlexLicense(
        "FEATURE cis_server telrator 6.2 01-jan-2099 uncounted HOSTID=IP=ANY "
        + "VENDOR_STRING=owner:acme;restriction:cis-lite SIGN=0");
    // validate returns false and isValid agrees, but the fields below can still be read.
    assertFalse(lic.validate(new VendorInfo(), 60, 69, false));
    assertFalse(lic.isValid());
    assertEquals("cis_server", lic.getComponentName());
    assertEquals("6.2", lic.getComponentVersion());
    assertEquals("01-jan-2099", lic.getExpiration());
    assertEquals("ANY", lic.getIpaddress());
    assertEquals("acme", lic.getOwner());
    assertEquals("cis-lite", lic.getRestrictionType());
    // getType is the ordinal of the Restriction that matches cis-lite, returned as a string.
    assertEquals(String.valueOf(Restriction.CisLite.ordinal()), lic.getType());
    assertFalse(lic.isPerpetual());
    // An expiry in 2099 leaves a positive number of days.
    assertTrue(lic.daysRemaining() > 0);
  }

  @Test
  public void permanentLicenseWithoutVendorString() {
    // The word permanent in the date position gives expiration never, a perpetual license, the
    // ignore-duration keyword and zero days remaining.
    CompositeFlexLicense lic = new CompositeFlexLicense("FEATURE cis_server telrator 6.2 permanent uncounted");
    assertFalse(lic.validate(new VendorInfo(), 60, 69, false));
    assertEquals("never", lic.getExpiration());
    assertTrue(lic.isPerpetual());
    assertEquals(LicenseConstants.KEYWORD_IGNORE_DURATION, lic.getDuration());
    // With no vendor string the restriction is empty and the type falls to the ordinal of
    // Restriction.None.
    assertEquals("", lic.getRestrictionType());
    assertEquals(String.valueOf(Restriction.None.ordinal()), lic.getType());
    assertEquals(0f, lic.daysRemaining());
  }

  @Test
  public void versionRange() {
    // The license text plays no part in the version check.
    CompositeFlexLicense lic = new CompositeFlexLicense("x");
    // With bounds 60 and 69, 6.2 and 6.9.1-patch are accepted, so parts after the minor version do
    // not push a version out. 7.0 and 5.9 fall outside, and null is refused.
    assertFalse(lic.versionNotAcceptable("6.2", 60, 69));
    assertFalse(lic.versionNotAcceptable("6.9.1-patch", 60, 69));
    assertTrue(lic.versionNotAcceptable("7.0", 60, 69));
    assertTrue(lic.versionNotAcceptable("5.9", 60, 69));
    assertTrue(lic.versionNotAcceptable(null, 60, 69));
  }
}
