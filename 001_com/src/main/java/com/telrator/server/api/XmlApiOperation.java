package com.telrator.server.api;

import com.telrator.common.logging.Logger;
import com.telrator.data.Value;
import com.telrator.server.request.Request;
import com.telrator.server.request.TransactionContext;
import com.telrator.xml.XmlException;
import com.telrator.xml.XmlReader;
import com.telrator.xml.XmlWriter;
import com.telrator.xml.util.RamQueue;
import com.telrator.xml.util.XmlQueue;
import com.telrator.xml.util.XmlQueueReader;
import com.telrator.xml.util.XmlQueueWriter;

/**
 * Base class for simple XML api operations.
 */
public abstract class XmlApiOperation extends ApiOperation {

	//=============================================================================
	// Global data
    
    Logger logger;
	
	//=============================================================================
	// Constructors/Destructors
    
    /**
     * Constructor.
     */
    public XmlApiOperation() {
        // use the runtime class name for the logger
        logger = Logger.getLogger(getClass().getName());
    }
    
	//=============================================================================
	// Methods
    
	/**
     * Get information about this built-in operation.
	 * 
     */
	@Override
	public abstract BuiltInProcedureInfo getBuiltInProcedureInfo();

    /**
     * Perform [XML] operation.
     * 
     */
    @Override
    public int invokeInternal(Request request, TransactionContext tcontext, Value[] args, Value[] outValues) 
        throws XmlException {
        // build pipe to connect output from operation back to input of caller as xml reader
        XmlQueue queue = new RamQueue();
        // The reader and writer share one in-memory queue, and the reader is handed to the caller
        // before the operation writes anything.
        XmlReader reader = new XmlQueueReader(queue);
        XmlWriter writer = new XmlQueueWriter(queue);
        // attach reader from pipe to return xml reader
        outValues[0].setXmlReader(reader);
        // invoke operation via pipe
        try {
            // get xml reader from input arg as xml reader
            XmlReader inReader = args[0].getXmlReader();
            // invoke operation within try/finally so the writer is closed even if the operation fails
            if (inReader.firstChildElement()) {
                // When the request root has no child element, invokeXml is never called and the
                // caller reads an empty response.
                invokeXml(request, tcontext, inReader, writer);
            }
        } finally {
            try {
                // Closing marks the end of the stream the caller reads through outValues[0]. A
                // close failure is only logged at debug level, so any exception from invokeXml
                // still propagates.
                writer.close();
            } catch (XmlException e) {
                if (logger.isDebug()) {
                    logger.debug(e);
                }
            }
        }
        // Always 0; the result travels through outValues[0] instead.
        return 0;
    }

    /**
     * Perform API operation.
     *
     * @param request
     *            request context.
     * @param tcontext
     *            transaction context.
     * @param reader
     *            request
     * @param writer
     *            response
     */
    public abstract void invokeXml(Request request, TransactionContext tcontext, XmlReader reader, XmlWriter writer) throws XmlException;
}
