package com.telrator.server.wsapi.handlers;

import com.telrator.cdms.ds.virtual.VirtualWsdlDataSource;
import com.telrator.common.api.AttributeList;
import com.telrator.common.api.WSPipelineStep;
import com.telrator.common.logging.Logger;
import com.telrator.common.repository.Path;
import com.telrator.common.security.EncryptedString;
import com.telrator.data.DataTypeComparator;
import com.telrator.data.DataTypeFactory;
import com.telrator.data.RecordDataType;
import com.telrator.data.Value;
import com.telrator.data.XmlDataType;
import com.telrator.data.internal.ArrayValue;
import com.telrator.data.internal.XmlValue;
import com.telrator.data.types.XsdDataTypes;
import com.telrator.server.api.core.ExecuteApi;
import com.telrator.server.repository.DefinitionSet;
import com.telrator.server.repository.Procedure;
import com.telrator.server.repository.Repository;
import com.telrator.server.repository.RepositoryAuthException;
import com.telrator.server.repository.RepositoryChangeListener;
import com.telrator.server.repository.RepositoryConnection;
import com.telrator.server.repository.RepositoryManager;
import com.telrator.server.repository.Resource;
import com.telrator.server.repository.WsImplementation;
import com.telrator.server.repository.WsPort;
import com.telrator.server.request.ProcedureRequest;
import com.telrator.server.request.Request;
import com.telrator.server.request.RequestManager;
import com.telrator.server.request.SqlRequest;
import com.telrator.server.request.TransactionContext;
import com.telrator.server.session.Session;
import com.telrator.server.soa.runtime.core.ISessionErrorHandler;
import com.telrator.server.soa.runtime.implementation.cis.dispatch.DispatchException;
import com.telrator.server.soa.runtime.implementation.cis.dispatch.DispatchInfo;
import com.telrator.server.soa.runtime.transport.IReadOnlyTransportMessage;
import com.telrator.server.soa.runtime.transport.IWritableTransportMessage;
import com.telrator.server.soa.runtime.transport.TransportContextReadException;
import com.telrator.server.wsapi.WsapiDeferredServletResponse;
import com.telrator.server.wsapi.WsapiException;
import com.telrator.server.wsapi.WsapiHandler;
import com.telrator.server.wsapi.WsapiServletRequest;
import com.telrator.server.wsapi.WsapiServletResponse;
import com.telrator.server.wsapi.coders.DocumentLiteralMessageDecoder;
import com.telrator.server.wsapi.coders.DocumentLiteralMessageEncoder;
import com.telrator.xml.StringReaderFactory;
import com.telrator.xml.XmlEntityResolver;
import com.telrator.xml.XmlException;
import com.telrator.xml.XmlReader;
import com.telrator.xml.XmlWriter;
import com.telrator.xml.soap.SoapConstants;
import com.telrator.xml.stream.StreamReader;
import com.telrator.xml.stream.StreamWriter;
import com.telrator.xml.util.ValidatingWriter;
import com.telrator.xml.wsdl.WsdlDefinitions;
import com.telrator.xml.wsdl.WsdlReader;
import com.telrator.xml.wsdl.WsdlReaderFactory;
import com.telrator.xml.wsdl.WsdlTypes;
import com.telrator.xml.xs.XsSchema;
import com.telrator.xml.xs.XsWriter;
import com.telrator.xml.xs.XsWriterFactory;
import com.telrator.xml.xsd.XsdTypeConverter;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import javax.xml.transform.stream.StreamSource;

import org.apache.axiom.om.OMElement;
import org.apache.xerces.xni.parser.XMLInputSource;
import org.xml.sax.InputSource;

/**
 * Handles executing a request.
 */
public class SoapInvocationHandler extends WsapiHandler implements SoapConstants {

	protected static final Logger logger = Logger.getLogger(SoapInvocationHandler.class);
	protected WsPort port;
	protected WsImplementation implementation;
	protected Request req;
	protected Value[] inputValues;
	protected ValidatingWriter validatingWriter = null;
	protected ISessionErrorHandler errorHandler;

