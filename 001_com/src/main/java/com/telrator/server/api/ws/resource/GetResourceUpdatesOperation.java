/*
 * Handles a getResourceUpdates request. invokeInternal parses the request XML into a detail level,
 * two flags, an optional change id and a list of resource entries, then asks ResourceApi for the
 * updates using the transaction's repository connection. It passes the connection id, the updates
 * and the numeric detail level to writeResponseThreaded as a three-element array. writeResponse
 * unpacks that array in the same order, opens its own read-only connection by that id and writes
 * the added, changed, moved and deleted groups. The two private readers are nested parsers, and
 * each consumes the children of the element the reader currently sits on.
 */
package com.telrator.server.api.ws.resource;

import com.telrator.common.api.ApiException;
import com.telrator.common.api.ConvertApi;
import com.telrator.data.Value;
import com.telrator.server.api.ApiOperation;
import com.telrator.server.api.BuiltInProcedureInfo;
import com.telrator.server.api.core.ApiResourceUpdateInfo;
import com.telrator.server.api.core.ApiResourceUpdates;
import com.telrator.server.api.core.ResourceApi;
import com.telrator.server.repository.RepositoryConnection;
import com.telrator.server.repository.RepositoryManager;
import com.telrator.server.request.Request;
import com.telrator.server.request.TransactionContext;
import com.telrator.xml.XmlException;
import com.telrator.xml.XmlReader;
import com.telrator.xml.XmlWriter;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import javax.xml.namespace.QName;

public class GetResourceUpdatesOperation extends ApiOperation {

	private static final String REQUEST_NAME = "getResourceUpdates";
	private static final String RESPONSE_NAME = "getResourceUpdatesResponse";
	private static final String NAMESPACE = 
		"http://www.telrator.com/services/system/admin/resource";
	
	private static final String E_ADDED_RESOURCES = "addedResources";
	private static final String E_CHANGE_ID = "changeId";
	private static final String E_CHANGED_RESOURCES = "changedResources";
	private static final String E_DELETED_RESOURCES = "deletedResources";
	private static final String E_DETAIL = "detail";
	private static final String E_DISCOVER_CHILDREN = "discoverChildren";
	private static final String E_ENTRY = "entry";
	private static final String E_HAS_CHILDREN = "hasChildren";
	private static final String E_ID = "id";
	private static final String E_INCLUDE_LOCK_STATE = "includeLockState";
	private static final String E_IS_EXPANDED = "isExpanded";
	private static final String E_LAST_CLIENT_REFRESH = "lastClientRefresh";
	private static final String E_LOCK_CREATE_TIME = "lockCreateTime";
	private static final String E_MOVED_RESOURCES = "movedResources";
	private static final String E_PATH = "path";
	private static final String E_RESOURCES_TO_UPDATE = "resourcesToUpdate";
	private static final String E_RESOURCE_UPDATES = "resourceUpdates";
	private static final String E_TYPE = "type";
	private static final String E_VERSION = "version";
	

