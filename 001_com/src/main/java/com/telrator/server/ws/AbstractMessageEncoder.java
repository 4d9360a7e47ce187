/*
 * Writes web-service output parameters as XML through an XmlWriter. writeParameterTo picks a
 * writer from the value's base type: null values become empty elements, cursors go to the
 * subclass's writeCursorTo, XML values are copied from their reader or pipe, and large-object and
 * other values are encoded by XmlValueCoder. Subclasses supply cursor handling for their binding
 * and may override the large-object hook. The start and end helpers write unqualified names when a
 * QName has no namespace. A static block sets the shared output buffer size from configuration
 * when the class loads.
 */
package com.telrator.server.ws;

import com.telrator.common.config.ConfigValue;
import com.telrator.common.logging.Logger;
import com.telrator.common.ws.binding.WSCursorBinding;
import com.telrator.common.ws.binding.WSDataBinding;
import com.telrator.common.ws.binding.WSOperationBinding;
import com.telrator.common.ws.binding.WSPortBinding;
import com.telrator.data.RecordDataType;
import com.telrator.data.TableCursor;
import com.telrator.data.Value;
import com.telrator.data.XmlDataType;
import com.telrator.data.coder.XmlValueCoder;
import com.telrator.data.internal.XmlValue;
import com.telrator.server.repository.Procedure;
import com.telrator.server.repository.SQLScriptProcedure;
import com.telrator.server.request.Request;
import com.telrator.xml.XmlException;
import com.telrator.xml.XmlReader;
import com.telrator.xml.XmlWriter;
import com.telrator.xml.util.ElementReader;
import com.telrator.xml.util.XmlDriver;
import com.telrator.xml.util.XmlPipe;

import java.util.Collections;
import java.util.Map;
import java.util.Stack;
import java.util.concurrent.atomic.AtomicInteger;

import javax.xml.namespace.QName;
import javax.xml.ws.handler.MessageContext;

@SuppressWarnings("restriction")
public abstract class AbstractMessageEncoder<M, PB extends WSPortBinding, RB extends WSOperationBinding> implements WSMessageEncoder<M, PB, RB> {
    private static Logger logger = Logger.getLogger(AbstractMessageEncoder.class);

    /**
     * Handed out as is by getThrowables. This class never assigns it, so it stays null unless a
     * subclass sets it.
     */
    protected Stack<Throwable> exceptions;
    /**
     * Holds the context given to setMessageContext; it is null until that call.
     */
    protected MessageContext msgContext;
    /**
     * The default of 1048576 is replaced when the class loads by 1024 times the configured value,
     * so a setting of 512 gives 524288.
     */
    protected static AtomicInteger OUTPUT_BUF_SIZE = new AtomicInteger(1048576);

    static {
        ConfigValue bufConfigValue = ConfigValue.get("/server/webservices/pipedbuffersize");
        OUTPUT_BUF_SIZE.set(1024 * bufConfigValue.getInteger());
    }

    @Override
    public void setMessageContext(MessageContext mContext) {
        msgContext = mContext;
    }

    /** Flushes and closes the writer, then closes the request: each step runs even when the one before it fails. */
    protected static void closeWriter(XmlWriter xmlWriter, Request request) throws XmlException {
        try {
            xmlWriter.flush();
        } finally {
            try {
                xmlWriter.close();
            } finally {
                // A null request is allowed; then only the writer is flushed and closed. An
                // exception from flush or close still propagates, but only after this step has
                // run.
                if (request != null) {
                    request.close(Request.REQUEST_STATUS_FAILED);
                }
            }
        }
    }

    //-----------------------
    // Shared outgoing methods
    //-----------------------

    protected void writeParameterTo(XmlWriter xmlWriter, Procedure procedure, Value output, WSDataBinding parameterBinding) throws XmlException {
        final QName elementName = parameterBinding.getElementName();
        // The null check comes first, so the cursor, XML and large-object branches below only ever
        // receive non-null values.
        if (output.isNull()) {
            // Passes the namespace URI as it is, even when it is empty, unlike the
            // writeStartElement helper.
            xmlWriter.writeEmptyElement(elementName.getLocalPart(), elementName.getNamespaceURI());
        } else if (output.getBaseType() == 4097 || output.getBaseType() == 4098) {
            // cursor values
            writeCursorTo(xmlWriter, output.getTableCursor(), elementName, parameterBinding);
        } else if (output.getBaseType() == 269) {
            // xml values
        	writeXmlParameterTo(xmlWriter, procedure, elementName, output);
        } else if (output.getBaseType() == 258 || output.getBaseType() == 260 || output.getBaseType() == 257) {
            // large object values
            writeLobParameterTo(xmlWriter, parameterBinding, elementName, output);
        } else {
            // Every base type not matched above is encoded by the value coder with no extra
            // properties.
            XmlValueCoder.encode(xmlWriter, elementName.getLocalPart(), elementName.getNamespaceURI(), output, Collections.emptyMap());
        }
    }

    /**
     * writeParameterTo binds to this overload because its binding has the static type
     * WSDataBinding. Each subclass decides how cursor output is written for its binding, and the
     * concrete overload below takes a WSCursorBinding.
     */
    protected abstract void writeCursorTo(XmlWriter xmlWriter, TableCursor tcursor, QName elementName, WSDataBinding parameterBinding) throws XmlException;

