/*
 * Handles the updateResourcePrivileges request, which carries privilege entries plus flags for
 * recursive updates and an optional mode. invokeInternal walks the document and hands each
 * privilegeEntries element to processEntries, which passes each privilegeEntry to processEntry,
 * which passes each privilege to processPriv. These helpers fill three parallel lists in the
 * entries array, so the same position in each list describes one entry. After parsing, the flags
 * are defaulted or checked and everything goes to ResourceApi.updateResourcePrivileges; the
 * response is an empty element.
 */
package com.telrator.server.api.ws.resource;

import com.telrator.common.api.ConvertApi;
import com.telrator.data.Value;
import com.telrator.server.api.ApiOperation;
import com.telrator.server.api.BuiltInProcedureInfo;
import com.telrator.server.api.core.AccessControlList;
import com.telrator.server.api.core.ResourceApi;
import com.telrator.server.request.Request;
import com.telrator.server.request.TransactionContext;
import com.telrator.xml.XmlException;
import com.telrator.xml.XmlReader;
import com.telrator.xml.XmlWriter;

import java.util.ArrayList;
import java.util.HashMap;

public class UpdateResourcePrivilegesOperation extends ApiOperation
{
	private static final String REQUEST_NAME = "updateResourcePrivileges";

	private static final String RESPONSE_NAME = REQUEST_NAME + "Response";
	private static final String NAMESPACE = "http://www.telrator.com/services/system/admin/resource";

	@Override
	public BuiltInProcedureInfo getBuiltInProcedureInfo()
	{
		return createInfo(REQUEST_NAME, RESPONSE_NAME,
				ResourceSchema.UPDATE_RESOURCE_PRIVILEGES_REQUEST, ResourceSchema.UPDATE_RESOURCE_PRIVILEGES_RESPONSE,
				3);
	}

	@Override
	public int invokeInternal(Request request, TransactionContext tcontext, Value[] args, Value[] outValues) throws XmlException
	{
		final String methodName = REQUEST_NAME;

		// -- begin localized variable declarations
		String modeString = null;
		// -- end localized variable declarations

		XmlReader reader = args[0].getXmlReader();

		// paths, types and privilege lists, one element of each per entry
		ArrayList[] entries = new ArrayList[3];
		entries[0] = new ArrayList<>();
		entries[1] = new ArrayList<>();
		entries[2] = new ArrayList<>();

		 String updateRecursivelyString = null;
		 String updateDependenciesRecursivelyString = null;
		 String updateDependentsRecursivelyString = null;

		// First child element is document element...
		testDocumentElement(reader, methodName, NAMESPACE);

		// Only elements in the resource namespace are examined in this loop; an element from
		// another namespace matches neither branch and is passed over without a call to
		// handleUnexpectedElement.
		for (boolean ok = reader.firstChildElement(); ok; ok = reader.nextSiblingElement())
		{
			if (NAMESPACE.equals(reader.getNamespaceURI()))
			{
				// privilegeEntries may appear more than once, and each occurrence appends to the
				// same three lists.
				if ("updateRecursively".equals(reader.getName())) updateRecursivelyString = reader.getAllCharacters();
				else if ("updateDependenciesRecursively".equals(reader.getName())) updateDependenciesRecursivelyString = reader.getAllCharacters();
				else if ("updateDependentsRecursively".equals(reader.getName())) updateDependentsRecursivelyString = reader.getAllCharacters();
				else if ("privilegeEntries".equals(reader.getName())) processEntries(reader, entries);
				else if ("mode".equals(reader.getName())) modeString = reader.getAllCharacters();
				else handleUnexpectedElement(reader);
			}
		}

		reader.close();

		// Only updateRecursively is required. The other two flags default to false when absent,
		// one by substituting the string false and one by keeping its initial value.
		testNullObject(updateRecursivelyString, "updateRecursively", NAMESPACE);
		
		boolean updateRecursively = ConvertApi.convertBooleanStringToBoolean(updateRecursivelyString);
		
		if (updateDependenciesRecursivelyString == null) updateDependenciesRecursivelyString = "false";
		boolean updateDependenciesRecursively = ConvertApi.convertBooleanStringToBoolean(updateDependenciesRecursivelyString);
		
		boolean updateDependentsRecursively = false;
		if (updateDependentsRecursivelyString != null)
			 updateDependentsRecursively = ConvertApi.convertBooleanStringToBoolean(updateDependentsRecursivelyString);
		
		// For example, a request with no mode element passes 0; otherwise ConvertApi maps the mode
		// text to its numeric value.
		int mode = modeString == null ? 0 : ConvertApi.convertUpdatePrivilegesMode(modeString);
		
		ResourceApi.updateResourcePrivileges(tcontext, entries, updateRecursively, updateDependenciesRecursively, mode, updateDependentsRecursively);
		
		// No result object is passed, because writeResponse writes only an empty element.
		writeResponseNoThread(outValues, null);
		return(0);
	}

	/**
	 * Reads one privilegeEntries element whose children are expected to be privilegeEntry elements
	 * in the resource namespace. If it has no child elements at all, the loop never runs and the
	 * reader is passed to handleUnexpectedElement afterwards.
	 */
	private void processEntries(XmlReader reader, ArrayList[] entries) throws XmlException
	{
		boolean hasEntries = false;
		for (boolean ok = reader.firstChildElement(); ok; ok = reader.nextSiblingElement())
		{
			if (!NAMESPACE.equals(reader.getNamespaceURI()) || !"privilegeEntry".equals(reader.getName()))
				handleUnexpectedElement(reader);

			hasEntries = true;
			processEntry(reader, entries);
		}

		if (!hasEntries) handleUnexpectedElement(reader);
	}

