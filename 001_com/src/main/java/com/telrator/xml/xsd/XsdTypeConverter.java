/*
 * Parses schemas with the Xerces grammar preparser into a pool and symbol table held by this
 * object, and records the target namespace of each schema loaded directly. The conversion calls
 * then merge every grammar in the pool into one XSModel. They map the global types or elements of
 * the recorded namespaces to XML data types, expanding complex types into records of elements and
 * attributes. The location hints must be set before loadSchema to affect how imports resolve, and
 * the cache of named simple types persists across conversions.
 */
package com.telrator.xml.xsd;

import com.telrator.data.DataType;
import com.telrator.data.DataTypeFactory;
import com.telrator.data.RecordDataType;
import com.telrator.data.RecordElement;
import com.telrator.data.XmlDataType;
import com.telrator.data.types.XsdDataTypes;
import com.telrator.xml.XmlEntityResolver;
import com.telrator.xml.XmlException;
import com.telrator.xml.util.SchemaLocationUtil;

import java.io.IOException;
import java.io.StringReader;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.namespace.QName;

import org.apache.xerces.parsers.XMLGrammarPreparser;
import org.apache.xerces.util.SymbolTable;
import org.apache.xerces.util.XMLGrammarPoolImpl;
import org.apache.xerces.xni.XMLResourceIdentifier;
import org.apache.xerces.xni.XNIException;
import org.apache.xerces.xni.grammars.Grammar;
import org.apache.xerces.xni.grammars.XMLGrammarDescription;
import org.apache.xerces.xni.grammars.XMLGrammarPool;
import org.apache.xerces.xni.grammars.XMLSchemaDescription;
import org.apache.xerces.xni.grammars.XSGrammar;
import org.apache.xerces.xni.parser.XMLEntityResolver;
import org.apache.xerces.xni.parser.XMLErrorHandler;
import org.apache.xerces.xni.parser.XMLInputSource;
import org.apache.xerces.xni.parser.XMLParseException;
import org.apache.xerces.xs.XSAttributeUse;
import org.apache.xerces.xs.XSComplexTypeDefinition;
import org.apache.xerces.xs.XSConstants;
import org.apache.xerces.xs.XSElementDeclaration;
import org.apache.xerces.xs.XSModel;
import org.apache.xerces.xs.XSModelGroup;
import org.apache.xerces.xs.XSNamedMap;
import org.apache.xerces.xs.XSObjectList;
import org.apache.xerces.xs.XSParticle;
import org.apache.xerces.xs.XSTerm;
import org.apache.xerces.xs.XSTypeDefinition;
import org.xml.sax.InputSource;

/**
 * Loads schemas into a grammar pool, which the validating readers and writers use, and turns the
 * global types and elements of the loaded schemas into data types.
 */
public class XsdTypeConverter {

  private static final String XSD = "http://www.w3.org/2001/XMLSchema";

  private final SymbolTable symbolTable = new SymbolTable();
  private final XMLGrammarPool grammarPool = new XMLGrammarPoolImpl();
  /**
   * Namespaces of directly loaded schemas, in load order and without duplicates; the empty string
   * stands for no namespace, and convert turns it back into null.
   */
  private final Set<String> loadedNamespaces = new LinkedHashSet<String>();
  private Map<URI, URI> schemaLocations = new HashMap<URI, URI>();
  private String noNamespaceSchemaLocation;
  /**
   * Only named simple types are cached here; records and references to complex types are built
   * anew on each call.
   */
  private final Map<XSTypeDefinition, DataType> converted = new HashMap<XSTypeDefinition, DataType>();

  public SymbolTable getSymbolTable() {
    return symbolTable;
  }

  public XMLGrammarPool getGrammarPool() {
    return grammarPool;
  }

  /** Namespace and location pairs that tell where imported schemas are. */
  public void setSchemaLocation(String schemaLocation) {
    // Replaces the whole namespace-to-location map.
    schemaLocations = SchemaLocationUtil.toMap(schemaLocation, null);
  }

  public void setNoNamespaceSchemaLocation(String noNamespaceSchemaLocation) {
    this.noNamespaceSchemaLocation = noNamespaceSchemaLocation;
  }

