/*
 * Handles the updateResources request: it parses the request XML into a list of client resource
 * descriptions and a detail level, and applies each description to the repository within the
 * caller's transaction. It then recomputes impact data for whatever the updates made dirty, and
 * writes the updated resources back inside an updateResourcesResponse element. invokeInternal
 * packs the detail level and the updated list into a two-element array, and writeResponse unpacks
 * it in that order, so the two methods must agree on that layout.
 */
package com.telrator.server.api.ws.resource;

import com.telrator.client.data.admin.resource.CaResource;
import com.telrator.common.CompositeRuntimeException;
import com.telrator.common.api.ConvertApi;
import com.telrator.data.Value;
import com.telrator.server.api.ApiOperation;
import com.telrator.server.api.BuiltInProcedureInfo;
import com.telrator.server.api.core.ImpactApi;
import com.telrator.server.repository.Resource;
import com.telrator.server.request.Request;
import com.telrator.server.request.TransactionContext;
import com.telrator.xml.XmlException;
import com.telrator.xml.XmlReader;
import com.telrator.xml.XmlWriter;

import java.util.ArrayList;
import java.util.List;

public class UpdateResourcesOperation
extends ApiOperation {

    private final static String REQUEST_NAME =  "updateResources";
    private final static String RESPONSE_NAME = "updateResourcesResponse";
    private final static String NAMESPACE = "http://www.telrator.com/services/system/admin/resource";


    @Override
    public BuiltInProcedureInfo getBuiltInProcedureInfo() {
        // Ties this operation's request and response element names to their schema constants in
        // ResourceSchema.
        return createInfo(REQUEST_NAME, RESPONSE_NAME,
                ResourceSchema.UPDATE_RESOURCES_REQUEST, ResourceSchema.UPDATE_RESOURCES_RESPONSE,
                3);
    }


    @Override
    public int invokeInternal(
            final Request req,
            final TransactionContext tcontext,
            final Value[] params,
            final Value[] out)
    throws XmlException {

        // Both stay null unless the matching child element appears, and the required-element
        // checks after the loop rely on that.
        String detailString = null;
        List<CaResource> resources = null;

        XmlReader in = params[0].getXmlReader();
        testDocumentElement(in, REQUEST_NAME, NAMESPACE);
        // Walks the request's direct children once; if a resources or detail element is repeated,
        // the last one read replaces the earlier value.
        for (boolean next = in.firstChildElement(); next; next = in.nextSiblingElement()) {
            if (NAMESPACE.equals(in.getNamespaceURI())) {
                if ("resources".equals(in.getName())) {
                    resources = ResourceCoder.readResources(in);
                }
                else if ("detail".equals(in.getName())) {
                    detailString = in.getAllCharacters();
                }
                else {
                    // Any other element name inside the service namespace is passed to
                    // handleUnexpectedElement.
                    handleUnexpectedElement(in);
                }
            }
            else {
                // Children from any other namespace are passed to handleUnexpectedElement as well.
                handleUnexpectedElement(in);
            }
        }
        // Closed once every child has been read, before the required elements are checked.
        in.close();

        // Both resources and detail are required, and they are checked only after the whole
        // request has been read.
        testNullObject(resources, "resources", NAMESPACE);
        testNullObject(detailString, "detail", NAMESPACE);

        // Convert the detail string to an integer.
        Integer detail = new Integer(ConvertApi.convertDetailStringToInt(detailString));

        // Sized to the input so that each updated Resource sits at the same index as the
        // CaResource it came from.
        List<Resource> out2 = new ArrayList<Resource>(resources.size());

        // Execute the API operation.
        for (CaResource ca : resources) {
            // Updates run in list order. The first failure writes that exception into out as a
            // fault and returns, so the remaining entries are not attempted and no response body
            // is written.
            try {
                out2.add(ResourceCoder.updateResource(tcontext, ca));
            } catch (Exception e) {
                writeExceptionFault(out, e);
                return 0;
            }
        }

        // generate the impact data, run this in the current thread
        try {
            // Runs once, after all the updates, so impact is computed over everything the loop
            // changed. Exceptions are wrapped in CompositeRuntimeException because invokeInternal
            // only declares XmlException.
            ImpactApi.testImpactOfDirty(tcontext.getRepositoryConnection());
        } catch (Exception e) {
            throw new CompositeRuntimeException(e);
        }

        // Write the results (this does not spawn a new thread).
        writeResponseNoThread(out, new Object[] { detail, out2 });

        return 0;
    }


    @Override
    public void writeResponse(final XmlWriter out, final Object data)
    throws XmlException {

        // data is the array built in invokeInternal: index 0 holds the detail level and index 1
        // the list of updated resources.
        Object[] objs = (Object[]) data;
        // The XML Schema instance namespace and the service namespace are both declared before the
        // root response element is started.
        out.writeNamespace("http://www.w3.org/2001/XMLSchema-instance");
        writeNamespace(out, NAMESPACE);
        out.writeStartElement(RESPONSE_NAME, NAMESPACE);
        Integer detail = (Integer) objs[0];
        @SuppressWarnings("unchecked")
        List<Resource> resources = (List<Resource>) objs[1];
        // The detail level is passed to writeResources together with the whole list, inside the
        // response element.
        ResourceCoder.writeResources(out, detail.intValue(), resources);
        out.writeEndElement(RESPONSE_NAME, NAMESPACE);
    }
}
