/*
 * Builds a WSDL 1.1 document as a string from a repository definition set, using the WSDL4J object
 * model. buildWsdl drives every step: it creates an empty definition and loads the "Definitions"
 * child. It then gathers referenced definition sets and namespaces, writes the types section
 * either as import-based or inline schemas, then adds messages, port types, bindings and services,
 * and serialises the result. The steps share the jdef field, the inherited nameSpaces prefix map
 * and mdDefinitionSet, so their order matters: messages must exist before port types look them up,
 * port types before bindings, and bindings before ports. Inline builds with no service or port
 * filter also store the generated text back on the definition set.
 */
package com.telrator.server.wsapi.util;

import com.telrator.common.StringUtil;
import com.telrator.common.logging.Logger;
import com.telrator.common.repository.DefinitionSetSource;
import com.telrator.common.repository.Path;
import com.telrator.data.DataType;
import com.telrator.data.DataTypeFactory;
import com.telrator.data.RecordDataType;
import com.telrator.data.RecordElement;
import com.telrator.data.XmlDataType;
import com.telrator.data.types.XsdDataTypes;
import com.telrator.server.api.BuiltInResourceLoader;
import com.telrator.server.api.core.ResourceApi;
import com.telrator.server.repository.Connector;
import com.telrator.server.repository.DefinitionSet;
import com.telrator.server.repository.RepositoryConnection;
import com.telrator.server.repository.RepositoryDefinitionsResolver;
import com.telrator.server.repository.WsPort;
import com.telrator.server.repository.WsService;
import com.telrator.xml.XmlErrorHandler;
import com.telrator.xml.XmlException;
import com.telrator.xml.XmlReporter;
import com.telrator.xml.dom.DomUtils;
import com.telrator.xml.util.DefinitionsResolver;
import com.telrator.xml.xs.XsConstants;
import com.telrator.xml.xs.XsInclude;
import com.telrator.xml.xs.XsReader;
import com.telrator.xml.xs.XsReaderFactory;
import com.telrator.xml.xs.XsReference;
import com.telrator.xml.xs.XsSchema;
import com.telrator.xml.xs.XsWriter;
import com.telrator.xml.xs.XsWriterFactory;

import java.io.StringWriter;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.wsdl.Binding;
import javax.wsdl.BindingFault;
import javax.wsdl.BindingInput;
import javax.wsdl.BindingOperation;
import javax.wsdl.BindingOutput;
import javax.wsdl.Definition;
import javax.wsdl.Fault;
import javax.wsdl.Input;
import javax.wsdl.Message;
import javax.wsdl.Operation;
import javax.wsdl.Output;
import javax.wsdl.Part;
import javax.wsdl.Port;
import javax.wsdl.PortType;
import javax.wsdl.Service;
import javax.wsdl.Types;
import javax.wsdl.WSDLException;
import javax.wsdl.extensions.ExtensibilityElement;
import javax.wsdl.extensions.UnknownExtensibilityElement;
import javax.wsdl.extensions.schema.Schema;
import javax.wsdl.extensions.soap.SOAPAddress;
import javax.wsdl.extensions.soap.SOAPBinding;
import javax.wsdl.extensions.soap.SOAPBody;
import javax.wsdl.extensions.soap.SOAPFault;
import javax.wsdl.extensions.soap.SOAPOperation;
import javax.wsdl.factory.WSDLFactory;
import javax.wsdl.xml.WSDLWriter;
import javax.xml.namespace.QName;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Concrete builder on top of AbstractWsdlDefinitionSetBuilder; one instance holds per-build state
 * in fields, so it builds one WSDL at a time.
 */