	/**
	 * Converters are cached per data source id and shared by every handler. Building one parses
	 * all the schemas, so a cached one is reused until a repository change for that id removes it.
	 * Lookup and insert are separate steps, so two threads that both miss will each build a
	 * converter, and the later put replaces the earlier.
	 */
	static ConcurrentMap<Integer,XsdTypeConverter> typeConvMap = new ConcurrentHashMap<Integer,XsdTypeConverter>();
	static {
		Repository repo = RepositoryManager.Provider.getInstance().getRepository();
		RepositoryChangeListener listener =	new RepositoryChangeListener() {
			@Override public void changeEvent(final short[] events, final int[] ids, RepositoryConnection connBefore,
					RepositoryConnection connAfter, AttributeList configAttributes) {
				// Every id in the event is dropped without checking the event kind. The next
				// validating call then rebuilds the converter from the current definitions. An
				// empty id array changes nothing.
				for (int i = 0; i < ids.length; i++) {
					typeConvMap.remove(ids[i]);
				}
			}
		};
		// Registration happens once, at class load, so cache invalidation applies to all instances
		// of the handler.
		repo.registerChangeListener(listener, (short) 8, (short) -300, 6, "SoapInvocationHandler");
	}

	public SoapInvocationHandler(IReadOnlyTransportMessage request, IWritableTransportMessage response,
			ISessionErrorHandler errorHandler, Session session, TransactionContext tcontext, WsPort resource) {
		super(request, response, session, tcontext);
		this.errorHandler = errorHandler;
		this.port = resource;
		// The port must have a service, because its implementation is resolved once here and
		// reused for every dispatch.
		this.implementation = port.getService().getImplementation();
	}

	private Value getRequestAsValue(VirtualWsdlDataSource dataSource) throws IOException, XmlException {
		Value value = DataTypeFactory.DATA_TYPE_XML.createValue();

		OMElement envelope = null;

		if (request instanceof WsapiServletRequest) {
			WsapiServletRequest wsRequest = (WsapiServletRequest)request;
			// The envelope is only used as a sign that the payload was already read, which is why
			// the stream is reset below.
			envelope = (OMElement)wsRequest.getAttribute("soap-envelope");
		}

		InputStream inputStream = request.getInputStream();

		// If we need to validate the request...
		if (dataSource.isValidateRequest()) {
			// Get schema information to validate the SOAP envelope.
			XsdTypeConverter typeConv = getTypeConverter(dataSource);

			// Setup up an input source for the stream reader.
			String encoding = null;
			try {
				encoding = request.getContext().getCharacterEncoding();
			} catch (TransportContextReadException e) {
				// Fall back to the default encoding.
			}
			// An empty encoding is treated as null, the same as when the context cannot be read.
			// Either way, the parser is left to determine the encoding itself.
			if ("".equals(encoding))
				encoding = null;
			// If we have anything from the payload, reset back to the beginning
			if (envelope != null) {
				try { inputStream.reset(); } catch (IOException e) { }
			}
			XMLInputSource inputSource = new XMLInputSource(null, null, null, inputStream, encoding);

			// Use a stream reader to validate (hence the "parse" argument).
			XmlReader reader = new StreamReader(inputSource, typeConv.getSymbolTable(), typeConv.getGrammarPool(), true);
			value.setXmlReader(reader);
		}
		else {
			// If we have anything from the payload, reset back to the beginning
			if (envelope != null) {
				// If the reset fails, reading continues from the stream's current position.
				try { inputStream.reset(); } catch (IOException e) { }
			}

			// Attach our stream to the input value.
			value.setTrAXSource(new StreamSource(inputStream));
		}

		// Make this value durable since it needs to be around for the
		// duration of the request.
		value.makeDurable();

		return value;
	}

	/**
	 * Allows subclasses to perform custom pre-processing of the response.  This method
	 * <strong>must</strong> leave the output stream state the same.  That is, if the
	 * state begins with either a document start (and version) or an element start
	 * event, then the state must also end in the same state (either document start
	 * or element start).  Failure to do so will result in broken SOAP bodies.
	 *
	 * @param di Information about the service being invoked.
	 * @param xmlWriter XML writer to use.
	 * @throws IOException In the event of an unrecoverable error.
	 */
	protected void preProcessResponse(DispatchInfo di, XmlWriter xmlWriter) throws IOException { }

