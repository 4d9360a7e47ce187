/*
 * Reads a definition set's schema documents into the model a caller asks for, with a
 * SchemaResolver over those same documents answering every import and include. The public methods
 * build the resolver, which parses each source first, and pass it on; read picks the XmlSchema or
 * Xerces path by the class requested.
 */
package com.telrator.common.ws;

import com.telrator.common.repository.DefinitionSetSource;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.ws.commons.schema.XmlSchemaCollection;
import org.apache.ws.commons.schema.resolver.URIResolver;
import org.apache.xerces.dom.DOMInputImpl;
import org.apache.xerces.impl.xs.XMLSchemaLoader;
import org.apache.xerces.impl.xs.util.LSInputListImpl;
import org.apache.xerces.xs.XSModel;
import org.w3c.dom.DOMError;
import org.w3c.dom.DOMErrorHandler;
import org.w3c.dom.ls.LSInput;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

/**
 * Reads the schema documents of a definition set into a schema model: an XmlSchemaCollection or
 * a Xerces XSModel. Imports and includes are resolved among the documents alone.
 */
public class SchemaModelReader {

  public <S> S read(List<DefinitionSetSource> sources, Class<S> schemaType) throws Exception {
    return read(new SchemaResolver(sources), schemaType);
  }

  <S> S read(SchemaResolver resolver, Class<S> schemaType) throws Exception {
    // Compared by identity: only these two exact classes are supported, and any other class, a
    // subclass included, is rejected.
    if (schemaType == XmlSchemaCollection.class) {
      XmlSchemaCollection collection = new XmlSchemaCollection();
      readInto(resolver, collection);
      return schemaType.cast(collection);
    }
    if (schemaType == XSModel.class) {
      return schemaType.cast(readXSModel(resolver));
    }
    throw new IllegalArgumentException("Unsupported schema model " + schemaType.getName());
  }

  /** Adds the documents to the collection; a document already in it is skipped. */
  public void readInto(List<DefinitionSetSource> sources, XmlSchemaCollection collection) throws Exception {
    readInto(new SchemaResolver(sources), collection);
  }

  void readInto(SchemaResolver resolver, XmlSchemaCollection collection) {
    // The collection's own resolvers are saved and put back in the finally block, so the caller's
    // collection resolves as before once this read ends, even on failure.
    URIResolver previous = collection.getSchemaResolver();
    EntityResolver previousEntities = collection.getEntityResolver();
    collection.setSchemaResolver(resolver);
    collection.setEntityResolver(resolver);
    try {
      for (DefinitionSetSource source : resolver.getSources()) {
        // A source with no location is always read; one whose location the collection already
        // holds, for example from an earlier readInto call, is skipped.
        if (source.getLocation() != null && collection.getXmlSchema(source.getLocation()).length > 0) {
          continue;
        }
        InputSource is = new InputSource(new StringReader(source.getSourceText()));
        is.setSystemId(source.getLocation());
        collection.read(is, null);
      }
    } finally {
      collection.setSchemaResolver(previous);
      collection.setEntityResolver(previousEntities);
    }
  }

  /** Fails with the first schema error. */
  private XSModel readXSModel(SchemaResolver resolver) throws Exception {
    XMLSchemaLoader loader = new XMLSchemaLoader();
    final List<String> errors = new ArrayList<String>();
    // Xerces asks this resolver for referenced documents; requests not of the XSD type get empty
    // text.
    loader.getConfig().setParameter("resource-resolver", resolver);
    loader.getConfig().setParameter("error-handler", new DOMErrorHandler() {
      public boolean handleError(DOMError error) {
        // Warnings are dropped and other errors collected; returning true lets loading continue
        // over every input.
        if (error.getSeverity() != DOMError.SEVERITY_WARNING) {
          errors.add(error.getMessage());
        }
        return true;
      }
    });
    List<DefinitionSetSource> sources = resolver.getSources();
    LSInput[] inputs = new LSInput[sources.size()];
    for (int i = 0; i < inputs.length; i++) {
      DefinitionSetSource source = sources.get(i);
      inputs[i] = new DOMInputImpl(null, source.getLocation(), null, source.getSourceText(), null);
    }
    XSModel model = loader.loadInputList(new LSInputListImpl(inputs, inputs.length));
    // Only the first collected message is thrown; with two errors, the Exception carries the first
    // one's text.
    if (!errors.isEmpty()) {
      throw new Exception(errors.get(0));
    }
    return model;
  }
}
