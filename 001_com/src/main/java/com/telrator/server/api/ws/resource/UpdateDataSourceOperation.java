/*
 * Handles the updateDataSource request: it reads a path, a detail level, optional attributes and
 * an optional annotation, and updates the data source through DataSourceApi.updateDataSource. Once
 * that update succeeds, it runs ImpactApi.testImpactOfDirty on the same transaction's repository
 * connection, and any exception from that check fails the request. The updated resource and the
 * detail level go back to writeResponse as a two-element array, detail first. writeResponse
 * depends on that order to serialise the resource.
 */
package com.telrator.server.api.ws.resource;

import com.telrator.common.CompositeRuntimeException;
import com.telrator.common.api.ApiAttributeCoder;
import com.telrator.common.api.AttributeList;
import com.telrator.common.api.ConvertApi;
import com.telrator.common.repository.Path;
import com.telrator.data.Value;
import com.telrator.server.api.ApiOperation;
import com.telrator.server.api.BuiltInProcedureInfo;
import com.telrator.server.api.core.DataSourceApi;
import com.telrator.server.api.core.ImpactApi;
import com.telrator.server.repository.Resource;
import com.telrator.server.request.Request;
import com.telrator.server.request.TransactionContext;
import com.telrator.xml.XmlException;
import com.telrator.xml.XmlReader;
import com.telrator.xml.XmlWriter;

public class UpdateDataSourceOperation extends ApiOperation {
    private static final String REQUEST_NAME = "updateDataSource";
    private static final String RESPONSE_NAME = "updateDataSourceResponse";
    private static final String NAMESPACE = "http://www.telrator.com/services/system/admin/resource";

    /**
     * Child element names recognised in the request; anything else is passed to
     * handleUnexpectedElement.
     */
    private static final String E_ANNOTATION = "annotation";
    private static final String E_ATTRIBUTES = "attributes";
    private static final String E_DETAIL = "detail";
    private static final String E_PATH = "path";

    public UpdateDataSourceOperation() { super();}

    @Override
    public BuiltInProcedureInfo getBuiltInProcedureInfo() {
        return createInfo(REQUEST_NAME, RESPONSE_NAME, ResourceSchema.UPDATE_DATA_SOURCE_REQUEST,
                ResourceSchema.UPDATE_DATA_SOURCE_RESPONSE, 3);
    }

    @Override
    public int invokeInternal(final Request request, final TransactionContext tcontext, final Value[] args, final Value[] outValues) throws XmlException {
        String pathString = null;
        String detailString = null;
        String annotationString = null;
        AttributeList attrList = null;

        // decode request
        final XmlReader reader = args[0].getXmlReader();
        testDocumentElement(reader, REQUEST_NAME, NAMESPACE);

        // Single forward pass over direct children; a repeated element overwrites the earlier
        // value.
        for (boolean ok = reader.firstChildElement(); ok; ok = reader.nextSiblingElement()) {
            if (NAMESPACE.equals(reader.getNamespaceURI())) {
                if (E_PATH.equals(reader.getName())) {
                    pathString = reader.getAllCharacters();
                } else if (E_DETAIL.equals(reader.getName())) {
                    detailString = reader.getAllCharacters();
                } else if (E_ATTRIBUTES.equals(reader.getName())) {
                    attrList = ApiAttributeCoder.readAttributeList(reader);
                } else if (E_ANNOTATION.equals(reader.getName())) {
                    annotationString = reader.getAllCharacters();
                    // A present annotation element with no text becomes "" rather than null. The
                    // update call can then tell an annotation that was sent empty (empty string)
                    // from one that was never sent (null).
                    if (annotationString == null) {
                        annotationString = "";
                    }
                } else {
                    handleUnexpectedElement(reader);
                }
            } else {
                handleUnexpectedElement(reader);
            }
        }
        // Closed before validation and conversion begin.
        reader.close();

        // Only path and detail are required; attrList and annotationString may remain null.
        testNullObject(pathString, E_PATH, NAMESPACE);
        testNullObject(detailString, E_DETAIL, NAMESPACE);

        // ensure all the correct types are created for the update
        final Path path = ConvertApi.convertPathString(pathString);
        // Detail is converted here but used only in the response, to choose how much of the
        // resource is written.
        final Integer detail = new Integer(ConvertApi.convertDetailStringToInt(detailString));

        // The update runs before the impact test, so the test sees the repository state after this
        // change within the same transaction context.
        final Resource dataSourceMetadata = DataSourceApi.updateDataSource(tcontext, path, attrList, annotationString);

        try {
            //??? let dataSourceApi.updateDataSource handle this??
            ImpactApi.testImpactOfDirty(tcontext.getRepositoryConnection());
        } catch (final Exception e) {
            // Any exception from the impact test, checked or not, is wrapped in
            // CompositeRuntimeException, so it leaves this method unchecked and no response is
            // written.
            throw new CompositeRuntimeException(e);
        }

        // result
        writeResponseNoThread(outValues, new Object[]{detail, dataSourceMetadata});
        return 0;
    }

    @Override
    public void writeResponse(final XmlWriter writer, final Object obj) throws XmlException {
        final Object[] params = (Object[]) obj;
        // Unboxes the Integer placed at index 0 by invokeInternal.
        final int detail = (Integer)params[0];
        final Resource dataSourceMetadata = (Resource)params[1];
        // Both namespaces are declared before the start element so they are in scope for the
        // resource content written inside it.
        writer.writeNamespace("http://www.w3.org/2001/XMLSchema-instance");
        writeNamespace(writer, NAMESPACE);
        writer.writeStartElement(RESPONSE_NAME, NAMESPACE);
        ResourceCoder.writeResources(writer, detail, dataSourceMetadata);
        writer.writeEndElement(RESPONSE_NAME, NAMESPACE);
    }

}
