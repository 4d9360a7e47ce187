package com.telrator.client.data.admin.resource;

import com.telrator.client.data.util.common.CaAttribute;
import com.telrator.client.internal.CaJavaXmlCoder;
import java.util.List;

/**
 * A resource as the admin API describes it: path, type, subtype, annotation, attributes and
 * owner. Its kinds (container, table, procedure, ...) add what is particular to them.
 */
public class CaResource extends CaJavaXmlCoder {

  private String path;
  private CaResourceType type;
  private CaResourceSubtype subtype;
  private String annotation;
  private List<CaAttribute> attributes;
  private String ownerDomain;
  private String ownerName;

  public void setAnnotation(String annotation) {
    this.annotation = annotation;
  }

  public String getPath() {
    return path;
  }

  public CaResourceType getType() {
    return type;
  }

  public CaResourceSubtype getSubtype() {
    return subtype;
  }

  public String getAnnotation() {
    return annotation;
  }

  public List<CaAttribute> getAttributes() {
    return attributes;
  }

  public String getOwnerDomain() {
    return ownerDomain;
  }

  public String getOwnerName() {
    return ownerName;
  }
}