	/**
	 * Allows subclasses to perform custom post-processing of the response.  This method
	 * <strong>must</strong> leave the output stream state the same.  That is, if the
	 * state begins with either a document start (and version) or an element start
	 * event, then the state must also end in the same state (either document start
	 * or element start).  Failure to do so will result in broken SOAP bodies.
	 *
	 * @param di Information about the service being invoked.
	 * @param xmlWriter XML writer to use.
	 * @throws IOException In the event of an unrecoverable error.
	 */
	protected void postProcessResponse(DispatchInfo di, XmlWriter xmlWriter) throws IOException { }

	/**
	 * Allows subclasses to perform custom pre-processing of the request.  This method
	 * may leave the input stream in any state.  However, it should be careful NOT to
	 * leave it in the END_DOCUMENT state since it will appear to the caller as if the
	 * stream were ended (and is also an unpleasant surprise to the request document
	 * decoder).
	 *
	 * @param di Information about the service being invoked.
	 * @param xmlReader XML reader to use.
	 * @throws XmlException In the event of an unrecoverable error.
	 * @throws IOException In the event of an unrecoverable error.
	 */
	protected void preProcessRequest(DispatchInfo di, XmlReader xmlReader) throws IOException, XmlException { }

	/**
	 * This is the main method that causes a Composite Procedure to be executed.
	 */
	@Override
	public void execute() throws IOException {
		VirtualWsdlDataSource dataSource = null;
		XmlReader reader = null;
		Value value = null;
		DispatchInfo dispatchInfo = null;
	
		String reqXmlVersion = null;
		try {
			dispatchInfo = new DispatchInfo(port, implementation, request, tcontext);
			dataSource = (VirtualWsdlDataSource)dispatchInfo.getDataSource();
			value = this.getRequestAsValue(dataSource);
			reader = value.getXmlReader();

			// Remember the XML version of the request so the response (including
			// error responses) can be written with the same version.
			dispatchInfo.setRequestXmlVersion(reader.getVersion());

			// The error handler and response only receive the dispatch info once setup succeeds.
			// Errors above are reported without it.
			errorHandler.setDispatchInfo(dispatchInfo);
			response.setDispatchInfo(dispatchInfo);
		} catch (DispatchException e) {
			// A DispatchException supplies its own status code and fault flag. Any other setup
			// failure becomes a 500 fault.
			errorHandler.sendError(e.getCode(), e.getMessage(), e.isFault());
			return;
		} catch (Exception e) {
			errorHandler.sendError(500, e.getMessage(), e, true);
			return;
		}

		Resource operation = dispatchInfo.getOperation();
		RecordDataType messageType = dispatchInfo.getInputMessageType();

		RepositoryConnection repoConn = operation.getConnection();
		// The input pipeline runs before preProcessRequest and the body decoding. Its steps may
		// copy new content into value, so the reader is fetched again afterwards.
		executeMessagePipeline(repoConn, dispatchInfo.getInputPipeline(), value, dispatchInfo);

		reader = value.getXmlReader();

		// Allow subclasses to perform custom processing on the request.
		try {
			preProcessRequest(dispatchInfo, reader);
		} catch (XmlException e) {
			// Likely a "invalid namespace prefix" or similar.  This is best
			// handled by simply indicating that it is a bad request.
			errorHandler.sendError(400,
					"The request message is not valid." + e.getMessage(), e, true);
			return;
		} catch (IOException e) {
			errorHandler.sendError(400, e.getMessage(), true);
			return;
		}

		// For HTTP-bound operations whose only input part is a string named "input",
		// treat that part as an XML document instead.
		if ((operation.getSubType() == -126 ||
			operation.getSubType() == -116 ||
			operation.getSubType() == -117 ||
			operation.getSubType() == -118) &&
			(messageType.getNumElements() == 1)) {
			if ("input".equals((messageType.getElementName(0))) &&
				DataTypeComparator.equals(XsdDataTypes.STRING_2001, messageType.getElementType(0))) {
				// Clone the data type so the shared one is not modified.
				messageType = (RecordDataType)DataTypeFactory.cloneDataType(messageType);
				messageType.setElementType(0, DataTypeFactory.DATA_TYPE_XML);
			}
		}

		if (dispatchInfo.needsWrapper()) {
			// Before we proceed, peek at the next element.  It should be the element
			// starting the first part we read.
			try {
				// The first message element must be an XmlDataType here. Its schema type becomes
				// the message type, so the decoder reads the parts inside the wrapper.
				XmlDataType wrapperType = (XmlDataType)messageType.getElementType(0);
				// A wrapper whose schema type is itself XML is replaced by an empty wrapper type.
				if(wrapperType.getSchemaDataType() instanceof XmlDataType) {
					RecordDataType emptyType = DataTypeFactory.createTreeDataType(wrapperType.getSchemaDataType().getName());
					emptyType.setNamespace(wrapperType.getSchemaDataType().getNamespace());
					emptyType.setSubType(14);
					messageType = emptyType;
				} else {
					messageType = (RecordDataType)wrapperType.getSchemaDataType();
					boolean hasNonZeroParts = messageType.getNumElements() > 0;
					// Moving to the first child steps the reader inside the wrapper. This is only
					// required when the wrapper declares parts, because an empty wrapper may have
					// no child element.
					if (hasNonZeroParts && !reader.firstChildElement()) {
						errorHandler.sendError(400,
								"No body element.",
								true);
						return;
					}
				}
			} catch (XmlException e) {
				errorHandler.sendError(400,
						"The request message is not valid." + e.getMessage(), e, true);
				return;
			}
		}

		try {
			Value[] args = null;

			// Type 3 runs as a procedure request and type 2 as a select over the resource's path.
			// For any other type no request is created, and req stays null when it is handed to
			// the response.
			if (operation.getType() == 3) {
				ProcedureRequest procReq = (RequestManager.Provider.getInstance().
						createProcedureRequestWithThrottle(tcontext, operation.getPath()));
				if (response instanceof WsapiServletResponse) {
					// The response may be replaced by a deferred wrapper before invocation.
					// Everything after this point, including the setCompositeRequest below, uses
					// the replacement.
					if (WsapiDeferredServletResponse.Filter.accept(procReq)) {
						response = new WsapiDeferredServletResponse((WsapiServletResponse)response);
					}
				}
				req = procReq;
				DocumentLiteralMessageDecoder messageDecoder =
					new DocumentLiteralMessageDecoder(reader, messageType);
				args = messageDecoder.getValues();
				messageDecoder = null;
				// If this is a no-arg procedure, then nothing to do!
				if (args != null && args.length != 0) {
					RecordDataType rdt = procReq.getProcedure().getSignatureDataType().getInputType();
	
					// Decoded parts are copied positionally into values built from the procedure's
					// declared input types, then validated. With two inputs and two parts, part 0
					// goes to input 0 and part 1 to input 1. Three parts would throw.
					Value[] values = rdt.createValueArray();
					if (args.length != values.length)
						throw new IllegalStateException("Argument count of procedure does not match the arguments in the SQL.");
					int j = 0;
					for (Value v : values) {
						v.copyFrom(args[j++]);
						v.validate(true);
						// In case the value comes from the transport, then make it durable.
						if (v.getDataType().getBaseType() == 269) {
							((XmlValue)v).makeDurable();
						}
					}
					args = values;
				}
				// The transport request is linked to the composite request before execution
				// starts.
				request.setCompositeRequest(req);
				procReq.invoke(args);
			} else if (operation.getType() == 2) {
				SqlRequest sqlReq = (RequestManager.Provider.getInstance().
						createSqlRequestWithThrottle(tcontext, "select * from "+operation.getPath().toSqlString()));
				sqlReq.setNullUnauthorizedColumns(true);
				req = sqlReq;
				request.setCompositeRequest(req);
				sqlReq.execute();
			}
			// These checks throw inside the try, so a transaction finished or connection closed
			// during execution is reported as a 500 fault.
			if (tcontext.isFinished()) {
				throw new IllegalStateException("Web service request for path \""+dispatchInfo.getOperationPath()+"\" was terminated by another thread or it internally closed the transaction prematurely.");
			}
			if (tcontext.getRepositoryConnection().isClosed()) {
				throw new IllegalStateException("Web service request for path \""+dispatchInfo.getOperationPath()+"\" was terminated by another thread or it internally closed the repository connection prematurely.");
			}
		} catch (Throwable t) {
			// On any failure, a transaction in mode 1 is moved to mode 2. The encoder failure path
			// in writeResponse does the same.
			if (tcontext.getMode() == 1) {
				tcontext.setMode(2);
			}
			if (logger.isDebug()) {
				logger.debug("Execution failed.", t);
			}
			// Authorization failures are sent as 401 with the fault flag false and no throwable.
			// Everything else is sent as a 500 fault.
			if (t instanceof RepositoryAuthException)
				errorHandler.sendError(401, t.getMessage(), false);
			else
				errorHandler.sendError(500, t.getMessage(), t, true);
			// Early returns skip the finally at the end of this method, so the thread-local is
			// cleared here as well.
			Logger.clearRequestTL();
			return;
		}

		response.setCompositeRequest(req);

		try {
			// Set the data to output as XML
			response.getContext().setContentType("text/xml;charset=utf-8");

			if (logger.isDebug()) {
				String clientHostName = (String) request.getContext().getHeader("Via", String.class);
				if (clientHostName == null)
					clientHostName = (String) request.getContext().getHeader("Host", String.class);
				else
					clientHostName = clientHostName.substring(clientHostName.indexOf(" ") + 1, clientHostName.length());

				logger.debug("Writing response to " + clientHostName);
			}
		} catch (Throwable t) {
			// Ignored; the content type and debug output are optional.
		}

		// If we have any output pipeline steps, then we want to first collect up the response, then run through
		// the pipeline, and then send the data back to the requesting process.  Otherwise, write directly to
		// the output stream.
		try {
			// With output steps, the whole response is buffered in memory. value is reused to hold
			// it, and its request content is replaced.
			if (dispatchInfo.getOutputPipeline().length > 0) {
				StringWriter sw = new StringWriter();
				writeResponse(dataSource, sw, dispatchInfo);
				value.setTrAXSource(new StreamSource(new StringReader(sw.toString())));
				value.makeDurable();
				executeMessagePipeline(operation.getConnection(), dispatchInfo.getOutputPipeline(), value, dispatchInfo);
				response.getWriter().write(value.toString());
			} else {
				writeResponse(dataSource, response.getWriter(), dispatchInfo);
			}
		} finally {
			// Ensure that we always clean up the request thread local
			Logger.clearRequestTL();
		}
	}

