/*
 * Writes the result of a request as the body of a document/literal SOAP response. For a procedure
 * request, each output parameter becomes an element: base types with bit 0x1000 become table
 * cursors written as row elements, base type 269 is streamed from its XML reader or written as
 * text, and the rest go through XmlValueCoder. A non-null output parameter named "fault", or an
 * InvocationFailedException on the request, is written as a SOAP Fault with the fault value inside
 * its detail. Any other request is treated as an SqlRequest, and its result cursor is written as
 * rows. The properties map filled in the constructor is passed to each XmlValueCoder call.
 */
package com.telrator.server.wsapi.coders;

import com.telrator.data.DataType;
import com.telrator.data.RecordDataType;
import com.telrator.data.TableCursor;
import com.telrator.data.Value;
import com.telrator.data.coder.XmlValueCoder;
import com.telrator.data.internal.XmlValue;
import com.telrator.server.api.InvocationFailedException;
import com.telrator.server.repository.Parameter;
import com.telrator.server.repository.Procedure;
import com.telrator.server.request.ProcedureRequest;
import com.telrator.server.request.Request;
import com.telrator.server.request.SqlRequest;
import com.telrator.server.soa.runtime.transport.IReadOnlyTransportMessage;
import com.telrator.server.soa.runtime.transport.TransportContextReadException;
import com.telrator.xml.SqlXmlUtil;
import com.telrator.xml.XmlException;
import com.telrator.xml.XmlReader;
import com.telrator.xml.XmlWriter;
import com.telrator.xml.soap.SoapConstants;
import com.telrator.xml.util.XmlDriver;
import com.telrator.xml.util.XmlPipe;

import java.util.HashMap;
import java.util.Map;

import org.xml.sax.SAXParseException;

public class DocumentLiteralMessageEncoder implements SoapConstants {

	IReadOnlyTransportMessage request;
	Request req;
	DataType messageType;
	XmlWriter writer;
	/**
	 * Encoding options handed to XmlValueCoder; it holds only the ".NET11" flag, or nothing.
	 */
	Map properties;
	boolean wsOperation;

	public DocumentLiteralMessageEncoder(IReadOnlyTransportMessage request, Request req, DataType messageType, boolean wsOperation, XmlWriter writer) {
		this.request = request;
		this.messageType = messageType;
		this.writer = writer;
		this.req = req;
		this.wsOperation = wsOperation;

		// Set properties to encode
		properties = new HashMap();
		try {
			String userAgent = request.getContext().getUserAgent();
			// The flag is set only when the user agent contains this client protocol string; if
			// the context can't be read, the map stays empty.
			if (userAgent != null && userAgent.indexOf("MS Web Services Client Protocol 1.1") != -1){
				properties.put(".NET11", Boolean.TRUE);
			}
		} catch (TransportContextReadException e) {
			// Do nothing as we cant set it.
		}
	}