    /**
     * Writes one wrapper element holding one row element per cursor row, and one element per
     * column inside each row, all in the wrapper's namespace. The finally block closes the cursor
     * even when writing fails, so the caller cannot reuse it afterwards.
     */
    protected void writeCursorTo(XmlWriter xmlWriter, TableCursor tcursor, QName elementName, WSCursorBinding cursorBinding) throws XmlException {
        try {
            writeStartElement(xmlWriter, elementName);

            // The same array is passed to every next call and reused for each row.
            final Value[] values = tcursor.createValueArray();
            final RecordDataType cursorType = tcursor.getDataType();

            Map properties = Collections.emptyMap();
            while (tcursor.next(values)) {
                writeStartElement(xmlWriter, new QName(elementName.getNamespaceURI(), cursorBinding.getRowElementName()));

                for (int i = 0; i < values.length; i++) {
                    // Column bindings are looked up by the element name that the cursor's record
                    // type gives position i.
                    WSDataBinding dataBinding = cursorBinding.getColumnBinding(cursorType.getElementName(i));

                    String colName = null;
                    if (dataBinding == null) {
                        // A column without a binding gets a 1-based positional name, so an unbound
                        // third column is written as column3.
                        colName = "column" + (i + 1);
                    } else {
                        // Only the local part of the binding's name is used; the namespace always
                        // comes from the wrapper element.
                        colName = dataBinding.getElementName().getLocalPart();
                    }

                    XmlValueCoder.encode(xmlWriter, colName, elementName.getNamespaceURI(), values[i], properties);
                }

                writeEndElement(xmlWriter, new QName(elementName.getNamespaceURI(), cursorBinding.getRowElementName()));
            }

            writeEndElement(xmlWriter, elementName);

        } finally {
            if (tcursor != null && !tcursor.isClosed())
                tcursor.close();
        }
    }

    protected void writeEndElement(XmlWriter xmlWriter, QName elementName) throws XmlException {
        // A null or empty namespace URI selects the unqualified overload. Start and end must be
        // called with the same QName so that the tags match.
        if (elementName.getNamespaceURI() != null && !"".equals(elementName.getNamespaceURI())) {
            xmlWriter.writeEndElement(elementName.getLocalPart(), elementName.getNamespaceURI());
        } else {
            xmlWriter.writeEndElement(elementName.getLocalPart());
        }
    }

    protected void writeStartElement(XmlWriter xmlWriter, QName elementName) throws XmlException {
        if (elementName.getNamespaceURI() != null && !"".equals(elementName.getNamespaceURI())) {
            xmlWriter.writeStartElement(elementName.getLocalPart(), elementName.getNamespaceURI());
        } else {
            xmlWriter.writeStartElement(elementName.getLocalPart());
        }
    }

    protected void writeLobParameterTo(XmlWriter xmlWriter, WSDataBinding parameterBinding, QName elementName, Value output) throws XmlException {
        // By default large objects are encoded exactly like the generic branch. parameterBinding
        // is not read here, so overriding this method is the way to treat such values differently.
        XmlValueCoder.encode(xmlWriter, elementName.getLocalPart(), elementName.getNamespaceURI(), output, Collections.emptyMap());
    }

    protected void writeXmlParameterTo(XmlWriter xmlWriter, Procedure procedure, QName elementName, Value output) throws XmlException {
        if (output.isNull()) {
            xmlWriter.writeEmptyElement(elementName.getLocalPart(), elementName.getNamespaceURI());
        } else {
            final XmlDataType dataType = (XmlDataType) output.getDataType();

            //-- component type 0: use the component's own element name
            if (dataType.getComponentType() == 0) {
                // The parameter itself is reassigned, so the start and end tags below both use the
                // component's name.
                elementName = dataType.getComponentName();
            }

            final XmlValue xmlValue = (XmlValue) output;
            if (xmlValue.getXmlReader() != null) {
                //-- start this element unless the reference set exists
                boolean writeEndElement = false;
                // With a non-empty reference definition set the content is written without a
                // surrounding element. The flag makes sure the end tag is written only when this
                // start tag was.
                if (dataType.getReferenceDefinitionSet() == null || "".equals(dataType.getReferenceDefinitionSet())) {
                    writeStartElement(xmlWriter, elementName);
                    writeEndElement = true;
                }
                // The steps below consume this reader. An XmlPipe is handed xmlWriter and waited
                // on until its producer finishes, so that call blocks. Any other reader has only
                // its first child element copied.
                final XmlReader reader = xmlValue.getXmlReader();

                // for script procedures with component type 1 and no reference set, advance the reader first
                if ((procedure instanceof SQLScriptProcedure) && (dataType.getComponentType() == 1)) {
                    if (null == dataType.getReferenceDefinitionSet() || "".equals(dataType.getReferenceDefinitionSet())) {
                        // Runs before the pipe or child-element copy, so it moves the point where
                        // that copy starts.
                        reader.next(10);
                    }
                }

                //-- write the xml to output stream
                if (reader instanceof XmlPipe) {
                    ((XmlPipe) reader).setConsumerWriter(xmlWriter);
                    ((XmlPipe) reader).waitForProducerDone();
                }
                else {
                    // When there is no child element nothing is copied, and the wrapper, if it was
                    // written, stays empty.
                    if (reader.firstChildElement()) {
                        XmlDriver driver = new XmlDriver(new ElementReader(reader, true), xmlWriter);
                        driver.processEvents();
                    }
                }
                //-- end this element if written
                if (writeEndElement) {
                    writeEndElement(xmlWriter, elementName);
                }
            } else {
                // no reader: write the value as text
                writeStartElement(xmlWriter, elementName);
                // The value's toString text becomes the element's only content.
                xmlWriter.writeCharacters(output.toString());
                writeEndElement(xmlWriter, elementName);
            }
        }
    }

    /**
     * @see WSMessageEncoder#getThrowables()
     */
    @Override
    public Stack<Throwable> getThrowables() {
        // Returns the field itself rather than a copy, so callers share the same stack; it is null
        // when never set.
        return exceptions;
    }

}
