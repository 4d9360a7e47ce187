/*
 * Wraps a Metadata object and presents it as a DefinitionSet by forwarding every accessor and
 * mutator, unchanged, to the wrapped object. The wrapped object is cast to DefinitionSet on each
 * call, so a subclass can override a single method and keep the pass-through for the rest. The
 * constructor does not check the type, so an object that is not a DefinitionSet fails only when
 * the first delegating method runs.
 */
package com.telrator.server.repository;

import com.telrator.common.repository.DefinitionSetSource;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public class DefinitionSetDecorator extends ResourceDecorator implements DefinitionSet
{
   /**
    * Hands the wrapped object to ResourceDecorator and does no DefinitionSet check here.
    */
   public DefinitionSetDecorator(final Metadata metadata)
   {
      super(metadata);
   }// DefinitionSetDecorator

   /**
    * Casts the inherited metadata field on every call instead of caching it, so a wrong wrapped
    * type raises ClassCastException here. It is protected so subclasses delegate through the same
    * cast.
    */
   protected DefinitionSet getDefinitionSet()
   {
      return (DefinitionSet) metadata;
   }// getDefinitionSet

   public String getText()
   {
      return getDefinitionSet().getText();
   }// getText

   public String getTargetNamespace()
   {
      return getDefinitionSet().getTargetNamespace();
   }// getTargetNamespace

   public void setTargetNamespace(final String targetNamespace)
   {
      getDefinitionSet().setTargetNamespace(targetNamespace);
   }// setTargetNamespace

   public String getExternalUrl()
   {
      return getDefinitionSet().getExternalUrl();
   }// getExternalUrl

   public void setExternalUrl(final String externalUrl)
   {
      getDefinitionSet().setExternalUrl(externalUrl);
   }// setExternalUrl

   /**
    * Delegates under the interface's getServerrExternalUrl name and pairs with
    * setServerExternalUrl below.
    */
   public String getServerrExternalUrl()
   {
      return getDefinitionSet().getServerrExternalUrl();
   }// getServerrExternalUrl

   public void setServerExternalUrl(final String externalUrl)
   {
      getDefinitionSet().setServerExternalUrl(externalUrl);
   }// setServerExternalUrl

   public String getSchemaLocation()
   {
      return getDefinitionSet().getSchemaLocation();
   }// getSchemaLocation

   public void setSchemaLocation(final String schemaLocationString)
   {
      getDefinitionSet().setSchemaLocation(schemaLocationString);
   }// setSchemaLocation

   public String getNoNamespaceSchemaLocation()
   {
      return getDefinitionSet().getNoNamespaceSchemaLocation();
   }// getNoNamespaceSchemaLocation

   public void setNoNamespaceSchemaLocation(final String schemaLocation)
   {
      getDefinitionSet().setNoNamespaceSchemaLocation(schemaLocation);
   }// setNoNamespaceSchemaLocation

   public String getWsdlLocation()
   {
      return getDefinitionSet().getWsdlLocation();
   }// getWsdlLocation

   public void setWsdlLocation(final String wsdlLocationString)
   {
      getDefinitionSet().setWsdlLocation(wsdlLocationString);
   }// setWsdlLocation

   public String getNoNamespaceWsdlLocation()
   {
      return getDefinitionSet().getNoNamespaceWsdlLocation();
   }// getNoNamespaceWsdlLocation

   public void setNoNamespaceWsdlLocation(final String wsdlLocation)
   {
      getDefinitionSet().setNoNamespaceWsdlLocation(wsdlLocation);
   }// setNoNamespaceWsdlLocation

   /**
    * Creation and lookup both pass through to the wrapped set, and this class keeps no definitions
    * of its own.
    */
   public Definition getDefinition(final String name, final short defType)
   {
      return getDefinitionSet().getDefinition(name, defType);
   }// getDefinition

   public Definition createDefinition(final String name, final short defType)
   {
      return getDefinitionSet().createDefinition(name, defType);
   }// createDefinition

   @NotNull
   public List getDefinitions()
   {
      return getDefinitionSet().getDefinitions();
   }// getDefinitions

   @NotNull
   public List getDefinitions(final short type)
   {
      return getDefinitionSet().getDefinitions(type);
   }// getDefinitions

   public List<DefinitionSetSource> getDefinitionSetSources()
   {
      return getDefinitionSet().getDefinitionSetSources();
   }// getDefinitionSetSources

   public void setDefinitionSetSources(final List<DefinitionSetSource> definitionSetSources)
   {
      getDefinitionSet().setDefinitionSetSources(definitionSetSources);
   }// setDefinitionSetSources

   public void setText(final String text)
   {
      getDefinitionSet().setText(text);
   }// setText

}// class DefinitionSetDecorator