	public void encode() throws XmlException {
		if (req instanceof ProcedureRequest) {
			ProcedureRequest procRequest = (ProcedureRequest) req;
			boolean isFault = false;
			Procedure proc = procRequest.getProcedure();
			// An InvocationFailedException is written as a SOAP fault
			if (procRequest.getException() instanceof InvocationFailedException) {
				writeInvocationFailedFault((InvocationFailedException) procRequest.getException());

				// This happens only after the fault is written; a transaction context in any mode
				// other than 1 is left as it is.
				if (req.getTransactionContext().getMode() == 1) {
					req.getTransactionContext().setMode(2);
				}

				return;
			}

			Value outputValues[] = procRequest.getOutputValues();
			// The loop expects as many parameters of direction other than 1 as there are output
			// values; j indexes both arrays, so with parameters [direction 1, out, out] the second
			// parameter pairs with outputValues[0] and the third with outputValues[1].
			Parameter outputParams[] = new Parameter[outputValues.length];
			int j = 0;
			for (int i = 0; i < proc.getNumParameters(); i++) {
				if (proc.getParameter(i).getDirection() == 1)
					continue;
				outputParams[j] = proc.getParameter(i);
				// isFault is settled in this first pass so the writing loop knows about a fault
				// before it writes any parameter.
				if (outputParams[j].getName().equals("fault")) {
					if (outputValues[j].isNull() == false) {
						isFault = true;
					}
				}
				j++;
			}

            for (int i=0; i<outputParams.length; i++) {
                if (outputParams[i].getDirection() == 1) {
                	continue;
                }
                // Converts the SQL parameter name into a valid XML element name; the same
                // conversion is applied to cursor column names.
                String paramsName = SqlXmlUtil.sqlNameToXmlName(outputParams[i].getName(), new char[] {});
                // A null cursor gives an empty element. Otherwise the cursor is written as one
                // element holding a "row" element per row, and it is closed in the finally block
                // even if writing fails.
                if ((outputValues[i].getBaseType() & 0x1000) > 0) {
                    if (outputValues[i].isNull()) {
                    	writer.writeEmptyElement(paramsName, messageType.getNamespace());
                    } else {
                        TableCursor tcursor = outputValues[i].getTableCursor();
                        try {
                            writer.writeStartElement(paramsName, messageType.getNamespace());
                            // The value array is made once and refilled by each next call.
                            Value[] values = tcursor.createValueArray();
                            RecordDataType cursorType = tcursor.getDataType();
                            while (tcursor.next(values)) {
                                writer.writeStartElement("row", messageType.getNamespace());
                                for (int col = 0; col < values.length; col++) {
                                    XmlValueCoder.encode(
                                    		writer,
                                    		SqlXmlUtil.sqlNameToXmlName(cursorType.getElementName(col), new char[] {}),
                                    		messageType.getNamespace(),
                                    		values[col],
                                    		properties
                                    );
                                }
                                writer.writeEndElement("row", messageType.getNamespace());
                            }
                            writer.writeEndElement(paramsName, messageType.getNamespace());
                        } finally {
                            tcursor.close();
                        }
                    }
                } else if (outputValues[i].getBaseType() == 269) {
                	// When a fault is present, only the "fault" parameter is written among
                	// parameters of base type 269, opened as Fault/detail; when there is none, the
                	// "fault" parameter is skipped. Table and other parameters are written either
                	// way.
                	if (isFault) {
                		if (!"fault".equals(paramsName)) {
                			continue;
                		} else {
                			writer.writeStartElement("Fault", "http://schemas.xmlsoap.org/soap/envelope/");
                			writer.writeElement("faultcode", null, writer.getPrefixedName("Server", "http://schemas.xmlsoap.org/soap/envelope/"));
                			writer.writeElement("faultstring", null, "A fault has occured. See fault detail for additional information.");
                			writer.writeStartElement("detail", null);
                		}
                	} else {
                		if ("fault".equals(paramsName)) {
                			continue;
                		}
                	}

                	// Output parameter namespace should override the message namespace
            		DataType dataType = outputParams[i].getDataType();
            		// For example, a data type with a null namespace is written in the message's
            		// namespace.
            		String namespace = dataType.getNamespace() == null ? messageType.getNamespace() : dataType.getNamespace();

            		if (outputValues[i].isNull()) {
            			writer.writeEmptyElement(paramsName, namespace);
                    } else {
                    	XmlValue xmlValue = (XmlValue) outputValues[i];
                    	// With no XML reader, the value is written as the text of its toString
                    	// inside an element named after the parameter.
                    	if (xmlValue.getXmlReader() != null) {
                    		// Pending output is flushed before the streamed content is written to
                    		// the same writer, and again after it.
                    		writer.flush();

                    		boolean needWrapper = false;
                    		if (wsOperation) {
                    			/*
	                    		 * Plain XML without a schema type is wrapped in an
	                    		 * element named after the parameter
	                    		 */
                    			if ("XML".equalsIgnoreCase(dataType.getName()) && dataType.getReferenceDefinitionSet() == null && dataType.getReferenceType() == null) {
	                    			needWrapper = true;
	                    		}

	                    		if (needWrapper) {
	                    			writer.writeStartElement(paramsName, namespace);
	                    		}
                    		}

                    		XmlReader reader = xmlValue.getXmlReader();
                    		// A pipe is given this writer as its consumer, and the call blocks
                    		// until its producer is done; any other reader is copied event by
                    		// event until processEvent returns false.
                    		if(reader instanceof XmlPipe) {
                    			((XmlPipe) reader).setConsumerWriter(writer);
                    			((XmlPipe) reader).waitForProducerDone();
                    		} else {
                    			XmlDriver driver = new XmlDriver(reader, writer);
                	    		boolean result = true;
                	    		while (result) {
                	    			try {
                	    				result = driver.processEvent();
                	    			}
                	    			catch (XmlException ex) {
                	    				// Only while writing a fault is an error caused by a
                	    				// SAXParseException passed over, and copying goes on with
                	    				// the next event; any other error is thrown.
                	    				if (isFault && ex.getCause() instanceof SAXParseException) {
                	        				continue;
                	    				} else {
                	    					throw ex;
                	    				}
                	    			}
                	    		}
                    		}

                    		if (wsOperation && needWrapper) {
                    			writer.writeEndElement(paramsName, namespace);
                    		}

                    		writer.flush();
                    	} else {
                    		writer.writeStartElement(paramsName, namespace);
                        	writer.writeCharacters(outputValues[i].toString());
                        	writer.writeEndElement(paramsName, namespace);
                    	}
                    }

                    // Closes the detail and Fault elements opened before the fault parameter was
                    // written.
                    if (isFault) {
                    	if ("fault".equals(paramsName)) {
                			writer.writeEndElement("detail", null);
                			writer.writeEndElement("Fault", "http://schemas.xmlsoap.org/soap/envelope/");
                		}
                	}
                } else {
                    // Values of all other base types are encoded with the shared properties, such
                    // as the ".NET11" flag.
                    XmlValueCoder.encode(writer, paramsName, messageType.getNamespace(), outputValues[i], properties);
                }
            }
        } else {
            // The cast fails with ClassCastException for a request that is neither a procedure
            // request nor an SqlRequest; the rows are wrapped in an element named after the
            // message type.
            SqlRequest sqlRequest = (SqlRequest) req;
            TableCursor tcursor = sqlRequest.getResultCursor();
            try {
                writer.writeStartElement(messageType.getName(), messageType.getNamespace());
                Value[] values = tcursor.createValueArray();
                RecordDataType cursorType = tcursor.getDataType();
                while (tcursor.next(values)) {
                    writer.writeStartElement("row", messageType.getNamespace());
                    for (int i = 0; i < values.length; i++) {
                        XmlValueCoder.encode(
                        		writer,
                        		SqlXmlUtil.sqlNameToXmlName(cursorType.getElementName(i), new char[] {}),
                        		messageType.getNamespace(),
                        		values[i],
                        		properties
                        );
                    }
                    writer.writeEndElement("row", messageType.getNamespace());
                }
                writer.writeEndElement(messageType.getName(), messageType.getNamespace());
            } finally {
                if (tcursor != null) {
                    tcursor.close();
                }
            }
        }
    }

