/*
 * Wraps an existing WsapiServletResponse so that text written through getWriter lands in an
 * in-memory StringWriter instead of the shared writer. close copies the whole buffer to the
 * inherited writer once, flushes it and then closes the parent. The constructor copies the source
 * response's fields, so the wrapper uses the same stream, writers, request and session. The nested
 * Filter checks a procedure path against a fixed set of closeTransaction, security and resource
 * create/update/destroy paths.
 */
package com.telrator.server.wsapi;

import com.telrator.common.repository.Path;
import com.telrator.server.request.ProcedureRequest;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;

import javax.servlet.http.HttpServletResponse;

/**
 * Servlet response that buffers everything written through its writer and
 * only passes it on to the underlying writer when the response is closed.
 */
public class WsapiDeferredServletResponse extends WsapiServletResponse {

    public static class Filter {

    	/**
    	 * Every accepted path must have exactly seven parts, and the index checks below rely on
    	 * it.
    	 */
    	private static final int PATH_LENGTH = 7;
    	private static final String CLOSE_TRANSACTION = "/services/webservices/system/util/session/operations/closeTransaction";
    	private static final String SECURITY_OPS_PREFIX = "/services/webservices/system/util/security/operations/";

        private static final int RESOURCE_INDEX = 4;
        private static final String RESOURCE = "resource";

        private static final int OPERATION_INDEX = 6;
        private static final String OPERATION_CREATE_PREFIX = "create";
        private static final String OPERATION_UPDATE_PREFIX = "update";
        private static final String OPERATION_DESTROY_PREFIX = "destroy";

        /**
         * The index constants match this prefix: part 4 is "resource", and part 6 is the operation
         * name that follows "operations".
         */
        private static final String PATH_PREFIX = WsapiConstants.WEBSERVICES_PATH_NAME + "/system/admin/resource/operations";

        /** @return true, if the request is a closeTransaction, security or resource create/update/destroy request. */
        public static boolean accept(final ProcedureRequest procedureRequest)
        {
          if(procedureRequest == null){
            return false;
          }

          final Path procedurePath = procedureRequest.getProcedurePath();
          if(procedurePath == null) {
            return false;
          }

          // check the length.
          if(procedurePath.getNumParts() != PATH_LENGTH){
            return false;
          }

          final String procPathStr = procedurePath.toString();

          //Check for closeTransaction
          if(CLOSE_TRANSACTION.equals(procPathStr)){
        	  return true;
          }

          // Any seven-part path under the security operations prefix is accepted, whatever the
          // operation name.
          if(procPathStr.startsWith(SECURITY_OPS_PREFIX)){
              return true;
          }

          // check the RESOURCE string part.
          if(!RESOURCE.equals(procedurePath.getPart(RESOURCE_INDEX))){
            return false;
          }

          // check the create/update/destroy operation string part.
          if(!procedurePath.getPart(OPERATION_INDEX).startsWith(OPERATION_CREATE_PREFIX) &&
        		  !procedurePath.getPart(OPERATION_INDEX).startsWith(OPERATION_UPDATE_PREFIX) &&
        		  !procedurePath.getPart(OPERATION_INDEX).startsWith(OPERATION_DESTROY_PREFIX)){
            return false;
          }

          // check the OPERATION path prefix.
          if(!PATH_PREFIX.equals(procedurePath.subpath(0, OPERATION_INDEX).toString())){
            return false;
          }

          // Example: .../system/admin/resource/operations/createUser has seven parts, "resource"
          // at part 4, an operation starting with "create", and a six-part subpath equal to
          // PATH_PREFIX, so it is accepted. The same path with "user" in place of "admin" fails
          // the prefix check.
          return true;
        }
      }

    /**
     * Makes close run its write only once.
     */
    private boolean isClosed = false;
    /**
     * The StringWriter's own buffer, so it holds everything written through bufferWriter.
     */
    StringBuffer buffer;
    private PrintWriter bufferWriter;

    public WsapiDeferredServletResponse(WsapiServletResponse servletResponse) {
	// Wraps the container response underneath the given wrapper, not the wrapper itself.
	super((HttpServletResponse) servletResponse.getResponse());
	cloneState( servletResponse);

	StringWriter sw = new StringWriter();
        buffer = sw.getBuffer();
	bufferWriter = new PrintWriter(sw);
    }

    @Override
	public PrintWriter getWriter() throws IOException {
	// The inherited getWriter still runs, but its result is discarded and callers get the buffer
	// writer.
	super.getWriter();
	return bufferWriter;
    }

    public void clear() {
        // Empties the current buffer, then swaps in a fresh buffer and writer. A writer obtained
        // from getWriter before clear writes into the abandoned buffer, so callers must call
        // getWriter again.
        buffer.delete(0, buffer.length());
	StringWriter sw = new StringWriter();
        buffer = sw.getBuffer();
	bufferWriter = new PrintWriter(sw);
    }

    @Override
	public void close() throws IOException {
	try {
	    // A repeat close returns at once. finally sets the flag even when the write throws, so a
	    // failed close is not retried.
	    if (isClosed)
	        return;
	    writer.write(buffer.toString());
	    writer.flush();
	    super.close();
	} finally {
	    isClosed = true;
	}
    }

    /**
     * Copies references, so both responses share the same stream, writers and session.
     */
    private void cloneState(WsapiServletResponse servletResponse) {
	dispatchInfo = servletResponse.dispatchInfo;
	outputStream = servletResponse.outputStream;
	request = servletResponse.request;
	servletRequest = servletResponse.servletRequest;
	session = servletResponse.session;
	writer = servletResponse.writer;
	xmlWriter = servletResponse.xmlWriter;
    }
}
