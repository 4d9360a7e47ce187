/*
 * Pairs a resource path and type token with its privileges, filled by parseXml.
 */
package com.telrator.client.data.admin.resource;

import com.telrator.client.internal.CaJavaXmlCoder;
import com.telrator.client.internal.CaToken;
import java.util.List;

/**
 * The privileges on a resource.
 */
public class CaPrivilegeEntry extends CaJavaXmlCoder {

  private String path;
  private CaToken type;
  /**
   * One CaPrivilege per child element; an absent element leaves null, an empty one gives an empty
   * list.
   */
  private List<CaPrivilege> privileges;

  public String getPath() {
    return path;
  }

  public CaToken getType() {
    return type;
  }

  public List<CaPrivilege> getPrivileges() {
    return privileges;
  }
}