	/**
	 * Writes a SOAP Fault with a "Server" fault code and a fixed fault string; the detail holds
	 * the exception's fault value, streamed from its XML reader or written as text. A null fault,
	 * or a fault value that is null, gives an empty detail.
	 */
	private void writeInvocationFailedFault(InvocationFailedException e) throws XmlException {
		writer.writeStartElement("Fault", "http://schemas.xmlsoap.org/soap/envelope/");
		writer.writeElement("faultcode", null, writer.getPrefixedName("Server", "http://schemas.xmlsoap.org/soap/envelope/"));
		writer.writeElement("faultstring", null, "A fault has occured. See fault detail for additional information.");
		writer.writeStartElement("detail", null);

		if (e.getFault() != null) {
			Value fault = e.getFault();
			if (fault.getXmlReader() != null) {
				writer.flush();

				XmlReader reader = fault.getXmlReader();
				if (reader instanceof XmlPipe) {
					((XmlPipe) reader).setConsumerWriter(writer);
					((XmlPipe) reader).waitForProducerDone();
				} else {
					XmlDriver driver = new XmlDriver(reader, writer);
					boolean result = true;
					while (result) {
						try {
	                    	result = driver.processEvent();
						} catch (XmlException ex) {
							// Unlike the parameter path, errors caused by a SAXParseException are
							// always passed over here, since this method only writes faults.
							if (ex.getCause() instanceof SAXParseException) {
		        				continue;
							} else {
								throw ex;
							}
						}
					}
				}

				writer.flush();
			} else if (!fault.isNull()) {
				writer.writeCharacters(fault.toString());
			}
		}

		writer.writeEndElement("detail", null);
		writer.writeEndElement("Fault", "http://schemas.xmlsoap.org/soap/envelope/");
	}

}
