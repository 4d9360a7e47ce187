/*
 * Locks or unlocks a user. invokeInternal reads userName and lockUser from the request, closes the
 * reader, requires both, and calls UserApi.updateUserLockStatus. The Boolean that call returns
 * becomes the reply. writeResponse writes that value as a locked element inside
 * updateUserLockStateResponse. No domain name is read, unlike the other user operations here.
 */
package com.telrator.server.api.ws.user;

import com.telrator.data.Value;
import com.telrator.server.api.ApiOperation;
import com.telrator.server.api.BuiltInProcedureInfo;
import com.telrator.server.api.core.UserApi;
import com.telrator.server.request.Request;
import com.telrator.server.request.TransactionContext;
import com.telrator.xml.XmlException;
import com.telrator.xml.XmlReader;
import com.telrator.xml.XmlWriter;

import org.jetbrains.annotations.Nullable;

public class UpdateUserLockStateOperation extends ApiOperation {

	//============================================
	// Constants
	//============================================
	private static final String REQUEST_NAME = "updateUserLockState";
	private static final String RESPONSE_NAME = "updateUserLockStateResponse";
	private static final String NAMESPACE = "http://www.telrator.com/services/system/admin/user";
	private static final String USER_NAME = "userName";
	private static final String LOCK_USER = "lockUser";
	/**
	 * Name of the response child that carries the lock state returned by UserApi.
	 */
	private static final String USER_LOCKED = "locked";

	//============================================
	// Constructor
	//============================================
	public UpdateUserLockStateOperation() {
		super();
	}

	//============================================
	// Methods
	//============================================
	public BuiltInProcedureInfo getBuiltInProcedureInfo() {
		return createInfo(REQUEST_NAME, RESPONSE_NAME, UserSchema.UPDATE_USER_LOCK_STATUS_REQUEST,
				          UserSchema.UPDATE_USER_LOCK_STATUS_RESPONSE, 3);
	}

	@Override
	protected int invokeInternal(final Request request, final TransactionContext tcontext,
								 final Value[] in, final Value[] out) throws XmlException {

		final XmlReader xmlReader = in[0].getXmlReader();
		testDocumentElement(xmlReader, REQUEST_NAME, NAMESPACE);

		String userName = null;
		Boolean lockUser = null;
		boolean readNextNode = xmlReader.firstChildElement();
		while (readNextNode) {
			if (NAMESPACE.equals(xmlReader.getNamespaceURI())) {
				// <updateUserLockState>
				//   <userName/>
				//   <lockUser/>
				// </updateUserLockState>

				if (USER_NAME.equals(xmlReader.getName())) {
					userName = xmlReader.getAllCharacters();
				} else if (LOCK_USER.equals(xmlReader.getName())) {
					// The Boolean(String) constructor gives true only for the text true in any
					// letter case. "TRUE" therefore yields true, while "1", "yes" or an empty
					// element all yield false rather than failing.
					lockUser = new Boolean (xmlReader.getAllCharacters());
				} else {
					// Handle unexpected element
					handleUnexpectedElement(xmlReader);
				}
			} else {
				// Handle unknown namespace
				handleUnexpectedElement(xmlReader);
			}
			readNextNode = xmlReader.nextSiblingElement();
		}

		// Release the xml reader inside the In value
		xmlReader.close();
		// End of request processing

		// Validate request arguments
		testNullObject(userName, USER_NAME, NAMESPACE);
		// lockUser is null only when the element is missing, because any text already produced a
		// non-null Boolean.
		testNullObject(lockUser, LOCK_USER, NAMESPACE);

		// Call business logic
		try {
			// Any exception from the update or from writing the response is wrapped in a new
			// XmlException, so this step surfaces a single exception type. An XmlException thrown
			// inside gets wrapped a second time.
			writeResponseNoThread(out, UserApi.updateUserLockStatus(tcontext, userName, lockUser));
		} catch (Exception ex) {
			throw new XmlException(ex);
		}

		return 0;
	}

	@Override
	protected void writeResponse(final XmlWriter writer, @Nullable final Object result) throws XmlException {
		writeNamespace(writer, NAMESPACE);
		writer.writeStartElement(RESPONSE_NAME, NAMESPACE);

		// result is cast to Boolean and written as its toString text, either true or false.
		writer.writeElement(USER_LOCKED, NAMESPACE, ((Boolean) result).toString());

		writer.writeEndElement(RESPONSE_NAME, NAMESPACE);
	}

}
