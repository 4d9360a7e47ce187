/*
 * Serves getResourcePrivileges. It reads a required entries list of path/type pairs, an optional
 * filter and an optional includeColumnPrivileges flag, then fetches each pair's access-control
 * lists through ResourceApi. For table entries it can also add one extra entry per column that has
 * explicit column privileges. Results sit in a three-row array: row 0 holds path strings, row 1
 * type strings, row 2 AccessControlList arrays, all sharing one index per output entry.
 * writeResponse walks that index to emit one privilegeEntry each.
 */
package com.telrator.server.api.ws.resource;

import com.telrator.common.api.ConvertApi;
import com.telrator.common.repository.Path;
import com.telrator.data.Value;
import com.telrator.server.api.ApiOperation;
import com.telrator.server.api.BuiltInProcedureInfo;
import com.telrator.server.api.core.AccessControlList;
import com.telrator.server.api.core.ResourceApi;
import com.telrator.server.repository.Column;
import com.telrator.server.repository.RepositoryConnection;
import com.telrator.server.repository.Table;
import com.telrator.server.request.Request;
import com.telrator.server.request.TransactionContext;
import com.telrator.xml.XmlException;
import com.telrator.xml.XmlReader;
import com.telrator.xml.XmlWriter;

import java.util.ArrayList;
import java.util.List;

public class GetResourcePrivilegesOperation extends ApiOperation{

	private static final String REQUEST_NAME = "getResourcePrivileges";
	private static final String RESPONSE_NAME = "getResourcePrivilegesResponse";
	private static final String NAMESPACE = "http://www.telrator.com/services/system/admin/resource";

	@Override
	public BuiltInProcedureInfo getBuiltInProcedureInfo() {
		return createInfo(REQUEST_NAME, RESPONSE_NAME, ResourceSchema.GET_RESOURCE_PRIVILEGES_REQUEST, 
				ResourceSchema.GET_RESOURCE_PRIVILEGES_RESPONSE, 3);
	}

	@Override
	public int invokeInternal(Request request, TransactionContext tcontext, Value[] args, Value[] outValues) throws XmlException {
		// paths and types are parallel lists: index i of each belongs to the same entry, and the
		// parser keeps them equal in length after every complete entry.
		List<String> paths = new ArrayList<String>();
		List<String> types = new ArrayList<String>();
		String filter = null;
		XmlReader reader = args[0].getXmlReader();
		// Records only that an entries element appeared, so an entries element with no entry
		// children still passes the check after parsing.
		boolean hasEntries = false;
		boolean includeColumnPrivileges = false;
		testDocumentElement(reader, REQUEST_NAME, NAMESPACE);
		boolean more = reader.firstChildElement();
		while(more){
			if(NAMESPACE.equals(reader.getNamespaceURI())){
				if("entries".equals(reader.getName())){
					hasEntries = true;
					boolean more2 = reader.firstChildElement();
					while(more2){
						if(NAMESPACE.equals(reader.getNamespaceURI())){
							if("entry".equals(reader.getName())){
								// Size before this entry, compared afterwards to tell whether the
								// entry added both a path and a type.
								int currentSize = paths.size();
								boolean more2a = reader.firstChildElement();
								while(more2a){
									if(NAMESPACE.equals(reader.getNamespaceURI())){
										if("path".equals(reader.getName())){
											// A path may start a new pair only when every earlier
											// path already has its type; two paths in a row within
											// one entry are reported as a missing type.
											if(paths.size() != types.size())
												throwMissingElementException(NAMESPACE, "type");
											paths.add(reader.getAllCharacters());
										} else if("type".equals(reader.getName())){
											// A type must follow exactly one unpaired path. With
											// paths=1 and types=0 the test is 0 != 0, which is
											// false, so the type is added. A type that comes first
											// (paths=0, types=0) gives -1 != 0 and is reported as
											// a missing path.
											if( ((paths.size() - 1) != types.size()))
												throwMissingElementException(NAMESPACE, "path");
											types.add(reader.getAllCharacters());
										} else {
											handleUnexpectedElement(reader);
											// Inside entries, an unexpected element ends the
											// operation with 0 right after
											// handleUnexpectedElement. At the top level the loop
											// continues instead.
											return 0;
										}
									} else {
										handleUnexpectedElement(reader);
										return 0;
									}
									more2a = reader.nextSiblingElement();
								}
								//need at least one path & type set
								if( currentSize == paths.size() || currentSize == types.size())
									throwMissingElementException(NAMESPACE, (currentSize==paths.size()) ? "path" : "type");
								// After the entry closes, unequal list lengths mean its last path
								// or type has no partner; the missing element is named after
								// whichever list is shorter.
								if( (paths.size() != types.size()) ){
									throwMissingElementException(NAMESPACE, (paths.size() > types.size()) ? "type" : "path");
									return 0;
								}
							} else {
								handleUnexpectedElement(reader);
								return 0;
							}
						} else {
							handleUnexpectedElement(reader);
							return 0;
						}
						more2 = reader.nextSiblingElement();
					}
				} else if("filter".equals(reader.getName())){
					filter = reader.getAllCharacters();
				} else if("includeColumnPrivileges".equals(reader.getName())){
					includeColumnPrivileges = ConvertApi.convertBooleanStringToBoolean(reader.getAllCharacters());
				} else {
					handleUnexpectedElement(reader);
				}
			} else {
				handleUnexpectedElement(reader);
			}
			more = reader.nextSiblingElement();
		}
		reader.close();
		
		// An absent entries element is reported after the reader is closed.
		if(!hasEntries){
			throwMissingElementException(NAMESPACE, "entries");
			return 0;
		}
		//we need to pull all the permissions on the list and write them out
		Object[][] privileges = new Object[3][paths.size()];
		RepositoryConnection repoConn = tcontext.getRepositoryConnection();
		// ii indexes the input pairs while jj indexes output slots, and jj runs ahead once column
		// entries are inserted. Example: two tables, the first with two columns that carry
		// explicit privileges. Table one takes slot 0 and its columns take slots 1 and 2 as the
		// rows grow from length 2 to 4. The loop increment then moves jj to 3 for table two.
		for(int ii = 0, jj = 0; ii<paths.size(); ii++, jj++){
			String pathString = paths.get(ii);
			String typeString = types.get(ii);
			Path path = ConvertApi.convertPathString(pathString);
			// Unlike the other resource operations, this conversion accepts column types as well
			// as metadata types.
			short type = ConvertApi.convertTypeStringToMetadataOrColumnType(typeString);
			AccessControlList[] acls = ResourceApi.getResourcePrivileges(repoConn, path, type, filter);
			
			privileges[0][jj] = pathString;	//Path
			privileges[1][jj] = typeString;	//Type
			privileges[2][jj] = acls;		//AccessControlList[]
			// Only type code 2 is expanded, and the resource fetched for it is cast to Table; for
			// every other type the flag has no effect.
			if(includeColumnPrivileges && (2 == type) ){
				Table table = (Table)ResourceApi.getResource(repoConn, path, type, 0, true);
				for(int j =0; j < table.getNumColumns(); j++){
					Column c = table.getColumn(j);
					// Each column's path is the table path with the column name appended.
					Path p = new Path(path).append(c.getName());
					acls = ResourceApi.getExplicitColumnPrivileges(repoConn, p);
					// Columns whose explicit ACL result is null or empty add no entry.
					if( (acls != null) && (acls.length > 0) ){
						//grow each array by one slot for the column entry
						Object[] temp = new Object[privileges[0].length + 1];
						System.arraycopy(privileges[0], 0, temp, 0, privileges[0].length);
						privileges[0] = temp;
						
						temp = new Object[privileges[1].length + 1];
						System.arraycopy(privileges[1], 0, temp, 0, privileges[1].length);
						privileges[1] = temp;
						
						temp = new Object[privileges[2].length + 1];
						System.arraycopy(privileges[2], 0, temp, 0, privileges[2].length);
						privileges[2] = temp;
						
						// The pre-increment moves jj to the new last slot. A column entry carries
						// the literal type string COLUMN rather than a string taken from the
						// request.
						privileges[0][++jj] = p.toString();
						privileges[1][jj] = "COLUMN";
						privileges[2][jj] = acls;
					}
				}
			}
		}
		//write response and return
		if(privileges[0].length == 1){
			writeResponseNoThread(outValues, privileges);
		}else{
			writeResponseThreaded(outValues, privileges);
		}
		return 0;
	}

