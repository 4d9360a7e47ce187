/*
 * Handles the updateDataSourceChildInfos request: it reads a target path, a list of data source
 * child infos and optional attributes, and checks each child info's introspect state. It then
 * passes them to DataSourceApi.updateDataSourceChildResources. The response is an empty element
 * with no payload. Validation runs in full before the update call, so a rejected entry means the
 * update is never started.
 */
package com.telrator.server.api.ws.resource;

import com.telrator.common.api.ApiAttributeCoder;
import com.telrator.common.api.ApiException;
import com.telrator.common.api.AttributeList;
import com.telrator.common.api.ConvertApi;
import com.telrator.common.repository.Path;
import com.telrator.data.Value;
import com.telrator.server.api.ApiOperation;
import com.telrator.server.api.BuiltInProcedureInfo;
import com.telrator.server.api.core.DataSourceApi;
import com.telrator.server.ds.DataSourceChildInfo;
import com.telrator.server.request.Request;
import com.telrator.server.request.TransactionContext;
import com.telrator.xml.XmlException;
import com.telrator.xml.XmlReader;
import com.telrator.xml.XmlWriter;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class UpdateDataSourceChildInfosOperation extends ApiOperation {
    private static final String REQUEST_NAME = "updateDataSourceChildInfos";
    private static final String RESPONSE_NAME = "updateDataSourceChildInfosResponse";
    private static final String NAMESPACE = "http://www.telrator.com/services/system/admin/resource";

    /**
     * Child element names recognised in the request; any other name goes to
     * handleUnexpectedElement.
     */
    private static final String E_ATTRIBUTES = "attributes";
    private static final String E_CHILD_INFOS = "childInfos";
    private static final String E_PATH = "path";

    public UpdateDataSourceChildInfosOperation() {
        super();
    }

    @Override
    public BuiltInProcedureInfo getBuiltInProcedureInfo() {
        return createInfo(REQUEST_NAME, RESPONSE_NAME, ResourceSchema.UPDATE_DATA_SOURCE_CHILD_INFOS_REQUEST, ResourceSchema.UPDATE_DATA_SOURCE_CHILD_INFOS_RESPONSE, 3);
    }

    /*
     * Request:
     * <tns:updateDataSourceChildInfos>
     *  <tns:path>...</tns:path>
     *  <tns:childInfos>...</tns:childInfos>
     *  <tns:attributes>...</tns:attributes>
     * </tns:updateDataSourceChildInfos>
     *
     * Response:
     * <tns:updateDataSourceChildInfosResponse/>
     */
    @Override
    public int invokeInternal(final Request request, final TransactionContext tcontext, final Value[] args, final Value[] outValues) throws XmlException {
        String pathString = null;
        List<DataSourceChildInfo> childInfos = null;
        AttributeList attrList = null;

        // decode request
        final XmlReader reader = args[0].getXmlReader();
        testDocumentElement(reader, REQUEST_NAME, NAMESPACE);

        // Single pass over direct children; a repeated element replaces the value read earlier.
        for (boolean ok = reader.firstChildElement(); ok; ok = reader.nextSiblingElement()) {
            if (NAMESPACE.equals(reader.getNamespaceURI())) {
                if (E_PATH.equals(reader.getName())) {
                    pathString = reader.getAllCharacters();
                } else if (E_CHILD_INFOS.equals(reader.getName())) {
                    // childInfos is decoded as a whole list by ResourceCoder, not read as text.
                    childInfos = ResourceCoder.readDataSourceChildInfoList(reader);
                } else if (E_ATTRIBUTES.equals(reader.getName())) {
                    attrList = ApiAttributeCoder.readAttributeList(reader);
                } else {
                    handleUnexpectedElement(reader);
                }
            } else {
                handleUnexpectedElement(reader);
            }
        }

        // Closed once all children are consumed, before any validation.
        reader.close();

        // Path and childInfos are required; attrList may stay null and is passed on as null.
        testNullObject(pathString, E_PATH, NAMESPACE);
        testNullObject(childInfos, E_CHILD_INFOS, NAMESPACE);
        // only introspect states 1, 4 and 5 are accepted here
        for (final DataSourceChildInfo childInfo : childInfos) {
            final int introspectState = childInfo.getIntrospectState();
            if (introspectState != 1
                    && introspectState != 4
                    && introspectState != 5
                    ) {
                // The first bad entry aborts the whole request; for states 1, 5, 2 the third entry
                // throws and updateDataSourceChildResources never runs. The message argument is
                // the state converted back to its string form.
                throw new ApiException("IllegalArgument", 9901090, new Object[]{ConvertApi.convertIntrospectStateIntToString(introspectState)});
            }
        }

        // ensure all the correct types are created for the update
        final Path path = ConvertApi.convertPathString(pathString);

        // Path conversion happens only after every state has passed, so a state error is reported
        // ahead of any problem converting the path.
        DataSourceApi.updateDataSourceChildResources(tcontext, path, childInfos, attrList);

        // result
        writeResponseNoThread(outValues, null);
        return 0;
    }

    @Override
    public void writeResponse(final @NotNull XmlWriter writer, final @Nullable Object obj) throws XmlException {
        // The namespace is declared before the empty response element so its prefix is bound when
        // that element is written.
        writeNamespace(writer, NAMESPACE);
        writer.writeEmptyElement(RESPONSE_NAME, NAMESPACE);
    }
}
