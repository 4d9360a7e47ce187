/*
 * Handles a getTransformFunctions request: it reads a required language name, loads that
 * language's transform functions through ServerFunctionLoader, and returns each function as a name
 * and syntax pair. invokeInternal passes the loader's Properties object to writeResponseNoThread,
 * and writeResponse casts its argument back to Properties and emits one function element per key.
 */
package com.telrator.server.api.ws.resource;

import com.telrator.common.api.AttributeList;
import com.telrator.common.transform.model.TmLanguage;
import com.telrator.data.Value;
import com.telrator.server.api.ApiOperation;
import com.telrator.server.api.BuiltInProcedureInfo;
import com.telrator.server.request.Request;
import com.telrator.server.request.TransactionContext;
import com.telrator.server.transform.ServerFunctionLoader;
import com.telrator.xml.XmlException;
import com.telrator.xml.XmlReader;
import com.telrator.xml.XmlWriter;

import java.util.Properties;

public class GetTransformFunctionsOperation extends ApiOperation {

	private static final String REQUEST_NAME = "getTransformFunctions";
	private static final String RESPONSE_NAME = "getTransformFunctionsResponse";
	private static final String NAMESPACE = "http://www.telrator.com/services/system/admin/resource";

	/**
	 * Package-visible element names used in the response body.
	 */
	static final String E_FUNCTION = "function";
	static final String E_FUNCTIONS = "functions";
	static final String E_SYNTAX = "syntax";
	static final String E_NAME = "name";

	public GetTransformFunctionsOperation() {
		super();
	}

	@Override
	public BuiltInProcedureInfo getBuiltInProcedureInfo() {
		return createInfo(REQUEST_NAME,
				RESPONSE_NAME,
				ResourceSchema.GET_TRANSFORM_FUNCTIONS_REQUEST,
				ResourceSchema.GET_TRANSFORM_FUNCTIONS_RESPONSE,
				3);
	}

	@Override
	public int invokeInternal(Request request, TransactionContext tcontext, Value[] args, Value[] outValues)
	throws XmlException {

		String languageString = null;
		AttributeList attrList = null;

		XmlReader reader = args[0].getXmlReader();
		testDocumentElement(reader, REQUEST_NAME, NAMESPACE);

		for (boolean more = reader.firstChildElement(); more; more = reader.nextSiblingElement()) {
			if ( NAMESPACE.equals(reader.getNamespaceURI()) ) {
				if ( "language".equals(reader.getName()) ) {
					languageString = reader.getAllCharacters();
				} else {
					handleUnexpectedElement(reader);
				}
			} else {
				handleUnexpectedElement(reader);
			}
		}
		reader.close();

		// language is the only accepted element and is required.
		testNullObject(languageString, "language", NAMESPACE);

		ServerFunctionLoader loader = new ServerFunctionLoader();
		// The raw element text goes to valueOf untrimmed, so any surrounding whitespace becomes
		// part of the name looked up.
		TmLanguage language = TmLanguage.valueOf(languageString);

		Properties functions = loader.getFunctions(language);

		writeResponseNoThread(outValues, functions);

		return 0;
	}


	@Override
	public void writeResponse(XmlWriter writer, Object o)
	throws XmlException {

		Properties functions = (Properties)o;

		writer.writeNamespace("http://www.w3.org/2001/XMLSchema-instance");
		writeNamespace(writer, NAMESPACE);

		writer.writeStartElement(RESPONSE_NAME, NAMESPACE);
			writer.writeStartElement(E_FUNCTIONS, NAMESPACE);

				// Properties iteration order is not defined, so the order of function elements can
				// differ between calls; the casts assume every key and value is a String.
				for ( Object key : functions.keySet() ) {
					String name = (String)key;
					String syntax = (String)functions.get(key);
					writer.writeStartElement(E_FUNCTION, NAMESPACE);
						writer.writeElement(E_NAME, NAMESPACE, name);
						writer.writeElement(E_SYNTAX, NAMESPACE, syntax);
					writer.writeEndElement(E_FUNCTION, NAMESPACE);
				}

			writer.writeEndElement(E_FUNCTIONS, NAMESPACE);
		writer.writeEndElement(RESPONSE_NAME, NAMESPACE);

		return;
	}

}
