/*
 * Builds the definition set that holds the session operations' XML schema and exposes the element
 * types that the five operation classes pass to createInfo. createDefinitionSet creates the
 * metadata object in the given container and sets three explicit privileges on it. It then loads
 * session.xsd from the classpath into the object and looks up the request and response element
 * types for each operation. The ten static fields stay null until that method has run.
 */
package com.telrator.server.api.ws.session;

import com.telrator.data.DataType;
import com.telrator.server.api.ApiDefinitionSet;
import com.telrator.server.api.BuiltInResourceLoader;
import com.telrator.server.repository.Container;
import com.telrator.server.repository.DefinitionSet;
import com.telrator.server.repository.RepositoryConnection;
import com.telrator.server.security.AuthorizationManager;
import com.telrator.xml.XmlEntityResolver;

public class SessionSchema extends ApiDefinitionSet {

    /**
     * This path is used for every type lookup, and its last segment equals the simple class name
     * used to create the metadata.
     */
    static final String DEFSET_NAME = "/services/webservices/system/util/session/operations/SessionSchema";

    public static final String DEFSET_NAMESPACE       = "http://www.telrator.com/services/system/util/session";
    /**
     * A classpath resource path that BuiltInResourceLoader reads.
     */
    public static final String XSD_FILE               = "/com/telrator/server/api/ws/session/session.xsd";

    public static final String DEFSET_SCHEMA_LOCATION = "cis://services/webservices/system/util/session/operations/SessionSchema";

    /**
     * Each field holds the element type of the same name in session.xsd, for example
     * BEGIN_SESSION_REQUEST for beginSession. With no access modifier, only classes in this
     * package can read them.
     */
    static DataType BEGIN_TRANSACTION_REQUEST;
    static DataType BEGIN_TRANSACTION_RESPONSE;
    static DataType CLOSE_TRANSACTION_REQUEST;
    static DataType CLOSE_TRANSACTION_RESPONSE;
    static DataType GET_SERVER_INFO_REQUEST;
    static DataType GET_SERVER_INFO_RESPONSE;
    static DataType BEGIN_SESSION_REQUEST;
    static DataType BEGIN_SESSION_RESPONSE;
    static DataType CLOSE_SESSION_REQUEST;
    static DataType CLOSE_SESSION_RESPONSE;

    public static void createDefinitionSet(Container util, XmlEntityResolver resolver)
                throws Exception {
        // The result is cast to DefinitionSet, so the cast fails if createMetadata returns another
        // kind of object.
        DefinitionSet xsdLib = (DefinitionSet)util.createMetadata(SessionSchema.class.getSimpleName(),
            (short) 10, (short) -123);

        // Setup authorization
        AuthorizationManager azm =
            AuthorizationManager.Provider.getInstance();
        RepositoryConnection repoConn = xsdLib.getConnection();
        // Privileges are set through the new object's own repository connection and id, before any
        // schema content is added.
        azm.setExplicitPrivilege(repoConn, xsdLib.getId(), 2, 1);
        azm.setExplicitPrivilege(repoConn, xsdLib.getId(), 3, 1);
        azm.setExplicitPrivilege(repoConn, xsdLib.getId(), -1976, 1);

        String xsdText = BuiltInResourceLoader.readResourceContents(XSD_FILE);
        // The schema text is defined here, ahead of the element lookups below.
        defineXsdContent(xsdLib, DEFSET_SCHEMA_LOCATION, xsdText, resolver);

        String dsName = DEFSET_NAME;
        // An exception from any of these lookups propagates out of the method, leaving the fields
        // assigned so far set and the later ones still null.
        BEGIN_SESSION_REQUEST        = getElementDefinitionType(xsdLib, dsName, DEFSET_NAMESPACE, "beginSession");
        BEGIN_SESSION_RESPONSE       = getElementDefinitionType(xsdLib, dsName, DEFSET_NAMESPACE, "beginSessionResponse");
        BEGIN_TRANSACTION_REQUEST    = getElementDefinitionType(xsdLib, dsName, DEFSET_NAMESPACE, "beginTransaction");
        BEGIN_TRANSACTION_RESPONSE   = getElementDefinitionType(xsdLib, dsName, DEFSET_NAMESPACE, "beginTransactionResponse");
        CLOSE_SESSION_REQUEST        = getElementDefinitionType(xsdLib, dsName, DEFSET_NAMESPACE, "closeSession");
        CLOSE_SESSION_RESPONSE       = getElementDefinitionType(xsdLib, dsName, DEFSET_NAMESPACE, "closeSessionResponse");
        CLOSE_TRANSACTION_REQUEST    = getElementDefinitionType(xsdLib, dsName, DEFSET_NAMESPACE, "closeTransaction");
        CLOSE_TRANSACTION_RESPONSE   = getElementDefinitionType(xsdLib, dsName, DEFSET_NAMESPACE,
                                           "closeTransactionResponse");
        GET_SERVER_INFO_REQUEST      = getElementDefinitionType(xsdLib, dsName, DEFSET_NAMESPACE, "getServerInfo");
        GET_SERVER_INFO_RESPONSE     = getElementDefinitionType(xsdLib, dsName, DEFSET_NAMESPACE, "getServerInfoResponse");
    }
}
