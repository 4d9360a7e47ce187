/*
 * Handles the closeSession request. It accepts only an empty request element, then takes the
 * caller's session out of the explicit-close mode that beginSession set and answers with an empty
 * response element. It fails with IllegalState 9901205 when the session is not in that mode.
 */
package com.telrator.server.api.ws.session;

import com.telrator.common.api.ApiException;
import com.telrator.data.Value;
import com.telrator.server.api.ApiOperation;
import com.telrator.server.api.BuiltInProcedureInfo;
import com.telrator.server.request.Request;
import com.telrator.server.request.TransactionContext;
import com.telrator.server.session.Session;
import com.telrator.xml.XmlException;
import com.telrator.xml.XmlReader;
import com.telrator.xml.XmlWriter;

public class CloseSessionOperation extends ApiOperation {

    private static final String REQUEST_NAME  = "closeSession";
    private static final String RESPONSE_NAME = "closeSessionResponse";
    private static final String NAMESPACE = "http://www.telrator.com/services/system/util/session";

    @Override
    public BuiltInProcedureInfo getBuiltInProcedureInfo() {
        return createInfo(REQUEST_NAME, RESPONSE_NAME, SessionSchema.CLOSE_SESSION_REQUEST,
            SessionSchema.CLOSE_SESSION_RESPONSE, 3);
    }

    @Override
    public int invokeInternal(Request request, TransactionContext tcontext,
            Value[] args, Value[] outValues) throws XmlException {
        XmlReader reader = args[0].getXmlReader();

        // Test for close session request with no parameters.
        testDocumentElement(reader, REQUEST_NAME, NAMESPACE);
        boolean doElements = reader.firstChildElement();
        while (doElements) {
            // Every child element is passed to handleUnexpectedElement, whatever its name or
            // namespace.
            handleUnexpectedElement(reader);
            doElements = reader.nextSiblingElement();
        }

        // Close XML reader.
        reader.close();

        // Only a session in the mode set by beginSession can be closed;
        // closing resets it to mode 0.

        Session session = request.getSession();
        if (session.getMode() != Session.MODE_EXPLICIT_CLOSE) {
            throw new ApiException("IllegalState", 9901205);
        }
        // The mode changes only after the check passes, so a second closeSession without a new
        // beginSession fails that check.
        session.setMode(Session.MODE_AUTO_CLOSE);

        // The response element is empty, so no id object is passed.
        writeResponseNoThread(outValues, null);

        return 0;
    }

    @Override
    public void writeResponse(XmlWriter writer, Object dontCare)
                        throws XmlException {
        writeNamespace(writer, NAMESPACE);
        writer.writeEmptyElement(RESPONSE_NAME, NAMESPACE);
    }
}