  /**
   * Loads the schema and those it imports into the pool; imported schemas come from the resolver,
   * then from the location hints, then from their own location.
   */
  public void loadSchema(String location, InputSource in, final XmlEntityResolver resolver) throws XmlException {
    // A plain or null resolver is wrapped, so lookup by namespace goes to it or, when it is null,
    // to the built-in schemas.
    final XsdEntityResolver xsdResolver = resolver instanceof XsdEntityResolver
        ? (XsdEntityResolver) resolver : new XsdEntityResolver(resolver);
    XMLGrammarPreparser preparser = new XMLGrammarPreparser(symbolTable);
    preparser.registerPreparser(XMLGrammarDescription.XML_SCHEMA, null);
    preparser.setGrammarPool(grammarPool);
    preparser.setFeature("http://xml.org/sax/features/namespaces", true);
    preparser.setEntityResolver(new XMLEntityResolver() {
      public XMLInputSource resolveEntity(XMLResourceIdentifier xri) throws XNIException, IOException {
        if (xri.getLiteralSystemId() != null && xri.getLiteralSystemId().endsWith(".dtd")) {
          // the DTD of a schema document is not read; its internal subset is
          return new XMLInputSource(xri.getPublicId(), xri.getLiteralSystemId(), xri.getBaseSystemId(), new StringReader(""), null);
        }
        XMLInputSource found = xsdResolver.resolveEntity(xri);
        // Hints are used only when the namespace lookup failed and the reference either has no
        // literal location or is an import; an include whose location the namespace lookup did not
        // cover is read from that location.
        if (found == null && (xri.getLiteralSystemId() == null
            || xri instanceof XMLSchemaDescription
                && ((XMLSchemaDescription) xri).getContextType() == XMLSchemaDescription.CONTEXT_IMPORT)) {
          String hint = null;
          if (xri.getNamespace() == null) {
            hint = noNamespaceSchemaLocation;
          } else {
            // A namespace that is not a valid URI gives no hint rather than failing the load.
            try {
              URI uri = schemaLocations.get(new URI(xri.getNamespace()));
              hint = uri == null ? null : uri.toString();
            } catch (Exception e) {
              hint = null;
            }
          }
          if (hint != null) {
            found = new XMLInputSource(xri.getPublicId(), hint, xri.getBaseSystemId());
          }
        }
        // Returning null leaves the parser to read the literal location itself.
        return found;
      }
    });
    preparser.setErrorHandler(new XMLErrorHandler() {
      // Warnings are dropped.
      public void warning(String domain, String key, XMLParseException e) {
      }

      public void error(String domain, String key, XMLParseException e) {
        // Errors are rethrown, so the first schema error stops preparsing and reaches the
        // XNIException catch below, which XMLParseException extends.
        throw e;
      }

      public void fatalError(String domain, String key, XMLParseException e) {
        throw e;
      }
    });
    // The explicit location overrides the input's system id, and a character stream is preferred
    // over the byte stream.
    XMLInputSource source = in.getCharacterStream() != null
        ? new XMLInputSource(in.getPublicId(), location != null ? location : in.getSystemId(), null,
                             in.getCharacterStream(), in.getEncoding())
        : new XMLInputSource(in.getPublicId(), location != null ? location : in.getSystemId(), null, in.getByteStream(),
                             in.getEncoding());
    try {
      Grammar grammar = preparser.preparseGrammar(XMLGrammarDescription.XML_SCHEMA, source);
      // Only the top schema's namespace is recorded; schemas it imports land in the pool, but
      // convert does not list their components unless they were loaded directly.
      loadedNamespaces.add(grammar.getGrammarDescription().getNamespace() == null
          ? "" : grammar.getGrammarDescription().getNamespace());
    } catch (XNIException e) {
      // The wrapped cause is preferred, so the XmlException carries the original error.
      throw new XmlException(e.getException() != null ? e.getException() : e);
    } catch (IOException e) {
      throw new XmlException(e);
    }
  }

  private XSModel model() {
    // With three grammars in the pool, grammars[1] and grammars[2] go into others and grammars[0]
    // builds one model spanning all three; an empty pool gives null and an empty conversion.
    Grammar[] grammars = grammarPool.retrieveInitialGrammarSet(XMLGrammarDescription.XML_SCHEMA);
    if (grammars.length == 0) {
      return null;
    }
    XSGrammar[] others = new XSGrammar[grammars.length - 1];
    for (int i = 1; i < grammars.length; i++) {
      others[i - 1] = (XSGrammar) grammars[i];
    }
    return ((XSGrammar) grammars[0]).toXSModel(others);
  }

  /** The global types of the loaded schemas, as XML data types holding their structure. */
  public List<DataType> convertTypes() {
    // Each result gets subtype 12, the same value that toDataType gives references to named
    // complex types.
    return convert(XSConstants.TYPE_DEFINITION, 12);
  }

  /** The global elements of the loaded schemas, as XML data types holding their structure. */
  public List<DataType> convertElements() {
    // Elements get subtype 14 and are converted through their type definition.
    return convert(XSConstants.ELEMENT_DECLARATION, 14);
  }

  private List<DataType> convert(short kind, int subType) {
    List<DataType> list = new ArrayList<DataType>();
    XSModel model = model();
    if (model == null) {
      return list;
    }
    for (String ns : loadedNamespaces) {
      XSNamedMap map = model.getComponentsByNamespace(kind, ns.length() == 0 ? null : ns);
      for (int i = 0; i < map.getLength(); i++) {
        XSTypeDefinition type = kind == XSConstants.TYPE_DEFINITION
            ? (XSTypeDefinition) map.item(i) : ((XSElementDeclaration) map.item(i)).getTypeDefinition();
        // The name and namespace come from the global component itself, while the structure comes
        // from its type, expanded with top set so that a named complex type is not just
        // referenced.
        XmlDataType xmlType = DataTypeFactory.createXmlType(map.item(i).getName());
        xmlType.setNamespace(map.item(i).getNamespace());
        xmlType.setComponentName(new QName(map.item(i).getNamespace(), map.item(i).getName()));
        xmlType.setSubType(subType);
        xmlType.setSchemaDataType(toDataType(type, true));
        list.add(xmlType);
      }
    }
    return list;
  }

