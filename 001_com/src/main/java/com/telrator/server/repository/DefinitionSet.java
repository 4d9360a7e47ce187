package com.telrator.server.repository;

import com.telrator.common.repository.DefinitionSetSource;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * A definition set represents a collection of one or more definitions that share a single namespace and a single
 * schema (XML), or are contained in a single IDL (Web service) or as part of some other higher-level entity such as a
 * Java archive (example: java advanced function)
 */
public interface DefinitionSet extends Resource
{
   /**
    * Get the full contents of the definition set (XML, IDL, or other information)
    *
    * @return the full contents of the definition set as a string value
    */
   String getText();

   /**
    * Set the full contents of the definition set (XML, IDL, or other information)
    * 
    * @param text the full contents of the definition set as a string value
    */
   void setText(String text);

   /**
    * Return the target namespace of the schema or web service for which this definition set represents.  This namespace
    * standardly should correspond to the namespace used when defining member definitions.
    *
    * @return target namespace
    */
   String getTargetNamespace();

   /**
    * Set the target namespace of the schema or web service for which this definition set represents.  This namespace
    * standardly should correspond to the namespace used when defining member definitions.
    *
    * @param targetNamespace
    */
   void setTargetNamespace(String targetNamespace);

   /**
    * Get the last URL used to import this definition set
    *
    * @return the last URL used to import this definition set
    */
   String getExternalUrl();

   /**
    * Set the last URL used to import this definition set
    *
    * @param externalUrl
    */
   void setExternalUrl(String externalUrl);

   /**
    * Get the server external URL of this definition set
    *
    * @return the server external URL
    */
   String getServerrExternalUrl();

   /**
    * Set the server external URL of this definition set
    *
    * @param externalUrl
    */
   void setServerExternalUrl(String externalUrl);

   /**
    * Return the "schemaLocation" attribute value to use in the case that this definition set represents a schema.
    *
    * @return the "schemaLocation" attribute value to use in the case that this definition set represents a schema.
    */
   String getSchemaLocation();

   /**
    * Set the "schemaLocation" attribute value to use in the case that this definition set represents a schema.
    *
    * @param schemaLocation
    */
   void setSchemaLocation(String schemaLocation);

   /**
    * Return the "noNamespaceSchemaLocation" attribute value to use in the case that this definition set represents a
    * schema.
    *
    * @return the "noNamespaceSchemaLocation" attribute value to use in the case that this definition set represents a
    *         schema
    */
   String getNoNamespaceSchemaLocation();

   /**
    * Set the "noNamespaceSchemaLocation" attribute value to use in the case that this definition set represents a
    * schema.
    *
    * @param schemaLocation
    */
   void setNoNamespaceSchemaLocation(String schemaLocation);

   /**
    * Return the "wsdlLocation" attribute value to use in the case that this definition set represents a w3c wsdl web
    * service.
    *
    * @return the "wsdlLocation" attribute value to use in the case that this definition set represents a w3c wsdl web
    *         service
    */
   String getWsdlLocation();

   /**
    * Set the "wsdlLocation" attribute value to use in the case that this definition set represents a w3c wsdl web
    * service.
    *
    * @param wsdlLocation the wsdl schema location
    */
   void setWsdlLocation(String wsdlLocation);

   /**
    * Return the "noNamespaceWsdlLocation" attribute value to use in the case that this definition set represents a
    * w3c wsdl web service with no namespace.
    *
    * @return the "noNamespaceWsdlLocation" attribute value to use in the case that this definition set represents a
    *         w3c wsdl web service with no namespace
    */
   String getNoNamespaceWsdlLocation();

   /**
    * Set the "noNamespaceWsdlLocation" attribute value to use in the case that this definition set represents a
    * w3c wsdl web schema
    *
    * @param wsdlLocation "noNamespaceWsdlLocation" schema value
    */
   void setNoNamespaceWsdlLocation(String wsdlLocation);

   /**
    * Get the chain of definition-set sources used to generate this definition set
    *
    * @return list of definition set sources
    */
   List<DefinitionSetSource> getDefinitionSetSources();

   /**
    * Set the chain of definition-set sources used to generate this definition set
    *
    * @param definitionSetSources list of definition set sources
    */
   void setDefinitionSetSources(List<DefinitionSetSource> definitionSetSources);

   /**
    * Look for a named definition and return it if found.
    *
    * @param name the name of the definition to look for
    * @param defType the type of the definition to look for
    *
    * @return the named definition
    */
   Definition getDefinition(String name, short defType);

   /**
    * Create a new named definition of a particular type and add it to the definition set
    *
    * @param name the name of the definition to create
    * @param defType the type of the definition to create
    *
    * @return the new definition created
    */
   Definition createDefinition(String name, short defType);

   /**
    * Get a list of all definitions in the definition set
    *
    * @return the definitions contained in this definition set
    */
   @NotNull
   List getDefinitions();

   /**
    * Get a list of all definitions in the definition set that are of a particular type
    *
    * @param type the type of definitions to return
    * @return the definitions contained in this definition set
    */
   @NotNull
   List getDefinitions(short type);

}// DefinitionSet
