/*
 * Changes the owner of the resource found at a path and type, passing a recurse flag through to
 * ResourceApi.changeOwner. invokeInternal reads path, type, detail, the new and current owner
 * names and domains, and recurse from the request XML. Path, type, detail and the new owner name
 * are required. It packs the detail level, the transaction context and the resource ids returned
 * by changeOwner into an array. writeResponse unpacks that array to write those resources through
 * ResourceCoder at the requested detail level.
 */
package com.telrator.server.api.ws.resource;

import com.telrator.common.api.ConvertApi;
import com.telrator.common.repository.Path;
import com.telrator.data.Value;
import com.telrator.server.api.ApiOperation;
import com.telrator.server.api.BuiltInProcedureInfo;
import com.telrator.server.api.core.ResourceApi;
import com.telrator.server.request.Request;
import com.telrator.server.request.TransactionContext;
import com.telrator.xml.XmlException;
import com.telrator.xml.XmlReader;
import com.telrator.xml.XmlWriter;

import java.util.List;

public class ChangeResourceOwnerOperation
    extends ApiOperation
{
    private static final String REQUEST_NAME         = "changeResourceOwner";
    private static final String RESPONSE_NAME        = "changeResourceOwnerResponse";
    private static final String NAMESPACE            = "http://www.telrator.com/services/system/admin/resource";

    private static final String E_PATH                 = "path";
    private static final String E_TYPE                 = "type";
    private static final String E_DETAIL               = "detail";
    private static final String E_NEW_OWNER_NAME       = "newOwnerName";
    private static final String E_NEW_OWNER_DOMAIN     = "newOwnerDomain";
    private static final String E_CURRENT_OWNER_NAME   = "currentOwnerName";
    private static final String E_CURRENT_OWNER_DOMAIN = "currentOwnerDomain";
    private static final String E_RECURSE              = "recurse";


    @Override
    public BuiltInProcedureInfo getBuiltInProcedureInfo() {
        return createInfo( REQUEST_NAME, RESPONSE_NAME,
            ResourceSchema.CHANGE_RESOURCE_OWNER_REQUEST,
            ResourceSchema.CHANGE_RESOURCE_OWNER_RESPONSE,
            3 );
    }

    @Override
    public int invokeInternal(
        final Request request, final TransactionContext tcontext,
        final Value[] args, final Value[] outValues ) throws XmlException
    {
        Path path = null;
        // Type and detail are boxed so that null marks an absent element for the testNullObject
        // checks.
        Short type = null;
        Integer detail = null;
        String newOwnerName = null;
        String newOwnerDomain = null;
        String currentOwnerName = null;
        String currentOwnerDomain = null;
        // recurse is false unless the request sets it.
        boolean recurse = false;

        XmlReader reader = args[0].getXmlReader();
        testDocumentElement( reader, REQUEST_NAME, NAMESPACE );
        for( boolean next = reader.firstChildElement(); next; next = reader.nextSiblingElement() )
        {
            // A foreign-namespace element goes to handleUnexpectedElement, and its name is then
            // compared with the names below.
            if( !NAMESPACE.equals( reader.getNamespaceURI() ) )
                handleUnexpectedElement( reader );
            if( E_PATH.equals( reader.getName() ) )
            {
                path = ConvertApi.convertPathString( reader.getAllCharacters() );
            }
            else if( E_TYPE.equals( reader.getName() ) )
            {
                // The type text is converted to a metadata type code at once, while the element is
                // being read.
                type = ConvertApi.convertTypeStringToMetadataType( reader.getAllCharacters() );
            }
            else if( E_DETAIL.equals( reader.getName() ) )
            {
                // The detail text becomes an integer level. The level does not affect the
                // ownership change and is used only when the response is written.
                detail = ConvertApi.convertDetailStringToInt( reader.getAllCharacters() );
            }
            else if( E_NEW_OWNER_NAME.equals( reader.getName() ) )
            {
                newOwnerName = reader.getAllCharacters();
            }
            else if( E_NEW_OWNER_DOMAIN.equals( reader.getName() ) )
            {
                newOwnerDomain = reader.getAllCharacters();
            }
            else if( E_CURRENT_OWNER_NAME.equals( reader.getName() ) )
            {
                currentOwnerName = reader.getAllCharacters();
            }
            else if( E_CURRENT_OWNER_DOMAIN.equals( reader.getName() ) )
            {
                // The current owner's name and domain are optional and reach changeOwner as null
                // when absent. The same holds for the new owner's domain.
                currentOwnerDomain = reader.getAllCharacters();
            }
            else if( E_RECURSE.equals( reader.getName() ) )
            {
                // Boolean.parseBoolean returns true only for "true" in any letter case. For
                // example, "TRUE" gives true, while "1" or "yes" gives false without any error.
                recurse = Boolean.parseBoolean( reader.getAllCharacters() );
            }
            else
            {
                handleUnexpectedElement( reader );
            }
        }
        reader.close();

        // Exactly these four elements are mandatory, and all of them are checked before
        // ResourceApi is called.
        testNullObject( path,            E_PATH,     NAMESPACE );
        testNullObject( type,            E_TYPE,     NAMESPACE );
        testNullObject( detail,          E_DETAIL,   NAMESPACE );
        testNullObject( newOwnerName,    E_NEW_OWNER_NAME, NAMESPACE );

        // changeOwner returns the ids of the resources it affected, and the response is written
        // from those ids.
        List<Integer> resourceIds = ResourceApi.changeOwner( tcontext, path, type,
            newOwnerName, newOwnerDomain, currentOwnerName, currentOwnerDomain, recurse );

        // The transaction context travels in the result array because writeResponse receives only
        // a writer and an object, yet ResourceCoder needs the context.
        Object result = new Object[] { detail, tcontext, resourceIds };
        writeResponseNoThread( outValues, result );
        return 0;
    }

    @Override
    public void writeResponse( XmlWriter writer, Object result ) throws XmlException
    {
        // The indexes 0, 1 and 2 must match the order of the array built in invokeInternal.
        // Unboxing detail would fail on null, but the earlier mandatory check guards against that.
        int detailLevel = ( Integer ) (( Object[] ) result )[ 0 ];
        TransactionContext tcontext = ( TransactionContext ) (( Object[] ) result )[ 1 ];
        @SuppressWarnings( "unchecked" )
        List<Integer> resourceIds = ( List<Integer> ) (( Object[] ) result )[ 2 ];

        writeNamespace( writer, NAMESPACE );
        writer.writeStartElement( RESPONSE_NAME, NAMESPACE );
        // Each id is written as a resource element at the requested detail level, using the same
        // transaction context.
        ResourceCoder.writeResourcesById( tcontext, writer, detailLevel, resourceIds );
        writer.writeEndElement( RESPONSE_NAME, NAMESPACE );
    }

}
