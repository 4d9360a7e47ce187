/*
 * Turns a WSDL model into a list of definition set sources, each text plus location, in a fixed
 * order. write walks the root definition depth first through writeDefinition, which shares one
 * visited set so each definition is written once even when it is imported from several places.
 * Before the WSDL writer prints a definition, schemas built in memory get an xs:schema element
 * from schemaElement and reference. Schema documents then come from the model's schema only when
 * it is an XmlSchemaCollection, and isSchemaDocument drops the schemas already written inside a
 * WSDL document.
 */
package com.telrator.common.ws;

import com.telrator.common.repository.DefinitionSetSource;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import javax.wsdl.Definition;
import javax.wsdl.Import;
import javax.wsdl.Types;
import javax.wsdl.extensions.schema.Schema;
import javax.wsdl.extensions.schema.SchemaImport;
import javax.wsdl.extensions.schema.SchemaReference;
import javax.wsdl.factory.WSDLFactory;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.ws.commons.schema.XmlSchema;
import org.apache.ws.commons.schema.XmlSchemaCollection;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Writes a WSDL model as the documents of a definition set: the root WSDL document first, then the
 * WSDL documents it imports, then each schema document of its schema collection, each at its
 * location. Schemas inside a WSDL document are written with it.
 */
public class WSDLModelWriter {

  private WSDLModelWriter() {
  }

  public static List<DefinitionSetSource> write(WSDLModel<?> model) throws Exception {
    List<DefinitionSetSource> sources = new ArrayList<DefinitionSetSource>();
    // A model without a definition yields only its schema documents.
    if (model.getDefinition() != null) {
      writeDefinition(model.getDefinition(), sources, new HashSet<Definition>());
    }
    // Any other schema model, such as an XSModel, adds no schema documents here.
    if (model.getSchema() instanceof XmlSchemaCollection) {
      for (XmlSchema schema : ((XmlSchemaCollection) model.getSchema()).getXmlSchemas()) {
        if (isSchemaDocument(schema)) {
          StringWriter writer = new StringWriter();
          schema.write(writer);
          sources.add(new DefinitionSetSource(writer.toString(), schema.getSourceURI()));
        }
      }
    }
    return sources;
  }

  /** A schema of its own document: located, not inside a WSDL document, not built in. */
  static boolean isSchemaDocument(XmlSchema schema) {
    // A schema read from inside a WSDL document has a location with a fragment, such as
    // a.wsdl#xsd1, so the '#' test keeps it from being written a second time as a document of its
    // own.
    return schema.getSourceURI() != null && schema.getSourceURI().indexOf('#') < 0
        && !SchemaResolver.isBuiltInNamespace(schema.getTargetNamespace());
  }

  @SuppressWarnings("unchecked")
  private static void writeDefinition(Definition definition, List<DefinitionSetSource> sources, Set<Definition> visited)
      throws Exception {
    // Adding before writing stops import cycles: if A imports B and B imports A, B's call finds A
    // already in the set and returns.
    if (definition == null || !visited.add(definition)) {
      return;
    }
    Types types = definition.getTypes();
    if (types != null) {
      for (Object element : types.getExtensibilityElements()) {
        // Only schemas without an element get one, so a schema parsed from text keeps its own
        // element.
        if (element instanceof Schema && ((Schema) element).getElement() == null) {
          ((Schema) element).setElement(schemaElement((Schema) element));
        }
      }
    }
    StringWriter writer = new StringWriter();
    WSDLFactory.newInstance().newWSDLWriter().writeWSDL(definition, writer);
    // The parent is added before its imports are walked, so the root definition is always first in
    // the list.
    sources.add(new DefinitionSetSource(writer.toString(), definition.getDocumentBaseURI()));
    for (Iterator<List<Import>> it = definition.getImports().values().iterator(); it.hasNext();) {
      for (Import wsdlImport : it.next()) {
        writeDefinition(wsdlImport.getDefinition(), sources, visited);
      }
    }
  }

  /** The xs:schema element of a schema built in memory: its imports, includes and redefines. */
  @SuppressWarnings("unchecked")
  private static Element schemaElement(Schema schema) throws Exception {
    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    factory.setNamespaceAware(true);
    Document document = factory.newDocumentBuilder().newDocument();
    Element element = document.createElementNS(SchemaConstants.NS_URI_XSD, "xs:schema");
    // The xs prefix is declared on the element itself, so the serialized schema binds it wherever
    // it is printed.
    element.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:xs", SchemaConstants.NS_URI_XSD);
    document.appendChild(element);
    for (Iterator<List<SchemaImport>> it = ((Map<String, List<SchemaImport>>) schema.getImports()).values().iterator(); it.hasNext();) {
      for (SchemaImport schemaImport : it.next()) {
        Element child = reference(element, "xs:import", schemaImport);
        // An import of no namespace gets no namespace attribute.
        if (schemaImport.getNamespaceURI() != null) {
          child.setAttribute("namespace", schemaImport.getNamespaceURI());
        }
      }
    }
    for (SchemaReference include : (List<SchemaReference>) schema.getIncludes()) {
      reference(element, "xs:include", include);
    }
    for (SchemaReference redefine : (List<SchemaReference>) schema.getRedefines()) {
      reference(element, "xs:redefine", redefine);
    }
    return element;
  }

  private static Element reference(Element schema, String name, SchemaReference reference) {
    Element child = schema.getOwnerDocument().createElementNS(SchemaConstants.NS_URI_XSD, name);
    // A reference without a location is still written, as an element without schemaLocation.
    if (reference.getSchemaLocationURI() != null) {
      child.setAttribute("schemaLocation", reference.getSchemaLocationURI());
    }
    schema.appendChild(child);
    return child;
  }
}
