/*
 * Fetches schema and WSDL text and locations from definition sets stored in a repository, for use
 * by the generic DefinitionsResolver. Each lookup asks the shared RepositoryConnection for a
 * resource by the path part of a URI, always with type code 10, and casts it to DefinitionSet.
 * getSchemaText and getWsdlText both go through getDefSetText, which returns the text only when
 * the subtype and target namespace match. resolveURI and configureLocation4CISResource use the
 * external URLs and schema locations stored on a set to turn references into absolute XsLocations.
 * Errors are rethrown as XmlException, except in checkCISResourceExist, which answers false.
 */
package com.telrator.server.repository;

import com.telrator.common.StringUtil;
import com.telrator.common.api.ConvertApi;
import com.telrator.common.logging.Logger;
import com.telrator.common.repository.Path;
import com.telrator.xml.XmlException;
import com.telrator.xml.XmlReporter;
import com.telrator.xml.util.DefinitionsResolver;
import com.telrator.xml.util.SchemaLocationUtil;
import com.telrator.xml.xs.XsLocation;

import java.io.File;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.Map;

import org.xml.sax.InputSource;

////////////////////////////////////////////////////////////////////////////
//
// module : repository
// source : RepositoryDefinitionsResolver.java
//
////////////////////////////////////////////////////////////////////////////
public class RepositoryDefinitionsResolver extends DefinitionsResolver
{
   /**
    * Debug messages below are built only when isDebug is true.
    */
   private static Logger logger = Logger.getLogger(RepositoryDefinitionsResolver.class);
   
   /**
    * Every repository lookup in this class goes through this connection; both constructors set it
    * and nothing here reassigns it.
    */
   protected RepositoryConnection repoConn;
   
   public RepositoryDefinitionsResolver(RepositoryConnection repoConn, String schemaLocation,
         String noNamespaceSchemaLocation, XmlReporter reporter) throws XmlException
   {
      super(schemaLocation, noNamespaceSchemaLocation, reporter);
      this.repoConn = repoConn;
   }
   
   public RepositoryDefinitionsResolver(RepositoryConnection repoConn, String schemaLocation,
         String noNamespaceSchemaLocation, String wsdlLocation, String noNamespaceWsdlLocation,
         XmlReporter reporter) throws XmlException
   {
      super(schemaLocation, noNamespaceSchemaLocation, wsdlLocation, noNamespaceWsdlLocation, reporter);
      this.repoConn = repoConn;
   }
   
   /**
    * Schema lookups require subtype -123; getWsdlText differs only in requiring -124.
    */
   @Override
   protected String getSchemaText(Path path, String namespace)
   {
      return getDefSetText(path, (short) -123, namespace);
   }

   @Override
   protected String getWsdlText(Path path, String namespace)
   {
      return getDefSetText(path, (short) -124, namespace);
   }

   /**
    * Returns null, logging why at debug level, when no set exists at the path, its subtype differs
    * or its target namespace differs; otherwise returns the stored text.
    */
   protected String getDefSetText(Path path, short subType, String namespace)
   {
      DefinitionSet defSet = (DefinitionSet) this.repoConn.getResource(path,
         (short) 10);
      
      // check if Def Set exists and is of the correct type
      if (defSet == null)
      {
         if(logger.isDebug())
            logger.debug("no definition set exists at '"+path+"'");
         return null;
      }
      else if(defSet.getSubType() != subType)
      {
         if(logger.isDebug())
            logger.debug("definition set at '"+path+"' is not an "+
               ConvertApi.convertMetadataSubtypeToSubtypeString(subType));
         return null;
      }
      
      // check the target namespace
      String tns = defSet.getTargetNamespace();
      // Null-safe equality: a null namespace matches only a null tns, so asking for "urn:a" from a
      // set with no target namespace yields null.
      if(!((namespace==null) ? (tns==null) : namespace.equals(tns)))
      {
         if(logger.isDebug())
            logger.debug("definition set at '"+path+"' has the wrong target namespace '"+tns+"'");
         return null;
      }
      
      if(logger.isDebug())
         logger.debug("resolved wsdl");
      return defSet.getText();
   }

   /**
    * Builds a parser input from a stored set's text; a failed lookup or cast surfaces as
    * XmlException.
    */
   protected InputSource getCISResource(XsLocation defSetLocation) throws XmlException
   {
      try
      {
         InputSource inputSource = null;
         Resource resource = this.repoConn.getResource(new Path(new URI(defSetLocation.absoluteLocation).getPath()),
               (short) 10);
         inputSource = new InputSource(new StringReader(((DefinitionSet) resource).getText()));
         // The system id gives the parser a base for resolving relative references inside the
         // text.
         inputSource.setSystemId(defSetLocation.absoluteLocation);
         return inputSource;
      }
      catch (Exception e)
      {
         throw new XmlException(e);
      }
   }

