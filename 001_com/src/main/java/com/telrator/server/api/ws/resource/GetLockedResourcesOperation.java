/*
 * Parses an XML request with a detail level and an include-only-unlockable flag, fetches the
 * locked resources through the transaction's repository connection, and writes them back as XML.
 * invokeInternal passes a two-element array to writeResponseNoThread, and writeResponse reads it
 * back by position. Index 0 holds the list of resources and index 1 holds the detail level as an
 * Integer, so both methods must change together if that layout changes.
 */
package com.telrator.server.api.ws.resource;

import com.telrator.common.api.ConvertApi;
import com.telrator.data.Value;
import com.telrator.server.api.ApiOperation;
import com.telrator.server.api.BuiltInProcedureInfo;
import com.telrator.server.api.core.ResourceApi;
import com.telrator.server.request.Request;
import com.telrator.server.request.TransactionContext;
import com.telrator.xml.XmlException;
import com.telrator.xml.XmlReader;
import com.telrator.xml.XmlWriter;

import java.util.Collection;
import java.util.List;

public class GetLockedResourcesOperation
    extends ApiOperation
{

    private static final String REQUEST_NAME = "getLockedResources";
    private static final String RESPONSE_NAME = "getLockedResourcesResponse";
    private static final String NAMESPACE = "http://www.telrator.com/services/system/admin/resource";

    private static final String E_DETAIL       = "detail";
    private static final String E_INCLUDE_ONLY_UNLOCKABLE_RESOURCES       = "includeOnlyUnlockableResources";

    @Override
    public BuiltInProcedureInfo
    getBuiltInProcedureInfo()
    {
        return createInfo(REQUEST_NAME, RESPONSE_NAME,
                          ResourceSchema.GET_LOCKED_RESOURCES_REQUEST,
                          ResourceSchema.GET_LOCKED_RESOURCES_RESPONSE,
                          3);
    }

    @Override
    public int
    invokeInternal(Request request,
                   TransactionContext tcontext,
                   Value[] argsIn,
                   Value[] argsOut)
        throws XmlException
    {
        String     detailStr = null;
        String     includeOnlyUnlockableStr = null;

        XmlReader reader = argsIn[0].getXmlReader();
        testDocumentElement(reader, REQUEST_NAME, NAMESPACE);
        // The two children may appear in any order, and a repeated one keeps its last value.
        // Anything else goes to handleUnexpectedElement.
        for (boolean found = reader.firstChildElement(); found; found = reader.nextSiblingElement()) {
            if (NAMESPACE.equals(reader.getNamespaceURI())) {
                if (E_DETAIL.equals(reader.getName())) {
                    detailStr = reader.getAllCharacters();
                } else if (E_INCLUDE_ONLY_UNLOCKABLE_RESOURCES.equals(reader.getName())) {
                    includeOnlyUnlockableStr = reader.getAllCharacters();
                } else {
                    handleUnexpectedElement(reader);
                }
            } else {
                handleUnexpectedElement(reader);
            }
        }
        reader.close();

        // Both elements are checked here and neither gets a default value.
        testNullObject(detailStr, E_DETAIL, NAMESPACE);
        testNullObject(includeOnlyUnlockableStr, E_INCLUDE_ONLY_UNLOCKABLE_RESOURCES, NAMESPACE);

        // The converted int is used only by writeResponse. The lookup below is given the text
        // form, detailStr.
        int detail = ConvertApi.convertDetailStringToInt(detailStr);
        // The flag text is converted to a primitive boolean and then boxed, because ResourceApi
        // takes a Boolean.
        Boolean includeOnlyUnlockableResources = new Boolean(ConvertApi.convertBooleanStringToBoolean(includeOnlyUnlockableStr));
        List list =
            ResourceApi.getLockedResources(tcontext.getRepositoryConnection(), detailStr, includeOnlyUnlockableResources);

        // The order in this array matters: writeResponse casts array[0] to Collection and array[1]
        // to Integer.
        writeResponseNoThread(argsOut, new Object[]{ list, new Integer(detail) });

        return 0;
    }

    @Override
    public void
    writeResponse(XmlWriter writer,
                  Object result)
        throws XmlException
    {
        writeNamespace(writer, NAMESPACE);
        writeNamespace(writer, "http://www.telrator.com/services/system/util/common");
        Object[] array = (Object[])result;
        writer.writeStartElement(RESPONSE_NAME, NAMESPACE);
        // ResourceCoder takes the detail level first and the collection second, the reverse of
        // their order in the array.
        ResourceCoder.writeResources(writer,
                                     ((Integer)array[1]).intValue(),
                                     (Collection)array[0]);
        writer.writeEndElement(RESPONSE_NAME, NAMESPACE);
    }

}