  /**
   * Simple types map to the data type of their built-in base; complex types to records. Below the
   * top, a named complex type stands as an XML type of its name, so recursive types end.
   */
  private DataType toDataType(XSTypeDefinition type, boolean top) {
    // A named simple type converted earlier returns the same object.
    DataType done = converted.get(type);
    if (done != null) {
      return done;
    }
    // Below the top, a named complex type becomes a new reference and its content is not visited,
    // which ends a type that contains itself; an anonymous one is expanded inline.
    if (!top && type.getTypeCategory() == XSTypeDefinition.COMPLEX_TYPE && !type.getAnonymous()) {
      XmlDataType reference = DataTypeFactory.createXmlType(type.getName());
      reference.setNamespace(type.getNamespace());
      reference.setSubType(12);
      return reference;
    }
    if (type.getTypeCategory() == XSTypeDefinition.SIMPLE_TYPE) {
      XSTypeDefinition builtIn = type;
      // Walks base types up to the first one in the XSD namespace; for a type Code restricting
      // xs:string it stops at string, whose best data type becomes the base.
      while (!XSD.equals(builtIn.getNamespace()) && builtIn.getBaseType() != null) {
        builtIn = builtIn.getBaseType();
      }
      DataType base = XsdDataTypes.getBestDataType(new QName(XSD, builtIn.getName()));
      // A built-in or anonymous simple type maps straight to the base data type and is not cached.
      if (type == builtIn || type.getAnonymous()) {
        return base;
      }
      DataType named = DataTypeFactory.createDataType(type.getName(), base);
      named.setNamespace(type.getNamespace());
      named.setSuperTypeName(base.getName());
      named.setSuperTypeNamespace(base.getNamespace());
      // Cached so that every use of Code yields the same named data type.
      converted.put(type, named);
      return named;
    }
    XSComplexTypeDefinition complex = (XSComplexTypeDefinition) type;
    // Anonymous complex types give a record with an empty name.
    RecordDataType record = DataTypeFactory.createTreeDataType(type.getAnonymous() ? "" : type.getName());
    record.setNamespace(type.getNamespace());
    // A complex type without a particle, such as one with empty or simple content, gets attributes
    // only.
    if (complex.getParticle() != null) {
      addParticle(record, complex.getParticle(), 1, 1);
    }
    XSObjectList uses = complex.getAttributeUses();
    for (int i = 0; i < uses.getLength(); i++) {
      XSAttributeUse use = (XSAttributeUse) uses.item(i);
      // An attribute gets flag 0 when required and 1 when optional, the same byte that elements
      // receive in addParticle, and category 1 where elements get 0.
      RecordElement e = record.addElement(use.getAttrDeclaration().getName(),
                                          toDataType(use.getAttrDeclaration().getTypeDefinition(), false),
                                          (byte) (use.getRequired() ? 0 : 1));
      e.setCategory(1);
    }
    return record;
  }

  /** Adds the elements of the particle; the occurrences of enclosing groups multiply. */
  private void addParticle(RecordDataType record, XSParticle particle, int min, int max) {
    // Occurrences multiply with the enclosing groups: an element of maxOccurs 2 in a sequence of
    // maxOccurs 3 ends with pmax 6, and unbounded at any level gives Integer.MAX_VALUE.
    int pmin = particle.getMinOccurs() * min;
    int pmax = particle.getMaxOccursUnbounded() || max == Integer.MAX_VALUE
        ? Integer.MAX_VALUE : particle.getMaxOccurs() * max;
    XSTerm term = particle.getTerm();
    // Only element and model-group terms add anything; a wildcard term is skipped.
    if (term instanceof XSElementDeclaration) {
      XSElementDeclaration decl = (XSElementDeclaration) term;
      // An element that is nillable or may be absent (pmin 0) gets flag 1.
      RecordElement e = record.addElement(decl.getName(), toDataType(decl.getTypeDefinition(), false),
                                          (byte) (decl.getNillable() || pmin == 0 ? 1 : 0));
      e.setCategory(0);
      e.setMinOccurs(pmin);
      e.setMaxOccurs(pmax);
    } else if (term instanceof XSModelGroup) {
      XSModelGroup group = (XSModelGroup) term;
      // Alternatives of a choice get minimum 0 because only one appears: in a required choice of a
      // and b, each ends with pmin 0 and is flagged optional.
      boolean choice = group.getCompositor() == XSModelGroup.COMPOSITOR_CHOICE;
      XSObjectList particles = group.getParticles();
      for (int i = 0; i < particles.getLength(); i++) {
        addParticle(record, (XSParticle) particles.item(i), choice ? 0 : pmin, pmax);
      }
    }
  }
}