	/**
	 * Returns the XML writer to use when writting the SOAP response envelope.  Uses the XML version from the
	 * request (if available, otherwise defaults to XML 1.0), uses UTF-8 encoding, and will use indenting if
	 * requested in the dispatch information.  If the data source validates responses, the writer is wrapped
	 * in a validating writer.
	 */
	private XmlWriter getXmlWriter(VirtualWsdlDataSource dataSource, Writer writer, DispatchInfo dispatchInfo) throws XmlException {
		String xmlVersion = dispatchInfo.getRequestXmlVersion();
		if (xmlVersion == null)
			xmlVersion = "1.0";
		// The BufferedWriter holds output until flush, so writeResponse must reach its flush and
		// close for the body to be complete.
		Object result = new StreamWriter(new BufferedWriter(writer), "utf-8", (dispatchInfo.isPrettyOutput()), xmlVersion);
		if (dataSource.isValidateResponse()) {
			XsdTypeConverter typeConv = null;
			typeConv = getTypeConverter(dataSource);

			// The validating writer is kept in a field so cleanup can detach it from the
			// validator.
			validatingWriter = new ValidatingWriter((XmlWriter)result,
					typeConv.getSymbolTable(), typeConv.getGrammarPool());

			result = validatingWriter;
		}
		return (XmlWriter)result;
	}