	@Override
	public void writeResponse(XmlWriter writer, Object obj) throws XmlException {
		writeNamespace(writer, NAMESPACE);
		writer.writeStartElement(RESPONSE_NAME, NAMESPACE); //== enter root element ==
			//write the list of privilege entries
			writer.writeStartElement("privilegeEntries", NAMESPACE);
			Object[][] privileges = (Object[][])obj;
			// Emits one privilegeEntry per index of the three-row array; row 0's length governs
			// all three rows.
			for(int ii = 0; ii < privileges[0].length; ii++){
				writer.writeStartElement("privilegeEntry", NAMESPACE);
				AccessControlList[] privs = (AccessControlList[])privileges[2][ii];
				writer.writeElement("path", NAMESPACE, (String)privileges[0][ii]);
				writer.writeElement("type", NAMESPACE, (String)privileges[1][ii]);
				//need to write out all the privilege entries
				writer.writeStartElement("privileges", NAMESPACE);
				// Each ACL yields one privilege element holding its domain, its name, a
				// user-or-group string, and the direct, combined and inherited privileges, each
				// converted to a string by ConvertApi.
				for(int x=0; x < privs.length; x++){
					AccessControlList acl = privs[x];
					writer.writeStartElement("privilege", NAMESPACE);
					writer.writeElement("domain",		NAMESPACE, acl.domain);
					writer.writeElement("name",			NAMESPACE, acl.userName);
					String nameType = ConvertApi.convertBooleanToUserGroupString(acl.isGroup);
					writer.writeElement("nameType",		NAMESPACE, nameType);
					String priv = ConvertApi.convertToPrivilegeString(acl.privileges);
					writer.writeElement("privs",		NAMESPACE, priv);
					String combined = ConvertApi.convertToPrivilegeString(acl.combinedPrivileges);
					writer.writeElement("combinedPrivs",		NAMESPACE, combined);
					String inherited = ConvertApi.convertToPrivilegeString(acl.inheritedPrivileges);
					writer.writeElement("inheritedPrivs",		NAMESPACE, inherited);
					writer.writeEndElement("privilege", NAMESPACE);
				}
				writer.writeEndElement("privileges", NAMESPACE);
				writer.writeEndElement("privilegeEntry", NAMESPACE);
			}
			writer.writeEndElement("privilegeEntries", NAMESPACE);
		writer.writeEndElement(RESPONSE_NAME, NAMESPACE);  //== exit root element ==
	}
}
