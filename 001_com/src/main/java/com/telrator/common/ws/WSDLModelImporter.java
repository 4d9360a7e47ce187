package com.telrator.common.ws;

import com.telrator.common.ws.binding.LocationMapper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import javax.wsdl.Definition;
import javax.wsdl.Import;
import javax.wsdl.Types;
import javax.wsdl.extensions.schema.Schema;
import javax.wsdl.extensions.schema.SchemaReference;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Moves a WSDL document and the documents it imports to new locations, and points their imports
 * at the new locations.
 */
public class WSDLModelImporter {

  private WSDLModelImporter() {
  }

  /**
   * Gives the definition and each WSDL document it imports the location of the WSDL mapper, and
   * each schema document referenced from their types the location of the schema mapper. visited
   * holds the documents already moved.
   */
  @SuppressWarnings("unchecked")
  public static void remapLocations(Definition definition, LocationMapper wsdlLocationMapper,
                                    LocationMapper schemaLocationMapper, Set visited) throws Exception {
    if (definition == null || !visited.add(definition)) {
      return;
    }
    String oldLocation = definition.getDocumentBaseURI();
    if (oldLocation != null) {
      definition.setDocumentBaseURI(wsdlLocationMapper.getMappedLocation(oldLocation));
    }
    for (Iterator<List<Import>> it = definition.getImports().values().iterator(); it.hasNext();) {
      for (Import wsdlImport : it.next()) {
        Definition imported = wsdlImport.getDefinition();
        if (imported != null) {
          remapLocations(imported, wsdlLocationMapper, schemaLocationMapper, visited);
          wsdlImport.setLocationURI(imported.getDocumentBaseURI());
        }
      }
    }
    Types types = definition.getTypes();
    if (types == null) {
      return;
    }
    for (Object element : types.getExtensibilityElements()) {
      if (!(element instanceof Schema)) {
        continue;
      }
      Schema schema = (Schema) element;
      List<SchemaReference> references = new ArrayList<SchemaReference>();
      for (Iterator<List<SchemaReference>> it = ((Map<String, List<SchemaReference>>) schema.getImports()).values().iterator(); it.hasNext();) {
        references.addAll(it.next());
      }
      references.addAll(schema.getIncludes());
      references.addAll(schema.getRedefines());
      for (SchemaReference reference : references) {
        String location = reference.getSchemaLocationURI();
        if (location == null) {
          continue;
        }
        Schema referenced = reference.getReferencedSchema();
        String key = referenced != null && referenced != schema && referenced.getDocumentBaseURI() != null
            ? referenced.getDocumentBaseURI() : ImportUtils.resolveLocation(oldLocation, location);
        String newLocation = schemaLocationMapper.getMappedLocation(key);
        reference.setSchemaLocationURI(newLocation);
        if (schema.getElement() != null) {
          relocate(schema.getElement(), location, newLocation);
        }
      }
    }
  }

  /** Rewrites the schemaLocation of the import, include and redefine children that name the old location. */
  private static void relocate(Element schema, String oldLocation, String newLocation) {
    NodeList children = schema.getChildNodes();
    for (int i = 0; i < children.getLength(); i++) {
      if (children.item(i) instanceof Element) {
        Element child = (Element) children.item(i);
        if (SchemaConstants.NS_URI_XSD.equals(child.getNamespaceURI()) && oldLocation.equals(child.getAttribute("schemaLocation"))) {
          child.setAttribute("schemaLocation", newLocation);
        }
      }
    }
  }
}