	/**
	 * Writes the response to the given writer.
	 * @param dataSource data source of the service
	 * @param writer target of the response
	 * @param dispatchInfo information about the service being invoked
	 */
	private void writeResponse(VirtualWsdlDataSource dataSource, Writer writer, DispatchInfo dispatchInfo) throws IOException {
		XmlWriter xmlWriter = null;
		try {
			xmlWriter = getXmlWriter(dataSource, writer, dispatchInfo);
		} catch (XmlException e) {
			// Each failure in this method reports through the error handler and returns without
			// flushing or closing the writer.
			errorHandler.sendError(500, e.getMessage(), e, true);
			return;
		}

		// preProcessResponse runs before the wrapper start and postProcessResponse after the
		// wrapper end. Both therefore see the writer at the same nesting level.
		preProcessResponse(dispatchInfo, xmlWriter);

		if (dispatchInfo.needsWrapper()) {
			try {
				// Provide a wrapper needed for publishing the service.
				xmlWriter.writeStartElement(
						dispatchInfo.getInputPartSchemaType().getName() + "Response",
						dispatchInfo.getInputPartSchemaType().getNamespace()
						);
			} catch (XmlException e) {
				e.printStackTrace();
				errorHandler.sendError(500, e.getMessage(), e, true);
				return;
			}
		}

		DocumentLiteralMessageEncoder encoder = new DocumentLiteralMessageEncoder(request, req,
				dispatchInfo.getInputPartSchemaType(), dispatchInfo.isWsOperation(), xmlWriter);
		try {
			encoder.encode();
		} catch (Throwable t) {
			if (tcontext.getMode() == 1) {
				tcontext.setMode(2);
			}
			// Log the throwable with stack trace so we can investigate
			if (logger.isDebug()) {
				logger.debug("Error encoding response message.", t);
			}
			errorHandler.sendError(500, t.getMessage(), t, true);
			return;
		}

		if (dispatchInfo.needsWrapper()) {
			try {
				// End the wrapper.
				xmlWriter.writeEndElement(
						dispatchInfo.getInputPartSchemaType().getName() + "Response",
						dispatchInfo.getInputPartSchemaType().getNamespace()
						);
			} catch (XmlException e) {
				e.printStackTrace();
				errorHandler.sendError(500, e.getMessage(), e, true);
				return;
			}
		}

		postProcessResponse(dispatchInfo, xmlWriter);

		try {
			xmlWriter.flush();
			xmlWriter.close();
		} catch (XmlException e) {
			errorHandler.sendError(500, e.getMessage(), e, true);
			return;
		}
	}

