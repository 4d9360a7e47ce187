/*
 * Handles the closeTransaction request. It reads the required action element and accepts only
 * COMMIT or ROLLBACK. It requires the current transaction context to be in mode 3, which
 * beginTransaction sets, and then moves it to mode 1 for COMMIT or mode 2 for ROLLBACK. The reply
 * is an empty response element.
 */
package com.telrator.server.api.ws.session;

import com.telrator.common.api.ApiException;
import com.telrator.data.Value;
import com.telrator.server.api.ApiOperation;
import com.telrator.server.api.BuiltInProcedureInfo;
import com.telrator.server.request.Request;
import com.telrator.server.request.TransactionContext;
import com.telrator.xml.XmlException;
import com.telrator.xml.XmlReader;
import com.telrator.xml.XmlWriter;

public class CloseTransactionOperation extends ApiOperation {

    private static final String REQUEST_NAME  = "closeTransaction";
    private static final String RESPONSE_NAME = "closeTransactionResponse";
    private static final String NAMESPACE = "http://www.telrator.com/services/system/util/session";

    @Override
    public BuiltInProcedureInfo getBuiltInProcedureInfo() {
        return createInfo(REQUEST_NAME, RESPONSE_NAME, SessionSchema.CLOSE_TRANSACTION_REQUEST,
            SessionSchema.CLOSE_TRANSACTION_RESPONSE, 3);
    }

    @Override
    public int invokeInternal(Request request, TransactionContext tcontext,
            Value[] args, Value[] outValues) throws XmlException {
        // Set only by an action element in this namespace, and a repeated one keeps the last
        // value.
        String commitAction = null;
		
        XmlReader reader = args[0].getXmlReader();

        testDocumentElement(reader, REQUEST_NAME, NAMESPACE);
        boolean doElements = reader.firstChildElement();
        while (doElements) {
            if (NAMESPACE.equals(reader.getNamespaceURI())) {
                if ("action".equals(reader.getName())) {
                    commitAction = reader.getAllCharacters();
                } else {
                    handleUnexpectedElement(reader);
                }
            } else {
                handleUnexpectedElement(reader);
            }

            doElements = reader.nextSiblingElement();
        }

        // Close XML reader.
        reader.close();

        // A missing action leaves this null, so it is checked here before the equals calls below
        // dereference it.
        testNullObject(commitAction, "action", NAMESPACE);

        // The comparison is exact and case-sensitive on the text from getAllCharacters, so
        // "commit" is rejected with 9901085.
        if (!commitAction.equals("COMMIT") &&
            !commitAction.equals("ROLLBACK")) {
            throw new ApiException("IllegalArgument", 9901085,
                new Object[] { commitAction });
        }

        // The action is validated first, so a bad action is reported as 9901085 even when no
        // transaction was begun.
        if (tcontext.getMode() != 3) {
            throw new ApiException("IllegalState", 9901207);
        }

        // Changing the mode is the only effect on the context, and nothing is committed or rolled
        // back in this method.
        if (commitAction.equals("COMMIT")) {
            tcontext.setMode(1);
        } else {
            tcontext.setMode(2);
        }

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
