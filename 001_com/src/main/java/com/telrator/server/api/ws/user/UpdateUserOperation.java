/*
 * Handles the updateUser request by reading the request document's child elements into local
 * values, requiring a domain name and a user name, passing everything to UserApi.updateUser, and
 * writing an empty response element. Parsing uses UserCoder's element-name constants and its
 * entry-list reader for group names. Any element with an unknown name or a foreign namespace goes
 * to handleUnexpectedElement.
 */
package com.telrator.server.api.ws.user;

import com.telrator.common.api.ConvertApi;
import com.telrator.data.Value;
import com.telrator.server.api.ApiOperation;
import com.telrator.server.api.BuiltInProcedureInfo;
import com.telrator.server.api.core.UserApi;
import com.telrator.server.request.Request;
import com.telrator.server.request.TransactionContext;
import com.telrator.xml.XmlException;
import com.telrator.xml.XmlReader;
import com.telrator.xml.XmlWriter;

import java.util.List;

public class UpdateUserOperation extends ApiOperation {

    private static final String REQUEST_NAME  = "updateUser";
    private static final String RESPONSE_NAME = "updateUserResponse";
    private static final String NAMESPACE     = "http://www.telrator.com/services/system/admin/user";

    @Override
    public BuiltInProcedureInfo getBuiltInProcedureInfo() {
        return createInfo(REQUEST_NAME, RESPONSE_NAME, UserSchema.UPDATE_USER_REQUEST,
                UserSchema.UPDATE_USER_RESPONSE, 3);
    }

    @Override
    public int invokeInternal(final Request request,
                              final TransactionContext tcontext,
                              final Value[] args,
                              final Value[] outValues)
    throws XmlException {
        String domainNameString = null;
        String userNameString = null;
        String oldPasswordString = null;
        String passwordString = null;
        List memberships = null;
        Integer explicitRights = null;
        String annotationString = null;
        // These flags record that the element appeared at all and are passed next to the password
        // and annotation strings; oldPassword, memberships and explicitRights have no such flag,
        // so for them only the value is passed, null when the element is absent.
        boolean hasAnnotation = false;
        boolean hasPassword = false;
        final XmlReader reader = args[0].getXmlReader();

        testDocumentElement(reader, REQUEST_NAME, NAMESPACE);

        // Only direct children of the request element are visited; if an element repeats, the
        // later occurrence overwrites the earlier value.
        for (boolean next = reader.firstChildElement();
                next; next = reader.nextSiblingElement()) {
            if (NAMESPACE.equals(reader.getNamespaceURI())) {
                if (UserCoder.E_DOMAIN_NAME.equals(reader.getName())) {
                    domainNameString = reader.getAllCharacters();
                } else if (UserCoder.E_USER_NAME.equals(reader.getName())) {
                    userNameString = reader.getAllCharacters();
                } else if (UserCoder.E_OLDPASSWORD.equals(reader.getName())) {
                    oldPasswordString = reader.getAllCharacters();
                } else if (UserCoder.E_PASSWORD.equals(reader.getName())) {
                    passwordString = reader.getAllCharacters();
                    hasPassword = true;
                } else if (UserCoder.E_GROUP_NAMES.equals(reader.getName())) {
                    // An empty groupNames element yields an empty list, while an absent one leaves
                    // memberships null, so the two cases reach updateUser differently.
                    memberships = UserCoder.readDomainMemberReferenceList(reader);
                } else if (UserCoder.E_EXPLICIT_RIGHTS.equals(reader.getName())) {
                    // Stays null when explicitRights is absent; otherwise the text is converted to
                    // an Integer by ConvertApi.
                    explicitRights = ConvertApi.convertRights(reader.getAllCharacters());
                } else if (UserCoder.E_ANNOTATION.equals(reader.getName())) {
                    annotationString = reader.getAllCharacters();
                    hasAnnotation = true;
                } else {
                    handleUnexpectedElement(reader);
                }
            } else {
                handleUnexpectedElement(reader);
            }
        }

        // The reader is closed before validation, so a missing name is reported only after the
        // whole document has been read.
        reader.close();

        // Only these two elements are required; every other field may be omitted.
        testNullObject(domainNameString, UserCoder.E_DOMAIN_NAME, NAMESPACE);
        testNullObject(userNameString,   UserCoder.E_USER_NAME, NAMESPACE);

        UserApi.updateUser(tcontext, userNameString, domainNameString, memberships,
                oldPasswordString, passwordString, hasPassword,
                explicitRights, annotationString, hasAnnotation);

        // The update returns no data, so a null object is passed and writeResponse ignores it,
        // emitting just the empty response element. The method then returns 0.
        writeResponseNoThread(outValues, null);
        return 0;
    }

    @Override
    public void writeResponse(final XmlWriter writer, final Object obj) throws XmlException {
        writer.writeStartElement(RESPONSE_NAME, NAMESPACE);
        writer.writeEndElement(RESPONSE_NAME, NAMESPACE);
    }
}