	@Override
	public void cleanup() throws IOException {
		super.cleanup();
		// The composite request is detached from the response before req is closed, and this
		// happens only if req is still open.
		if (req != null && !req.isClosed()) {
			try {
				response.setCompositeRequest(null);
				req.close(Request.REQUEST_STATUS_SUCCESS);
			} catch (Throwable e) {
				logger.log("Error closing request.", e);
			}
		}
		if (validatingWriter != null) {
			try {
				// Detach from the validator.
				validatingWriter.detach();
			} catch (Throwable e) {
				logger.debug("Ignoring exception while detaching from validator.", e);
			}
		}
	}

	XsdTypeConverter getTypeConverter(VirtualWsdlDataSource dataSource) throws XmlException {
		Integer key = new Integer(dataSource.getId());
		XsdTypeConverter typeConv = null;

		typeConv = typeConvMap.get(key);
		if (typeConv != null)
			return typeConv;

		XmlEntityResolver er = new XmlEntityResolver();
		// Ensure that the "xml" schema is available for use.
		typeConv = new XsdTypeConverter();

		try {
			// The base XML, SOAP, WSDL and signature schemas are loaded before the WSDL's own
			// schemas so that those schemas can refer to them.
			typeConv.loadSchema(null, new InputSource(er.resolveEntityByNamespace("http://www.w3.org/XML/1998/namespace")), er);
			// Add the WSDL schemas.
			typeConv.loadSchema(null, new InputSource(er.resolveEntityByNamespace("http://schemas.xmlsoap.org/soap/envelope/")), er);
			typeConv.loadSchema(null, new InputSource(er.resolveEntityByNamespace("http://schemas.xmlsoap.org/soap/encoding/")), er);
			typeConv.loadSchema(null, new InputSource(er.resolveEntityByNamespace("http://schemas.xmlsoap.org/wsdl/")), er);
			typeConv.loadSchema(null, new InputSource(er.resolveEntityByNamespace("http://schemas.xmlsoap.org/ws/2002/04/secext")), er);
			typeConv.loadSchema(null, new InputSource(er.resolveEntityByNamespace("http://www.w3.org/2000/09/xmldsig#")), er);
		} catch (IOException e) {
			throw new XmlException(e);
		}

		WsdlDefinitions defs = null;
		DefinitionSet defset = (DefinitionSet)dataSource.getMetadata().getChild("Definitions", (short) 10);
		WsdlReader reader = WsdlReaderFactory.newInstance();
		defs = reader.parseDefinitions(defset.getExternalUrl(), defset.getText());

		Map<String, String> schemaMap = new HashMap<String, String>();
		List typesList = defs.getAllTypes();
		// First pass: every inline schema without text is serialized and registered with the
		// resolver under its target namespace. This must be finished for all schemas before any
		// load in the second pass, so that schemas importing each other resolve.
		for (Iterator it = typesList.iterator(); it.hasNext();) {
			WsdlTypes wsdlTypes = (WsdlTypes) it.next();
			List schemas = wsdlTypes.getSchemas();
			for (Iterator it2 = schemas.iterator(); it2.hasNext();) {
				XsSchema xsSchema = (XsSchema) it2.next();
				// If the schema doesn't have text set then set it here
				if(xsSchema.getXsText() == null) {
					XsWriter xsWriter = XsWriterFactory.newInstance();
					String schemaText = xsWriter.writeSchema(xsSchema);
					xsSchema.setXsText(schemaText.getBytes(Charset.forName("UTF-8")));
					xsSchema.setXsTextCharset("UTF-8");
					er.registerNamespace(xsSchema.getTargetNamespace(), new StringReaderFactory(schemaText));
					schemaMap.put(xsSchema.getTargetNamespace(), schemaText);
				}
			}
		}

		// Second pass: every schema that has text is loaded. If its charset is not supported, only
		// that schema is logged and skipped.
		for (Iterator it = typesList.iterator(); it.hasNext();) {
			WsdlTypes wsdlTypes = (WsdlTypes) it.next();
			List schemas = wsdlTypes.getSchemas();
			for (Iterator it2 = schemas.iterator(); it2.hasNext();) {
				XsSchema xsSchema = (XsSchema) it2.next();
				if(xsSchema.getXsText() != null) {
					String schemaText = null;
					String charset = xsSchema.getXsTextCharset();
					if(charset != null) {
						try {
							schemaText = new String(xsSchema.getXsText(), xsSchema.getXsTextCharset());
						} catch (UnsupportedEncodingException e) {
							logger.log("Error reading schema", e);
							continue;
						}
					} else {
						schemaText = new String(xsSchema.getXsText());
					}
					typeConv.loadSchema(xsSchema.getLocationURL(), new InputSource(new StringReader(schemaText)), er);
				}
			}
		}

		// The converter is cached only after every schema has loaded. An exception leaves no
		// entry, so the next call tries again.
		typeConvMap.put(key, typeConv);

		return typeConv;
	}