	public GetResourceUpdatesOperation() {
		super();
	}

	
	@Override
	public BuiltInProcedureInfo getBuiltInProcedureInfo() {
		return createInfo(REQUEST_NAME,
				RESPONSE_NAME,
				ResourceSchema.GET_RESOURCE_UPDATES_REQUEST,
				ResourceSchema.GET_RESOURCE_UPDATES_RESPONSE,
				3);
	}

	
	@Override
	public int invokeInternal(Request request, TransactionContext tcontext, Value[] args, Value[] outValues)
			throws XmlException {

		// Every value starts as null so that a missing element can be detected by testNullObject
		// after parsing; changeId and version are not tested and may stay null.
		String detailString = null;
		Boolean discoverChildren = null;
		Boolean includeLockState = null;
		Integer changeId = null;
		String version = null;
		List<ApiResourceUpdateInfo> resourcesToUpdate = null;

		XmlReader reader = args[0].getXmlReader();
		
		this.testDocumentElement(reader, REQUEST_NAME, NAMESPACE);

		// Walks only the direct children of the request element; if an element appears twice, the
		// later value overwrites the earlier one.
		for (boolean more = reader.firstChildElement(); more; more = reader.nextSiblingElement()) {
			// After handleUnexpectedElement returns, execution still falls into the name checks
			// below, so a foreign-namespace element with a matching local name reaches them unless
			// that call throws.
			if ( !NAMESPACE.equals(reader.getNamespaceURI()) ) {
				this.handleUnexpectedElement(reader);
			}

			if ( E_DETAIL.equals(reader.getName()) ) {
				detailString = reader.getAllCharacters();
			}
			
			else if ( E_DISCOVER_CHILDREN.equals(reader.getName()) ) {
				discoverChildren = ConvertApi.convertBooleanStringToBoolean(reader.getAllCharacters());
			}
			
			else if ( E_INCLUDE_LOCK_STATE.equals(reader.getName()) ) {
				includeLockState = ConvertApi.convertBooleanStringToBoolean(reader.getAllCharacters());
			}
			
			else if ( E_CHANGE_ID.equals(reader.getName()) ) {
				changeId = ConvertApi.convertIntegerStringToInteger(reader.getAllCharacters());
			}
			
			else if ( E_VERSION.equals(reader.getName()) ) {
				version = reader.getAllCharacters();
			}
			
			else if ( E_RESOURCES_TO_UPDATE.equals(reader.getName()) ) {
				resourcesToUpdate = readResourceUpdateInfoList(reader);
			}
			
			else {
				this.handleUnexpectedElement(reader);
			}
		}

		// The reader is closed before validation, so every check below works only on the values
		// already collected.
		reader.close();

		// detail, discoverChildren, includeLockState and resourcesToUpdate are required; an empty
		// resourcesToUpdate element also arrives here as null, because readResourceUpdateInfoList
		// returns null for it.
		testNullObject(detailString, E_DETAIL, NAMESPACE);
		testNullObject(discoverChildren, E_DISCOVER_CHILDREN, NAMESPACE);
		testNullObject(includeLockState, E_INCLUDE_LOCK_STATE, NAMESPACE);
		testNullObject(resourcesToUpdate, E_RESOURCES_TO_UPDATE, NAMESPACE);
		
		// Boxed because it travels to writeResponse inside an Object array.
		Integer detail = Integer.valueOf(ConvertApi.convertDetailStringToInt(detailString));

		// Any version element, even an empty one, rejects the request, so the version passed to
		// getResourceUpdates below is always null.
		if(version != null){
			throw new ApiException("NotSupported", 9901214, new Object[] { E_VERSION, REQUEST_NAME });
		}
		
		RepositoryConnection repoConn = tcontext.getRepositoryConnection();
		
		ApiResourceUpdates updates = ResourceApi.getResourceUpdates(repoConn, resourcesToUpdate, discoverChildren, includeLockState, changeId, version);

		// The order here (cid, updates, detail) must match the indexes 0, 1 and 2 that
		// writeResponse casts; the cid lets the response writer open its own connection.
		Object[] result = new Object[] { tcontext.getRepositoryConnection().getCid(), updates, detail };
		
		writeResponseThreaded(outValues, result);

		return 0;
	}
	
	/**
	 * Returns null rather than an empty list when there are no entry children, so the caller
	 * treats an empty container the same as an absent one.
	 */
	private List<ApiResourceUpdateInfo> readResourceUpdateInfoList(XmlReader reader) throws XmlException {
		List<ApiResourceUpdateInfo> resources = new ArrayList<ApiResourceUpdateInfo>();
		
		for (boolean more = reader.firstChildElement(); more; more = reader.nextSiblingElement()) {
			if ( !NAMESPACE.equals(reader.getNamespaceURI()) ) {
				this.handleUnexpectedElement(reader);
			}

			if ( E_ENTRY.equals(reader.getName()) ) {
				ApiResourceUpdateInfo entry = readResourceUpdateInfo(reader);
				testNullObject(entry, E_ENTRY, NAMESPACE);
				resources.add(entry);
			}
			
			else {
				this.handleUnexpectedElement(reader);
			}
		}
		
		if(resources.isEmpty()){
			return null;
		}
		
		return resources;
	}
	
	
	/**
	 * Builds one update entry from its child elements. Only path and type are checked; id,
	 * changeId, hasChildren, isExpanded and both timestamps are optional.
	 */
	private ApiResourceUpdateInfo readResourceUpdateInfo(XmlReader reader) throws XmlException {
		
		ApiResourceUpdateInfo resource = new ApiResourceUpdateInfo();
		
		for (boolean more = reader.firstChildElement(); more; more = reader.nextSiblingElement()) {
			if ( !NAMESPACE.equals(reader.getNamespaceURI()) ) {
				this.handleUnexpectedElement(reader);
			}

			if ( E_PATH.equals(reader.getName()) ) {
				resource.path = ConvertApi.convertPathString(reader.getAllCharacters());
			}
			
			else if ( E_TYPE.equals(reader.getName()) ) {
				resource.type = ConvertApi.convertTypeStringToMetadataType(reader.getAllCharacters());
			}
			
			else if ( E_ID.equals(reader.getName()) ) {
				resource.id = ConvertApi.convertIntegerStringToInteger(reader.getAllCharacters());
			}
			
			else if ( E_CHANGE_ID.equals(reader.getName()) ) {
				resource.changeId  = ConvertApi.convertIntegerStringToInteger(reader.getAllCharacters());
			}
			
			else if ( E_HAS_CHILDREN.equals(reader.getName()) ) {
				resource.hasChildren = ConvertApi.convertBooleanStringToBoolean(reader.getAllCharacters());
			}
			
			else if ( E_IS_EXPANDED.equals(reader.getName()) ) {
				 resource.isExpanded = ConvertApi.convertBooleanStringToBoolean(reader.getAllCharacters());
			}
			
			else if ( E_LAST_CLIENT_REFRESH.equals(reader.getName()) ) {
				// The XML date is parsed to a Calendar and stored as epoch milliseconds;
				// lockCreateTime below gets the same treatment.
				Calendar tmp = ConvertApi.convertXmlDateStringToCalendar(reader.getAllCharacters());
				resource.lastClientRefresh = tmp.getTimeInMillis();
			}
			
			else if ( E_LOCK_CREATE_TIME.equals(reader.getName()) ) {
				Calendar tmp = ConvertApi.convertXmlDateStringToCalendar(reader.getAllCharacters());
				resource.lockCreateTime = tmp.getTimeInMillis();
			}
			
			else {
				this.handleUnexpectedElement(reader);
			}
		}
		
		this.testNullObject(resource.path, E_PATH, NAMESPACE);
		
		// A type value of 0 is rejected with a ProtocolError that names the qualified type
		// element.
		if(resource.type == 0){
			throw new ApiException("ProtocolError", 9901203, new Object[] { new QName(NAMESPACE, E_TYPE) });
		}
		
		return resource;
	}
	
	

