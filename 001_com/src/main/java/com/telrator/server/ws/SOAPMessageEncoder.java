/*
 * Builds the SOAP response for a procedure or table request as a streamed Source. encode records
 * the port binding and picks the procedure or table path. Each path connects a PipedOutputStream
 * to a PipedInputStream, wraps the output end in a UTF-8 StreamWriter, and hands a runnable
 * carrying the caller's security context to the thread pool, returning the input end at once. The
 * runnable writes Envelope, then for procedures an optional Header and either a fault or the
 * normal Body, closes the envelope and closes the request. soapVersion supplies the namespace of
 * every envelope element, and portBinding decides MTOM for LOB outputs.
 */
package com.telrator.server.ws;

import com.telrator.common.services.security.IdentityService;
import com.telrator.common.services.security.SecurityContext;
import com.telrator.common.thread.CompositeRunnable;
import com.telrator.common.thread.ThreadPool;
import com.telrator.common.ws.binding.WSDataBinding;
import com.telrator.common.ws.binding.WSParameterDirection;
import com.telrator.common.ws.binding.WSParameterStyle;
import com.telrator.common.ws.binding.WSProcedureBinding;
import com.telrator.common.ws.binding.WSTableBinding;
import com.telrator.common.ws.binding.soap.SOAPBindingLocation;
import com.telrator.common.ws.binding.soap.SOAPMessageBinding;
import com.telrator.common.ws.binding.soap.SOAPOperationBinding;
import com.telrator.common.ws.binding.soap.SOAPParameterBinding;
import com.telrator.common.ws.binding.soap.SOAPPortBinding;
import com.telrator.common.ws.binding.soap.SOAPProcedureBinding;
import com.telrator.common.ws.binding.soap.SOAPTableBinding;
import com.telrator.common.ws.binding.soap.SOAPWrapper;
import com.telrator.data.RecordDataType;
import com.telrator.data.TableCursor;
import com.telrator.data.Value;
import com.telrator.server.repository.Procedure;
import com.telrator.server.request.ProcedureRequest;
import com.telrator.server.request.Request;
import com.telrator.server.request.SqlRequest;
import com.telrator.server.request.TransactionContext;
import com.telrator.server.ws.mtom.MTOMCoder;
import com.telrator.xml.XmlException;
import com.telrator.xml.XmlWriter;
import com.telrator.xml.stream.StreamWriter;
import com.sun.xml.ws.api.SOAPVersion;

import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.List;

import javax.xml.namespace.QName;
import javax.xml.soap.SOAPException;
import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamSource;
import javax.xml.ws.handler.MessageContext;

