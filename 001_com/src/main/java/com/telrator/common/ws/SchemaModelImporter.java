package com.telrator.common.ws;

import com.telrator.common.repository.DefinitionSetSource;
import com.telrator.common.ws.binding.LocationMapper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.ws.commons.schema.XmlSchema;
import org.apache.ws.commons.schema.XmlSchemaCollection;
import org.apache.ws.commons.schema.XmlSchemaExternal;
import org.apache.ws.commons.schema.XmlSchemaObject;
import org.apache.ws.commons.schema.resolver.URIResolver;
import org.apache.xerces.xs.XSModel;
import org.xml.sax.InputSource;

/**
 * Imports an XML schema from outside, with the schemas it references, as the documents of a
 * definition set; and moves the schema documents of a collection to new locations.
 */
public class SchemaModelImporter {

  private final List<DefinitionSetSource> sources = new ArrayList<DefinitionSetSource>();

  /**
   * Reads the schema text at the URI; each schema it references comes from the resolver. Every
   * document read becomes one source, the root first.
   */
  public void importSchema(String uri, final URIResolver resolver, String xsdText) throws Exception {
    sources.clear();
    sources.add(new DefinitionSetSource(xsdText, uri));
    XmlSchemaCollection collection = new XmlSchemaCollection();
    collection.setSchemaResolver(new URIResolver() {
      public InputSource resolveEntity(String namespace, String schemaLocation, String baseUri) {
        InputSource is = resolver.resolveEntity(namespace, schemaLocation, baseUri);
        if (is == null) {
          return null;
        }
        try {
          String text = readText(is);
          String location = is.getSystemId() != null ? is.getSystemId() : ImportUtils.resolveLocation(baseUri, schemaLocation);
          sources.add(new DefinitionSetSource(text, location));
          InputSource copy = new InputSource(new StringReader(text));
          copy.setSystemId(location);
          return copy;
        } catch (IOException e) {
          throw new IllegalStateException("Cannot read schema " + schemaLocation, e);
        }
      }
    });
    InputSource root = new InputSource(new StringReader(xsdText));
    root.setSystemId(uri);
    collection.read(root, null);
  }

  public List<DefinitionSetSource> getDefinitionSetSources() {
    return sources;
  }

  /** The Xerces model of the imported documents. */
  public XSModel getXSModel() throws Exception {
    return new SchemaModelReader().read(sources, XSModel.class);
  }

  private static String readText(InputSource is) throws IOException {
    Reader reader = is.getCharacterStream();
    if (reader == null) {
      reader = new InputStreamReader(is.getByteStream(), is.getEncoding() != null ? is.getEncoding() : "UTF-8");
    }
    StringBuilder sb = new StringBuilder();
    BufferedReader in = new BufferedReader(reader);
    try {
      char[] buffer = new char[4096];
      for (int n; (n = in.read(buffer)) > 0;) {
        sb.append(buffer, 0, n);
      }
    } finally {
      in.close();
    }
    return sb.toString();
  }

  /**
   * Gives each schema document of the collection the location of the mapper, and points the
   * imports, includes and redefines between them at the new locations. Schemas inside a WSDL
   * document are left to WSDLModelImporter; visited holds the schemas already moved.
   */
  @SuppressWarnings("unchecked")
  public static void remapLocations(XmlSchemaCollection collection, LocationMapper locationMapper, Set visited) throws Exception {
    if (collection == null) {
      return;
    }
    Map<XmlSchema, String> newLocations = new IdentityHashMap<XmlSchema, String>();
    for (XmlSchema schema : collection.getXmlSchemas()) {
      if (WSDLModelWriter.isSchemaDocument(schema) && visited.add(schema)) {
        newLocations.put(schema, locationMapper.getMappedLocation(schema.getSourceURI()));
      }
    }
    for (XmlSchema schema : collection.getXmlSchemas()) {
      for (int i = 0; i < schema.getIncludes().getCount(); i++) {
        XmlSchemaObject item = schema.getIncludes().getItem(i);
        if (item instanceof XmlSchemaExternal) {
          XmlSchemaExternal external = (XmlSchemaExternal) item;
          String newLocation = external.getSchema() != null ? newLocations.get(external.getSchema()) : null;
          if (newLocation != null) {
            external.setSchemaLocation(newLocation);
          }
        }
      }
    }
    for (Map.Entry<XmlSchema, String> entry : newLocations.entrySet()) {
      entry.getKey().setSourceURI(entry.getValue());
    }
  }
}
