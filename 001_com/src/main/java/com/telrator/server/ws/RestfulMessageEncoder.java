package com.telrator.server.ws;

import com.telrator.common.logging.Logger;
import com.telrator.common.services.security.IdentityService;
import com.telrator.common.services.security.SecurityContext;
import com.telrator.common.thread.CompositeRunnable;
import com.telrator.common.thread.ThreadPool;
import com.telrator.common.ws.WSException;
import com.telrator.common.ws.WSRuntimeException;
import com.telrator.common.ws.binding.WSDataBinding;
import com.telrator.common.ws.binding.WSParameterDirection;
import com.telrator.common.ws.binding.WSParameterStyle;
import com.telrator.common.ws.binding.WSProcedureBinding;
import com.telrator.common.ws.binding.WSTableBinding;
import com.telrator.common.ws.binding.rest.HTTPMethod;
import com.telrator.common.ws.binding.rest.RestfulMessageBinding;
import com.telrator.common.ws.binding.rest.RestfulOperationBinding;
import com.telrator.common.ws.binding.rest.RestfulParameterBinding;
import com.telrator.common.ws.binding.rest.RestfulPortBinding;
import com.telrator.common.ws.binding.rest.RestfulProcedureBinding;
import com.telrator.common.ws.binding.rest.RestfulTableBinding;
import com.telrator.common.ws.binding.rest.RestfulWrapper;
import com.telrator.data.RecordDataType;
import com.telrator.data.TableCursor;
import com.telrator.data.Value;
import com.telrator.server.repository.Procedure;
import com.telrator.server.request.ProcedureRequest;
import com.telrator.server.request.Request;
import com.telrator.server.request.SqlRequest;
import com.telrator.server.request.TransactionContext;
import com.telrator.xml.XmlException;
import com.telrator.xml.XmlWriter;
import com.telrator.xml.stream.StreamWriter;

import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.Stack;

import javax.xml.namespace.QName;
import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamSource;
import javax.xml.ws.handler.MessageContext;