	protected void executeMessagePipeline(RepositoryConnection repoConn,
			WSPipelineStep[] pipeline, Value messageValue, DispatchInfo dispatchInfo) {
		// Steps run in array order. When a step's first parameter has direction 2, its output
		// replaces the message content, and that becomes the input of the next step. Steps without
		// a procedure path are skipped.
		for (WSPipelineStep step : pipeline) {
			if (step.procedurePath == null) {
				if (logger.isDebug()) {
					logger.debug("Skipping pipeline step: no path");
				}
				continue;
			}

			if (logger.isDebug()) {
				logger.debug("Executing pipeline step: " + step.procedurePath);
				for (String v : step.parameterValues) {
					logger.debug("    param: [" + v + "]");
				}
			}

			Path procPath = new Path(step.procedurePath);
			// This local shadows the transport request field for the rest of the loop body.
			ProcedureRequest request = (RequestManager.Provider.getInstance().
					createProcedureRequest(null, tcontext, procPath));
			try {
				Procedure proc = request.getProcedure();
				Value[] values = convertPipelineParamsToValues(
						proc, messageValue, step.parameterValues, dispatchInfo);
				request.invoke(values);
				// The message is only replaced when the first parameter has direction 2 and the
				// step returns a non-null output. Otherwise the message passes through unchanged.
				if (proc.getParameter(0).getDirection() == 2) {
					Value outValue = request.getOutputValues()[0];
					// We don't allow pipeline steps to change an input to a null value.
					if (outValue != null && !outValue.isNull()) {
						// copying value to the _input_ since we are using output values
						// of each pipeline step as inputs for other pipeline steps.
						messageValue.copyFrom(outValue);
					}
				}
				// Normal completion closes the request with 6. If anything throws before this
				// line, the finally closes it with 7 instead.
				request.close(Request.REQUEST_STATUS_SUCCESS);
			} finally {
				if (!request.isClosed()) {
					request.close(Request.REQUEST_STATUS_FAILED);
				}
			}
		}
	}

