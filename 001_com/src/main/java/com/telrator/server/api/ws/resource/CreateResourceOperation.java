/*
 * Handles the createResource request. It reads the XML arguments into optional fields, then
 * creates a resource by one of three routes: a full resource description, a resource bundle with
 * privileges and cache settings, or plain path, type, subtype and name fields. invokeInternal
 * passes the detail level and the created Resource as a two-element array to
 * writeResponseNoThread. writeResponse later receives that array and casts it back in the same
 * order. In the bundle route, privileges and the optional cache configuration are applied only
 * after the resource itself has been created.
 */
package com.telrator.server.api.ws.resource;

import com.telrator.client.data.admin.resource.CaPrivilege;
import com.telrator.client.data.admin.resource.CaPrivilegeEntry;
import com.telrator.client.data.admin.resource.CaResource;
import com.telrator.client.data.admin.resource.CaResourceBundle;
import com.telrator.common.api.ConvertApi;
import com.telrator.common.repository.Path;
import com.telrator.data.Value;
import com.telrator.server.api.ApiOperation;
import com.telrator.server.api.BuiltInProcedureInfo;
import com.telrator.server.api.core.AccessControlList;
import com.telrator.server.api.core.CacheApi;
import com.telrator.server.api.core.CreateResourceApi;
import com.telrator.server.api.core.ResourceApi;
import com.telrator.server.api.core.ResourceCacheConfigInfo;
import com.telrator.server.repository.Resource;
import com.telrator.server.request.Request;
import com.telrator.server.request.TransactionContext;
import com.telrator.xml.XmlException;
import com.telrator.xml.XmlReader;
import com.telrator.xml.XmlWriter;

import java.util.ArrayList;

public class CreateResourceOperation extends ApiOperation {
    private static final String REQUEST_NAME    = "createResource";
    private static final String RESPONSE_NAME   = "createResourceResponse";
    private static final String NAMESPACE       = "http://www.telrator.com/services/system/admin/resource";

    /* (non-Javadoc)
     * @see com.telrator.server.api.ApiOperation#getBuiltInProcedureInfo()
     */
    @Override
    public BuiltInProcedureInfo getBuiltInProcedureInfo() {
        return createInfo( REQUEST_NAME, RESPONSE_NAME, ResourceSchema.CREATE_RESOURCE_REQUEST, ResourceSchema.CREATE_RESOURCE_RESPONSE, 3 );
    }