public class RestfulMessageEncoder
    extends AbstractMessageEncoder<Source, RestfulPortBinding, RestfulOperationBinding>
    implements WSMessageEncoder<Source, RestfulPortBinding, RestfulOperationBinding>
{
    private static Logger logger = Logger.getLogger(RestfulMessageEncoder.class);

    /**
     * Constructor for the encoder
     */
    public RestfulMessageEncoder() {
        // Errors from the calling thread and from background writer jobs are collected here
        // instead of being thrown.
        exceptions     = new Stack<Throwable>();
    }

    /**
     * Writes the cursor in XML using the cursor binding of the given RESTful parameter binding.
     * 
     * @param xmlWriter - writer for producing cursor in XML format
     * @param tableCursor - cursor that represents executed SQL request
     * @param elementName - qualified name of the element representing cursor root in XML
     * @param parameterBinding - RESTful parameter binding providing the cursor binding
     * @throws XmlException - thrown if an exception occurred while writing cursor in XML
     */
    @Override
    protected void writeCursorTo(XmlWriter xmlWriter, TableCursor tableCursor, QName elementName, WSDataBinding parameterBinding) throws XmlException {
        // Precondition: the binding must be a RestfulParameterBinding, otherwise the cast throws
        // ClassCastException.
        writeCursorTo(xmlWriter, tableCursor, elementName, ((RestfulParameterBinding)parameterBinding).getCursorBinding());
    }

    /**
     * Encode the cursor resulted from the executed original request into the XML presentation according to the port
     * and resource binding supplied.
     *  
     */
    @Override
    public Source encode(RestfulPortBinding portBinding, RestfulOperationBinding resourceBinding, Request request) {
        Source source = null;
        if (resourceBinding instanceof WSProcedureBinding) {
            // A binding that is both a procedure and a table binding is encoded as a procedure.
            // Any other binding yields null.
            source = encodeProcedureOutputs((RestfulProcedureBinding)resourceBinding, (ProcedureRequest)request);
        } else if (resourceBinding instanceof WSTableBinding) {
            source = encodeTableOutputs((RestfulTableBinding)resourceBinding, (SqlRequest)request);
        }
        return source;
    }
    
    /**
     * Returns a source reading the table response, which is written through a pipe by a background job.
     *  
     */
    protected Source encodeTableOutputs(RestfulTableBinding tableBinding, SqlRequest request) {
        if (logger.isDebug()) {
            logger.debug("Encoding table outputs.");
        }
        PipedOutputStream ps = null;
        PipedInputStream is  = null;
        Source source        = null;

        // The document is produced on a pool thread while the caller reads the returned source.
        // Writing and reading a pipe from one thread can block for good once the pipe buffer
        // fills.
        try {
            ps          = new PipedOutputStream();
            is = new PipedInputStream(ps, OUTPUT_BUF_SIZE.get());
            StreamWriter xmlWriter = new StreamWriter(ps, "UTF-8", false);

            // create the runnable which will write the response
            SecurityContext context = IdentityService.Provider.getInstance().getCurrentContext();
            CompositeRunnable job = new WriteTableRestfulResponseRunnable(context, xmlWriter, tableBinding, request);

            ThreadPool.getInstance().runJob(job);

        } catch (Exception e) {
            logger.log("Failed to handling table output message.", e);
            pushThrowable(new WSRuntimeException(e, 1900222, tableBinding.getResourceName()));
        }

        // The source is built while the job may still be writing; reads block until data arrives
        // or the pipe closes.
        source = new StreamSource(is);

        return source; 
    }

    /**
     * Returns a source reading the procedure response, which is written through a pipe by a background job.
     *  
     */
    protected Source encodeProcedureOutputs(RestfulProcedureBinding procedureBinding, ProcedureRequest request) {
        if (logger.isDebug()) {
            logger.debug("Encoding procedure outputs.");
        }
        PipedOutputStream ps = null;
        PipedInputStream is  = null;

        Source source = null;

        try {
            Procedure procedure = request.getProcedure();

            /*
             * Get the output values of the call.
             */
            Value[] outputs = request.getOutputValues();
            ps          = new PipedOutputStream();
            is = new PipedInputStream(ps, OUTPUT_BUF_SIZE.get());
            StreamWriter xmlWriter = new StreamWriter(ps, "UTF-8", false);

            /*
             * Get the output signature type.
             */
            RecordDataType outputMessageType = procedure.getSignatureDataType().getOutputType();

            /*
             * Check that the output values have the same cardinality as the output type.
             */
            if (outputs.length != outputMessageType.getNumElements()) {
                logger.log("");
                pushThrowable(new WSException(
                    1900224,
                    procedureBinding.getResourceName()));
            }

            // create the runnable which will write the response
            WriteProcRestfulResponseRunnable job = 
                new WriteProcRestfulResponseRunnable(
                    IdentityService.Provider.getInstance().getCurrentContext(),
                    xmlWriter, 
                    procedure, 
                    outputs,
                    msgContext,
                    procedureBinding,
                    request);

            // From here on, the request is closed by the job, not by this method.
            ThreadPool.getInstance().runJob(job);

        } catch (Exception e) {
            logger.log("Failed to handling procedure output message.", e);
            pushThrowable(new WSRuntimeException(e, 1900222, procedureBinding.getResourceName()));
        }

        source = new StreamSource(is);

        return source;
    }

    /**
     * Runnable writing the procedure response document into the XML writer
     *
     */
    private class WriteProcRestfulResponseRunnable extends CompositeRunnable {
        /*
         * Following fields have to be set before submitting runnable into the thread executor
         */
        private XmlWriter       xmlWriter;      // xml writer
        private RestfulProcedureBinding procBinding; // procedure binding being processed
        private ProcedureRequest request;       // procedure request being processed
        private Procedure       proc;           // procedure being processed
        private Value[]         outputs;        // output values of the procedure call
        private MessageContext  mCtxt;          // service's message context
        private TransactionContext tcontext;    // transaction context of this job

        /**
         * Constructor for thread's runnable
         */
        public WriteProcRestfulResponseRunnable(
                SecurityContext context,
                XmlWriter xmlWriter, 
                Procedure proc, 
                Value[] outputs, 
                MessageContext mCtxt, 
                RestfulProcedureBinding procBinding, 
                ProcedureRequest request) {

            super("Restful procedure XML/HTTP Response Thread", context);

            this.xmlWriter = xmlWriter;
            this.procBinding = procBinding;
            this.request = request;
            this.proc = proc;
            this.outputs = outputs;
            this.mCtxt = mCtxt;
            // Read now, on the calling thread, so the error path can mark the transaction even if
            // writing fails early.
            tcontext = request.getTransactionContext();
        }

        /**
         * Writes the procedure response document, then closes the writer and the request
         * 
         */
        @Override
        public void run() {
            try {
                xmlWriter.writeStartDocument();

                writeProcedurePayloadTo(xmlWriter, proc, outputs, mCtxt, procBinding);

                xmlWriter.writeEndDocument();

                request.close(Request.REQUEST_STATUS_SUCCESS);
                // Clearing the request on success keeps the finally block from closing it a second
                // time. Each request is closed exactly once: with 6 after a full document,
                // otherwise with 7.
                request = null;
            } catch(Throwable t) {
                // if transaction context is in mode 1 (active) mark it as mode 2 (error)
                if (tcontext != null && tcontext.getMode() == TransactionContext.TXN_MODE_AUTO_COMMIT) {
                    tcontext.setMode(TransactionContext.TXN_MODE_AUTO_ROLLBACK);
                }
                
                logger.log("Failed to write procedure output meesge.", t);
                // Failures here happen on the pool thread, so they can only reach the caller
                // through the shared exception stack.
                pushThrowable(new WSRuntimeException(t, 1900223, procBinding.getResourceName()));
            } finally {
                // Runs even after a failure, so whatever was written reaches the pipe and the
                // writer is released.
                try {
                    closeWriter(xmlWriter, request);
                } catch(XmlException e) {
                    logger.log("Failed to close the xmlwriter.", e);
                    pushThrowable(new WSRuntimeException(e, 1900210, procBinding.getResourceName()));
                }
            }
        }
    }

    private void writeProcedurePayloadTo(XmlWriter xmlWriter, Procedure procedure, Value[] outputs,
            MessageContext msgContext, RestfulProcedureBinding procedureBinding) throws XmlException {

        // For HEAD the document stays empty, with only its start and end written.
        if (HTTPMethod.HEAD.equals(procedureBinding.getHTTPMethod())) {
            return; /* HEAD requests get no response payload */
        }
        
        RecordDataType outputType = procedure.getSignatureDataType().getOutputType();

        RestfulMessageBinding outputBinding = procedureBinding.getOutputBinding();
        RestfulWrapper wrapper = outputBinding.getWrapper();

        // The wrapper element appears only in the wrapped style. In the other style the parameter
        // elements sit directly at the document root.
        if (WSParameterStyle.WRAPPED.equals(outputBinding.getParameterStyle())) {
            writeStartElement(xmlWriter, wrapper.getElementName());
        }

        // Only output parameters that have a binding are written, in binding order. Each value is
        // found by the parameter's name in the output type, so outputs must follow the type's
        // element order.
        for (RestfulParameterBinding parameterBinding : procedureBinding.getParameterBindings(outputType, WSParameterDirection.OUTPUT)) {
            int index = outputType.getElementIndex(parameterBinding.getName());
            writeParameterTo(xmlWriter, procedure, outputs[index], parameterBinding);
        }

        if (WSParameterStyle.WRAPPED.equals(outputBinding.getParameterStyle())) {
            writeEndElement(xmlWriter, wrapper.getElementName());
        }
    }

    /**
     * Runnable writing the table response document into the XML writer
     *
     */
    private class WriteTableRestfulResponseRunnable extends CompositeRunnable {
        /*
         * Following fields have to be set before submitting runnable into the thread executor
         */
        private XmlWriter       xmlWriter;      // xml writer
        private RestfulTableBinding tableBinding;   // table binding being processed
        private SqlRequest      request;        // SQL request being processed
        private TransactionContext tcontext;    // transaction context of this job

        /**
         * Constructor for thread's runnable
         */
        public WriteTableRestfulResponseRunnable(SecurityContext context, XmlWriter xmlWriter, RestfulTableBinding tableBinding, SqlRequest request) {
            super("Table restful response thread", context);
            this.xmlWriter = xmlWriter;
            this.tableBinding = tableBinding;
            this.request = request;
            // Captured on the calling thread for the same reason as in the procedure job.
            tcontext = request.getTransactionContext();
        }

        /**
         * Writes the table response document, then closes the writer and the request
         * 
         */
        @Override
        public void run() {
            try {

                xmlWriter.writeStartDocument();

                writeTablePayloadTo(xmlWriter, request, tableBinding);

                xmlWriter.writeEndDocument();

                request.close(Request.REQUEST_STATUS_SUCCESS);
                // As in the procedure job, the success path closes with 6 and the finally block
                // closes with 7 only if that did not happen.
                request = null;

            } catch(Throwable t) {
                // if transaction context is in mode 1 (active) mark it as mode 2 (error)
                if (tcontext != null && tcontext.getMode() == TransactionContext.TXN_MODE_AUTO_COMMIT) {
                    tcontext.setMode(TransactionContext.TXN_MODE_AUTO_ROLLBACK);
                }

                logger.log("Failed to write procedure output meesge.", t);
                // Unlike the procedure job, the throwable is pushed as is, without a
                // WSRuntimeException wrapper.
                pushThrowable(t);
            } finally {
                try {
                    closeWriter(xmlWriter, request);
                } catch(XmlException e) {
                    logger.log("Failed to close xml writer.", e);
                    pushThrowable(e);
                }
            }
        }
    }

    private void writeTablePayloadTo(XmlWriter xmlWriter, SqlRequest request,
        RestfulTableBinding binding) throws XmlException {

        if (HTTPMethod.HEAD.equals(binding.getHTTPMethod())) {
            return; /* HEAD requests get no response payload */
        }

        /*
         * It is expected to have one cursor output parameter.
         */

        RestfulMessageBinding responseBinding = binding.getOutputBinding();
        if (responseBinding.getParameterStyle() == WSParameterStyle.WRAPPED) {
            QName elementName = responseBinding.getWrapper().getElementName();
            writeStartElement(xmlWriter, elementName);
        }

        // The table's cursor is always bound under the fixed output parameter name "output".
        RestfulParameterBinding paramBinding =
            binding.getParameterBinding("output", WSParameterDirection.OUTPUT);
        writeCursorTo(xmlWriter, request.getResultCursor(), paramBinding.getElementName(), paramBinding);

        if (responseBinding.getParameterStyle() == WSParameterStyle.WRAPPED) {
            QName elementName = responseBinding.getWrapper().getElementName();
            writeEndElement(xmlWriter, elementName);
        }
    }

    /**
     * Safely add the throwable into the stack
     * @param throwable to be pushed
     */
    private synchronized void pushThrowable(Throwable throwable) {
        exceptions.push(throwable);
    }
}
