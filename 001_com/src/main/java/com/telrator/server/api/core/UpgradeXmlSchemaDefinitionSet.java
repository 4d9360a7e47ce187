package com.telrator.server.api.core;

import com.telrator.cdms.webapi.support.WMessage;
import com.telrator.common.repository.DefinitionSetSource;
import com.telrator.common.ws.binding.ImportLocationMapper;
import com.telrator.common.ws.binding.LocationMapper;
import com.telrator.server.repository.DefinitionSet;
import com.telrator.server.repository.RepositoryDefinitionsResolver;
import com.telrator.xml.XmlReporter;
import com.telrator.xml.util.DefinitionsResolver;
import com.telrator.xml.xs.XsImport;
import com.telrator.xml.xs.XsInclude;
import com.telrator.xml.xs.XsReader;
import com.telrator.xml.xs.XsReaderFactory;
import com.telrator.xml.xs.XsRedefine;
import com.telrator.xml.xs.XsSchema;
import com.telrator.xml.xs.XsWriter;
import com.telrator.xml.xs.XsWriterSAXImpl;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** Class to parse a DefinitionSet, discover references and create the sources.
 * It parses and re-writes the Schemas so that each schema is a source of the definition set.
 *
 */
public class UpgradeXmlSchemaDefinitionSet
{
    /** This is the sole public static method used to upgrade a definitionset.
     * If the 'text' attribute is not null, this method creates the DefinitionSetSource objects from it and removes the text.
     *@param defSet the "old" DefinitionSet object
     *@param messages a List of message objects.
     */
    public static void upgrade(DefinitionSet defSet, List messages)
    {
        // Text is cleared at the end of an upgrade, so a second call returns here. A set that
        // never had text is also left alone.
        if( defSet.getText() == null ) {
            return;
        }

        // If performUpgrade throws, sources stays empty. The text is still cleared below, so the
        // old text is discarded in that case too.
        List<DefinitionSetSource> sources = Collections.EMPTY_LIST;
        try {
            sources = performUpgrade(defSet);
        }
        catch( Exception e ) {
            messages.add( new WMessage( 
                     2 
            	   , 456 
            	   , -1 
            	   , "The XML Schema definition set " + defSet.getPath().toString()
            	     + " could not be upgraded to the format required by the current version of CIS.  You may need to recreate the contents of the definition set to make if fully compatible with the current version of CIS."
            	)
            );
        }

        // Runs whether or not performUpgrade threw. A parse failure inside performUpgrade returns
        // null rather than throwing. In that case no message is added here, and the impact level
        // set there is the only record.
        defSet.setDefinitionSetSources( sources );
        defSet.setText( null );
    }

    /** Parse the definition set into schema(s)
     * and then write out the contents to the new definitionsetsource objects.
     *@param defSet the "old" DefinitionSet object
     *@throws Exception in any error to cause the upgrade to fail
     *@return a list of definitionSetSource objects, or null if the text could not be parsed
     */
    private static List<DefinitionSetSource> performUpgrade(DefinitionSet defSet) throws Exception
    {
        final XmlReporter reporter = new com.telrator.xml.XmlReporter();
        final XsReader reader = XsReaderFactory.newInstance("SAX");
        URI schemaURI = null;
        XsSchema schema = null;

        try {
            DefinitionsResolver resolver = new com.telrator.server.repository.RepositoryDefinitionsResolver(
                defSet.getConnection()
                ,defSet.getSchemaLocation()
                ,defSet.getNoNamespaceSchemaLocation()
                ,reporter
            );

            reader.setResolver( resolver );
            reader.setReadReferences(false);
            reader.setReporter(reporter);
            final String uriString = ("cis://" + defSet.getPath().toString()).replaceAll( " ","%20" );
            schemaURI = new URI( uriString );
            schema = reader.parseSchema( schemaURI.toString() , defSet.getText() );
        }
        catch( Exception e ) {
            // Only the first problem is recorded. An existing non-zero impact level and its
            // message are kept.
            if( defSet.getImpactLevel() == 0 ) {
                defSet.setImpactLevel( 2 );
                defSet.setImpactMessage("Error parsing definition set text: " + e.getMessage() );
            }
            return null;
        }

        // The mapper is built from the root's original location, so it must be created before
        // remapSchemaReferences changes that location.
        final ImportLocationMapper locationMapper = new ImportLocationMapper( schema.getLocationURL() );
        remapSchemaReferences( schema , locationMapper , new HashSet<XsSchema>() );
        schema.setLocationURL( locationMapper.getMappedLocation( schema.getLocationURL() ) );

        final List<DefinitionSetSource> sources = new ArrayList<DefinitionSetSource>();
        // The resulting order is the root first, then depth-first through imports, includes and
        // redefines.
        write( schema , sources , new HashSet<XsSchema>() );
        return sources;
    }

