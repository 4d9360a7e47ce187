/*
 * Turns XML text values into typed JSON primitives for the Jettison mapped convention. The
 * instance method guesses a type from the text alone, trying long, then decimal, then boolean,
 * then plain string. The static overload instead finds the declared data type of a REST parameter
 * or cursor column. It walks the binding's parent chain to the operation and fetches the procedure
 * signature or table record type from the repository through getResource. It then parses the text
 * into a Value and picks the getter that matches the type's base type.
 */
package com.telrator.server.ws.json;

import com.telrator.common.repository.Path;
import com.telrator.common.ws.binding.WSBindingObject;
import com.telrator.common.ws.binding.WSProcedureBinding;
import com.telrator.common.ws.binding.WSTableBinding;
import com.telrator.common.ws.binding.rest.RestfulColumnBinding;
import com.telrator.common.ws.binding.rest.RestfulCursorBinding;
import com.telrator.common.ws.binding.rest.RestfulOperationBinding;
import com.telrator.common.ws.binding.rest.RestfulParameterBinding;
import com.telrator.common.ws.binding.rest.RestfulPortBinding;
import com.telrator.data.DataType;
import com.telrator.data.RecordDataType;
import com.telrator.data.RecordElement;
import com.telrator.data.Value;
import com.telrator.data.ValueFactory;
import com.telrator.data.internal.DataResources;
import com.telrator.server.repository.Link;
import com.telrator.server.repository.Procedure;
import com.telrator.server.repository.RepositoryConnection;
import com.telrator.server.repository.RepositoryManager;
import com.telrator.server.repository.Resource;
import com.telrator.server.repository.Table;
import com.telrator.server.security.authenticator.AnonymousAuthenticator;
import com.telrator.server.security.authenticator.AuthenticatorContext;
import com.telrator.server.session.Session;
import com.telrator.server.session.SessionTlv;

import java.math.BigDecimal;

import org.codehaus.jettison.mapped.TypeConverter;

public class Cis2JasonTypeConverter implements TypeConverter {
    private static final String ENFORCE_32BIT_INTEGER_KEY = "jettison.mapped.typeconverter.enforce_32bit_integer";

    /**
     * Read once at class load from the system property; true only when that property's value is
     * "true", ignoring case.
     */
    public static final boolean ENFORCE_32BIT_INTEGER = Boolean.getBoolean(ENFORCE_32BIT_INTEGER_KEY);

    public Cis2JasonTypeConverter() {
    }

    @Override public Object convertToJSONPrimitive(String text) {
        if (text == null)
            return text;

        Object primitive = null;

        try {
            // With the flag set, text outside the int range fails here and falls through to
            // BigDecimal, so "3000000000" becomes BigDecimal 3000000000 instead of a Long; either
            // way an integral result is boxed as a Long.
            primitive = ENFORCE_32BIT_INTEGER ? Integer.valueOf(text).longValue() : Long.valueOf(text).longValue();
        } catch (Exception ex) {
        }

        if (primitive == null) {
            try {
                // Reached for non-integral or out-of-range numbers such as "1.5" or "1e3"; neither
                // parser accepts surrounding spaces, so " 5" is not taken as a number and is
                // returned as the string.
                primitive = new BigDecimal(text);
            } catch (Exception ex) {
            }
        }

        if (primitive == null) {
            // Only the boolean check trims, so " TRUE " becomes Boolean.TRUE.
            if (text.trim().equalsIgnoreCase("true") || text.trim().equalsIgnoreCase("false")) {
                primitive = Boolean.valueOf(text.trim());
            }
        }

        if (primitive == null) {
            primitive = text;
        }

        return primitive;
    }

