/*
 * Handles the beginSession request. It reads the optional timeout and name from the request XML
 * and checks the timeout. It then puts the caller's session into explicit-close mode and returns
 * the session's token. getBuiltInProcedureInfo links the operation to request and response types
 * that stay null until SessionSchema.createDefinitionSet has run. invokeInternal passes the token
 * to writeResponseNoThread as the object that writeResponse later receives as its id.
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

public class BeginSessionOperation extends ApiOperation {

    private static final String REQUEST_NAME  = "beginSession";
    private static final String RESPONSE_NAME = "beginSessionResponse";
    private static final String NAMESPACE = "http://www.telrator.com/services/system/util/session";

    private static final String E_SESSION_TOKEN = "sessionToken";

    @Override
    public BuiltInProcedureInfo getBuiltInProcedureInfo() {
        return createInfo(REQUEST_NAME, RESPONSE_NAME, SessionSchema.BEGIN_SESSION_REQUEST,
            SessionSchema.BEGIN_SESSION_RESPONSE, 3);
    }

    @Override
    public int invokeInternal(Request request, TransactionContext tcontext,
            Value[] args, Value[] outValues) throws XmlException {
        // A null left here means the element was absent, so the matching session setting is left
        // unchanged.
        String sessionTimeoutString = null;
        String sessionName = null;
		
        XmlReader reader = args[0].getXmlReader();

        testDocumentElement(reader, REQUEST_NAME, NAMESPACE);
        boolean doElements = reader.firstChildElement();
        // Only sessionTimeout and sessionName in this namespace are kept, and a repeated element
        // overwrites the earlier value, so the last one wins. Any other child goes to
        // handleUnexpectedElement.
        while (doElements) 
        {
            if (NAMESPACE.equals(reader.getNamespaceURI()))
            {
                if ("sessionTimeout".equals(reader.getName()))
                {
                    sessionTimeoutString = reader.getAllCharacters();
                }
                else if ("sessionName".equals(reader.getName()))
                {
                    sessionName = reader.getAllCharacters();
                }
                else 
                {
                    handleUnexpectedElement(reader);
                }
            }
            else
            {
                handleUnexpectedElement(reader);
            }

            doElements = reader.nextSiblingElement();
        }

        // Close XML reader.
        reader.close();

        Integer timeout = null;
        try {
            if (sessionTimeoutString != null) {
                // The string is parsed as is, with no trimming. For example, "300" gives 300 and
                // "0" is accepted. "-5" fails the negative check with 9901081, while "abc" or "
                // 300" throw NumberFormatException, which is reported as 9901082 with the raw
                // text.
                timeout = new Integer(sessionTimeoutString);
                if (timeout.intValue() < 0) {
                    throw new ApiException("IllegalArgument", 9901081,
                        new Object[] { timeout });
                }
            }
        } catch (NumberFormatException e) {
            throw new ApiException("IllegalArgument", 9901082,
                new Object[] { sessionTimeoutString });
        }

        Session session = request.getSession();
        // This check runs before anything is changed, so a repeated beginSession is refused and
        // the session keeps its current timeout and name.
        if (session.getMode() == Session.MODE_EXPLICIT_CLOSE) {
            throw new ApiException("NotAllowed", 9901204);
        }

        if (timeout != null) {
            session.setTimeout(timeout);
        }

        if (sessionName != null) {
            session.setSessionName(sessionName);
        }
        // The mode is switched only after validation and the optional updates, and closeSession
        // requires exactly this mode.
        session.setMode(Session.MODE_EXPLICIT_CLOSE);

        String sessionToken = session.getSessionToken();

        writeResponseNoThread(outValues, sessionToken);

        return 0;
    }

    @Override
    public void writeResponse(XmlWriter writer, Object id)
                     throws XmlException {
        // The cast relies on id being the token string that invokeInternal handed to
        // writeResponseNoThread.
        String sessionToken = (String)id;

        writeNamespace(writer, NAMESPACE);
        writer.writeStartElement(RESPONSE_NAME, NAMESPACE);
        writer.writeElement(E_SESSION_TOKEN, NAMESPACE, sessionToken);
        writer.writeEndElement(RESPONSE_NAME, NAMESPACE);
    }


}