	@Override
	public void writeResponse(XmlWriter writer, Object result) throws XmlException {

		this.writeNamespace(writer, NAMESPACE);
		this.writeNamespace(writer, "http://www.telrator.com/services/system/util/common");

		// These casts rely on the array layout built in invokeInternal; any other shape throws
		// ClassCastException.
		int cid = ((Integer) (((Object[]) result)[0])).intValue();
		ApiResourceUpdates updates = (ApiResourceUpdates) (((Object[]) result)[1]);
		Integer detail = (Integer) (((Object[]) result)[2]);
		
		RepositoryConnection repoConn = null;
		
		try {

			// A separate read-only connection, opened by the id captured during invocation, is
			// used for encoding and is closed in the finally block.
			repoConn = RepositoryManager.Provider.getInstance().getReadOnlyConnection(cid);

			// A detail of 0 or a null update set produces an empty response element; this early
			// return still runs the finally block, so the connection is closed.
			if (detail.intValue() == 0 || updates == null) {
				writer.writeEmptyElement(RESPONSE_NAME, NAMESPACE);
				return;
			}

			writer.writeStartElement(RESPONSE_NAME, NAMESPACE);
			writer.writeStartElement(E_RESOURCE_UPDATES, NAMESPACE);
			
			
			// Each group is written only when it is non-null and non-empty, so an update set with
			// all groups empty yields a resourceUpdates element with no children.
			if(updates.addedResources != null && !updates.addedResources.isEmpty()){
				ResourceCoder.writeResources(writer, E_ADDED_RESOURCES, NAMESPACE, detail.intValue(), false, repoConn, updates.addedResources);
			}
			
			if(updates.changedResources != null && !updates.changedResources.isEmpty()){
				ResourceCoder.writeResources(writer, E_CHANGED_RESOURCES, NAMESPACE, detail.intValue(), false, repoConn, updates.changedResources);
			}
			
			if(updates.movedResources != null && !updates.movedResources.isEmpty()){
				ResourceCoder.writeResources(writer, E_MOVED_RESOURCES, NAMESPACE, detail.intValue(), false, repoConn, updates.movedResources);
			}
			

			// Deleted resources are written as plain id elements rather than through
			// ResourceCoder.
			if(updates.deletedResources != null && !updates.deletedResources.isEmpty()){
				
				writer.writeStartElement(E_DELETED_RESOURCES, NAMESPACE);
				
				for(Integer id : updates.deletedResources){
					writer.writeElement(E_ID, NAMESPACE, id.toString());
				}
				
				writer.writeEndElement(E_DELETED_RESOURCES, NAMESPACE);
			}
			
			writer.writeEndElement(E_RESOURCE_UPDATES, NAMESPACE);
			writer.writeEndElement(RESPONSE_NAME, NAMESPACE);
			
		} finally {
			// The connection is closed only if it was opened and is not already closed.
			if (repoConn != null && !repoConn.isClosed()) {
				repoConn.close(true);
			}
		}

		return;
	}

}