   /**
    * Copies the stored schema location attributes and base URL onto the given location; if no
    * resource exists, the location is left as it was.
    */
   public void configureLocation4CISResource(String schemaURI, XsLocation schemaLocation) throws XmlException
   {
      try
      {
         Resource resource = this.repoConn.getResource(new Path(new URI(schemaURI).getPath()),
               (short) 10);
         if (resource != null)
         {
            DefinitionSet defset = (DefinitionSet) resource;
            schemaLocation.externalSL = defset.getSchemaLocation();
            // A non-empty server external URL takes precedence over the plain external URL;
            // resolveURI applies the same rule.
            if (defset.getServerrExternalUrl() != null && !"".equals(defset.getServerrExternalUrl()))
            {
               schemaLocation.baseURL4SL = defset.getServerrExternalUrl();
            }
            else
            {
               schemaLocation.baseURL4SL = defset.getExternalUrl();
            }
            schemaLocation.externalNNSL = defset.getNoNamespaceSchemaLocation();
         }
      }
      catch (Exception e)
      {
         throw new XmlException(e);
      }
   }

   /**
    * For repository-backed bases, resolves against the set stored at the base location; other
    * bases resolve by plain URI resolution.
    */
   public XsLocation resolveURI(String namespace, String schemaLocation, XsLocation baseXsLocation)
   throws XmlException
   {
      try
      {
         if (baseXsLocation.isCISResource)
         {
            Resource resource = this.repoConn.getResource(new Path(new URI(baseXsLocation.absoluteLocation).getPath()),
                  (short) 10);
            if (resource == null)
            {
               // With no stored set, schemaLocation is taken as it stands, without a base.
               return generateXsLocation(new URI(schemaLocation));
            }
            DefinitionSet defSet = (DefinitionSet) resource;
            URI baseUri = null;
            URI uri = null;
            // A blank schemaLocation falls back to the set's own schema location pairs, looked up
            // by namespace; with a blank namespace too, this ends in the null return below.
            if (StringUtil.isBlank(schemaLocation) && !StringUtil.isBlank(defSet.getSchemaLocation()))
            {
               Map<URI, URI> schemaLocations = SchemaLocationUtil.toMap(defSet.getSchemaLocation(), this.reporter);
               if ( !StringUtil.isBlank(namespace))
               {
                  uri = schemaLocations.get(new URI(namespace));
                  return generateXsLocation(uri);
               }
            }
            if ( !StringUtil.isBlank(schemaLocation))
            {
               String externalUrl = null;
               if (defSet.getServerrExternalUrl() != null && !"".equals(defSet.getServerrExternalUrl()))
               {
                  externalUrl = defSet.getServerrExternalUrl();
               }
               else
               {
                  externalUrl = defSet.getExternalUrl();
               }
               if ( !StringUtil.isBlank(externalUrl))
               {
                  baseUri = new URI(externalUrl);
                  try
                  {
                     // a plain file path is not a valid URL; map it to a file URI
                     new URL(externalUrl);
                  }
                  catch (MalformedURLException e)
                  {
                     // A bare existing path like /opt/defs/ has no protocol and becomes
                     // file:/opt/defs/.
                     if ((e.getMessage().toLowerCase().indexOf("no protocol") > -1)
                           && (new File(externalUrl).exists()))
                     {
                        baseUri = new URI("file:" + externalUrl);
                     }
                     // This branch prefixes file:/ instead, for existing paths whose leading
                     // segment the URL parser took for an unknown protocol.
                     if ((e.getMessage().toLowerCase().indexOf("unknown protocol") > -1)
                           && (new File(externalUrl).exists()))
                     {
                        baseUri = new URI("file:/" + externalUrl);
                     }
                  }
                  // URI resolution drops the last segment of a base without a trailing slash:
                  // file:/opt/defs/ with types.xsd gives file:/opt/defs/types.xsd, but
                  // file:/opt/defs gives file:/opt/types.xsd.
                  uri = baseUri.resolve(schemaLocation);
                  return generateXsLocation(uri);
               }
               else
               {
                  // Without any external URL, the reference is resolved relative to the base
                  // location itself.
                  baseUri = new URI(baseXsLocation.absoluteLocation);
                  uri = baseUri.resolve(schemaLocation);
                  return generateXsLocation(uri);
               }
            }
            else
            {
               return null;
            }
         }
         else
         {
            // Results from plain resolution are marked as not repository-backed.
            XsLocation result = new XsLocation();
            URI baseUri = new URI(baseXsLocation.absoluteLocation);
            URI uri = baseUri.resolve(schemaLocation);
            result.absoluteLocation = uri.toString();
            result.isCISResource = false;
            return result;
         }
      }
      catch (Exception e)
      {
         throw new XmlException(e);
      }
   }

   /**
    * Any lookup or cast failure, or a null uri, counts as absent rather than being thrown.
    */
   protected boolean checkCISResourceExist(URI uri)
   {
      try
      {
         if (uri == null) return false;
         DefinitionSet defSet = (DefinitionSet) this.repoConn.getResource(new Path(uri.getPath()),
               (short) 10);
         if (defSet == null) return false;
         else return true;
      }
      catch (Exception e)
      {
         return false;
      }
   }
}
