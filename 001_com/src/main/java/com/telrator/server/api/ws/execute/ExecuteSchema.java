/*
 * Loads the execute service's XSD from a classpath resource into a new definition set in the
 * repository. It then looks up the element type of each request and response, and stores those
 * types in package-visible static fields. Operation classes such as ExecuteNativeSqlOperation and
 * ExecuteProcedureOperation read these fields when building their procedure info. The fields stay
 * null until createDefinitionSet has run, so it must run before any operation builds its info.
 */
package com.telrator.server.api.ws.execute;

import com.telrator.data.DataType;
import com.telrator.server.api.ApiDefinitionSet;
import com.telrator.server.api.BuiltInResourceLoader;
import com.telrator.server.repository.Container;
import com.telrator.server.repository.DefinitionSet;
import com.telrator.server.repository.RepositoryConnection;
import com.telrator.server.security.AuthorizationManager;
import com.telrator.xml.XmlEntityResolver;

@SuppressWarnings("ucd")

public class ExecuteSchema 
extends ApiDefinitionSet {

	/**
	 * The same name builds the schema location and identifies the definition set in each element
	 * lookup.
	 */
	static final String DEFSET_NAME = "/services/webservices/system/admin/execute/operations/ExecuteSchema";
	
	/**
	 * This is the same string as NAMESPACE in the operation classes, and the element lookups below
	 * are keyed by it.
	 */
	public static final String DEFSET_NAMESPACE       = "http://www.telrator.com/services/system/admin/execute";
	public static final String XSD_FILE             = "/com/telrator/server/api/ws/execute/execute.xsd";

	public static final String DEFSET_SCHEMA_LOCATION = "cis:/" + DEFSET_NAME;

    /**
     * These fields are not final and are assigned only by createDefinitionSet; a second call
     * overwrites them with types from the newly created set.
     */
    static DataType CLOSE_RESULT_REQUEST;
    static DataType CLOSE_RESULT_RESPONSE;

    static DataType EXECUTE_NATIVE_SQL_REQUEST;
    static DataType EXECUTE_NATIVE_SQL_RESPONSE;

    static DataType EXECUTE_PROCEDURE_REQUEST;
    static DataType EXECUTE_PROCEDURE_RESPONSE;

    static DataType EXECUTE_SQL_REQUEST;
    static DataType EXECUTE_SQL_RESPONSE;

    static DataType EXECUTE_SQL_SCRIPT_REQUEST;
    static DataType EXECUTE_SQL_SCRIPT_RESPONSE;

    static DataType GET_PROCEDURAL_RESULT_REQUEST;
    static DataType GET_PROCEDURAL_RESULT_RESPONSE;

    static DataType GET_TABULAR_RESULT_REQUEST;
    static DataType GET_TABULAR_RESULT_RESPONSE;

    static DataType GET_SQL_PLAN_REQUEST;
    static DataType GET_SQL_PLAN_RESPONSE;

    static DataType GET_RESULT_SET_REQUEST;
    static DataType GET_RESULT_SET_RESPONSE;

    static DataType GET_RESOURCE_REQUEST;
    static DataType GET_RESOURCE_RESPONSE;

    static DataType PARSE_SQL_QUERY_REQUEST;
    static DataType PARSE_SQL_QUERY_RESPONSE;

	
	public static void createDefinitionSet(Container util, XmlEntityResolver resolver) throws Exception {
		
		// The cast assumes that createMetadata returns a DefinitionSet for these arguments;
		// otherwise it throws ClassCastException before anything else is set up.
		DefinitionSet xsdLib = (DefinitionSet) util.createMetadata("ExecuteSchema", (short) 10, (short) -123);
		AuthorizationManager azm = AuthorizationManager.Provider.getInstance();
		RepositoryConnection repoConn = xsdLib.getConnection();
		// The privilege is set on the new set's id through the connection taken from that same
		// set, before the XSD content is added.
		azm.setExplicitPrivilege(repoConn, xsdLib.getId(), 2, 1);

		//read the xsd from the resource. 
		String xsdText =  BuiltInResourceLoader.readResourceContents(XSD_FILE);

		// The XSD content must be defined before the lookups below, because each lookup resolves
		// an element declared in xsdText.
		defineXsdContent(xsdLib, DEFSET_SCHEMA_LOCATION, xsdText, resolver);

		// Each lookup finds a top-level element by its local name in DEFSET_NAMESPACE; the request
		// and response types are stored in pairs.
		CLOSE_RESULT_REQUEST              = getElementDefinitionType(xsdLib, DEFSET_NAME,  DEFSET_NAMESPACE, "closeResult");
		CLOSE_RESULT_RESPONSE             = getElementDefinitionType(xsdLib, DEFSET_NAME,  DEFSET_NAMESPACE, "closeResultResponse");

		EXECUTE_NATIVE_SQL_REQUEST        = getElementDefinitionType(xsdLib, DEFSET_NAME,  DEFSET_NAMESPACE, "executeNativeSql");
		EXECUTE_NATIVE_SQL_RESPONSE       = getElementDefinitionType(xsdLib, DEFSET_NAME,  DEFSET_NAMESPACE, "executeNativeSqlResponse");

		EXECUTE_PROCEDURE_REQUEST         = getElementDefinitionType(xsdLib, DEFSET_NAME,  DEFSET_NAMESPACE, "executeProcedure");
		EXECUTE_PROCEDURE_RESPONSE        = getElementDefinitionType(xsdLib, DEFSET_NAME,  DEFSET_NAMESPACE, "executeProcedureResponse");

		EXECUTE_SQL_REQUEST               = getElementDefinitionType(xsdLib, DEFSET_NAME,  DEFSET_NAMESPACE, "executeSql");
		EXECUTE_SQL_RESPONSE              = getElementDefinitionType(xsdLib, DEFSET_NAME,  DEFSET_NAMESPACE, "executeSqlResponse");

		EXECUTE_SQL_SCRIPT_REQUEST        = getElementDefinitionType(xsdLib, DEFSET_NAME,  DEFSET_NAMESPACE, "executeSqlScript");
		EXECUTE_SQL_SCRIPT_RESPONSE       = getElementDefinitionType(xsdLib, DEFSET_NAME,  DEFSET_NAMESPACE, "executeSqlScriptResponse");

		GET_PROCEDURAL_RESULT_REQUEST     = getElementDefinitionType(xsdLib, DEFSET_NAME,  DEFSET_NAMESPACE, "getProceduralResult");
		GET_PROCEDURAL_RESULT_RESPONSE    = getElementDefinitionType(xsdLib, DEFSET_NAME,  DEFSET_NAMESPACE, "getProceduralResultResponse");

		GET_TABULAR_RESULT_REQUEST        = getElementDefinitionType(xsdLib, DEFSET_NAME,  DEFSET_NAMESPACE, "getTabularResult");
		GET_TABULAR_RESULT_RESPONSE       = getElementDefinitionType(xsdLib, DEFSET_NAME,  DEFSET_NAMESPACE, "getTabularResultResponse");

		GET_SQL_PLAN_REQUEST              = getElementDefinitionType(xsdLib, DEFSET_NAME,  DEFSET_NAMESPACE, "getSqlPlan");
		GET_SQL_PLAN_RESPONSE             = getElementDefinitionType(xsdLib, DEFSET_NAME,  DEFSET_NAMESPACE, "getSqlPlanResponse");

		// The GET_RESULT_SET fields hold the types of the elements named getResultSetPlan and
		// getResultSetPlanResponse.
		GET_RESULT_SET_REQUEST            = getElementDefinitionType(xsdLib, DEFSET_NAME,  DEFSET_NAMESPACE, "getResultSetPlan");
		GET_RESULT_SET_RESPONSE           = getElementDefinitionType(xsdLib, DEFSET_NAME,  DEFSET_NAMESPACE, "getResultSetPlanResponse");

		// Likewise, the GET_RESOURCE fields hold the types of the getResourcePlan elements.
		GET_RESOURCE_REQUEST              = getElementDefinitionType(xsdLib, DEFSET_NAME,  DEFSET_NAMESPACE, "getResourcePlan");
		GET_RESOURCE_RESPONSE             = getElementDefinitionType(xsdLib, DEFSET_NAME,  DEFSET_NAMESPACE, "getResourcePlanResponse");

		// The parse query pair is the last assignment, so all the fields are set only once this
		// method has run to its end without throwing.
		PARSE_SQL_QUERY_REQUEST           = getElementDefinitionType(xsdLib, DEFSET_NAME,  DEFSET_NAMESPACE, "parseSqlQuery");
		PARSE_SQL_QUERY_RESPONSE          = getElementDefinitionType(xsdLib, DEFSET_NAME,  DEFSET_NAMESPACE, "parseSqlQueryResponse");
	}
}