	public Value[] convertPipelineParamsToValues(
			Procedure pipelineProc, Value messageValue, String[] args, DispatchInfo dispatchInfo) throws WsapiException {
		if (args == null) {
			args = new String[0];
		}

		RecordDataType rdt = pipelineProc.getSignatureDataType().getInputType();

		Value[] values = rdt.createValueArray();
		// The procedure must declare exactly one more input than there are string arguments,
		// because input 0 receives the message. For example, arguments {"a", "b"} require three
		// inputs.
		if (values.length != (args.length + 1))
			throw new WsapiException(1900002,
					new Object[] { pipelineProc.getPath(), values.length, args.length+1 });

		// Input 0 becomes the message value object itself, replacing the value created for that
		// slot.
		values[0] = messageValue;

		// i walks the string arguments and j walks the inputs, one position ahead.
		for (int i=0, j=1; i < args.length; i++, j++) {
			// Attribute lists and arrays are decoded from their string form;
			// scalar parameters are set directly.
			if (values[j].getBaseType() == 4100) {
				ExecuteApi.decodeArray(args[i], (ArrayValue)values[j]);
			} else if (values[j].getBaseType() == 4098) {
				ExecuteApi.decodeArray(args[i], (ArrayValue)values[j]);
			} else {
				// Otherwise, handle by property type
				values[j].setString(args[i]);
				values[j].validate(true);
			}
		}

		String pathString = pipelineProc.getPath().toString();
		// Special handling for these specific procedures.
		if (pathString.equals("/lib/services/EncryptElement") ||
				pathString.equals("/lib/services/DecryptElement") ||
				pathString.equals("/lib/services/ProcessSecurityHeader") ||
				pathString.equals("/lib/services/SignElement")) {

			Map keyStoreMap = dispatchInfo.getKeystoreMap();
			if (keyStoreMap != null) {

				// This loop runs after the string arguments are applied, so keystore entries
				// overwrite any argument whose input has one of these names.
				for (int i=0; i < values.length; i++) {
					if ("keyStore".equals(rdt.getElementName(i))) {
						values[i].setByteArray((byte[]) keyStoreMap.get("data"));
					} else if ("keyStoreType".equals(rdt.getElementName(i))) {
						values[i].setString((String) keyStoreMap.get("type"));
					} else if ("keyStorePassword".equals(rdt.getElementName(i))) {
						String password = (String) keyStoreMap.get("password");
						// The stored password is kept encrypted and is decrypted only here. A
						// missing password is passed through as null.
						if (password != null)
							password = EncryptedString.createFromEncryptedText(password).getClearText();
						values[i].setString(password);
					}
				}
			}
		}

		return values;
	}
}
