package com.telrator.common.transform.jaxb;

import com.telrator.common.repository.Path;
import com.telrator.common.transform.expr.Name;
import com.telrator.common.transform.expr.PathIdentifier;
import com.telrator.common.transform.expr.types.canonical.ValueType;
import com.telrator.common.transform.model.TmDirection;
import com.telrator.common.transform.model.TmParameter;
import com.telrator.common.transform.model.TransformModel;
import com.telrator.common.transform.model.link.TmAssignLink;
import com.telrator.common.transform.model.link.TmLink;
import com.telrator.common.transform.model.node.TmInvokeResourceNode;
import com.telrator.common.transform.model.node.TmNode;
import com.telrator.data.DataType;
import com.telrator.data.coder.XmlDataTypeCoder;
import com.telrator.xml.XmlReader;
import com.telrator.xml.XmlWriter;
import com.telrator.xml.stream.StreamReader;
import com.telrator.xml.stream.StreamWriter;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * Encodes a transform model as XML and back:
 * <pre>
 * &lt;transformModel&gt;
 *   &lt;parameter namespace=".." name=".." direction="IN|INOUT|OUT" nullable=".." minOccurs=".." maxOccurs=".."&gt;data type&lt;/parameter&gt;
 *   &lt;invokeResourceNode id=".." path=".." type=".."&gt;parameters&lt;/invokeResourceNode&gt;
 *   &lt;assignLink source=".." target=".."/&gt;
 * &lt;/transformModel&gt;
 * </pre>
 * Data types are written by XmlDataTypeCoder.
 */
public class TransformModelCoder {

  private TransformModelCoder() {
  }

  public static String marshall(TransformModel model) throws Exception {
    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    factory.setNamespaceAware(true);
    Document document = factory.newDocumentBuilder().newDocument();
    Element root = document.createElement("transformModel");
    document.appendChild(root);
    writeParameters(root, model.getSignature());
    for (TmNode node : model.getNodes()) {
      TmInvokeResourceNode invoke = (TmInvokeResourceNode) node;
      Element element = append(root, "invokeResourceNode");
      element.setAttribute("id", node.getId());
      if (invoke.getResourcePath() != null) {
        element.setAttribute("path", invoke.getResourcePath().toString());
        element.setAttribute("type", Short.toString(invoke.getResourceType()));
      }
      writeParameters(element, node.getSignature());
    }
    for (TmLink link : model.getLinks()) {
      Element element = append(root, "assignLink");
      element.setAttribute("source", link.getSourcePath().toString());
      element.setAttribute("target", link.getTargetPath().toString());
    }
    return toText(document);
  }

  /** The model of the text; null for null or empty text. */
  public static TransformModel unmarshall(String text) throws Exception {
    if (text == null || text.trim().length() == 0) {
      return null;
    }
    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    factory.setNamespaceAware(true);
    Element root = factory.newDocumentBuilder().parse(new InputSource(new StringReader(text))).getDocumentElement();
    if (!"transformModel".equals(root.getLocalName())) {
      throw new IllegalArgumentException("Not a transform model: " + root.getLocalName());
    }
    TransformModel model = new TransformModel();
    model.getSignature().addAll(readParameters(root, null));
    for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling()) {
      if (!(n instanceof Element)) {
        continue;
      }
      Element element = (Element) n;
      if ("invokeResourceNode".equals(element.getLocalName())) {
        TmInvokeResourceNode node = new TmInvokeResourceNode(element.getAttribute("id"));
        List<TmParameter> parameters = readParameters(element, node);
        if (element.hasAttribute("path")) {
          node.setResource(new Path(element.getAttribute("path")), Short.parseShort(element.getAttribute("type")), parameters);
        } else {
          node.getSignature().addAll(parameters);
        }
        model.getNodes().add(node);
      } else if ("assignLink".equals(element.getLocalName())) {
        model.getLinks().add(new TmAssignLink(PathIdentifier.valueOf(element.getAttribute("source")), PathIdentifier.valueOf(element.getAttribute("target"))));
      }
    }
    return model;
  }

  private static void writeParameters(Element parent, List<TmParameter> parameters) throws Exception {
    for (TmParameter parameter : parameters) {
      Element element = append(parent, "parameter");
      element.setAttribute("namespace", parameter.getName().getNamespace());
      element.setAttribute("name", parameter.getName().getName());
      element.setAttribute("direction", parameter.getDirection().name());
      element.setAttribute("nullable", String.valueOf(parameter.isNullable()));
      element.setAttribute("minOccurs", Integer.toString(parameter.getMinOccurs()));
      element.setAttribute("maxOccurs", Integer.toString(parameter.getMaxOccurs()));
      StringWriter out = new StringWriter();
      XmlWriter writer = new StreamWriter(out, "UTF-8", false);
      XmlDataTypeCoder.encode(writer, parameter.getDataType().getDataType());
      writer.flush();
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      factory.setNamespaceAware(true);
      Document type = factory.newDocumentBuilder().parse(new InputSource(new StringReader(out.toString())));
      element.appendChild(parent.getOwnerDocument().importNode(type.getDocumentElement(), true));
    }
  }

  private static List<TmParameter> readParameters(Element parent, TmNode owner) throws Exception {
    List<TmParameter> parameters = new ArrayList<TmParameter>();
    for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
      if (n instanceof Element && "parameter".equals(n.getLocalName())) {
        Element element = (Element) n;
        parameters.add(new TmParameter(owner, new Name(element.getAttribute("namespace"), element.getAttribute("name")),
            new ValueType(readType(element)), TmDirection.valueOf(element.getAttribute("direction")),
            Boolean.parseBoolean(element.getAttribute("nullable")),
            Integer.parseInt(element.getAttribute("minOccurs")), Integer.parseInt(element.getAttribute("maxOccurs"))));
      }
    }
    return parameters;
  }

  private static DataType readType(Element parent) throws Exception {
    for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
      if (n instanceof Element) {
        XmlReader reader = new StreamReader(null, null, new StringReader(toText(n)));
        reader.firstChildElement();
        return XmlDataTypeCoder.decode(reader);
      }
    }
    return null;
  }

  private static Element append(Element parent, String name) {
    Element child = parent.getOwnerDocument().createElement(name);
    parent.appendChild(child);
    return child;
  }

  private static String toText(Node node) throws Exception {
    Transformer transformer = TransformerFactory.newInstance().newTransformer();
    transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
    StringWriter writer = new StringWriter();
    transformer.transform(new DOMSource(node), new StreamResult(writer));
    return writer.toString();
  }
}