    /**
     * using the base type of the set parameters, we'll use this object to format our value correctly.
     * If the base type is not supported, an IllegalArgumentException is thrown.
     *
     * @param bindingObject  The object that gets transformed to a json object
     * @param text           The String form of the data
     *
     * @return The properly type adapted data.
     */
    public static Object convertToJSONPrimitive(WSBindingObject bindingObject, String text) {
        Object primitive = null;

        if (text == null)
            return text;

        DataType type = null;
        Value value = null;
        // A parameter binding is looked up directly by name in the operation's record type.
        if (bindingObject instanceof RestfulParameterBinding) {
            RestfulParameterBinding parameterBinding = (RestfulParameterBinding) bindingObject;
            RecordDataType outputTypes = getResource((RestfulOperationBinding) parameterBinding.getParent());
            RecordElement recordElement = outputTypes.getElement(parameterBinding.getName());
            type = recordElement.getDataType();
            value = ValueFactory.createValue(type, text);
        } else if (bindingObject instanceof RestfulColumnBinding) {
            RestfulColumnBinding columnBinding = (RestfulColumnBinding) bindingObject;
            // A column's parents run cursor, then parameter, then operation; the casts assume
            // exactly this nesting.
            RestfulCursorBinding cursorBinding = (RestfulCursorBinding) columnBinding.getParent();
            RestfulParameterBinding parameterBinding = (RestfulParameterBinding) cursorBinding.getParent();
            RestfulOperationBinding operationBinding = (RestfulOperationBinding) parameterBinding.getParent();
            RecordDataType outputTypes = getResource(operationBinding);

            // The parameter is always a record datatype and the column is an element of this
            RecordElement columnElem = null;
            // For procedures the column sits inside the record type of its parameter's signature
            // element; for tables it is an element of the table's own record type.
            if (operationBinding instanceof WSProcedureBinding) {
                // If we have a procedure then we need to get the record type from the result column
                RecordElement paramElement = outputTypes.getElement(parameterBinding.getName());
                DataType paramType = paramElement.getDataType();
                columnElem = ((RecordDataType) paramType).getElement(columnBinding.getName());
            } else {
                columnElem = outputTypes.getElement(columnBinding.getName());
            }

            type = columnElem.getDataType();
            value = ValueFactory.createValue(type, text);
        }

        // The base type code only selects which Value getter produces the result; any code not
        // listed raises IllegalArgumentException, with the unsupported code in the message.
        switch (type.getBaseType()) {
            case 259:
                primitive = value.getBoolean();
                break;

            case 262:
                primitive = value.getTimestamp();
                break;

            case 268:
                primitive = value.getTime();
                break;

            case 261:
                primitive = value.getDate();
                break;

            case 264:
                primitive = value.getFloat();
                break;

            case 265:
                primitive = value.getInteger();
                break;

            case 263:
                primitive = value.getBigDecimal();
                break;

            case 267:
                primitive = value.toString();
                break;

            default:
                throw new IllegalArgumentException(DataResources.getBundle().getMessage(1900001,
                                                                                        new Object[]{type.getBaseType()}));
        }

        // if a getter returned null, fall back to the value passed in (string)
        if (primitive == null)
            primitive = text;

        return primitive;
    }

    /**
     * Opens a read-only repository connection on each call and closes it in the finally block on
     * every path; any failure, including a failed cast, is rethrown wrapped in a RuntimeException.
     * Returns null for operation bindings that are neither procedure nor table bindings.
     */
    private static RecordDataType getResource(RestfulOperationBinding operationBinding) {
        RestfulPortBinding portBinding = (RestfulPortBinding) operationBinding.getParent();
        Session session = SessionTlv.getSessionInThread();
        RepositoryConnection repoConn = null;
        try {
            repoConn = RepositoryManager.Provider.getInstance().getReadOnlyConnection();
            // If the current thread has no session, an anonymous session is built; the connection
            // is set on the authentication context only for that call and cleared right after.
            if (session == null) {
                AuthenticatorContext authenticationContext = AuthenticatorContext.newOrDeferredContext();
                authenticationContext.setRepositoryConnection(repoConn);
                session = new AnonymousAuthenticator(authenticationContext).getSession();
                authenticationContext.setRepositoryConnection(null);
            }

            // The resource lives at the port's resource path plus the operation's resource name,
            // and is expected to be a Link whose target is the procedure or table.
            Path resourcePath = new Path(portBinding.getResourcePath(), operationBinding.getResourceName());
            if (operationBinding instanceof WSProcedureBinding) {
                Resource resource  = repoConn.getResource(resourcePath, (short) 9, 1);
                Procedure procedure = (Procedure) ((Link) resource).getTarget();
                return procedure.getSignatureDataType();
            } else if (operationBinding instanceof WSTableBinding) {
                Resource resource  = repoConn.getResource(resourcePath, (short) 9, 1);
                Table table = (Table) ((Link) resource).getTarget();
                return table.getTableDataType();
            } else {
                return null;
            }
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        } finally {
            if (repoConn != null) {
                repoConn.close(true);
            }
        }
    }

}
