/*
 * Chooses the class of each nested object that CaJavaXmlCoder.read builds: the local part of the
 * element's xsi:type is looked up in a fixed table, and the registered class is used only when it
 * is the expected field type or a subclass of it. The instance comes back empty, and read then
 * fills it with parseXml.
 */
package com.telrator.client.internal;

import com.telrator.client.data.admin.resource.CaContainerResource;
import com.telrator.client.data.admin.resource.CaDataSourceResource;
import com.telrator.client.data.admin.resource.CaDefinitionSetResource;
import com.telrator.client.data.admin.resource.CaJmsPortBindingProperties;
import com.telrator.client.data.admin.resource.CaLinkResource;
import com.telrator.client.data.admin.resource.CaProcedureResource;
import com.telrator.client.data.admin.resource.CaTableResource;
import com.telrator.client.data.admin.resource.CaTreeResource;
import com.telrator.client.data.admin.resource.CaTriggerResource;
import com.telrator.xml.XmlReader;

import java.util.HashMap;
import java.util.Map;

/**
 * Makes the object for an element of the admin API XML: of the kind its xsi:type names when that
 * kind is registered and fits the expected class, else of the expected class.
 */
public class CaDerivedTypeFactory {

  /**
   * Filled once in the static block and only read afterwards.
   */
  private static final Map<String, Class<? extends CaJavaXmlCoder>> kinds = new HashMap<String, Class<? extends CaJavaXmlCoder>>();

  static {
    kinds.put("containerResource", CaContainerResource.class);
    kinds.put("dataSourceResource", CaDataSourceResource.class);
    kinds.put("definitionSetResource", CaDefinitionSetResource.class);
    kinds.put("linkResource", CaLinkResource.class);
    kinds.put("procedureResource", CaProcedureResource.class);
    kinds.put("tableResource", CaTableResource.class);
    kinds.put("treeResource", CaTreeResource.class);
    kinds.put("triggerResource", CaTriggerResource.class);
    kinds.put(CaJmsPortBindingProperties.XS_TYPE.getLocalPart(), CaJmsPortBindingProperties.class);
  }

  private CaDerivedTypeFactory() {
  }

  public static <T extends CaJavaXmlCoder> T newInstance(Class<T> expected, XmlReader reader) {
    Class<?> kind = expected;
    String xsiType = reader.getAttributeValue("type", "http://www.w3.org/2001/XMLSchema-instance");
    if (xsiType != null) {
      // Drops any prefix: ns2:tableResource gives tableResource, and a value without a colon is
      // kept whole because indexOf returns -1.
      String local = xsiType.substring(xsiType.indexOf(':') + 1);
      Class<? extends CaJavaXmlCoder> k = kinds.get(local);
      // An expected CaResource with xsi:type treeResource becomes a CaTreeResource; an expected
      // CaDataType with that same type stays a CaDataType.
      if (k != null && expected.isAssignableFrom(k))
        kind = k;
    }
    try {
      // The chosen class needs a no-argument constructor it can call; an abstract expected class
      // with no matching xsi:type fails here and surfaces as IllegalStateException.
      return expected.cast(kind.getDeclaredConstructor().newInstance());
    } catch (ReflectiveOperationException e) {
      throw new IllegalStateException("cannot make a " + kind.getName(), e);
    }
  }
}
