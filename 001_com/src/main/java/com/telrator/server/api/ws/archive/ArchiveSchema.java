/*
 * Builds the archive web service's schema definition set in the repository and publishes the
 * element types that the archive operations use to describe their request and response messages.
 * One static call creates the definition set, grants it an explicit privilege and loads the
 * bundled XSD text into it. It then resolves each request and response element to a DataType and
 * stores it in a package-level static field. The operation classes read those fields when asked
 * for their procedure info, so this call has to complete before any of them are registered.
 */
package com.telrator.server.api.ws.archive;

import com.telrator.data.DataType;
import com.telrator.server.api.ApiDefinitionSet;
import com.telrator.server.api.BuiltInResourceLoader;
import com.telrator.server.repository.Container;
import com.telrator.server.repository.DefinitionSet;
import com.telrator.server.repository.RepositoryConnection;
import com.telrator.server.security.AuthorizationManager;
import com.telrator.xml.XmlEntityResolver;

/**
 * Holds no instance state; everything it produces lives in static fields filled by
 * createDefinitionSet.
 */
public class ArchiveSchema extends ApiDefinitionSet {

	static final String DEFSET_NAME = "/services/webservices/system/admin/archive/operations/ArchiveSchema";
	public static final String DEFSET_NAMESPACE = "http://www.telrator.com/services/system/admin/archive";
	public static final String XSD_FILE = "/com/telrator/server/api/ws/archive/archive.xsd";
	public static final String DEFSET_SCHEMA_LOCATION = "cis://services/webservices/system/admin/archive/operations/ArchiveSchema";

	/**
	 * One request and one response type for each of eleven operations, twenty-two fields in all;
	 * they are neither final nor initialized, so each stays null until createDefinitionSet assigns
	 * it, and a second call replaces every value.
	 */
	static DataType CANCEL_ARCHIVE_REQUEST;
	static DataType CANCEL_ARCHIVE_RESPONSE;
	static DataType CREATE_EXPORT_ARCHIVE_REQUEST;
	static DataType CREATE_EXPORT_ARCHIVE_RESPONSE;
	static DataType CREATE_IMPORT_ARCHIVE_REQUEST;
	static DataType CREATE_IMPORT_ARCHIVE_RESPONSE;
	static DataType GET_ARCHIVE_CONTENTS_REQUEST;
	static DataType GET_ARCHIVE_CONTENTS_RESPONSE;
	static DataType GET_ARCHIVE_EXPORT_DATA_REQUEST;
	static DataType GET_ARCHIVE_EXPORT_DATA_RESPONSE;
	static DataType GET_ARCHIVE_EXPORT_SETTINGS_REQUEST;
	static DataType GET_ARCHIVE_EXPORT_SETTINGS_RESPONSE;
	static DataType GET_ARCHIVE_IMPORT_REPORT_REQUEST;
	static DataType GET_ARCHIVE_IMPORT_REPORT_RESPONSE;
	static DataType GET_ARCHIVE_IMPORT_SETTINGS_REQUEST;
	static DataType GET_ARCHIVE_IMPORT_SETTINGS_RESPONSE;
	static DataType PERFORM_ARCHIVE_IMPORT_REQUEST;
	static DataType PERFORM_ARCHIVE_IMPORT_RESPONSE;
	static DataType UPDATE_ARCHIVE_EXPORT_SETTINGS_REQUEST;
	static DataType UPDATE_ARCHIVE_EXPORT_SETTINGS_RESPONSE;
	static DataType UPDATE_ARCHIVE_IMPORT_SETTINGS_REQUEST;
	static DataType UPDATE_ARCHIVE_IMPORT_SETTINGS_RESPONSE;

