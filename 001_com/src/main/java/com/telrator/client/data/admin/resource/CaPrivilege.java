/*
 * Holds one domain, name and privilege string for a resource, filled by parseXml from same-named
 * child elements; nameType keeps the schema token as its XML text.
 */
package com.telrator.client.data.admin.resource;

import com.telrator.client.internal.CaJavaXmlCoder;
import com.telrator.client.internal.CaToken;

/**
 * The privileges of a user or group on a resource.
 */
public class CaPrivilege extends CaJavaXmlCoder {

  private String domain;
  private String name;
  private CaToken nameType;
  private String privs;

  public String getDomain() {
    return domain;
  }

  public String getName() {
    return name;
  }

  public CaToken getNameType() {
    return nameType;
  }

  public String getPrivs() {
    return privs;
  }
}
