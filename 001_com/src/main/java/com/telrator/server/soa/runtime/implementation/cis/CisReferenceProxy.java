/*
 * Sends an XML request to a named operation of a Tuscany SCA component reference and returns the
 * reply as a DOM Node. A request given as a DOM Node or as a string is turned into an Axiom
 * OMElement with Tuscany databinding transformers. It is then passed to the private invoke, which
 * calls the operation on the reference's first runtime wire. The OMElement reply is turned back
 * into a DOM Node. setReference must be called before any invoke; the other public methods parse
 * an XML string into a DOM element or unmarshal a Node with JAXB.
 */
package com.telrator.server.soa.runtime.implementation.cis;

import com.telrator.common.logging.Logger;
import com.telrator.common.soa.reference.Invoker;

import java.io.StringReader;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.Unmarshaller;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.stream.XMLStreamReader;

import org.apache.axiom.om.OMElement;
import org.apache.tuscany.sca.databinding.axiom.OMElement2String;
import org.apache.tuscany.sca.databinding.axiom.OMElement2XMLStreamReader;
import org.apache.tuscany.sca.databinding.axiom.String2OMElement;
import org.apache.tuscany.sca.databinding.axiom.XMLStreamReader2OMElement;
import org.apache.tuscany.sca.databinding.xml.Node2String;
import org.apache.tuscany.sca.databinding.xml.Node2XMLStreamReader;
import org.apache.tuscany.sca.databinding.xml.XMLStreamReader2Node;
import org.apache.tuscany.sca.interfacedef.Operation;
import org.apache.tuscany.sca.runtime.RuntimeComponentReference;
import org.apache.tuscany.sca.runtime.RuntimeWire;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

public class CisReferenceProxy implements Invoker {

  private final static Logger logger = Logger.getLogger(CisReferenceProxy.class);

  /**
   * Set through setReference; while it is null the private invoke throws at once.
   */
  private RuntimeComponentReference reference;

  /**
   * Transformer instances are created once per proxy and reused by every call; each is called with
   * a null transformation context.
   */
  private Node2XMLStreamReader node2reader = new Node2XMLStreamReader();
  private XMLStreamReader2OMElement reader2OMElement = new XMLStreamReader2OMElement();
  private String2OMElement string2OMElement = new String2OMElement();
  private Node2String node2String = new Node2String();
  private OMElement2XMLStreamReader omElement2reader = new OMElement2XMLStreamReader();
  private XMLStreamReader2Node reader2node = new XMLStreamReader2Node();
  private OMElement2String omElement2String = new OMElement2String();

  public CisReferenceProxy() {

  }


  /**
   * Converts Node to XMLStreamReader to OMElement, calls the operation, then converts the
   * OMElement reply back through an XMLStreamReader into a Node.
   */
  public Node invoke(String operationName, Node nodeInput) throws Exception {

    XMLStreamReader reader = node2reader.transform(nodeInput, null);
    OMElement omRequest = reader2OMElement.transform(reader, null);
    Object result = invoke(operationName, omRequest);
    reader = omElement2reader.transform((OMElement)result , null);
    return reader2node.transform(reader, null);

  }

  public Node invoke(String operationName, String xmlInput) throws Exception {

    // A string request is parsed straight into an OMElement, skipping the stream reader step the
    // Node overload needs.
    OMElement omRequest = string2OMElement.transform(xmlInput, null);
    Object result = invoke(operationName, omRequest);
    XMLStreamReader reader = omElement2reader.transform((OMElement)result , null);
    return reader2node.transform(reader, null);
  }


  public void setReference(RuntimeComponentReference reference) {
    this.reference = reference;
  }

  public RuntimeComponentReference getReference() {
    return reference;
  }

  /**
   * Returns the document element, not the Document, and returns null for a null string; namespace
   * awareness keeps namespace URIs on prefixed names.
   */
  public Node xmlString2Node(String xmlString) throws Exception {

    if (xmlString == null) return null;

    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    factory.setNamespaceAware(true);
    // do not resolve external entities or DTDs
    factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
    factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);

    Document inputDoc = factory.newDocumentBuilder().parse(
        new InputSource(new StringReader(xmlString.toString())));
    return inputDoc.getDocumentElement();

  }

  public Object node2JAXB(Node node, Class ... jaxbClasses) throws Exception {
    // A new JAXBContext is built on each call from the given classes, so only these classes and
    // the ones they reference can be unmarshalled.
    JAXBContext jaxbContext = JAXBContext.newInstance(jaxbClasses);
    Unmarshaller unmarshaller = jaxbContext.createUnmarshaller();
    return unmarshaller.unmarshal(node);
  }

  public Object node2JAXB(Node node, String packages) throws Exception {
    // packages is a JAXB context path, a colon-separated list of package names; this context is
    // also built anew on each call.
    JAXBContext jaxbContext = JAXBContext.newInstance(packages);
    Unmarshaller unmarshaller = jaxbContext.createUnmarshaller();
    return unmarshaller.unmarshal(node);
  }

  /**
   * Call reference through its first runtime wire.
   */
  private OMElement invoke(String operationName, OMElement request) throws Exception {

    if (reference == null) {
      throw new Exception("No RuntimeComponentReference to handle this operation!");
    }

    // Only the first wire is used; any further wires on the reference are ignored.
    if (reference.getRuntimeWires() != null && reference.getRuntimeWires().size() > 0) {

      RuntimeWire wire = reference.getRuntimeWires().get(0);

      Operation op = null;

      // Finds the operation by exact, case-sensitive name in the reference's interface contract;
      // the first match wins, and no match throws below.
      for (Operation operation : reference.getInterfaceContract().getInterface().getOperations() ) {
        if (operation.getName().equals(operationName)) {
          op = operation;
          break;
        }
      }

      if (op == null) {
        throw new Exception("No matched operation \""+ operationName +
            "\" in the RuntimeComponentReference \"" + reference.getName()+"\"");
      }

      // Serializing the request to a string costs time, so it is done only when info logging is
      // on.
      if (logger.isInfo()) {
        String xml = omElement2String.transform(request, null);
        logger.info(">>>CIsReferenceProxy:requestXML>>" + xml);
      }

      // The request is passed as the single argument of the operation.
      Object result = wire.invoke(op, new Object[]{request});

      // Only an OMElement reply is returned, which lets both public invoke methods cast the result
      // without checking.
      if (result instanceof OMElement) {

        if (logger.isInfo()) {
          String xml = omElement2String.transform((OMElement)result, null);
          logger.info(">>>CIsReferenceProxy:responseXML>>" + xml);
        }

        return (OMElement) result;

      } else {
        throw new Exception("The return object type is:"+ result.getClass() + ", need OMElement!");
      }

    } else {
      throw new Exception("No RuntimeWire in RuntimeComponentReference");
    }

  }

}