public abstract class SOAPMessageEncoder extends AbstractMessageEncoder<Source,SOAPPortBinding,SOAPOperationBinding>
		implements WSMessageEncoder<Source, SOAPPortBinding,SOAPOperationBinding>  {

	/**
	 * Set by encode and read by writeLobParameterTo to decide on MTOM, so encode must run before
	 * any LOB output is written.
	 */
	private SOAPPortBinding portBinding;
	/**
	 * Its nsUri qualifies every Envelope, Header and Body element written here.
	 */
	protected SOAPVersion soapVersion;

	/**
	 * Encodes data from outputs into a SOAP body.
	 * @param portBinding the port binding to the service
	 * @param operationBinding the operation binding for the service
	 * @param request the request holding the outputs
	 * @return the SOAP response source
	 */
	@Override
	public Source encode(SOAPPortBinding portBinding, 
			             SOAPOperationBinding operationBinding,
			             Request request) {

		this.portBinding = portBinding;

        // Build the SOAP message body.
        Source source = null;
        // Procedure bindings are matched by the WS interface but cast to the SOAP class; a binding
        // of neither kind yields a null source.
        if (operationBinding instanceof WSProcedureBinding) {
            source = encodeProcedureOutputs((SOAPProcedureBinding)operationBinding, (ProcedureRequest)request);
        } else if (operationBinding instanceof WSTableBinding) {
            source = encodeTableOutputs((SOAPTableBinding)operationBinding, (SqlRequest)request);
        }
        return source;
	}
	
	// Builds response for a procedure operation.
	protected Source encodeProcedureOutputs(SOAPProcedureBinding procedureBinding, ProcedureRequest request) {
	    PipedInputStream is = null;
		try {
			Procedure procedure = request.getProcedure();
			Value[] outputs = request.getOutputValues();
	        PipedOutputStream ps = new PipedOutputStream();
	        is = new PipedInputStream(ps, OUTPUT_BUF_SIZE.get());
	        XmlWriter xmlWriter = new StreamWriter(ps, "UTF-8", false);

	        // The current security context is captured here, on the calling thread, and handed to
	        // the job.
	        IdentityService is2 = IdentityService.Provider.getInstance();
	        SecurityContext context = is2.getCurrentContext();
	        CompositeRunnable job = new WriteProcSoapResponseRunnable(context, xmlWriter, procedure, outputs, msgContext, procedureBinding, request);
        	// java.io pipes expect writer and reader on different threads, so writing is left to
        	// the pool job while the caller reads the returned StreamSource.
        	ThreadPool.getInstance().runJob(job);

	    	// Returned before any XML is written; failures during writing show up in the stream
	    	// content, not as exceptions from this method.
	    	return new StreamSource(is);
		} catch (Exception e) {
			// Only setup failures, such as creating the pipe or the writer, reach this wrap.
			throw new RuntimeException(e);
		}
	}


	// Builds a SOAP response for a table operation.
	protected Source encodeTableOutputs(SOAPTableBinding tableBinding, SqlRequest request) {
	    PipedInputStream is = null;
		try {
	        PipedOutputStream os = new PipedOutputStream();
	        is = new PipedInputStream(os, OUTPUT_BUF_SIZE.get());
	        XmlWriter xmlWriter = new StreamWriter(os, "UTF-8", false);

	        IdentityService is2 = IdentityService.Provider.getInstance();
	        SecurityContext context = is2.getCurrentContext();
	        CompositeRunnable job = new WriteTableSoapResponseRunnable(context, xmlWriter, tableBinding, request);
	        ThreadPool.getInstance().runJob(job);

	    	return new StreamSource(is);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	
	/**
	 * Opens Envelope and leaves it open; each runnable writes the closing tag after the body.
	 */
	private void writeEnvelope(XmlWriter xmlWriter) throws XmlException {
		xmlWriter.writeXmlDeclaration();
		xmlWriter.writeStartDocument();
		xmlWriter.writeStartElement("Envelope", soapVersion.nsUri);
	}
	
	private void writeProcedureHeader(XmlWriter xmlWriter, Procedure procedure, Value[] outputs, MessageContext mCtxt,
									  SOAPProcedureBinding procedureBinding) throws XmlException, SOAPException {

		RecordDataType outputType = procedure.getSignatureDataType().getOutputType();
		List<SOAPParameterBinding> headerBindings      = procedureBinding.getParameterBindings(SOAPBindingLocation.HEADER, outputType, WSParameterDirection.OUTPUT);
		List<SOAPParameterBinding> headerFaultBindings = procedureBinding.getParameterBindings(SOAPBindingLocation.HEADERFAULT, outputType, WSParameterDirection.OUTPUT);

		// No Header element at all is written when neither header nor headerfault outputs are
		// bound.
		if (headerBindings.size() == 0 && headerFaultBindings.size() == 0) {
			return;
		}
			
		xmlWriter.writeStartElement("Header", soapVersion.nsUri);

		// Header outputs are written before headerfault outputs; each binding's name is mapped to
		// its index in the output record to pick the value.
		for (SOAPParameterBinding parameterBinding : headerBindings) {
		        int index = outputType.getElementIndex(parameterBinding.getName());
		        writeParameterTo(xmlWriter, procedure, outputs[index], parameterBinding);
		 }

		for (SOAPParameterBinding parameterBinding : headerFaultBindings) {
		        int index = outputType.getElementIndex(parameterBinding.getName());
		        writeParameterTo(xmlWriter, procedure, outputs[index], parameterBinding);
		 }

		xmlWriter.writeEndElement("Header", soapVersion.nsUri);
	}
	
	 private void writeTablePayloadTo(XmlWriter xmlWriter, SqlRequest request,
			SOAPTableBinding binding) throws XmlException, SOAPException {
	
		xmlWriter.writeStartElement("Body", soapVersion.nsUri);
	
		SOAPMessageBinding responseBinding = binding.getOutputBinding();
		if (responseBinding.getParameterStyle() == WSParameterStyle.WRAPPED) {
			QName elementName = responseBinding.getWrapper().getElementName();
			xmlWriter.writeStartElement(elementName.getLocalPart(), elementName.getNamespaceURI());
		}
	
		// A table operation exposes one output binding, looked up by the fixed name output, whose
		// element holds the whole result cursor.
		SOAPParameterBinding paramBinding = binding.getParameterBinding("output", WSParameterDirection.OUTPUT);
		writeCursorTo(xmlWriter, request.getResultCursor(), paramBinding.getElementName(), paramBinding);
	
		if (responseBinding.getParameterStyle() == WSParameterStyle.WRAPPED) {
			QName elementName = responseBinding.getWrapper().getElementName();
			xmlWriter.writeEndElement(elementName.getLocalPart(), elementName.getNamespaceURI());
		}
	
		xmlWriter.writeEndElement("Body", soapVersion.nsUri);
	}

	@Override
	protected void writeCursorTo(XmlWriter xmlWriter, TableCursor tableCursor, QName elementName, WSDataBinding parameterBinding) throws XmlException {
		// Narrows the generic binding to the SOAP one so that its cursor binding is passed on to
		// the overload that takes it.
		writeCursorTo(xmlWriter, tableCursor, elementName, ((SOAPParameterBinding) parameterBinding).getCursorBinding());
	}


	@Override
	 protected void writeLobParameterTo(XmlWriter xmlWriter, WSDataBinding parameterBinding, QName elementName, Value output) 
			 throws XmlException {
	
		 // With MTOM off the LOB is written inline by the superclass; with MTOM on MTOMCoder
		 // writes it using the binding's MIME content type and the message context.
		 if (! portBinding.isEnableMTOM() ) {
			 // Just call superclass to handle as if not MIME.
			 super.writeLobParameterTo(xmlWriter, parameterBinding, elementName, output);
		 }
		 else {
			 SOAPParameterBinding paramBinding = (SOAPParameterBinding) parameterBinding;
			 MTOMCoder mtomCoder = new MTOMCoder();
			 mtomCoder.encode(elementName, output, xmlWriter, msgContext, paramBinding.getMimeContentType());
		 }
	 }

	private boolean writeFaultPayloadTo(XmlWriter xmlWriter, Procedure procedure, Value[] outputs, MessageContext mCtxt,
		SOAPProcedureBinding procedureBinding) throws XmlException, SOAPException {

		RecordDataType outputType = procedure.getSignatureDataType().getOutputType();
		List<SOAPParameterBinding> fault = procedureBinding.getParameterBindings(SOAPBindingLocation.FAULT, outputType, WSParameterDirection.OUTPUT);
	
		// Only the first fault binding whose output is non-null is written, alone inside Body;
		// returning true makes the runnable skip the normal body. Example: fault bindings A and B
		// with A null and B set give a Body holding only B; no fault bindings, or all null, return
		// false and write nothing.
		for (SOAPParameterBinding paramBinding : fault) {
			int index = outputType.getElementIndex(paramBinding.getName());
			if (!outputs[index].isNull()) {
				xmlWriter.writeStartElement("Body", soapVersion.nsUri);
				writeParameterTo(xmlWriter, procedure, outputs[index], paramBinding);
				xmlWriter.writeEndElement("Body", soapVersion.nsUri);
				return true;
			}
		}
		return false;
	}

	private void writeProcedurePayloadTo(XmlWriter xmlWriter, Procedure procedure, Value[] outputs, MessageContext mCtxt,
			SOAPProcedureBinding procedureBinding) throws XmlException, SOAPException {

		xmlWriter.writeStartElement("Body", soapVersion.nsUri);

		SOAPMessageBinding outputBinding = procedureBinding.getOutputBinding();
		RecordDataType outputType = procedure.getSignatureDataType().getOutputType();

		SOAPWrapper wrapper = null;
		// The same style test guards the closing tag below, keeping the wrapper's start and end
		// tags paired.
		if (WSParameterStyle.WRAPPED.equals(outputBinding.getParameterStyle())) {
			wrapper = outputBinding.getWrapper();
			xmlWriter.writeStartElement(wrapper.getElementName().getLocalPart(), wrapper.getElementName().getNamespaceURI());
		}

		// Body outputs are written in the order getParameterBindings returns them, each matched to
		// its output slot by name.
		for (SOAPParameterBinding paramBinding : procedureBinding.getParameterBindings(SOAPBindingLocation.BODY, outputType, WSParameterDirection.OUTPUT)) {
			int index = outputType.getElementIndex(paramBinding.getName());
			writeParameterTo(xmlWriter, procedure, outputs[index], paramBinding);
		}

		if (WSParameterStyle.WRAPPED.equals(outputBinding.getParameterStyle())) {
			xmlWriter.writeEndElement(wrapper.getElementName().getLocalPart(), wrapper.getElementName().getNamespaceURI());
		}

		xmlWriter.writeEndElement("Body", soapVersion.nsUri);
	}	

	// Text written to the response when building it fails.
	private static String errorText(Throwable e) {
		// Falls back to the class name when there is no message, so a NullPointerException without
		// a message yields java.lang.NullPointerException.
		String message = e.getMessage();
		return (message != null) ? message : e.getClass().getName();
	}

    // Builds a SOAP response for a procedure operation.
    private class WriteProcSoapResponseRunnable extends CompositeRunnable {

    	private XmlWriter xmlWriter;
    	private SOAPProcedureBinding procBinding;
    	private ProcedureRequest request;
    	private Procedure proc;
    	private Value[] outputs;
    	private MessageContext mCtxt;
    	/**
    	 * Captured at construction, because request is set to null after a successful close and
    	 * can no longer be asked for it.
    	 */
    	private TransactionContext tcontext;

    	public WriteProcSoapResponseRunnable(SecurityContext context, XmlWriter writer, Procedure proc, Value[] outputs, 
    			                             MessageContext mCtxt, SOAPProcedureBinding procBinding, ProcedureRequest request) {
    		super("Web Service procedure SOAP Response Thread", context);
    		this.xmlWriter = writer;
    		this.procBinding = procBinding;
    		this.request = request;
    		this.proc = proc;
    		this.outputs = outputs;
    		this.mCtxt = mCtxt;
    		this.tcontext = request.getTransactionContext();
    	}

		@Override
    	public void run() {
    		try {
				writeEnvelope(xmlWriter);
				writeProcedureHeader(xmlWriter, proc, outputs, msgContext, procBinding);
				// The normal body is written only when no fault output was written.
				if (false == writeFaultPayloadTo(xmlWriter, proc, outputs, msgContext, procBinding) ) {
					writeProcedurePayloadTo(xmlWriter, proc, outputs, msgContext, procBinding);
				}
				xmlWriter.writeEndElement("Envelope", soapVersion.nsUri);
				// Clearing request after a successful close makes the finally block pass null to
				// closeWriter; after a failure it passes the still-open request.
				request.close(Request.REQUEST_STATUS_SUCCESS);
				request = null;

    		} catch (Throwable e) {
    			// A failure switches an auto-commit transaction to auto-rollback mode; any other
    			// mode is left as it is.
    			if (tcontext!= null && tcontext.getMode() == TransactionContext.TXN_MODE_AUTO_COMMIT)
    				tcontext.setMode(TransactionContext.TXN_MODE_AUTO_ROLLBACK);
    			try {
    				// The error text is appended as character data wherever writing stopped, so
    				// the reader receives it inside the partial XML; a failure while writing it is
    				// dropped.
    				xmlWriter.writeCharacters(errorText(e));
    			} catch (Throwable e1) {
    				// ignore
    			}
    		}
    		finally {
    			try {
    				// Runs after both success and failure; an XmlException while closing is not
    				// propagated.
    				closeWriter(xmlWriter, request);
    			} catch (XmlException e) {
    				// ignore
    			}
    		}
    	}
    }

    // Builds a SOAP response for a table operation.
    private class WriteTableSoapResponseRunnable extends CompositeRunnable {

    	private XmlWriter xmlWriter;
    	private SOAPTableBinding tableBinding;
    	private SqlRequest request;
    	private TransactionContext tcontext;

    	public WriteTableSoapResponseRunnable(SecurityContext context, XmlWriter writer, SOAPTableBinding tableBinding, SqlRequest request) {
    		super("WS SOAP Response Thread", context);
    		this.xmlWriter = writer;
    		this.tableBinding = tableBinding;
    		this.request = request;
    		this.tcontext = request.getTransactionContext();
    	}

		@Override
    	public void run() {
    		// Same sequence as the procedure runnable but with no Header and no fault check:
    		// Envelope, the table Body, closing the envelope, then closing the request.
    		try {
    				writeEnvelope(xmlWriter);
    				writeTablePayloadTo(xmlWriter, request, tableBinding);
    				xmlWriter.writeEndElement("Envelope", soapVersion.nsUri);
    				request.close(Request.REQUEST_STATUS_SUCCESS);
    				request = null;

    		} catch (Throwable e ) {
    			// Failure handling mirrors the procedure runnable: auto-commit becomes
    			// auto-rollback and the error text goes into the stream.
    			if (tcontext!= null && tcontext.getMode() == TransactionContext.TXN_MODE_AUTO_COMMIT)
    				tcontext.setMode(TransactionContext.TXN_MODE_AUTO_ROLLBACK);
    			try {
    				xmlWriter.writeCharacters(errorText(e));
    			} catch (Throwable e1) {
    				// ignore
    			}
    		}
    		finally {
    			try {
    				closeWriter(xmlWriter, request);
    			} catch (XmlException e) {
    				// ignore
    			}
    		}
    	}
    }
}
