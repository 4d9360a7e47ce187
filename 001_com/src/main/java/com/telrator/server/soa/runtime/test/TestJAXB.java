/*
 * Reads XML from a file into an Axiom tree and unmarshals it through JAXB as a Holder, printing
 * the result. stream2Document separately turns an XMLStreamReader into a DOM Document. It
 * re-serializes each start element, end element and character event to text in a StringWriter,
 * then parses that text with a DocumentBuilder. Only those three event types produce output; any
 * other event, such as a comment, writes nothing. The qualify and escape helpers build the
 * prefixed names and the escaped text.
 */
package com.telrator.server.soa.runtime.test;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.Iterator;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.Unmarshaller;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.events.Attribute;
import javax.xml.stream.events.Characters;
import javax.xml.stream.events.EndElement;
import javax.xml.stream.events.Namespace;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;
import javax.xml.ws.Holder;

import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.impl.llom.util.AXIOMUtil;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

public class TestJAXB {

    public static String XML = "<?xml version='1.0' ?>" +
    		"<foo>" +
    		"5" +
    		"</foo>";

    public static void main(String[] args) {
        try {
            // The context is built for javax.xml.ws.Holder, so the unmarshal call below can bind
            // the root element to that class.
            JAXBContext context = JAXBContext.newInstance(Holder.class);
            Unmarshaller u = context.createUnmarshaller();
            StringBuffer string = new StringBuffer();
            FileInputStream fin = new FileInputStream("TestJAXB.xml");
            BufferedReader reader = new BufferedReader(new InputStreamReader(fin));
            String line = null;
            // readLine strips line terminators, so lines are joined directly: "<a>\n1</a>" becomes
            // "<a>1</a>".
            while ((line = reader.readLine()) != null) {
            string.append(line);
            }
            OMElement om = AXIOMUtil.stringToOM(string.toString());
            // Unmarshalling with a declared type returns a JAXBElement wrapping a Holder whatever
            // the root element's name is; the Axiom element supplies the stream reader.
            JAXBElement o = u.unmarshal(om.getXMLStreamReader(), Holder.class);
            System.out.println(o.getValue().toString());

        }
        catch (Exception e) {
            e.printStackTrace();

        }
    }

    public static Document stream2Document(XMLStreamReader source) throws Exception {

        XMLInputFactory xif = XMLInputFactory.newInstance();
        // Wraps the stream reader so each node arrives as a typed XMLEvent that the switch below
        // can dispatch on.
        XMLEventReader evr = xif.createXMLEventReader(source);

        StringWriter sw = new StringWriter();
        PrintWriter out = new PrintWriter(sw);

        try {
        out.println("<?xml version='1.0' ?>");
        while (evr.hasNext()) {
            XMLEvent ev = evr.nextEvent();
            String prefix;
            switch (ev.getEventType()) {
            case XMLEvent.START_ELEMENT: {
                StartElement se = ev.asStartElement();
                prefix = se.getName().getPrefix();
                // A space always follows the element name, so an element with no attributes is
                // written as "<foo >".
                out.print("<" + qualify(prefix, se.getName().getLocalPart()));
                out.print(" ");
                for (Iterator i = se.getAttributes(); i.hasNext();) {
                Attribute attr = (Attribute) i.next();
                prefix = attr.getName().getPrefix();
                out.print( qualify(prefix, attr.getName().getLocalPart())
                + "='" + escape(attr.getValue()) + "' "
                );
                }
                // Namespace declarations are written after the attributes, e.g. prefix "s" with
                // URI "urn:x" gives "xmlns:s='urn:x' ".
                for (Iterator i = se.getNamespaces(); i.hasNext();) {
                Namespace ns = (Namespace) i.next();
                out.print((ns.isDefaultNamespaceDeclaration() ? "xmlns" : "xmlns:" + ns.getPrefix()) + "='" + ns.getNamespaceURI() + "' ");
                }
                // println puts a newline after every start tag, and the newline becomes character
                // data in the parsed Document.
                out.println(">");
                break;
            }

            case XMLEvent.END_ELEMENT: {
                EndElement ee = ev.asEndElement();
                prefix = ee.getName().getPrefix();
                out.println("</" + qualify(prefix, ee.getName().getLocalPart())
                    + ">"
                    );
                break;
            }

            case XMLEvent.CHARACTERS: {
                Characters chars = ev.asCharacters();
                out.print(escape(chars.getData()));
                break;
            }
            }
        }
        }
        finally {
        // The event reader is closed even when serialization throws.
        evr.close();
        }

        // The factory is used with its defaults before parsing the rebuilt text.
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        DocumentBuilder db = dbf.newDocumentBuilder();
        return db.parse(new InputSource(new StringReader(sw.getBuffer().toString())));
    }

    private static String qualify(String prefix, String localPart) {
        // A null or empty prefix gives the bare local name; prefix "s" with "foo" gives "s:foo".
        return (prefix == null || prefix.length() == 0) ? localPart : prefix + ":" + localPart;
    }

    private static String escape(String text) {
        // "&" is replaced first so the entities added later are not escaped again: "a<b" gives
        // "a&lt;b", not "a&amp;lt;b".
        return text.replace("&", "&amp;").replace("<", "&lt;").replace("'", "&apos;");
    }


}
