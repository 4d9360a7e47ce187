package com.telrator.common.ws;

import com.telrator.common.repository.DefinitionSetSource;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import javax.wsdl.Definition;
import javax.wsdl.factory.WSDLFactory;
import javax.wsdl.xml.WSDLLocator;
import javax.wsdl.xml.WSDLReader;

import org.apache.ws.commons.schema.XmlSchemaCollection;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Reads the documents of a WSDL definition set: the first WSDL document is the root definition,
 * whose imports are resolved among the documents; the schemas are those inside the WSDL documents'
 * types and the schema documents of the set.
 */
public class WSDLModelReader {

  private WSDLModelReader() {
  }

  public static <S> WSDLModel<S> read(List<DefinitionSetSource> sources, Class<S> schemaType) throws Exception {
    WSDLModel<S> model = new WSDLModel<S>();
    for (DefinitionSetSource source : sources) {
      if (ImportUtils.isWSDL(ImportUtils.parse(source))) {
        model.setDefinition(readDefinition(sources, source));
        break;
      }
    }
    model.setSchema(new SchemaModelReader().read(schemaResolver(sources, "#xsd"), schemaType));
    return model;
  }

  /** Adds the schemas of the documents to the collection, each a document of its own there (no "#" in its location). */
  public static void readInto(List<DefinitionSetSource> sources, XmlSchemaCollection collection) throws Exception {
    new SchemaModelReader().readInto(schemaResolver(sources, "?xsd"), collection);
  }

  /** The schema documents of the set, each schema inside a WSDL document's types as one of them. */
  private static SchemaResolver schemaResolver(List<DefinitionSetSource> sources, String mark) throws Exception {
    List<DefinitionSetSource> schemas = new ArrayList<DefinitionSetSource>();
    for (DefinitionSetSource source : sources) {
      Document document = ImportUtils.parse(source);
      if (ImportUtils.isWSDL(document)) {
        NodeList types = document.getDocumentElement().getElementsByTagNameNS(ImportUtils.NS_URI_WSDL, "types");
        int n = 0;
        for (int i = 0; i < types.getLength(); i++) {
          NodeList schemaElements = ((Element) types.item(i)).getElementsByTagNameNS(SchemaConstants.NS_URI_XSD, "schema");
          for (int j = 0; j < schemaElements.getLength(); j++) {
            Element schema = (Element) schemaElements.item(j);
            if (schema.getParentNode() == types.item(i)) {
              schemas.add(new DefinitionSetSource(ImportUtils.schemaText(schema), source.getLocation() + mark + (++n)));
            }
          }
        }
      } else if (SchemaConstants.QNAME_SCHEMA.getNamespaceURI().equals(document.getDocumentElement().getNamespaceURI())) {
        schemas.add(source);
      }
    }
    return new SchemaResolver(schemas);
  }

  private static Definition readDefinition(final List<DefinitionSetSource> sources, final DefinitionSetSource root) throws Exception {
    WSDLReader reader = WSDLFactory.newInstance().newWSDLReader();
    reader.setFeature("javax.wsdl.verbose", false);
    reader.setFeature("javax.wsdl.importDocuments", true);
    reader.setExtensionRegistry(WSDLExtensionRegistryFactory.newExtensionRegistry());
    return reader.readWSDL(new WSDLLocator() {
      private String latestImportURI;

      public InputSource getBaseInputSource() {
        return inputSource(root);
      }

      public InputSource getImportInputSource(String parentLocation, String importLocation) {
        String resolved = ImportUtils.resolveLocation(parentLocation, importLocation);
        for (DefinitionSetSource source : sources) {
          if (importLocation.equals(source.getLocation()) || resolved.equals(source.getLocation())) {
            latestImportURI = source.getLocation();
            return inputSource(source);
          }
        }
        latestImportURI = resolved;
        return null;
      }

      public String getBaseURI() {
        return root.getLocation();
      }

      public String getLatestImportURI() {
        return latestImportURI;
      }

      public void close() {
      }
    });
  }

  /** The source as parsed without external entities, so that wsdl4j's own parser fetches none. */
  private static InputSource inputSource(DefinitionSetSource source) {
    InputSource is;
    try {
      is = new InputSource(new StringReader(ImportUtils.toText(ImportUtils.parse(source))));
    } catch (Exception e) {
      throw new IllegalArgumentException(e);
    }
    is.setSystemId(source.getLocation());
    return is;
  }
}
