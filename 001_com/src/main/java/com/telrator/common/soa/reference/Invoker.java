package com.telrator.common.soa.reference;

import org.w3c.dom.Node;

/**
 * What a Java component gets for a component reference: calls the reference's operations with XML
 * and turns XML into JAXB objects.
 */
public interface Invoker {

  Node invoke(String operationName, Node nodeInput) throws Exception;

  Node invoke(String operationName, String xmlInput) throws Exception;

  Node xmlString2Node(String xmlString) throws Exception;

  Object node2JAXB(Node node, Class... jaxbClasses) throws Exception;

  Object node2JAXB(Node node, String packages) throws Exception;
}