public class WsdlDefinitionSetBuilderJWSDLImpl
      extends
         AbstractWsdlDefinitionSetBuilder
{
   private final static Logger logger = Logger.getLogger(WsdlDefinitionSetBuilderJWSDLImpl.class);

   /**
    * The WSDL4J definition under construction. buildWsdl replaces it on each call, and every write
    * and build method below reads or mutates it.
    */
   private Definition jdef = null;
   /**
    * Counter behind the generated "nsN" prefixes. Nothing in this class resets it, so numbering
    * continues across builds on the same instance.
    */
   private int prefixId;
   /**
    * URIs of the referenced definition sets, filled by writeTypeFlat and compared by
    * deleteRedundantSchemaLocation. Nothing in this class clears it, so paths from earlier builds
    * on the same instance remain.
    */
   private Set<URI> referencedDefSetPaths = new HashSet<URI>();

   //
   // creates a builder for WSDL generation. This class depends on WSDL4J
   public WsdlDefinitionSetBuilderJWSDLImpl()
   {
      sql2xml.clear();
   }

   /**
    * Wraps WSDLException in XmlException so callers only handle one checked exception type.
    */
   private Definition createDefinition()
      throws XmlException
   {
      WSDLFactory factory;
      try {
         factory = WSDLFactory.newInstance();
      } catch (WSDLException e) {
         throw new XmlException(e);
      }
      return factory.newDefinition();
   }

   /**
    * Serialises the whole definition into memory with a fresh writer; the returned string is the
    * WSDL that buildWsdl hands back and may store.
    */
   private String writeWSDL(Definition jdef)
      throws XmlException
   {
      try {
         WSDLWriter wsdlwriter = WSDLFactory.newInstance().newWSDLWriter();
         StringWriter strWriter = new StringWriter();
         wsdlwriter.writeWSDL(jdef, strWriter);

         return strWriter.toString();
      } catch (WSDLException e) {
         throw new XmlException(e);
      }
   }

   //
   //  imports of the referenced schemas and the definitions of each namespace targeted by WSDL
   private void writeTypeHiberarchy(Set referencedDefSets, Map schemaDefMap)
      throws XmlException
   {
      // Setting a new Types object drops any types section already on jdef; each schema built
      // below is attached to it as a Schema extensibility element.
      Types types = jdef.createTypes();
      jdef.setTypes(types);

      List<String> importNamespace = new ArrayList<String>();
      List<String> schemaLocation = new ArrayList<String>();

      {
         // First pass: each referenced set of subtype -123 is parsed only to learn its target
         // namespace, so every generated schema can import it by namespace and location.
         for (Iterator it = referencedDefSets.iterator(); it.hasNext();)
         {
            DefinitionSet defset = (DefinitionSet) it.next();
            if (defset.getSubType() == -123)
            {
               String schema = defset.getText();
               XsReader reader = XsReaderFactory.newInstance();

               // References are followed only when a schema location exists and holds no "cis:"
               // marker; otherwise the reader parses the text on its own.
               if (defset.getSchemaLocation() != null && defset.getSchemaLocation().indexOf("cis:") == -1)
                  reader.setReadReferences(true);
               else
                  reader.setReadReferences(false);
               XmlReporter reporter = new XmlReporter();
               DefinitionsResolver dr = new RepositoryDefinitionsResolver(mdDefinitionSet.getConnection(),
                     defset.getSchemaLocation(), defset.getNoNamespaceSchemaLocation(), reporter);
               reader.setResolver(dr);
               reader.setReporter(reporter);
               // The set's repository path serves as the base location of the parsed schema.
               XsSchema xsschema = reader.parseSchema(null, defset.getPath().toString(), schema);
               for (Iterator importIt = xsschema.getImports().iterator(); importIt.hasNext();)
               {
                  XsReference ref = (XsReference) importIt.next();
                  String schemaLoc = ref.getSchemaLocation();
                  if (schemaLoc != null && schemaLoc.startsWith("cis:"))
                     ref.setSchemaLocation(null);
               }

               // importNamespace and schemaLocation grow together, so index i of both lists always
               // describes the same referenced set.
               importNamespace.add(xsschema.getTargetNamespace());
               schemaLocation.add(defset.getPath().toString());
            }
         }
      }

      // One xs:schema per target namespace that has at least one definition. The TreeMap ordered
      // by StringComparator gives the schemas a stable order.
      for (Iterator it = schemaDefMap.entrySet().iterator(); it.hasNext();)
      {
         Map.Entry entry = (Map.Entry) it.next();
         Set defSet = (Set) entry.getValue();
         if (defSet.size() > 0)
         {
            Document doc = DomUtils.newDocument();
            Element schemaElement = doc.createElementNS("http://www.w3.org/2001/XMLSchema", "xs:schema");
            // Registers the xs prefix in the shared map before XsdWriter copies it, so XSD
            // built-in types can be written with a prefix.
            nameSpaces.put("xs", "http://www.w3.org/2001/XMLSchema");
            String targetNamespace = (String) entry.getKey();
            // A null namespace key produces a schema with no targetNamespace, holding the
            // definitions that have no namespace.
            if (targetNamespace != null)
            {
               schemaElement.setAttribute("targetNamespace", targetNamespace);
               // Declares on the schema element the prefix that registerNamespaces already
               // assigned to this namespace, so qualified type references resolve inside the
               // schema.
               schemaElement.setAttribute(getNSAttrName(getPrefix(targetNamespace)), targetNamespace);
            }

            schemaElement.setAttribute("elementFormDefault", "qualified");
            // XsdWriter takes a snapshot of nameSpaces here; prefixes registered afterwards are
            // not visible to it.
            XsdWriter xsdWriter = new XsdWriter(wsdlNamespaceURI);
            xsdWriter.putAllNameSpaces(nameSpaces);
            // Every generated schema imports every referenced set. For example, two referenced
            // sets and three target namespaces give three schemas with two xs:import elements
            // each.
            for (int i = 0; i < importNamespace.size(); i++)
            {
               String namespace = (String) importNamespace.get(i);
               String location = (String) schemaLocation.get(i);

               Element importElement = doc.createElementNS("http://www.w3.org/2001/XMLSchema", "xs:import");
               if (!StringUtil.isBlank(namespace))
                  importElement.setAttribute("namespace", namespace);
               if (!StringUtil.isBlank(location))
               {
                  // Absolute repository paths are made relative to the WSDL, e.g.
                  // "/types/order.xsd" becomes "./types/order.xsd".
                  if (location.startsWith("/"))
                     location = "." + location;
                  importElement.setAttribute("schemaLocation", location);
               }

               schemaElement.appendChild(importElement);
            }

            // Each definition is converted by XsdWriter.writeDataType into an element or
            // complexType appended under this schema element.
            for (Iterator defIt = defSet.iterator(); defIt.hasNext();)
            {
               com.telrator.server.repository.Definition def = (com.telrator.server.repository.Definition) defIt.next();
               DataType dataType = def.getDataType();

               xsdWriter.writeDataType(dataType, schemaElement);
            }

            // The DOM schema is wrapped in a WSDL4J Schema extension so the writer emits it inside
            // wsdl:types.
            Schema jschema = (Schema) createExtElement(jdef, Types.class,
                  new QName("http://www.w3.org/2001/XMLSchema", "schema"));
            jschema.setElement(schemaElement);
            jdef.getTypes().addExtensibilityElement(jschema);
         }
      }
   }

   //
   // writes the referenced definitions and the definitions of the namespace targeted by WSDL
   private void writeTypeFlat(Set referencedDefSets, Map schemaDefMap)
      throws XmlException
   {
      // Same fresh types section as the import variant, but referenced schemas are copied in
      // rather than imported.
      Types types = jdef.createTypes();
      jdef.setTypes(types);

      // Builds one schema per target namespace from the set's own definitions, like the import
      // variant but without any xs:import elements.
      for (Iterator it = schemaDefMap.entrySet().iterator(); it.hasNext();)
      {
         Map.Entry entry = (Map.Entry) it.next();
         Set defSet = (Set) entry.getValue();
         if (defSet.size() > 0)
         {
            Document doc = DomUtils.newDocument();
            Element schemaElement = doc.createElementNS("http://www.w3.org/2001/XMLSchema", "xs:schema");
            nameSpaces.put("xs", "http://www.w3.org/2001/XMLSchema");
            String targetNamespace = (String) entry.getKey();
            if (targetNamespace != null)
            {
               schemaElement.setAttribute("targetNamespace", targetNamespace);
               schemaElement.setAttribute(getNSAttrName(getPrefix(targetNamespace)), targetNamespace);
            }

            schemaElement.setAttribute("elementFormDefault", "qualified");

            XsdWriter xsdWriter = new XsdWriter(wsdlNamespaceURI);
            xsdWriter.putAllNameSpaces(nameSpaces);
            for (Iterator defIt = defSet.iterator(); defIt.hasNext();)
            {
               com.telrator.server.repository.Definition def = (com.telrator.server.repository.Definition) defIt.next();
               DataType dataType = def.getDataType();
               xsdWriter.writeDataType(dataType, schemaElement);

            }

            Schema jschema = (Schema) createExtElement(jdef, Types.class,
                  new QName("http://www.w3.org/2001/XMLSchema", "schema"));
            jschema.setElement(schemaElement);
            jdef.getTypes().addExtensibilityElement(jschema);
         }
      }

      // Records every referenced set's path as a URI before any schema is copied. The copy loop
      // below relies on this list to drop references between sets that all end up inline. Blank
      // paths are skipped, and a URI parse failure aborts the build as an XmlException.
      for (Iterator it = referencedDefSets.iterator(); it.hasNext();)
      {
         DefinitionSet defset = (DefinitionSet) it.next();
         try {
            if (defset != null && defset.getPath() != null
                  && !StringUtil.isBlank(defset.getPath().toString()))
               referencedDefSetPaths.add(new URI(defset.getPath().toUrlString()));
         } catch (Exception e) {
            throw new XmlException(e);
         }
      }

      // Second pass: each referenced set of subtype -123 is parsed fully and its schema is
      // appended inline.
      for (Iterator it = referencedDefSets.iterator(); it.hasNext();)
      {
         DefinitionSet defset = (DefinitionSet) it.next();
         if (defset != null && defset.getSubType() == -123)
         {
            String schema = defset.getText();
            // A set with no text falls back to the text of its first source; a set with neither is
            // skipped.
            if (schema == null)
            {
               List<DefinitionSetSource> sources = defset.getDefinitionSetSources();
               if (sources != null && sources.size() > 0)
                  schema = sources.get(0).getSourceText();
            }

            if (schema == null)
               continue;

            // Unlike the import variant, references are always followed here, using the named
            // reader implementation.
            XsReader reader = XsReaderFactory.newInstance("APACHE");
            String schemaLocation = defset.getSchemaLocation();
            XmlReporter reporter = new XmlReporter();
            DefinitionsResolver dr = new RepositoryDefinitionsResolver(mdDefinitionSet.getConnection(),
                  schemaLocation, defset.getNoNamespaceSchemaLocation(), reporter);
            reader.setResolver(dr);
            reader.setReporter(reporter);
            reader.setReadReferences(true);
            // The base location uses the URL form of the path, the same form stored in
            // referencedDefSetPaths, so path comparisons in deleteRedundantSchemaLocation line up.
            XsSchema xsschema = reader.parseSchema(null, defset.getPath().toUrlString(), schema);

            // Passing true strips includes, imports and redefines that point at other inlined sets
            // before the schema is written.
            buildTypes(xsschema, true);
         }
      }
   }

   private void writeSecuritySchema()
      throws XmlException
   {
      try {
         String schema = new String(BuiltInResourceLoader
            .readResourceContents("/com/telrator/server/api/ws/security/security.xsd"));
         XsReader reader = XsReaderFactory.newInstance("APACHE");
         reader.setReporter(new XmlReporter());
         reader.setReadReferences(false);

         DefinitionsResolver dr = new RepositoryDefinitionsResolver(mdDefinitionSet.getConnection(),
               null, null, new XmlReporter());
         reader.setResolver(dr);
         XsSchema xsschema = reader.parseSchema(null, "", schema);
         for (Iterator importIt = xsschema.getImports().iterator(); importIt.hasNext();)
         {
            XsReference ref = (XsReference) importIt.next();
            String schemaLoc = ref.getSchemaLocation();
            if (schemaLoc != null && schemaLoc.startsWith("cis:"))
               ref.setSchemaLocation(null);
         }
         buildTypes(xsschema, false);
      } catch (Exception e) {
         throw new XmlException(e);
      }
   }

   //
   //  message
   private void writeMessages()
      throws XmlException
   {
      // Each definition of subtype -3913 is a record whose elements become the message parts.
      // Copying into a HashSet makes the message order follow hash order.
      Set messages = new HashSet(mdDefinitionSet.getDefinitions((short) -3913));
      for (Iterator it = messages.iterator(); it.hasNext();)
      {
         com.telrator.server.repository.Definition def = (com.telrator.server.repository.Definition) it.next();
         RecordDataType dataType = (RecordDataType) def.getDataType();

         Message msg = jdef.createMessage();
         // Messages get the definition's target namespace and the record name, which is the QName
         // port types use to look them up.
         msg.setQName(new QName(jdef.getTargetNamespace(), dataType.getName()));

         for (int i = 0; i < dataType.getNumElements(); i++)
         {
            Part part = jdef.createPart();
            DataType partType = dataType.getElementType(i);
            part.setName(dataType.getElementName(i));
            // Parts of subtype 14 refer to a schema element through element=; all others refer to
            // a type through type=.
            if (partType.getSubType() == 14)
               part.setElementName(new QName(partType.getNamespace(), partType.getName()));
            else
               part.setTypeName(new QName(partType.getNamespace(), partType.getName()));

            msg.addPart(part);
         }
         // Marks the message as defined, so WSDL4J writes it out instead of treating it as a
         // reference only.
         msg.setUndefined(false);
         jdef.addMessage(msg);
      }
   }

   //
   //  portType
   private void writePortTypes()
      throws XmlException
   {
      // Each definition of subtype -3911 becomes a port type. This must run after writeMessages,
      // because operations fetch their messages from jdef.
      Set portTypes = new HashSet(mdDefinitionSet.getDefinitions((short) -3911));
      for (Iterator it = portTypes.iterator(); it.hasNext();)
      {
         com.telrator.server.repository.Definition portTypeDef = (com.telrator.server.repository.Definition) it.next();
         buildPortType(portTypeDef);
      }
   }

   //
   // only write bindings for the port specified
   private void writeBindings(String pName)
      throws XmlException
   {
      // Bindings are definitions of subtype -3912. With a port name, only the binding named that
      // name plus "Binding" is built, e.g. "OrderPort" keeps just "OrderPortBinding"; a null name
      // builds all of them.
      Set bindings = new HashSet(mdDefinitionSet.getDefinitions((short) -3912));
      for (Iterator it = bindings.iterator(); it.hasNext();)
      {
         com.telrator.server.repository.Definition bindingDef = (com.telrator.server.repository.Definition) it.next();
         String bName = null;
         if (pName != null)
            bName = pName + "Binding";

         if (bName != null)
         {
            if (bName != null && !bName.equals(((RecordDataType) bindingDef.getDataType()).getName()))
               continue;
         }
         buildBinding(bindingDef);
      }
   }

   //
   //  service
   private void writeServices(String sName, String pName)
      throws XmlException
   {
      // Services are definitions of subtype -3914, optionally narrowed to the one whose record
      // name equals sName.
      Set services = new HashSet(mdDefinitionSet.getDefinitions((short) -3914));
      for (Iterator it = services.iterator(); it.hasNext();)
      {
         com.telrator.server.repository.Definition def = (com.telrator.server.repository.Definition) it.next();
         RecordDataType serviceType = (RecordDataType) def.getDataType();
         String serviceName = serviceType.getName();
         if (sName != null)
         {
            if (sName != null && !sName.equals(serviceName))
               continue;
         }
         // unesc turns the record name back into the name the WsService model uses for the lookup.
         WsService service = mdDefinition.getService(unesc(serviceName));

         Service jservice = jdef.createService();
         jservice.setQName(new QName("http://schemas.xmlsoap.org/wsdl/", serviceType.getName()));

         // Each element of the service record is a port. A null pName keeps every port; otherwise
         // only the matching one is added, so a service can end up with no ports.
         for (int i = 0; i < serviceType.getNumElements(); i++)
         {
            RecordElement element = serviceType.getElement(i);
            String portName = element.getName();
            if (pName == null || (pName != null && pName.equals(portName)))
               buildPort(jservice, portName, service);
         }

         jdef.addService(jservice);
      }
   }

   //
   //  collect all namespaces used in the definitionSet and the referenced definition sets
   private void collectNamespace(Set namespaceSet, Map schemaDefMap, Set referencedDefSets)
   {
      // First pass over the set's own definitions: records every namespace and groups
      // schema-bearing definitions by namespace in schemaDefMap.
      for (Iterator it = mdDefinitionSet.getDefinitions().iterator(); it.hasNext();)
      {
         com.telrator.server.repository.Definition def = (com.telrator.server.repository.Definition) it.next();
         DataType datatype = def.getDataType();
         if (datatype == null)
            continue;
         String namespace = datatype.getNamespace();
         if (namespace != null)
            namespaceSet.add(namespace);

         // No need to build type information for the system security namespace
         if (namespace != null
               && "http://www.telrator.com/services/system/util/security".equals(namespace))
         {
            continue;
         }

         // Only definitions of subtype -3907 or -3908 produce schema content; other subtypes
         // contribute only their namespace.
         if (def.getSubType() == -3907
               || def.getSubType() == -3908)
         {
            Set defSet = (Set) schemaDefMap.get(namespace);

            if (defSet == null)
            {
               defSet = new HashSet();
               schemaDefMap.put(namespace, defSet);
            }

            defSet.add(def);
         }
      }

      // Second pass: referenced sets contribute namespaces only, ignoring null or empty ones, so
      // their types can be prefixed; their schemas come from the type writers.
      for (Iterator refSetIt = referencedDefSets.iterator(); refSetIt.hasNext();)
      {
         DefinitionSet refDefSet = (DefinitionSet) refSetIt.next();
         if (refDefSet == null || refDefSet.getDefinitions() == null
               || refDefSet.getDefinitions().size() < 1)
            continue;

         for (Iterator refDefIt = refDefSet.getDefinitions().iterator(); refDefIt.hasNext();)
         {
            com.telrator.server.repository.Definition def = (com.telrator.server.repository.Definition) refDefIt.next();
            String namespace = def.getDataType().getNamespace();
            if (namespace != null && namespace.length() > 0)
               namespaceSet.add(namespace);
         }
      }
   }

   //
   // collect all referenced definition sets
   //
   private void collectAllReferencedDefSets(Set referencedDefSets)
   {
      // For the two system namespaces, the security schema set is loaded from its fixed path with
      // resource type 10 and added if present.
      if ("http://www.telrator.com/services/system/util".equals(wsdlNamespaceURI)
            || "http://www.telrator.com/services/system/admin".equals(wsdlNamespaceURI)) {
         DefinitionSet securityDef = (DefinitionSet) mdDefinition.getConnection().getResource(
               new Path("/services/webservices/system/util/security/operations/SecuritySchema"),
               (short) 10);
         if (securityDef != null)
            referencedDefSets.add(securityDef);
      }

      // Explicit refDefSets take priority over discovery. The security schema path is filtered out
      // here, so it can only enter through the branch above.
      if (refDefSets.size() != 0)
      {
         // explicitly referenced definition sets, except the security schema
         for (Iterator it = refDefSets.iterator(); it.hasNext();)
         {
            DefinitionSet defset = (DefinitionSet) it.next();
            if (!"/services/webservices/system/util/security/operations/SecuritySchema"
                  .equals(defset.getPath().toString()))
               referencedDefSets.add(defset);
         }
      }
      else
      {
         // collect referenced schemas
         Set defs = new HashSet(mdDefinitionSet.getDefinitions((short) -3913));
         // Without explicit references, they are discovered from message parts: a part of base
         // type 269 with a complex schema type contributes every element that names a reference
         // definition set.
         for (Iterator it = defs.iterator(); it.hasNext();)
         {
            com.telrator.server.repository.Definition def = (com.telrator.server.repository.Definition) it.next();
            RecordDataType dataType = (RecordDataType) def.getDataType();
            for (int i = 0; i < dataType.getNumElements(); i++)
            {
               DataType partType = dataType.getElementType(i);
               if (partType.getBaseType() == 269)
               {
                  DataType schemaType = ((XmlDataType) partType).getSchemaDataType();
                  if (schemaType.isComplex())
                  {
                     RecordElement[] elems = ((RecordDataType) schemaType).getElements();
                     for (int j = 0; j < elems.length; j++)
                     {
                        RecordElement elem = elems[j];
                        DataType elemType = elem.getDataType();
                        if (elemType.getReferenceDefinitionSet() != null
                              && !elemType.getReferenceDefinitionSet().equals(""))
                        {
                           RepositoryConnection repoConn = mdDefinitionSet.getConnection();
                           Path path = new Path(elemType.getReferenceDefinitionSet());
                           // Each referenced path is loaded with resource type 10 and kept only
                           // when it exists and has subtype -123. The TreeSet's comparator
                           // collapses sets reached through several parts.
                           DefinitionSet mdRefDefSet = (DefinitionSet) repoConn.getResource(
                              path, (short) 10);
                           if (mdRefDefSet != null
                              && mdRefDefSet.getSubType() == -123)
                              referencedDefSets.add(mdRefDefSet);
                        }
                     }
                  }
               }
            }
         }
      }
   }

   /**
    * Assigns each namespace a prefix and declares it on the definition and in nameSpaces. Because
    * the set is sorted, generated prefixes follow namespace order, e.g. the first unknown
    * namespace gets "ns1" and the next "ns2".
    */
   private void registerNamespaces(Set namespaceSet)
   {
      //register namespaces.
      for (Iterator it = namespaceSet.iterator(); it.hasNext();)
      {
         String namespace = (String) it.next();
         if (namespace != null && namespace.length() > 0)
            addNameSpace2Def(generatePrefix(namespace), namespace);
      }

      // JMS namespace declarations are added once per binding profile, however many ports across
      // all services use it; the two flags stop repeats.
      List wsServices = mdDefinition.getServices();
      boolean wsifFound = false;
      boolean tibcoFound = false;
      for (int i = 0; i < wsServices.size(); i++)
      {
         WsService service = (WsService) wsServices.get(i);
         List ports = service.getPorts();
         for (int j = 0; j < ports.size(); j++)
         {
            WsPort port = (WsPort) ports.get(j);
            if ("http://schemas.xmlsoap.org/soap/jms".equals(port.getBindingProfileType())
               && !wsifFound)
            {
               addNameSpace2Def("jms", "http://schemas.xmlsoap.org/wsdl/jms/");
               wsifFound = true;
            }
            else if ("http://www.tibco.com/namespaces/ws/2004/soap/binding/JMS".equals(port.getBindingProfileType())
               && !tibcoFound)
            {
               addNameSpace2Def("tibcojms", "http://www.tibco.com/namespaces/ws/2004/soap/binding/JMS");
               addNameSpace2Def("jndi", "http://www.tibco.com/namespaces/ws/2004/soap/apis/jndi");
               tibcoFound = true;
            }
         }
      }
   }

   //
   //  collect namespaces
   //
   private void handleNameSpace(Set referencedDefSets, Map schemaDefMap)
   {
      // soap and wsdl are registered before the collected namespaces, so generatePrefix finds them
      // through getPrefix instead of inventing new prefixes.
      addNameSpace2Def("soap", "http://schemas.xmlsoap.org/wsdl/soap/");
      addNameSpace2Def("wsdl", "http://schemas.xmlsoap.org/wsdl/");

      // A sorted set makes prefix assignment independent of definition order. Referenced sets must
      // be collected first, because collectNamespace reads them.
      Set namespaceSet = new TreeSet(new StringComparator());

      // referenced definition sets
      collectAllReferencedDefSets(referencedDefSets);

      // referenced namespace
      collectNamespace(namespaceSet, schemaDefMap, referencedDefSets);

      // register namespace
      registerNamespaces(namespaceSet);
   }

   @Override
   public String buildWsdl(String sName, String pName, boolean useImports)
      throws XmlException
   {
      // Each call starts from a new definition; the inherited nameSpaces map and prefixId are not
      // reset here.
      jdef = createDefinition();
      //generate wsdl namespace uri
      genWSDLNamespaceURI();
      // When genWSDLNamespaceURI leaves wsdlNamespaceURI null, the definition gets no target
      // namespace.
      if (wsdlNamespaceURI != null)
         jdef.setTargetNamespace(wsdlNamespaceURI);

      // Loads the "Definitions" child with resource type 10; all later steps read definitions from
      // this set.
      mdDefinitionSet = (DefinitionSet) (mdDefinition.getChild("Definitions",
         (short) 10));
      // Comparator-ordered collections keep the schema and import order the same from one build to
      // the next.
      Map schemaDefMap = new TreeMap(new StringComparator());
      Set referencedDefSets = new TreeSet(new DefinitionSetComparator());
      // collect the referenced definition sets and the namespaces
      handleNameSpace(referencedDefSets, schemaDefMap);

      // useImports chooses between schemas that import referenced sets and schemas that copy them
      // inline.
      if (useImports)
         writeTypeHiberarchy(referencedDefSets, schemaDefMap);
      else
         writeTypeFlat(referencedDefSets, schemaDefMap);

      // Order is required: port types look up messages, bindings look up port types, and ports
      // look up bindings, all through jdef.
      writeMessages();

      writePortTypes();

      writeBindings(pName);

      writeServices(sName, pName);

      String wsdl = writeWSDL(jdef);

      // The built WSDL is stored on the definition set only in inline mode, and only when setText
      // allows it: a filtered build (a port's or service's WSDL, read on a read-only connection)
      // is only returned.
      if (!useImports && sName == null && pName == null)
      {
         setText(sName, pName, wsdl);
         // Pretty-printing rewrites the text just stored, and only when referenced sets exist. Its
         // errors abort the build through IMPACTED_EXCEPTION.
         if (referencedDefSets.size() > 0 && !StringUtil.isBlank(mdDefinitionSet.getText()))
            prettyPrint(mdDefinitionSet.getText());
      }
      return wsdl;
   }

   /**
    * The two-argument form always builds inline, so an unfiltered call also stores its result.
    */
   @Override
   public String buildWsdl(String sName, String pName)
      throws XmlException
   {
      return buildWsdl(sName, pName, false);
   }

   /**
    * Stores the text only for an unfiltered build; filtered builds leave the definition set
    * untouched.
    */
   private void setText(String sName, String pName, String wsdl)
   {
      if (sName == null && pName == null)
         mdDefinitionSet.setText(wsdl);
   }

   /**
    * Replaces the stored text with an indented copy. On OutOfMemoryError the unformatted text
    * stays stored and only a log line is written.
    */
   private void prettyPrint(String text)
   {
      XmlErrorHandler eh = new XmlErrorHandler();
      logger.debug(text);
      try {
         mdDefinitionSet.setText(DomUtils.prettyPrint(text, eh));
      } catch (OutOfMemoryError error) {
         logger.log("Ran out of memory pretty printing WSDL for \"" + mdService.getPath() +
               "\".  This won't be pretty but it will still be valid.");
      }

      // Any parse error collected by the handler sets impact level 32 and a message on the
      // definition set, then throws the shared IMPACTED_EXCEPTION.
      if (eh.size() > 0)
      {
         logger.log("Error generating WSDL: " + eh.toString());
         mdDefinitionSet.setImpactLevel(32);
         mdDefinitionSet.setImpactMessage("Error generating WSDL. " + eh.toString());
         throw IMPACTED_EXCEPTION;
      }
   }

   /**
    * Each element of the port type record is an operation, and each element of an operation record
    * names a message by its qualified name.
    */
   private void buildPortType(com.telrator.server.repository.Definition portTypeDef)
      throws XmlException
   {
      RecordDataType dataType = (RecordDataType) portTypeDef.getDataType();

      PortType portType = jdef.createPortType();
      portType.setUndefined(false);
      portType.setQName(new QName(wsdlNamespaceURI, dataType.getName()));
      // The port type is added to jdef before its operations are filled; later changes still show
      // because the same object is mutated.
      jdef.addPortType(portType);

      for (int i = 0; i < dataType.getNumElements(); i++)
      {
         Operation operation = jdef.createOperation();
         operation.setName(dataType.getElementName(i));
         operation.setUndefined(false);
         portType.addOperation(operation);

         RecordDataType operationType = (RecordDataType) dataType.getElementType(i);

         // Direction 1 sets the input. The first direction-4 element becomes the output and each
         // later one a fault named after the message's local part. For example, directions 1, 4, 4
         // give an input, an output and one fault; other directions are ignored.
         boolean processedOutput = false;
         for (int j = 0; j < operationType.getNumElements(); j++)
         {
            // The qualified name string is parsed by QName.valueOf, so it must use the
            // "{namespace}local" form to match the QName given to the message.
            QName messageName = QName.valueOf(operationType.getElementType(j)
               .getQualifiedNameString());
            if (operationType.getElementDirection(j) == 1)
            {
               Input input = jdef.createInput();
               input.setMessage(jdef.getMessage(messageName));
               operation.setInput(input);
            }
            else if (operationType.getElementDirection(j) == 4)
            {
               if (processedOutput)
               {
                  Fault fault = jdef.createFault();
                  fault.setMessage(jdef.getMessage(messageName));
                  fault.setName(messageName.getLocalPart());
                  operation.addFault(fault);
               }
               else
               {
                  processedOutput = true;
                  Output output = jdef.createOutput();
                  output.setMessage(jdef.getMessage(messageName));
                  operation.setOutput(output);
               }
            }
         }
      }
   }

   private void buildPort(Service jservice, String portName, WsService service)
         throws XmlException
   {
      Port jport = jdef.createPort();
      jport.setName(portName);
      // The binding is looked up under the port name plus "Binding" in wsdlNamespaceURI, the
      // naming writeBindings and buildBinding rely on; bindings must already exist.
      jport.setBinding(jdef.getBinding(new QName(wsdlNamespaceURI, portName + "Binding")));
      WsPort port = service.getPort(unesc(portName));
      // HTTP transport produces a soap:address holding the endpoint URL. Otherwise the binding
      // profile type selects one of the two JMS port builders, and any unrecognised profile falls
      // through to buildWisfJmsPort.
      if (port.getSoapBindingTransport().equals("http://schemas.xmlsoap.org/soap/http"))
      {
         SOAPAddress soapAddress = (SOAPAddress) createExtElement(jdef, Port.class,
               new QName("http://schemas.xmlsoap.org/wsdl/soap/", "address"));
         soapAddress.setLocationURI(port.getEndpointURL());

         jport.addExtensibilityElement(soapAddress);
      }
      else if (port.getBindingProfileType().equals("http://www.tibco.com/namespaces/ws/2004/soap/binding/JMS"))
         buildTibcoJmsPort(port, jport);
      else
         buildWisfJmsPort(port, jport);

      jservice.addPort(jport);
   }

   private void buildBinding(com.telrator.server.repository.Definition bindingDef)
      throws XmlException
   {
      RecordDataType dataType = (RecordDataType) bindingDef.getDataType();
      // The binding's "type" attribute holds the port type QName in "{namespace}local" form;
      // writePortTypes must already have added that port type.
      String portType = (String) bindingDef.getAttribute("type");
      Binding binding = jdef.createBinding();
      binding.setUndefined(false);
      binding.setQName(new QName(wsdlNamespaceURI, dataType.getName()));
      jdef.addBinding(binding);
      binding.setPortType(jdef.getPortType(QName.valueOf(portType)));

      SOAPBinding soapBinding = (SOAPBinding) createExtElement(jdef, Binding.class,
            new QName("http://schemas.xmlsoap.org/wsdl/soap/", "binding"));
      // Every binding is document style, and buildOperation also marks each operation as document
      // style.
      soapBinding.setStyle("document");//document style by default
      // Removes the seven characters of the "Binding" suffix to get the port name, e.g.
      // "OrderPortBinding" gives "OrderPort".
      String portname = dataType.getName().substring(0, dataType.getName().length() - 7);
      WsPort wsdlPort = null;
      for (Iterator it = new HashSet(mdDefinitionSet.getDefinitions((short) -3914))
         .iterator(); it.hasNext();)
      {
         com.telrator.server.repository.Definition def = (com.telrator.server.repository.Definition) it.next();
         RecordDataType serviceType = (RecordDataType) def.getDataType();
         String serviceName = serviceType.getName();
         WsService service = mdDefinition.getService(unesc(serviceName));
         // new2oldPort maps the port name to the name that the WsService knows it by (filled by a
         // visit; a build without one finds the port by its own name). The first service that has
         // that port supplies it.
         String oldName = (String) new2oldPort.get(unesc(portname));
         if (oldName == null)
            oldName = unesc(portname);

         wsdlPort = service.getPort(oldName);
         if (wsdlPort != null)
            break;
      }
      // The transport URI comes from the port's SOAP transport: HTTP and the second JMS profile
      // are copied as they are, and any other value is written as the SOAP JMS URI.
      if (wsdlPort.getSoapBindingTransport().equals("http://schemas.xmlsoap.org/soap/http"))
         soapBinding.setTransportURI("http://schemas.xmlsoap.org/soap/http");
      else if (wsdlPort.getSoapBindingTransport().equals("http://www.tibco.com/namespaces/ws/2004/soap/binding/JMS"))
         soapBinding.setTransportURI("http://www.tibco.com/namespaces/ws/2004/soap/binding/JMS");
      else
         soapBinding.setTransportURI("http://schemas.xmlsoap.org/soap/jms");
      binding.addExtensibilityElement(soapBinding);

      // Each element of the binding record is one binding operation.
      for (int i = 0; i < dataType.getNumElements(); i++)
      {
         RecordElement operationElement = dataType.getElement(i);
         buildOperation(operationElement, binding);
      }
   }

   private void buildOperation(RecordElement operationElement, Binding binding)
      throws XmlException
   {
      // The operation name doubles as its soapAction, and each operation carries a document-style
      // soap:operation.
      String operationName = operationElement.getName();
      BindingOperation bindOp = jdef.createBindingOperation();
      bindOp.setName(operationName);

      SOAPOperation soapOperation = (SOAPOperation) createExtElement(jdef, BindingOperation.class,
            new QName("http://schemas.xmlsoap.org/wsdl/soap/", "operation"));

      soapOperation.setStyle("document");
      soapOperation.setSoapActionURI(operationName);
      bindOp.addExtensibilityElement(soapOperation);

      // Follows the same rule as buildPortType: direction 1 gets a literal soap:body input, the
      // first direction-4 element a literal output, and later ones faults named after the
      // parameter element.
      boolean processedOutput = false;
      RecordDataType opType = (RecordDataType) operationElement.getDataType();
      for (int j = 0; j < opType.getNumElements(); j++)
      {
         RecordElement paramElement = opType.getElement(j);
         if (paramElement.getDirection() == 1)
         {
            BindingInput bindingInput = jdef.createBindingInput();
            SOAPBody soapBody = (SOAPBody) createExtElement(jdef, BindingInput.class, new QName(
                  "http://schemas.xmlsoap.org/wsdl/soap/", "body"));

            soapBody.setUse("literal");
            bindingInput.addExtensibilityElement(soapBody);
            bindOp.setBindingInput(bindingInput);
         }
         else if (paramElement.getDirection() == 4)
         {
            if (processedOutput)
            {
               BindingFault fault = jdef.createBindingFault();
               SOAPFault soapFault = (SOAPFault) createExtElement(jdef, BindingFault.class, new QName(
                     "http://schemas.xmlsoap.org/wsdl/soap/", "fault"));
               fault.setName(paramElement.getName());
               soapFault.setName(paramElement.getName());
               soapFault.setUse("literal");

               fault.addExtensibilityElement(soapFault);
               bindOp.addBindingFault(fault);
            }
            else
            {
               processedOutput = true;

               BindingOutput bindingOutput = jdef.createBindingOutput();
               SOAPBody soapBody = (SOAPBody) createExtElement(jdef, BindingInput.class, new QName(
                     "http://schemas.xmlsoap.org/wsdl/soap/", "body"));

               soapBody.setUse("literal");

               bindingOutput.addExtensibilityElement(soapBody);
               bindOp.setBindingOutput(bindingOutput);
            }
         }
      }
      binding.addBindingOperation(bindOp);
   }

   private void buildTibcoJmsPort(WsPort port, Port jport)
      throws XmlException
   {
      // Maps this QName to UnknownExtensibilityElement so createExtElement can build it. Each
      // extension below is mapped the same way just before it is created.
      jdef.getExtensionRegistry()
            .mapExtensionTypes(
                  Port.class,
                  new QName("http://schemas.xmlsoap.org/wsdl/soap/", "jmsAddress"),
                  UnknownExtensibilityElement.class);

      Document doc = DomUtils.newDocument();

      UnknownExtensibilityElement jmsAddress = (UnknownExtensibilityElement) (createExtElement(jdef,
            Port.class, new QName("http://schemas.xmlsoap.org/wsdl/soap/", "jmsAddress")));
      jport.addExtensibilityElement(jmsAddress);

      // The jmsAddress extension wraps a soap:address whose location is always empty.
      Element element = doc.createElementNS("http://schemas.xmlsoap.org/wsdl/soap/", "soap:address");
      element.setAttribute("location", "");
      jmsAddress.setElement(element);

      Map bindingProperties = port.getBindingProperty();

      // Missing destination type or target address becomes "", so the equals checks and
      // setTextContent calls below never see null.
      String destinationType = (String) bindingProperties.get("bindingPropertyDestinationType");
      if (destinationType == null || (destinationType != null && destinationType.equals("")))
         destinationType = "";

      String targetAddress = (String) bindingProperties.get("bindingPropertyTargetAddress");
      if (targetAddress == null || (targetAddress != null && targetAddress.equals("")))
         targetAddress = "";

      String connectionFactory = "";
      String providerUrl = "";
      String initialContextFactory = "";

      // isJNDI starts true, so a port without a connector still gets a jndi:context, with an empty
      // provider URL and factory.
      boolean isJNDI = true;
      String connectorName = port.getConnector();

      if (connectorName != null && !connectorName.equals(""))
      {
         RepositoryConnection repConn = port.getConnection();
         Connector connector = null;
         // The connector name is tried as a connector first, then as a connector group, whose
         // first member is used.
         connector = ResourceApi.getConnector(repConn, connectorName, false);
         if (connector == null)
         {
            // maybe it is a group
            List<Connector> conns = ResourceApi.getConnectorGroup(repConn, connectorName, false);
            if (conns.size() != 0)
               connector = conns.get(0);
         }

         // An unknown connector marks the definition set with impact level 8 and a message, then
         // aborts the build with IMPACTED_EXCEPTION.
         if (connector == null)
         {
            mdDefinitionSet.setImpactLevel(8);
            mdDefinitionSet.setImpactMessage("The JMS connector '" + connectorName +
                  "' was not found in repository.");
            throw IMPACTED_EXCEPTION;
         }

         if (connector.useJNDI())
         {
            isJNDI = true;
            if (connector.getJndiContextFactory() != null)
               initialContextFactory = connector.getJndiContextFactory();
            else
               initialContextFactory = "";
            if (connector.getJndiProviderUrl() != null)
               providerUrl = connector.getJndiProviderUrl();
            else
               providerUrl = "";
            // A connection factory is taken only for "queue" or "topic"; any other destination
            // type leaves it "".
            if (destinationType.equals("queue"))
            {
               if (connector.getQueueConnectionFactory() != null)
                  connectionFactory = connector.getQueueConnectionFactory();
               else
                  connectionFactory = "";
            }
            else if (destinationType.equals("topic"))
            {
               if (connector.getTopicConnectionFactory() != null)
                  connectionFactory = connector.getTopicConnectionFactory();
               else
                  connectionFactory = "";
            }
         }
         else
         {
            isJNDI = false;
            if (connector.getJMSConnectionUrl() != null)
               providerUrl = connector.getJMSConnectionUrl();
            else
               providerUrl = "";
            if (destinationType.equals("queue"))
            {
               if (connector.getQueueConnectionFactory() != null)
                  connectionFactory = connector.getQueueConnectionFactory();
               else
                  connectionFactory = "";
            }
            else if (destinationType.equals("topic"))
            {
               if (connector.getTopicConnectionFactory() != null)
                  connectionFactory = connector.getTopicConnectionFactory();
               else
                  connectionFactory = "";
            }
         }
      }
      // JNDI connectors produce a jndi:context with provider URL and initial context factory
      // properties; other connectors produce only a provider URL element.
      if (isJNDI)
      {
         jdef
               .getExtensionRegistry()
               .mapExtensionTypes(
                     Port.class,
                     new QName("http://www.tibco.com/namespaces/ws/2004/soap/apis/jndi",
                           "context"),
                     UnknownExtensibilityElement.class);
         UnknownExtensibilityElement context = (UnknownExtensibilityElement) (createExtElement(jdef,
               Port.class, new QName("http://www.tibco.com/namespaces/ws/2004/soap/apis/jndi",
                     "context")));
         jport.addExtensibilityElement(context);

         Element contextElement = doc.createElementNS(
               "http://www.tibco.com/namespaces/ws/2004/soap/apis/jndi", "jndi:context");
         context.setElement(contextElement);

         Element property = doc.createElementNS(
               "http://www.tibco.com/namespaces/ws/2004/soap/apis/jndi", "jndi:property");
         property.setAttribute("name", "java.naming.provider.url");
         property.setAttribute("type", "java.lang.String");
         property.setTextContent(providerUrl);
         contextElement.appendChild(property);

         property = doc.createElementNS("http://www.tibco.com/namespaces/ws/2004/soap/apis/jndi",
               "jndi:property");
         property.setAttribute("name", "java.naming.factory.initial");
         property.setAttribute("type", "java.lang.String");
         property.setTextContent(initialContextFactory);
         contextElement.appendChild(property);
      }
      else
      {
         jdef
               .getExtensionRegistry()
               .mapExtensionTypes(
                     Port.class,
                     new QName("http://www.tibco.com/namespaces/ws/2004/soap/binding/JMS",
                           "providerURL"),
                     UnknownExtensibilityElement.class);
         UnknownExtensibilityElement providerURL = (UnknownExtensibilityElement) (createExtElement(
               jdef, Port.class, new QName("http://www.tibco.com/namespaces/ws/2004/soap/binding/JMS",
                     "providerURL")));
         jport.addExtensibilityElement(providerURL);
         Element connFactElement = doc.createElementNS("http://www.tibco.com/namespaces/ws/2004/soap/binding/JMS",
               "tibcojms:jmsProviderUrl");
         connFactElement.setTextContent(providerUrl);
         providerURL.setElement(connFactElement);
      }

      // The connection factory and target address elements are always added, even with empty text;
      // the target address carries the destination type as an attribute.
      jdef
            .getExtensionRegistry()
            .mapExtensionTypes(
                  Port.class,
                  new QName("http://www.tibco.com/namespaces/ws/2004/soap/binding/JMS", "connectionFactory"),
                  UnknownExtensibilityElement.class);
      UnknownExtensibilityElement jconnectionFactory = (UnknownExtensibilityElement) (createExtElement(
            jdef, Port.class, new QName("http://www.tibco.com/namespaces/ws/2004/soap/binding/JMS", "connectionFactory")));
      jport.addExtensibilityElement(jconnectionFactory);
      Element connFactElement = doc.createElementNS("http://www.tibco.com/namespaces/ws/2004/soap/binding/JMS",
            "tibcojms:connectionFactory");
      connFactElement.setTextContent(connectionFactory);
      jconnectionFactory.setElement(connFactElement);

      jdef
            .getExtensionRegistry()
            .mapExtensionTypes(
                  Port.class,
                  new QName("http://www.tibco.com/namespaces/ws/2004/soap/binding/JMS", "targetAddress"),
                  UnknownExtensibilityElement.class);
      UnknownExtensibilityElement jtargetAddress = (UnknownExtensibilityElement) (createExtElement(
            jdef, Port.class, new QName("http://www.tibco.com/namespaces/ws/2004/soap/binding/JMS", "targetAddress")));
      jport.addExtensibilityElement(jtargetAddress);

      Element targetAddressElement = doc.createElementNS("http://www.tibco.com/namespaces/ws/2004/soap/binding/JMS",
            "tibcojms:targetAddress");
      targetAddressElement.setTextContent(targetAddress);
      targetAddressElement.setAttribute("destination", destinationType);
      jtargetAddress.setElement(targetAddressElement);
   }

   private void buildWisfJmsPort(WsPort port, Port jport)
      throws XmlException
   {
      // Unlike the other JMS profile, every setting here is an attribute on a single jms:address
      // element wrapped in a wsifaddress extension.
      Document doc = DomUtils.newDocument();
      jdef.getExtensionRegistry()
         .mapExtensionTypes(Port.class, new QName("http://schemas.xmlsoap.org/wsdl/jms/", "wsifaddress"),
            UnknownExtensibilityElement.class);
      UnknownExtensibilityElement wsifAddress = (UnknownExtensibilityElement) (createExtElement(jdef,
         Port.class, new QName("http://schemas.xmlsoap.org/wsdl/jms/", "wsifaddress")));
      jport.addExtensibilityElement(wsifAddress);

      Element addressElement = doc.createElementNS("http://schemas.xmlsoap.org/wsdl/jms/", "jms:address");
      wsifAddress.setElement(addressElement);

      Map bindingProperties = port.getBindingProperty();

      String destinationType = (String) bindingProperties.get("bindingPropertyDestinationType");
      // destinationStyle is written only when non-empty; a null value then becomes "" so the
      // equals checks below need no null test.
      if (destinationType != null && !destinationType.equals(""))
         addressElement.setAttribute("destinationStyle", destinationType);
      if (destinationType == null)
         destinationType = "";

      String connectorName = port.getConnector();
      // Without a connector the address holds only destinationStyle; connector lookup and its
      // failure handling match the other JMS port builder.
      if (connectorName != null && !connectorName.equals(""))
      {
         RepositoryConnection repConn = port.getConnection();
         Connector connector = null;
         connector = ResourceApi.getConnector(repConn, connectorName, false);
         if (connector == null)
         {
            // maybe it is a group
            List<Connector> conns = ResourceApi.getConnectorGroup(repConn, connectorName, false);
            if (conns.size() != 0)
               connector = conns.get(0);
         }

         if (connector == null)
         {
            mdDefinitionSet.setImpactLevel(8);
            mdDefinitionSet.setImpactMessage("The JMS connector '" + connectorName +
                  "' was not found in repository.");
            throw IMPACTED_EXCEPTION;
         }
         // JNDI connectors get jndi-prefixed attribute names and others jms-prefixed ones; the
         // destination name is set only when non-empty, while factory and URL attributes fall back
         // to "".
         if (connector.useJNDI())
         {
            String targetAddress = (String) bindingProperties.get("bindingPropertyTargetAddress");
            if (targetAddress != null && !targetAddress.equals(""))
               addressElement.setAttribute("jndiDestinationName", targetAddress);
            if (connector.getJndiContextFactory() != null)
               addressElement.setAttribute("initialContextFactory", connector.getJndiContextFactory());
            else
               addressElement.setAttribute("initialContextFactory", "");
            if (connector.getJndiProviderUrl() != null)
               addressElement.setAttribute("jndiProviderURL", connector.getJndiProviderUrl());
            else
               addressElement.setAttribute("jndiProviderURL", "");
            if (destinationType.equals("queue"))
            {
               if (connector.getQueueConnectionFactory() != null)
                  addressElement.setAttribute("jndiConnectionFactoryName", connector
                     .getQueueConnectionFactory());
               else
                  addressElement.setAttribute("jndiConnectionFactoryName", "");
            }
            else if (destinationType.equals("topic"))
            {
               if (connector.getTopicConnectionFactory() != null)
                  addressElement.setAttribute("jndiConnectionFactoryName", connector
                     .getTopicConnectionFactory());
               else
                  addressElement.setAttribute("jndiConnectionFactoryName", "");
            }
         }
         else
         {
            String targetAddress = (String) bindingProperties.get("bindingPropertyTargetAddress");
            if (targetAddress != null && !targetAddress.equals(""))
               addressElement.setAttribute("jmsDestinationName", targetAddress);
            if (connector.getJMSConnectionUrl() != null)
               addressElement.setAttribute("jmsProviderURL", connector.getJMSConnectionUrl());
            else
               addressElement.setAttribute("jmsProviderURL", "");
            if (destinationType.equals("queue"))
            {
               if (connector.getQueueConnectionFactory() != null)
                  addressElement.setAttribute("jmsConnectionFactoryName", connector
                     .getQueueConnectionFactory());
               else
                  addressElement.setAttribute("jmsConnectionFactoryName", "");
            }
            else if (destinationType.equals("topic"))
            {
               if (connector.getTopicConnectionFactory() != null)
                  addressElement.setAttribute("jmsConnectionFactoryName", connector
                     .getTopicConnectionFactory());
               else
                  addressElement.setAttribute("jmsConnectionFactoryName", "");

            }
         }
      }
   }

   /**
    * Tries the known mappings first, then a prefix already registered for the URI, and only then
    * creates a new "nsN" name. For example, with prefixId at 2, an unregistered URI gets "ns3".
    */
   private String generatePrefix(String nameSpaceURI)
   {
      String prefix = null;
      prefix = (String) KNOWN_PREFIX_MAPPINGS.get(nameSpaceURI);
      if (prefix != null)
         return prefix;
      prefix = getPrefix(nameSpaceURI);
      if (prefix != null)
         return prefix;
      return "ns" + (++prefixId);
   }

   /**
    * Keeps jdef's namespace declarations and nameSpaces in step; XsdWriter and getPrefix rely on
    * nameSpaces to resolve prefixes.
    */
   private void addNameSpace2Def(String prefix, String nameSpaceURI)
   {
      jdef.addNamespace(prefix, nameSpaceURI);
      nameSpaces.put(prefix, nameSpaceURI);
   }

   /**
    * Reverse lookup from URI to prefix; returns null when the URI is unregistered, and if several
    * prefixes share a URI, whichever the key iteration reaches first.
    */
   private String getPrefix(String nameSpaceURI)
   {
      if (!nameSpaces.containsValue(nameSpaceURI))
         return null;

      for (Iterator it = nameSpaces.keySet().iterator(); it.hasNext();)
      {
         String key = (String) it.next();
         if (nameSpaces.get(key).equals(nameSpaceURI))
            return key;
      }
      return null;
   }

   /**
    * Creates an extension through jdef's registry and turns WSDLException into a logged
    * XmlException.
    */
   private ExtensibilityElement createExtElement(Definition def, Class clasz, QName qname)
         throws XmlException
   {
      try {
         return def.getExtensionRegistry().createExtension(clasz, qname);
      } catch (WSDLException e) {
         logger.log("Error generating WSDL, createExtElement.", e);
         throw new XmlException(e);
      }
   }

   /**
    * A null schema is ignored. With writeReference, references to sets that are also inlined are
    * removed before the schema is written.
    */
   private void buildTypes(XsSchema xsSchema, boolean writeReference)
      throws XmlException
   {
      if (xsSchema == null)
         return;
      if (writeReference)
      {
         deleteRedundantSchemaLocation(xsSchema, xsSchema.getIncludes());
         deleteRedundantSchemaLocation(xsSchema, xsSchema.getImports());
         deleteRedundantSchemaLocation(xsSchema, xsSchema.getRedefines());

      }
      XsWriter xsWriter = XsWriterFactory.newInstance("DOM");
      // The written schema text is parsed again by buildTypes(String) to obtain the DOM element
      // that WSDL4J needs.
      String schema = xsWriter.writeSchema(xsSchema, writeReference, false, wsdlNamespaceURI);
      buildTypes(schema);
   }

   private void deleteRedundantSchemaLocation(XsSchema xsSchema, List references)
      throws XmlException
   {
      try {
         // Iterates over a copy because matching includes are removed from the live list during
         // the loop.
         for (Iterator it = new ArrayList(references).iterator(); it.hasNext();)
         {
            XsReference ref = (XsReference) it.next();

            // A null location is compared as an empty URI. Matching uses only the path part, so
            // locations that differ only in scheme or host still match a referenced set.
            URI location = new URI(ref.getSchemaLocation() == null ? "" : ref.getSchemaLocation());
            for (Iterator paths = referencedDefSetPaths.iterator(); paths.hasNext();)
            {
               URI uri = (URI) paths.next();
               if (uri.getPath().equals(location.getPath()))
               {
                  // A matching include is removed outright; other references keep their element
                  // and namespace but lose schemaLocation, since that schema is already in the
                  // WSDL.
                  if (ref instanceof XsInclude)
                     xsSchema.getIncludes().remove(ref);
                  else
                     ref.setSchemaLocation(null);
               }
            }
         }
      } catch (Exception e) {
         throw new XmlException(e);
      }
   }

   private void buildTypes(String schema)
      throws XmlException
   {
      // Parses the schema text into a DOM and attaches its root element as one more schema in the
      // types section.
      Element element = DomUtils.parse(schema, true, false, null).getDocumentElement();

      Schema jschema = (Schema) createExtElement(jdef, Types.class,
            new QName("http://www.w3.org/2001/XMLSchema", "schema"));
      jschema.setElement(element);
      jdef.getTypes().addExtensibilityElement(jschema);
   }

   /**
    * Turns repository data types into XSD DOM elements under a schema element, resolving prefixes
    * from its own copy of the namespace map.
    */
   class XsdWriter
   {
      Schema jschema;
      Map<String, String> nameSpaces = new HashMap<String, String>();
      String defaultNameSpace;

      public void setSchema(Schema schema)
      {
         jschema = schema;
      }

      public XsdWriter(String defaultNameSpace)
      {
         this.defaultNameSpace = defaultNameSpace;
      }

      /**
       * Base type 269 is unwrapped to its schema data type first. Subtype 14 becomes an element
       * declaration, other complex types a complexType, and anything else writes nothing.
       */
      public void writeDataType(DataType dataType, Element parentElement)
         throws XmlException
      {
         if (dataType.getBaseType() == 269)
            dataType = ((XmlDataType) dataType).getSchemaDataType();
         if (dataType.getSubType() == 14)
            writeElement(dataType, parentElement);
         else if (dataType.isComplex())
            writeComplexType((RecordDataType) dataType, parentElement);
      }

      private void writeComplexType(RecordDataType dataType, Element parentElement)
         throws XmlException
      {
         // The type name goes through esc before it becomes the name attribute; an unnamed record
         // gives an anonymous complexType.
         String name = dataType.getName();
         Element complexElement = parentElement.getOwnerDocument().createElementNS(
            "http://www.w3.org/2001/XMLSchema", "complexType");
         complexElement.setPrefix("xs");
         if (name != null)
            complexElement.setAttribute("name", esc(name));
         // Elements of category 1 become xs:attribute children after the sequence; all others
         // become sequence entries. For example, elements a and b, with only b in category 1, give
         // a sequence holding a followed by attribute b.
         if (dataType.getNumElements() > 0)
         {
            Element sequenceElement = complexElement.getOwnerDocument().createElementNS(
               "http://www.w3.org/2001/XMLSchema", "sequence");
            sequenceElement.setPrefix("xs");
            for (int i = 0; i < dataType.getNumElements(); i++)
            {
               if (dataType.getElementCategory(i) != 1)
                  writeRecordElement(dataType.getElement(i), sequenceElement);
            }
            complexElement.appendChild(sequenceElement);
         }

         for (int i = 0; i < dataType.getNumElements(); i++)
            if (dataType.getElementCategory(i) == 1)
            {
               Element attributeElement = parentElement.getOwnerDocument().createElementNS(
                  "http://www.w3.org/2001/XMLSchema", "attribute");
               attributeElement.setPrefix("xs");
               attributeElement.setAttribute("name", dataType.getElementName(i));
               // Attribute types come from the XSD mapping of the element's data type, written
               // with this writer's prefixes.
               attributeElement.setAttribute("type", getPrefixedName(XsdDataTypes.getXsdType(dataType.getElementType(i))));
               complexElement.appendChild(attributeElement);
            }

         parentElement.appendChild(complexElement);
      }

      private void writeElement(DataType dataType, Element parentElement)
         throws XmlException
      {
         // A simple XmlDataType gets an element with an empty complexType; any other simple type
         // throws UnsupportedOperationException.
         if (dataType.isSimple())
         {
            if (dataType instanceof XmlDataType)
            {
               Element element = parentElement.getOwnerDocument().createElementNS(
                  "http://www.w3.org/2001/XMLSchema", "element");
               element.setPrefix("xs");
               element.setAttribute("name", dataType.getName());
               Element complexElement = element.getOwnerDocument().createElementNS(
                  "http://www.w3.org/2001/XMLSchema", "complexType");
               complexElement.setPrefix("xs");
               element.appendChild(complexElement);
               parentElement.appendChild(element);
            }
            else
               throw new UnsupportedOperationException();
         }
         else
         {
            RecordDataType rdt = (RecordDataType) dataType;
            // A record with no elements cannot carry a sequence, so it is written as a plain typed
            // element instead.
            if (rdt.getNumElements() == 0)
            {
               Element element = parentElement.getOwnerDocument().createElementNS(
                  "http://www.w3.org/2001/XMLSchema", "element");
               element.setPrefix("xs");
               element.setAttribute("name", dataType.getName());

               // element has no child elements, so it is typed as a string
               QName type = QName.valueOf(XsdDataTypes.getXsdType(DataTypeFactory.DATA_TYPE_STRING)
                  .toString());
               element.setAttribute("type", getPrefixedName(type));
               parentElement.appendChild(element);
            }
            else
            {
               // A record with elements gets an anonymous complexType, split into sequence and
               // attributes as in writeComplexType.
               Element element = parentElement.getOwnerDocument().createElementNS(
                  "http://www.w3.org/2001/XMLSchema", "element");
               element.setPrefix("xs");
               element.setAttribute("name", dataType.getName());
               Element complexElement = element.getOwnerDocument().createElementNS(
                  "http://www.w3.org/2001/XMLSchema", "complexType");
               complexElement.setPrefix("xs");
               Element sequenceElement = complexElement.getOwnerDocument().createElementNS(
                  "http://www.w3.org/2001/XMLSchema", "sequence");
               sequenceElement.setPrefix("xs");
               for (int i = 0; i < rdt.getNumElements(); i++)
                  if (rdt.getElementCategory(i) != 1)
                     writeRecordElement(rdt.getElement(i), sequenceElement);

               complexElement.appendChild(sequenceElement);

               for (int i = 0; i < rdt.getNumElements(); i++)
                  if (rdt.getElementCategory(i) == 1)
                  {
                     Element attrElement = parentElement.getOwnerDocument().createElementNS(
                        "http://www.w3.org/2001/XMLSchema", "attribute");
                     attrElement.setPrefix("xs");
                     attrElement.setAttribute("name", rdt.getElementName(i));
                     attrElement.setAttribute("type", getPrefixedName(XsdDataTypes.getXsdType(rdt.getElementType(i))));
                     complexElement.appendChild(attrElement);
                  }

               element.appendChild(complexElement);
               parentElement.appendChild(element);
            }
         }
      }

      private void writeRecordElement(RecordElement recordElement, Element sequenceElement)
         throws XmlException
      {
         // Resolves the type name in order: an anyType supertype gives xs:anyType; simple types
         // use the referenced type name or their XSD mapping; complex types use the qualified
         // name, then the plain name.
         String typeName = null;

         DataType dataType = recordElement.getDataType();
         if (dataType != null)
         {
            if ("anyType".equals(dataType.getSuperTypeName()))
               typeName = XsConstants.Q_ST_ANY_TYPE_2001.toString();
            else if (dataType.isSimple())
            {
               // A base-269 type that names a reference definition set and a reference type points
               // at that type, so its definition stays in its own schema.
               if (dataType.getBaseType() == 269
                  && dataType.getReferenceDefinitionSet() != null
                  && !dataType.getReferenceDefinitionSet().equals("")
                  && dataType.getReferenceType() != null)
                  typeName = dataType.getReferenceType();
               else
                  typeName = XsdDataTypes.getXsdType(dataType).toString();
               //e.g   xs:int
            }
            else
            {
               typeName = dataType.getQualifiedNameString();
               if (typeName == null)
                  typeName = dataType.getName();
            }
         }

         Element element = sequenceElement.getOwnerDocument().createElementNS(
            "http://www.w3.org/2001/XMLSchema", "element");
         element.setPrefix("xs");
         sequenceElement.appendChild(element);

         // Integer.MAX_VALUE maps to "unbounded". Occurrence attributes are written only when they
         // differ from the XSD default "1", e.g. minimum 0 and maximum MAX_VALUE give
         // minOccurs="0" maxOccurs="unbounded".
         String maxOccurs = recordElement.getMaxOccurs() == Integer.MAX_VALUE ? "unbounded"
            : Integer.toString(recordElement.getMaxOccurs());
         String minOccurs = Integer.toString(recordElement.getMinOccurs());
         if (dataType != null && dataType.getSubType() == 14
            && dataType.getReferenceDefinitionSet() != null)
         {
            // This element may be from an imported schema, so we write out a reference to the element
            // rather than specifying the elements which would usurp the elements in the given namespace.
            QName type = QName.valueOf(typeName);
            element.setAttribute("ref", getPrefixedName(type));

            // We still do this since they can refine the base declaration in the record.
            if (!"1".equals(minOccurs))
               element.setAttribute("minOccurs", minOccurs);

            if (!"1".equals(maxOccurs))
               element.setAttribute("maxOccurs", maxOccurs);
         }
         else if (typeName != null)
         {
            element.setAttribute("name", recordElement.getName());

            QName type = QName.valueOf(typeName);

            element.setAttribute("type", getPrefixedName(type));
            if (!"1".equals(minOccurs))
               element.setAttribute("minOccurs", minOccurs);

            if (!"1".equals(maxOccurs))
               element.setAttribute("maxOccurs", maxOccurs);

            if (recordElement.isNullable() == 1)
               element.setAttribute("nillable", "true");
         }
         else
         {
            // With no resolved type the element is left untyped, and a record type is written
            // inside it as its content.
            element.setAttribute("name", recordElement.getName());

            if (!"1".equals(minOccurs))
               element.setAttribute("minOccurs", minOccurs);

            if (!"1".equals(maxOccurs))
               element.setAttribute("maxOccurs", maxOccurs);

            if (recordElement.isNullable() == 1)
               element.setAttribute("nillable", "true");

            if (dataType instanceof RecordDataType)
               writeDataType(dataType, element);
         }
      }

      /**
       * Copies the given prefix entries; later changes to the source map do not reach this writer.
       */
      public void putAllNameSpaces(Map<String, String> nameSpaces)
      {
         this.nameSpaces.putAll(nameSpaces);
      }

      public String getPrefixedName(QName qname)
         throws XmlException
      {
         // A QName without a namespace is written as its bare local part, with no prefix.
         if (qname.getNamespaceURI().length() > 0)
            return getPrefixedName(qname.getNamespaceURI(), qname.getLocalPart());
         else
            return qname.getLocalPart();
      }

      private String getPrefixedName(String nameSpaceURI, String localName)
         throws XmlException
      {
         String prefix = null;
         // Returns null when the URI has no prefix in this writer's map.
         if (!nameSpaces.containsValue(nameSpaceURI))
            return null;

         // The loop does not stop at a match, so if several prefixes map to the same URI, the last
         // one iterated wins.
         for (Iterator it = nameSpaces.keySet().iterator(); it.hasNext();)
         {
            String key = (String) it.next();
            if (nameSpaces.get(key).equals(nameSpaceURI))
            {
               prefix = key;
            }
         }
         if (prefix == null)
            throw new XmlException(new Exception("There is no nameSpace:" + nameSpaceURI));

         return prefix + ":" + localName;
      }
   }
}
