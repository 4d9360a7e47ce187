/*
 * Lets an Axiom tree hold a JAXB object and write it out only when asked. Each serialize overload
 * marshals the stored element inside a privileged block. It uses one marshaller, created on first
 * use with the fragment property set, so no start-document event is written. Any checked failure
 * from marshalling comes out as an XMLStreamException wrapping the cause. getReader has no
 * streaming path of its own: it writes the element to a string and parses that string back, so
 * each read costs a full marshal and a full parse.
 */
package com.telrator.server.soa.runtime.databinding;

import java.io.OutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

import org.apache.axiom.om.OMDataSource;
import org.apache.axiom.om.OMOutputFormat;
import org.apache.axiom.om.util.StAXUtils;

/**
 * OMDataSource that marshals a JAXB element as an XML fragment.
 */
public class CISJAXBDataSource implements OMDataSource {

    private JAXBContext context;
    private Object element;
    /**
     * Null until getMarshaller first runs; after that the same instance is reused by every
     * serialize call on this source.
     */
    private Marshaller marshaller;

    /**
     * Constructor
     *
     * @param element : JAXB element
     * @param context : JAXB context
     */
    public CISJAXBDataSource(Object element, JAXBContext context) {
        this.element = element;
        this.context = context;
    }

    /**
     * Creates the marshaller lazily from the context. JAXB_FRAGMENT makes the output embeddable
     * inside the surrounding Axiom document.
     */
    private Marshaller getMarshaller() throws JAXBException {
        if (marshaller == null) {
            marshaller = context.createMarshaller();
            marshaller.setProperty(Marshaller.JAXB_FRAGMENT, Boolean.TRUE);
        }
        return marshaller;
    }

    /**
     * Clears only the attachment marshaller; the marshaller itself stays cached in the field for
     * the next call.
     */
    private void releaseMarshaller(Marshaller marshaller) {
        if (marshaller != null) {
            marshaller.setAttachmentMarshaller(null);
        }
    }

    /**
     * The writer overload produces the element as a standalone fragment string, which is then
     * handed to a StAX parser.
     */
    public XMLStreamReader getReader() throws XMLStreamException {
        StringWriter writer = new StringWriter();
        serialize(writer, new OMOutputFormat());
        StringReader reader = new StringReader(writer.toString());
        return StAXUtils.createXMLStreamReader(reader);
    }

    public void serialize(final XMLStreamWriter xmlWriter) throws XMLStreamException {
        try {
            // doPrivileged runs the marshal with this code's own permissions when a security
            // manager is active.
            AccessController.doPrivileged(new PrivilegedExceptionAction<Object>() {
                public Object run() throws Exception {
                    try {
                        Marshaller marshaller = getMarshaller();
                        marshaller.marshal(element, xmlWriter);
                    } finally {
                        // Passes the field rather than the local; they are the same object,
                        // because getMarshaller has just assigned the field.
                        releaseMarshaller(CISJAXBDataSource.this.marshaller);
                    }
                    return null;
                }
            });
        } catch (PrivilegedActionException e) {
            // getException unwraps the checked exception that run threw, for example a
            // JAXBException from marshal.
            throw new XMLStreamException(e.getException());
        }
    }

    public void serialize(final OutputStream output, final OMOutputFormat format) throws XMLStreamException {
        try {
            AccessController.doPrivileged(new PrivilegedExceptionAction<Object>() {
                public Object run() throws Exception {
                    try {
                        Marshaller marshaller = getMarshaller();
                        marshaller.marshal(element, output);
                    } finally {
                        releaseMarshaller(CISJAXBDataSource.this.marshaller);
                    }
                    return null;
                }
            });
        } catch (PrivilegedActionException e) {
            throw new XMLStreamException(e.getException());
        }
    }

    public void serialize(final Writer writer, final OMOutputFormat format) throws XMLStreamException {
        try {
            AccessController.doPrivileged(new PrivilegedExceptionAction<Object>() {
                public Object run() throws Exception {
                    try {
                        Marshaller marshaller = getMarshaller();
                        marshaller.marshal(element, writer);
                    } finally {
                        releaseMarshaller(CISJAXBDataSource.this.marshaller);
                    }
                    return null;
                }
            });
        } catch (PrivilegedActionException e) {
            throw new XMLStreamException(e.getException());
        }
    }

    /**
     * Returns the element object that was given to the constructor.
     */
    public Object getObject() {
        return this.element;
    }

}