    /* (non-Javadoc)
     * @see com.telrator.server.api.ApiOperation#invokeInternal(com.telrator.server.request.Request, com.telrator.server.request.TransactionContext, com.telrator.data.Value[], com.telrator.data.Value[])
     */
    @Override
    public int invokeInternal( Request request, TransactionContext tcontext, Value[] args, Value[] outValues ) throws XmlException {
        // get  parameters.
        String pathString           = null;
        String typeString           = null;
        String subtypeString        = null;
        String nameString           = null;
        String detailString         = null;
        String annotationString     = null;
        // Stays false when the request has no includeOwnership element; only the resource and
        // bundle routes pass it on.
        boolean includeOwnership    = false;

        CaResource entry            = null;
        CaResourceBundle bundle     = null;


        // *** get parameters. ***
        XmlReader reader = args[0].getXmlReader();
        testDocumentElement( reader, REQUEST_NAME, NAMESPACE );

        // Walks the direct children of the request element once. A repeated element overwrites the
        // value read earlier, and any element outside NAMESPACE goes to handleUnexpectedElement.
        for( boolean next = reader.firstChildElement(); next; next = reader.nextSiblingElement() ) {
            if( !NAMESPACE.equals( reader.getNamespaceURI() ) )
                handleUnexpectedElement( reader );

            else if( "path".equals( reader.getName() ) )
                pathString              = reader.getAllCharacters();

            else if( "type".equals( reader.getName() ) )
                typeString              = reader.getAllCharacters();

            else if( "subtype".equals( reader.getName() ) )
                subtypeString           = reader.getAllCharacters();

            else if( "name".equals( reader.getName() ) )
                nameString              = reader.getAllCharacters();

            else if( "detail".equals( reader.getName() ) )
                detailString            = reader.getAllCharacters();

            else if( "resource".equals( reader.getName() ) )
                entry                   = ResourceCoder.readResource(reader);

            else if( "resourceBundle".equals( reader.getName() ) )
                bundle                  = ResourceCoder.readResourceBundle(reader);

            else if( "includeOwnership".equals( reader.getName() ) )
                includeOwnership        = ConvertApi.convertBooleanStringToBoolean( reader.getAllCharacters() );

            else if( "annotation".equals( reader.getName() ) ) {
                // An empty annotation element is turned into "" so that a given-but-empty
                // annotation can be told apart from an absent one, which stays null.
                annotationString        = reader.getAllCharacters();
                if( annotationString == null )
                    annotationString    = "";

            } else handleUnexpectedElement( reader );
        }
        reader.close();
        // Detail is the only field checked for every route; each route checks its own fields
        // below.
        testNullObject( detailString, "detail", NAMESPACE );

        // *** validate and convert parameters. ***
        Integer    detail    = new Integer( ConvertApi.convertDetailStringToInt( detailString ) );
        Resource resource = null;

        // The routes are chosen in a fixed order: a resource element wins over a resourceBundle,
        // and both win over the plain fields, which are then ignored.
        if( entry != null ) {
            // The request-level annotation only fills a gap; an annotation already inside the
            // resource element is kept.
            if( entry.getAnnotation() == null && annotationString != null )
                entry.setAnnotation( annotationString );

            // A creation failure is written as a fault into outValues and the method returns 0
            // without writing a normal response.
            try {
                // back-end call
                resource = ResourceCoder.createResource( tcontext, entry, includeOwnership );
            } catch( Exception e ) {
                writeExceptionFault( outValues, e );
                return 0;
            }

        } else if( bundle != null ) {
            // Both the resource and its privilege entries must be present before anything is
            // created.
            testNullObject( bundle.getResource(), "resource", NAMESPACE );
            testNullObject( bundle.getPrivilegeEntries(), "privilegeEntries", NAMESPACE );

            try {
                // back-end call
                resource = ResourceCoder.createResource( tcontext, bundle.getResource(), includeOwnership );
            } catch( Exception e ) {
                writeExceptionFault( outValues, e );
                return 0;
            }

            // back-end call
            ArrayList[]    entries = new ArrayList[3];
            entries[0] = new ArrayList();
            entries[1] = new ArrayList();
            entries[2] = new ArrayList();
            for( CaPrivilegeEntry priv : bundle.getPrivilegeEntries() ) {
                entries[0].add( ConvertApi.convertPathString( priv.getPath() ) );
                entries[1].add(
                        Short.valueOf(
                                ConvertApi.convertTypeStringToMetadataOrColumnType(
                                        priv.getType().getXmlString() ) ) );

                ArrayList privsList = new ArrayList();
                entries[2].add( privsList );

                // Each privilege becomes one AccessControlList. Null privileges are converted as
                // "" instead of null.
                for( CaPrivilege p : priv.getPrivileges() ) {
                    AccessControlList acl = new AccessControlList();
                    privsList.add( acl );
                    acl.domain = p.getDomain();
                    acl.userName = p.getName();
                    acl.isGroup = ConvertApi.convertUserGroupStringToBoolean( p.getNameType().getXmlString() );
                    acl.privileges = ConvertApi.convertPrivileges( p.getPrivs() == null ? "" : p.getPrivs() );
                }
            }
            // This is reached only if bundle creation did not throw. Failures here and in the
            // cache update are not caught in this method.
            ResourceApi.updateResourcePrivileges( tcontext, entries, false, 1 );

            // Cache configuration is optional. The path and type are taken from the bundle's
            // resource, so they match the resource just created.
            if( bundle.getCacheConfig() != null ) {
                ResourceCacheConfigInfo updateCacheInfo = new ResourceCacheConfigInfo();
                UpdateResourceCacheConfigOperation.setCacheConfigInfo( bundle.getCacheConfig(), updateCacheInfo );
                CacheApi.updateResourceCacheConfigInfo(tcontext,
                        ConvertApi.convertPathString( bundle.getResource().getPath() ),
                        ConvertApi.convertTypeStringToMetadataType( bundle.getResource().getType().getXmlString() ),
                        updateCacheInfo );
            }

        } else {
            // The plain route needs all four fields; annotationString may still be null here.
            testNullObject( pathString, "path", NAMESPACE );
            testNullObject( typeString, "type", NAMESPACE );
            testNullObject( subtypeString, "subtype", NAMESPACE );
            testNullObject( nameString, "name", NAMESPACE );

            Path    path    = ConvertApi.convertPathString( pathString );
            short   type    = ConvertApi.convertTypeStringToMetadataType( typeString );
            short   subtype = ConvertApi.convertSubtypeStringToMetadataSubtype( subtypeString );

            // back-end call.
            resource = CreateResourceApi.createResource( tcontext, path, type, subtype, nameString, annotationString, true );
        }



        // *** write response. ***
        writeResponseNoThread( outValues, new Object[] { detail, resource } );

        // Returns 0 for both a successful response and the fault paths above.
        return 0;
    }


    /**
     * Write createResource response.
     * @param writer
     */
    @Override
    public void writeResponse( XmlWriter writer, Object o ) throws XmlException {
        // The array built in invokeInternal: element 0 is the Integer detail and element 1 is the
        // created Resource.
        Object[]    response    = (Object [])o;
        // Declares the XML Schema instance namespace before the operation namespace and the
        // response element.
        writer.writeNamespace( "http://www.w3.org/2001/XMLSchema-instance" );
        writeNamespace( writer, NAMESPACE );
        writer.writeStartElement( RESPONSE_NAME, NAMESPACE );

        Integer   detail   = (Integer)response[0];
        Resource resource = (Resource)response[1];
        ResourceCoder.writeResources( writer, detail, resource );

        writer.writeEndElement( RESPONSE_NAME, NAMESPACE );
    }
}
