/*
 * Handles the updateCustomDataSourceType request. invokeInternal reads type, name and attributes
 * from a nested dataSourceType element and passes them to DataSourceApi.updateCustomDataSourceType
 * within the caller's transaction. The DataSourceType that comes back goes through
 * writeResponseNoThread to writeResponse. writeResponse wraps it in response and dataSourceType
 * elements and lets DataSourceApi.writeResponse write its content.
 */
package com.telrator.server.api.ws.resource;

import com.telrator.common.api.ApiAttributeCoder;
import com.telrator.common.api.AttributeList;
import com.telrator.data.Value;
import com.telrator.server.api.ApiOperation;
import com.telrator.server.api.BuiltInProcedureInfo;
import com.telrator.server.api.core.DataSourceApi;
import com.telrator.server.ds.DataSourceType;
import com.telrator.server.request.Request;
import com.telrator.server.request.TransactionContext;
import com.telrator.xml.XmlException;
import com.telrator.xml.XmlReader;
import com.telrator.xml.XmlWriter;

public class UpdateCustomDataSourceTypeOperation extends ApiOperation {

    private static final String REQUEST_NAME       = "updateCustomDataSourceType";
    private static final String RESPONSE_NAME      = REQUEST_NAME + "Response";
    private static final String NAMESPACE          = "http://www.telrator.com/services/system/admin/resource";

    /**
     * Element names shared by request parsing and response writing, so one constant governs both
     * directions.
     */
    private static final String E_DATA_SOURCE_TYPE = "dataSourceType";
    private static final String E_NAME = "name";
    private static final String E_ATTRIBUTES = "attributes";

    @Override
    public BuiltInProcedureInfo getBuiltInProcedureInfo() {
        return createInfo(REQUEST_NAME, RESPONSE_NAME,
                          ResourceSchema.UPDATE_CUSTOM_DATA_SOURCE_TYPE_REQUEST,
                          ResourceSchema.UPDATE_CUSTOM_DATA_SOURCE_TYPE_RESPONSE,
                          3);
    }

    @Override
    public int invokeInternal(Request request,
                              TransactionContext tcontext,
                              Value[] values,
                              Value[] outValues) throws XmlException {
        String nameString     = null;
        String typeString     = null;
        AttributeList attrList  = null;

        XmlReader xr = values[0].getXmlReader();

        testDocumentElement(xr, REQUEST_NAME, NAMESPACE);
        for (boolean next = xr.firstChildElement(); next; next = xr.nextSiblingElement()) {
            if (NAMESPACE.equals(xr.getNamespaceURI())) {
                if (E_DATA_SOURCE_TYPE.equals(xr.getName())) {
                    // Descends one level into dataSourceType: type, name and attributes are read
                    // from its children, not from the children of the request element itself.
                    for (boolean nextChild = xr.firstChildElement(); nextChild; nextChild = xr.nextSiblingElement()) {
                        if (NAMESPACE.equals(xr.getNamespaceURI())) {
                            if ("type".equals(xr.getName())) {
                                typeString = xr.getAllCharacters();
                            } else if (E_NAME.equals(xr.getName())) {
                                nameString = xr.getAllCharacters();
                            } else if (E_ATTRIBUTES.equals(xr.getName())) {
                                attrList = ApiAttributeCoder.readAttributeList(xr);
                            } else {
                                handleUnexpectedElement(xr);
                            }
                        }
                    }
                } else {
                    handleUnexpectedElement(xr);
                }
            } else {
                handleUnexpectedElement(xr);
            }
        }
        xr.close();

        // Name and type are checked only after the whole request is read; attributes are optional
        // and reach updateCustomDataSourceType as null when absent.
        testNullObject(nameString, E_NAME, NAMESPACE);
        testNullObject(typeString, E_DATA_SOURCE_TYPE, NAMESPACE);

        DataSourceType dataSourceType =
                DataSourceApi.updateCustomDataSourceType(tcontext, nameString, typeString, attrList);

        writeResponseNoThread(outValues, dataSourceType);
        return 0;
    }

    @Override
    public void writeResponse(XmlWriter xw, Object o) throws XmlException {
        DataSourceType dataSourceType = (DataSourceType)o;

        // The response nests a dataSourceType element whose content DataSourceApi.writeResponse
        // fills in, using the same namespace as the request.
        xw.writeStartElement(RESPONSE_NAME, NAMESPACE);
        xw.writeStartElement(E_DATA_SOURCE_TYPE, NAMESPACE);
        DataSourceApi.writeResponse(xw, NAMESPACE, dataSourceType);
        xw.writeEndElement(E_DATA_SOURCE_TYPE, NAMESPACE);
        xw.writeEndElement(RESPONSE_NAME, NAMESPACE);
    }
}