	public static void createDefinitionSet(final Container util, final XmlEntityResolver resolver) throws Exception {
		DefinitionSet xsdLib;
		// The returned metadata is cast to DefinitionSet, so a container that returns another kind
		// of metadata fails here with a ClassCastException.
		xsdLib = (DefinitionSet)util.createMetadata("ArchiveSchema", (short)10, (short)-123);
		final AuthorizationManager azm = AuthorizationManager.Provider.getInstance();
		final RepositoryConnection repoConn = xsdLib.getConnection();
		// Sets an explicit privilege on the new definition set through the repository connection
		// it was created on, before any content is added to it.
		azm.setExplicitPrivilege(repoConn, xsdLib.getId(), 2, 1);
		// Reads the XSD as text from the classpath resource named by XSD_FILE.
		final String xsdText = BuiltInResourceLoader.readResourceContents(XSD_FILE);
		// Must run before the lookups below, because every element they resolve comes from this
		// XSD content; each lookup uses the same namespace that the operations check incoming
		// requests against.
		defineXsdContent(xsdLib, DEFSET_SCHEMA_LOCATION, xsdText, resolver);

		// Names such as cancelArchive and cancelArchiveResponse reappear as REQUEST_NAME and
		// RESPONSE_NAME in CancelArchiveOperation, so renaming an element in the XSD means
		// changing both places.
		CANCEL_ARCHIVE_REQUEST = getElementDefinitionType(xsdLib, DEFSET_NAME, DEFSET_NAMESPACE, "cancelArchive");
		CANCEL_ARCHIVE_RESPONSE = getElementDefinitionType(xsdLib, DEFSET_NAME, DEFSET_NAMESPACE, "cancelArchiveResponse");
		CREATE_EXPORT_ARCHIVE_REQUEST = getElementDefinitionType(xsdLib, DEFSET_NAME, DEFSET_NAMESPACE, "createExportArchive");
		CREATE_EXPORT_ARCHIVE_RESPONSE = getElementDefinitionType(xsdLib, DEFSET_NAME, DEFSET_NAMESPACE, "createExportArchiveResponse");
		CREATE_IMPORT_ARCHIVE_REQUEST = getElementDefinitionType(xsdLib, DEFSET_NAME, DEFSET_NAMESPACE, "createImportArchive");
		CREATE_IMPORT_ARCHIVE_RESPONSE = getElementDefinitionType(xsdLib, DEFSET_NAME, DEFSET_NAMESPACE, "createImportArchiveResponse");
		GET_ARCHIVE_CONTENTS_REQUEST = getElementDefinitionType(xsdLib, DEFSET_NAME, DEFSET_NAMESPACE, "getArchiveContents");
		GET_ARCHIVE_CONTENTS_RESPONSE = getElementDefinitionType(xsdLib, DEFSET_NAME, DEFSET_NAMESPACE, "getArchiveContentsResponse");
		GET_ARCHIVE_EXPORT_DATA_REQUEST = getElementDefinitionType(xsdLib, DEFSET_NAME, DEFSET_NAMESPACE, "getArchiveExportData");
		GET_ARCHIVE_EXPORT_DATA_RESPONSE = getElementDefinitionType(xsdLib, DEFSET_NAME, DEFSET_NAMESPACE, "getArchiveExportDataResponse");
		GET_ARCHIVE_EXPORT_SETTINGS_REQUEST = getElementDefinitionType(xsdLib, DEFSET_NAME, DEFSET_NAMESPACE, "getArchiveExportSettings");
		GET_ARCHIVE_EXPORT_SETTINGS_RESPONSE = getElementDefinitionType(xsdLib, DEFSET_NAME, DEFSET_NAMESPACE, "getArchiveExportSettingsResponse");
		GET_ARCHIVE_IMPORT_REPORT_REQUEST = getElementDefinitionType(xsdLib, DEFSET_NAME, DEFSET_NAMESPACE, "getArchiveImportReport");
		GET_ARCHIVE_IMPORT_REPORT_RESPONSE = getElementDefinitionType(xsdLib, DEFSET_NAME, DEFSET_NAMESPACE, "getArchiveImportReportResponse");
		GET_ARCHIVE_IMPORT_SETTINGS_REQUEST = getElementDefinitionType(xsdLib, DEFSET_NAME, DEFSET_NAMESPACE, "getArchiveImportSettings");
		GET_ARCHIVE_IMPORT_SETTINGS_RESPONSE = getElementDefinitionType(xsdLib, DEFSET_NAME, DEFSET_NAMESPACE, "getArchiveImportSettingsResponse");
		PERFORM_ARCHIVE_IMPORT_REQUEST = getElementDefinitionType(xsdLib, DEFSET_NAME, DEFSET_NAMESPACE, "performArchiveImport");
		PERFORM_ARCHIVE_IMPORT_RESPONSE = getElementDefinitionType(xsdLib, DEFSET_NAME, DEFSET_NAMESPACE, "performArchiveImportResponse");
		UPDATE_ARCHIVE_EXPORT_SETTINGS_REQUEST = getElementDefinitionType(xsdLib, DEFSET_NAME, DEFSET_NAMESPACE, "updateArchiveExportSettings");
		UPDATE_ARCHIVE_EXPORT_SETTINGS_RESPONSE = getElementDefinitionType(xsdLib, DEFSET_NAME, DEFSET_NAMESPACE, "updateArchiveExportSettingsResponse");
		UPDATE_ARCHIVE_IMPORT_SETTINGS_REQUEST = getElementDefinitionType(xsdLib, DEFSET_NAME, DEFSET_NAMESPACE, "updateArchiveImportSettings");
		UPDATE_ARCHIVE_IMPORT_SETTINGS_RESPONSE = getElementDefinitionType(xsdLib, DEFSET_NAME, DEFSET_NAMESPACE, "updateArchiveImportSettingsResponse");

	}

}
