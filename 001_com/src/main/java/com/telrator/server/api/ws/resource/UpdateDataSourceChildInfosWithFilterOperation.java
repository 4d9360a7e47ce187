/*
 * Handles the updateDataSourceChildInfosWithFilter request, which behaves like the plain
 * child-info update but also carries a filter string. It reads path, child infos, optional
 * attributes and the filter, and checks that each child info's introspect state is 1, 4 or 5. It
 * then calls DataSourceApi.updateDataSourceChildResources2 with the filter added. The response is
 * an empty element. Every check runs before the update call, so any failed check leaves that call
 * unmade.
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

public class UpdateDataSourceChildInfosWithFilterOperation
        extends ApiOperation {

    private static final String REQUEST_NAME = "updateDataSourceChildInfosWithFilter";
    private static final String RESPONSE_NAME = "updateDataSourceChildInfosWithFilterResponse";
    private static final String NAMESPACE = "http://www.telrator.com/services/system/admin/resource";

    /**
     * Child element names recognised in the request; the filter is the one element this operation
     * adds over the plain child-info update.
     */
    private static final String E_FILTER = "filter";
    private static final String E_ATTRIBUTES = "attributes";
    private static final String E_CHILD_INFOS = "childInfos";
    private static final String E_PATH = "path";

    public UpdateDataSourceChildInfosWithFilterOperation() {
        super();
    }

    @Override
    public BuiltInProcedureInfo getBuiltInProcedureInfo() {
        return createInfo(REQUEST_NAME, RESPONSE_NAME, ResourceSchema.UPDATE_DATA_SOURCE_CHILD_INFOS_WITH_FILTER_REQUEST, ResourceSchema.UPDATE_DATA_SOURCE_CHILD_INFOS_WITH_FILTER_RESPONSE, 3);
    }

    /*
     * Request:
     * <tns:updateDataSourceChildInfosWithFilter>
     *  <tns:path>...</tns:path>
     *  <tns:childInfos>...</tns:childInfos>
     *  <tns:attributes>...</tns:attributes>
     *  <tns:filter>...</tns:filter>
     * </tns:updateDataSourceChildInfosWithFilter>
     *
     * Response:
     * <tns:updateDataSourceChildInfosWithFilterResponse/>
     */
    @Override
    public int invokeInternal(final Request request, final TransactionContext tcontext, final Value[] args, final Value[] outValues) throws XmlException {
        String pathString = null;
        List<DataSourceChildInfo> childInfos = null;
        AttributeList attrList = null;
        // Stays null unless a filter element is read, and it is checked below as mandatory.
        String filter = null;

        // decode request
        final XmlReader reader = args[0].getXmlReader();
        testDocumentElement(reader, REQUEST_NAME, NAMESPACE);

        // Single pass over direct children, matched by name only within NAMESPACE; a repeated
        // element overwrites the earlier value.
        for (boolean ok = reader.firstChildElement(); ok; ok = reader.nextSiblingElement()) {
            if (NAMESPACE.equals(reader.getNamespaceURI())) {
                if (E_PATH.equals(reader.getName())) {
                    pathString = reader.getAllCharacters();
                } else if (E_CHILD_INFOS.equals(reader.getName())) {
                    childInfos = ResourceCoder.readDataSourceChildInfoList(reader);
                } else if (E_ATTRIBUTES.equals(reader.getName())) {
                    attrList = ApiAttributeCoder.readAttributeList(reader);
                } else if (E_FILTER.equals(reader.getName())) {
                    // The filter is taken as the element's raw text, with no parsing or conversion
                    // here.
                    filter = reader.getAllCharacters();
                } else {
                    handleUnexpectedElement(reader);
                }
            } else {
                handleUnexpectedElement(reader);
            }
        }

        // Closed before validation, so the checks below use only captured values.
        reader.close();

        // Three elements are required here (path, childInfos and filter); attributes alone may be
        // absent and are passed on as null.
        testNullObject(pathString, E_PATH, NAMESPACE);
        testNullObject(childInfos, E_CHILD_INFOS, NAMESPACE);
        testNullObject(filter, E_FILTER, NAMESPACE);

        // only introspect states 1, 4 and 5 are accepted here
        for (final DataSourceChildInfo childInfo : childInfos) {
            final int introspectState = childInfo.getIntrospectState();
            if (introspectState != 1
                    && introspectState != 4
                    && introspectState != 5
                    ) {
                // Throws on the first rejected state and carries that state, converted to its
                // string form, as the message argument.
                throw new ApiException("IllegalArgument", 9901090, new Object[]{ConvertApi.convertIntrospectStateIntToString(introspectState)});
            }
        }

        // ensure all the correct types are created for the update
        final Path path = ConvertApi.convertPathString(pathString);

        // Runs only after all states are accepted; the filter goes in as the last argument, after
        // the attribute list.
        DataSourceApi.updateDataSourceChildResources2(tcontext, path, childInfos, attrList, filter);

        // result
        writeResponseNoThread(outValues, null);
        return 0;
    }

    @Override
    public void writeResponse(final @NotNull XmlWriter writer, final @Nullable Object obj) throws XmlException {
        // Binds the namespace prefix before writing the self-closing response element.
        writeNamespace(writer, NAMESPACE);
        writer.writeEmptyElement(RESPONSE_NAME, NAMESPACE);
    }

}