    /** Walk the schema references (imports first) writing each out to a definitionsource object
     *@param schema the schema to write out
     *@param sources a List of DefinitionSetSource objects to create
     *@param visited a Set of previously visited schemas to avoid walking already visited references.
     *@throws Exception if an exception occurs writing out the schemas to save.
     */
    @SuppressWarnings("unchecked")
	private static void write( XsSchema schema , List<DefinitionSetSource> sources , Set visited ) throws Exception
    {
        // visited stops cycles and shared references, so each schema yields exactly one source.
        // Null references from unresolved imports are skipped.
        if( schema == null
        ||  visited.contains( schema )
        ) {
            return;
        }

        visited.add( schema );
        final XsWriter writer = new XsWriterSAXImpl();
        final String sourceText = writer.writeSchema(
              schema
        	, true
        	, false
        	, false
        	, null
        );
        sources.add( new DefinitionSetSource( sourceText , schema.getLocationURL() ) );

        for( XsImport xsImport : schema.getImports() ) {
            final XsSchema extSchema = xsImport.getReferenceSchema();
            write( extSchema , sources , visited );
        }

        for( XsInclude xsInclude : schema.getIncludes() ) {
            final XsSchema extSchema = xsInclude.getReferenceSchema();
            write( extSchema , sources , visited );
        }

        for( XsRedefine xsRedefine : schema.getRedefines() ) {
            final XsSchema extSchema = xsRedefine.getReferenceSchema();
            write( extSchema , sources , visited );
        }
    }

    /** Walk the schema and remapping the schema import, include & redefine references
     *@param schema the root schema to perform the mapping
     *@param locationMapper the logic for mapping the schema reference locations.
     *@param visited the Set of previously accumulated cached schemas
     *@throws Exception if any error occurs
     */
    public static String remapSchemaReferences( XsSchema schema , LocationMapper locationMapper , Set visited )  throws Exception
    {
        // Returning the current location lets a caller reassign it without changing it. It also
        // ends cycles such as A imports B imports A.
        if( visited.contains( schema ) ) {
            return schema.getLocationURL(); // already mapped
        }

        visited.add( schema );

        final String originalLocation = schema.getLocationURL();
        final String newLocation = locationMapper.getMappedLocation(originalLocation);
        // The location is set before recursing. A cycle that comes back to this schema therefore
        // gets the mapped location through the early return.
        schema.setLocationURL( newLocation );

        for( XsImport xsImport : schema.getImports() ) {
            final XsSchema refSchema = xsImport.getReferenceSchema();
            if( refSchema != null ) {
                final String newIncludeLocation = remapSchemaReferences( refSchema , locationMapper , visited );
                refSchema.setLocationURL( newIncludeLocation );
            }
        }
        for( XsInclude xsInclude : schema.getIncludes() ) {
            final XsSchema refSchema = xsInclude.getReferenceSchema();
            if( refSchema != null ) {
                final String newIncludeLocation = remapSchemaReferences( refSchema , locationMapper , visited );
                refSchema.setLocationURL( newIncludeLocation );
            }
        }

        for( XsRedefine xsRedefine : schema.getRedefines() ) {
            final XsSchema refSchema = xsRedefine.getReferenceSchema();
            if( refSchema != null ) {
                final String newRedefineLocation = remapSchemaReferences( refSchema , locationMapper , visited );
                refSchema.setLocationURL( newRedefineLocation );
            }
        }
        return newLocation;
    }
}
