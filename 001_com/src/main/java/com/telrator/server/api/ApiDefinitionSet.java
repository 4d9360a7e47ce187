package com.telrator.server.api;

import com.telrator.common.logging.Logger;
import com.telrator.common.ws.SchemaModelImporter;
import com.telrator.data.DataType;
import com.telrator.data.DataTypeFactory;
import com.telrator.server.repository.Definition;
import com.telrator.server.repository.DefinitionSet;
import com.telrator.xml.XmlEntityResolver;

import java.io.Reader;
import java.util.Iterator;

import javax.xml.namespace.QName;

import org.apache.ws.commons.schema.resolver.URIResolver;
import org.apache.xerces.xs.XSConstants;
import org.apache.xerces.xs.XSModel;
import org.apache.xerces.xs.XSNamedMap;
import org.apache.xerces.xs.XSObject;
import org.xml.sax.InputSource;

/**
 * This class provides a base implementation for API-provided definition sets.
 */
public class ApiDefinitionSet extends BuiltInDefinitionSet {

   /** Logging utility instance. */
   private static final Logger logger = Logger.getLogger(ApiDefinitionSet.class);

   /**
    * Defines the given XSD text based on the given URI.
    * Referenced schemas are resolved through the given entity resolver.
    *
    * @param defset definition set to contain the XSD text
    * @param uri a URI that qualifies the XSD content
    * @param xsdText XSD content
    * @param resolver entity resolver used for referenced schemas
    *
    * @throws Exception if there are any errors processing the XSD text.
    */
   public static void defineXsdContent(final DefinitionSet defset, final String uri, final String xsdText,
                                       final XmlEntityResolver resolver) throws Exception {
      // Types are recorded before elements. Every name is stored in QName string form, e.g.
      // "{a}Order", or just "Order" when there is no namespace.
      final SchemaModelImporter importer = new SchemaModelImporter();
      importer.importSchema(uri, new ApiURIResolver(resolver), xsdText);

      final XSModel xsModel = importer.getXSModel();
      defset.setDefinitionSetSources(importer.getDefinitionSetSources());
      defset.setExternalUrl(uri);
      defset.setText(xsdText);

      // Only names and kinds are recorded here. The importer's sources, URL and text are stored on
      // the set above.
      XSNamedMap modelMap;
      XSObject object;

      // Record all custom type definitions first.

      modelMap = xsModel.getComponents(XSConstants.TYPE_DEFINITION);

      for (final Iterator it = modelMap.values().iterator(); it.hasNext();) {
         object = (XSObject) it.next();

         // Don't record types from the built in namespaces.
         if (XmlEntityResolver.isBuiltInNamespace(object.getNamespace())) {
            continue;
         }

         final String name = new QName(object.getNamespace(), object.getName()).toString();
         // Kind -3907 marks a type entry. It is kept distinct from elements, so a type and an
         // element with the same name can coexist.
         defset.createDefinition(name, (short) -3907);
      }

      modelMap = xsModel.getComponents(XSConstants.ELEMENT_DECLARATION);

      for (final Iterator it = modelMap.values().iterator(); it.hasNext();) {
         object = (XSObject) it.next();

         // Don't record elements from the built in namespaces.
         if (XmlEntityResolver.isBuiltInNamespace(object.getNamespace())) {
            continue;
         }

         final String name = new QName(object.getNamespace(), object.getName()).toString();
         // Kind -3908 marks an element. getElementDefinitionType looks entries up with this kind.
         defset.createDefinition(name, (short) -3908);
      }

   }

   /**
    * Builds the lookup name exactly as defineXsdContent stored it. A missing element throws
    * instead of returning null.
    */
   public static DataType getElementDefinitionType(final DefinitionSet defset, final String defsetName, final String defsetNamespace,
                                                   final String elementName) {
      final QName definitionName = new QName(defsetNamespace, elementName);
      final Definition def = defset.getDefinition(definitionName.toString(), (short) -3908);

      if (def != null) {
         final DataType dt = DataTypeFactory.createDataType(elementName, def.getDataType());

         dt.setExtendedName(definitionName.toString());
         dt.setNamespace(defsetNamespace);
         dt.setReferenceDefinitionSet(defsetName);
         dt.setReferenceType(definitionName.toString());
         dt.setSubType(14);

         return dt;
      }

      throw new IllegalStateException("Missing definition " + defsetName + " " + defsetNamespace + " " + elementName);
   }

   /**
    * Resolves imported schemas by namespace alone. The base URL is ignored, and schemaLocation
    * only becomes the system id.
    */
   private static class ApiURIResolver implements URIResolver {
      private final XmlEntityResolver resolver;

      public ApiURIResolver(final XmlEntityResolver resolver) {
         this.resolver = resolver;
      }

      public InputSource resolveEntity(final String namespace, final String schemaLocation, final String baseURL) {
         try {
            final Reader reader = resolver.resolveEntityByNamespace(namespace);
            // Returning null, whether nothing is found or an error is caught and logged, lets the
            // importer carry on without the referenced schema.
            if (reader == null) {
               return null;
            }

            final InputSource inputSource = new InputSource(reader);
            inputSource.setSystemId(schemaLocation);
            return inputSource;
         } catch (Exception e) {
            logger.log(e);
            return null;
         }
      }
   }

}