	/**
	 * Reads one privilegeEntry, which must give path, then type, then privileges. The has flags
	 * record what has been seen, so an element that arrives too early raises a missing-element
	 * error naming the element that should precede it. For example, privileges before type reports
	 * type. Path and type are appended to lists 0 and 1 as soon as they are read.
	 */
	private void processEntry(XmlReader reader, ArrayList[] entries) throws XmlException
	{
		boolean hasPath = false;
		boolean hasType = false;
		boolean hasPrivs = false;
		
		int index = 0;
		
		new HashMap<>();
		
		boolean ok = reader.firstChildElement();
		while (ok)
		{
			if (!NAMESPACE.equals(reader.getNamespaceURI())) handleUnexpectedElement(reader);
			
			if ("path".equals(reader.getName()))
			{
				if (hasPath) throwMissingElementException(NAMESPACE, "type");
				
				String path = reader.getAllCharacters();
				testNullObject(path, "path", NAMESPACE);
				// The converted Path is stored, not the raw text.
				entries[0].add(ConvertApi.convertPathString(path));
				
				hasPath = true;
			}
			else if ("type".equals(reader.getName()))
			{
				if (!hasPath) throwMissingElementException(NAMESPACE, "path");
				
				String type = reader.getAllCharacters();
				testNullObject(type, "type", NAMESPACE);
				// The type code is boxed as a Short because the list holds objects. This
				// conversion accepts a column type as well as a metadata type, unlike the one used
				// by the enabled operation.
				entries[1].add(new Short(ConvertApi.convertTypeStringToMetadataOrColumnType(type)));
				
				hasType = true;
			}
			else if ("privileges".equals(reader.getName()))
			{
				if (!hasPath || !hasType)
					throwMissingElementException(NAMESPACE, !hasPath ? "path" : "type");
				
				hasPrivs = true;
				ArrayList<AccessControlList> privsList = new ArrayList<AccessControlList>();
				// The new list is added to entries[2] before it is filled, so the privileges
				// parsed below reach the shared entries through this same reference.
				entries[2].add(privsList);
				boolean ok2 = reader.firstChildElement();
				while (ok2)
				{
					if (!NAMESPACE.equals(reader.getNamespaceURI()) || !"privilege".equals(reader.getName()))
						handleUnexpectedElement(reader);
					
					processPriv(reader, privsList);
					
					ok2 = reader.nextSiblingElement();
				}
			}
			else handleUnexpectedElement(reader);
			
			ok = reader.nextSiblingElement();
			index++;
		}
		
		// An entry without a privileges element is rejected here. The message names the first of
		// path, type and privileges that never appeared.
		if (!hasPrivs) throwMissingElementException(NAMESPACE, !hasPath ? "path" : !hasType ? "type" : "privileges");
	}

	/**
	 * Builds one AccessControlList from a privilege element. domain, name and nameType must be
	 * present with non-null text. privs must be present but may be empty, since null text becomes
	 * an empty string before conversion. combinedPrivs and inheritedPrivs are read and discarded,
	 * so they are accepted without affecting the result.
	 */
	private void processPriv(XmlReader reader, ArrayList<AccessControlList> privsList) throws XmlException
	{
		AccessControlList acl = new AccessControlList();
		
		String nameType = null;
		String privs = null;
		
		for (boolean ok = reader.firstChildElement(); ok; ok = reader.nextSiblingElement())
		{
			if (NAMESPACE.equals(reader.getNamespaceURI()))
			{
				if ("domain".equals(reader.getName()))
				{
					String s = reader.getAllCharacters();
					testNullObject(s, "domain", NAMESPACE);
					acl.domain = s;
				}
				else if ("name".equals(reader.getName()))
				{
					String s = reader.getAllCharacters();
					testNullObject(s, "name", NAMESPACE);
					acl.userName = s;
				}
				else if ("nameType".equals(reader.getName()))
				{
					nameType = reader.getAllCharacters();
					testNullObject(nameType, "nameType", NAMESPACE);
					acl.isGroup = ConvertApi.convertUserGroupStringToBoolean(nameType);
				}
				else if ("privs".equals(reader.getName()))
				{
					privs = reader.getAllCharacters();
					if (privs == null) privs = "";
					acl.privileges = ConvertApi.convertPrivileges(privs);
				}
				else if ("combinedPrivs".equals(reader.getName()))
				{
					reader.getAllCharacters();
				}
				else if ("inheritedPrivs".equals(reader.getName()))
				{
					reader.getAllCharacters();
				}
				else handleUnexpectedElement(reader);
			}
			else handleUnexpectedElement(reader);
		}

		// These checks catch elements that never appeared, since the null tests inside the loop
		// only run when an element is present. privs is tested through its own variable because a
		// present privs element always leaves it non-null, even with no text.
		if (acl.domain == null) throwMissingElementException(NAMESPACE, "domain");
		if (acl.userName == null) throwMissingElementException(NAMESPACE, "name");
		if (nameType == null) throwMissingElementException(NAMESPACE, "nameType");
		if (privs == null) throwMissingElementException(NAMESPACE, "privs");
		
		privsList.add(acl);
	}

	/* (non-Javadoc)
	 * @see com.telrator.server.api.ApiOperation#writeResponse(com.telrator.xml.XmlWriter, java.lang.Object)
	 */
	@Override
	public void writeResponse(XmlWriter writer, Object o) throws XmlException
	{
		// Only the resource namespace is declared, because the response element has no content.
		writeNamespace(writer, NAMESPACE);
		
		writer.writeEmptyElement(RESPONSE_NAME, NAMESPACE);
	}
}
