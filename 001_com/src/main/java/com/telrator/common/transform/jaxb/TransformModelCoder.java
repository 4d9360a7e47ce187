/*
 * Converts a transform model to XML text and back through a DOM tree. marshall writes the model's
 * own parameters, then one element per node named after its class, then one element per link.
 * unmarshall reads the same children in document order, rebuilding nodes and links and hanging the
 * model's own parameters on its output node when their owner attribute matches that node's id.
 * Parameter data types travel as nested XML from XmlDataTypeCoder, followed by count and
 * native-type qualification elements. Both directions share the private helpers for parameters,
 * types, element creation and serialisation.
 */
package com.telrator.common.transform.jaxb;

import com.telrator.common.CompositeRuntimeException;
import com.telrator.common.repository.Path;
import com.telrator.common.transform.expr.Name;
import com.telrator.common.transform.expr.PathIdentifier;
import com.telrator.common.transform.expr.NameIdentifier;
import com.telrator.common.transform.expr.types.canonical.ValueType;
import com.telrator.common.transform.expr.types.canonical.VoidType;
import com.telrator.common.transform.expr.types.qualifications.CountMaximum;
import com.telrator.common.transform.expr.types.qualifications.CountMinimum;
import com.telrator.common.transform.expr.types.qualifications.NativeType;
import com.telrator.common.transform.model.TmDirection;
import com.telrator.common.transform.model.TmParameter;
import com.telrator.common.transform.model.TransformModel;
import com.telrator.common.transform.model.link.TmAssignLink;
import com.telrator.common.transform.model.link.TmLink;
import com.telrator.common.transform.model.link.TmLoopControlLink;
import com.telrator.common.transform.model.node.TmExpressionNode;
import com.telrator.common.transform.model.node.TmInvokeResourceNode;
import com.telrator.common.transform.model.node.TmLoopControlNode;
import com.telrator.common.transform.model.node.TmLoopIterator;
import com.telrator.common.transform.model.node.TmNode;
import com.telrator.common.transform.model.node.TmOutputNode;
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
 *   &lt;parameter namespace=".." name=".." direction="IN|INOUT|OUT" nullable=".." minOccurs=".." maxOccurs=".."&gt;
 *     data type, &lt;countMinimum value=".."/&gt; &lt;countMaximum value=".."/&gt; &lt;nativeType name=".."/&gt;
 *   &lt;/parameter&gt;
 *   &lt;invokeResourceNode id=".." path=".." type=".."&gt;parameters&lt;/invokeResourceNode&gt;
 *   &lt;expressionNode id=".." expression=".."&gt;parameters&lt;/expressionNode&gt;
 *   &lt;loopControlNode id=".."&gt;&lt;iterator namespace=".." name=".."/&gt; parameters&lt;/loopControlNode&gt;
 *   &lt;outputNode id=".."/&gt;
 *   &lt;assignLink source=".." target=".."/&gt; or &lt;loopControlLink source=".." target=".."/&gt;
 * &lt;/transformModel&gt;
 * </pre>
 * Data types are written by XmlDataTypeCoder, followed by the qualifications of the value type; a
 * parameter of a type not known yet has none. A
 * parameter of the transform that its output node shows names the node as owner.
 */
public class TransformModelCoder {

  private TransformModelCoder() {
  }

  /** The model as XML text; a failure to write it is a CompositeRuntimeException. */
  public static String marshall(TransformModel model) {
    // Any exception from the DOM, the type encoder or the transformer is wrapped, so callers need
    // not declare checked exceptions.
    try {
      return marshallModel(model);
    } catch (Exception e) {
      throw new CompositeRuntimeException(e);
    }
  }

  private static String marshallModel(TransformModel model) throws Exception {
    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    factory.setNamespaceAware(true);
    Document document = factory.newDocumentBuilder().newDocument();
    Element root = document.createElement("transformModel");
    document.appendChild(root);
    writeParameters(root, model.getSignature());
    for (TmNode node : model.getNodes()) {
      // The element name is the simple class name without its first two characters, with the third
      // lowered: TmExpressionNode gives "expressionNode" and TmLoopControlNode gives
      // "loopControlNode", the names unmarshall tests for.
      Element element = append(root, node.getClass().getSimpleName().substring(2, 3).toLowerCase()
          + node.getClass().getSimpleName().substring(3));
      element.setAttribute("id", node.getId());
      // An output node is written with its id alone; the parameters it shows stay in the model
      // signature and point to it through their owner attribute.
      if (node instanceof TmOutputNode) {
        continue;
      }
      // An invoke node without a resource path gets neither path nor type, and unmarshall reads it
      // back as a node holding only its parameters.
      if (node instanceof TmInvokeResourceNode && ((TmInvokeResourceNode) node).getResourcePath() != null) {
        TmInvokeResourceNode invoke = (TmInvokeResourceNode) node;
        element.setAttribute("path", invoke.getResourcePath().toString());
        element.setAttribute("type", Short.toString(invoke.getResourceType()));
      } else if (node instanceof TmExpressionNode) {
        element.setAttribute("expression", ((TmExpressionNode) node).getExpressionString());
      } else if (node instanceof TmLoopControlNode) {
        for (TmLoopIterator iterator : ((TmLoopControlNode) node).getLoopIterators()) {
          Element e = append(element, "iterator");
          // Name never holds a null namespace, so an iterator without one writes namespace="" and
          // reads back as the same Name.
          e.setAttribute("namespace", iterator.getName().getName().getNamespace());
          e.setAttribute("name", iterator.getName().getName().getName());
        }
      }
      writeParameters(element, node.getSignature());
    }
    for (TmLink link : model.getLinks()) {
      Element element = append(root, link instanceof TmLoopControlLink ? "loopControlLink" : "assignLink");
      // Paths are written in PathIdentifier's "a/{namespace}b" text, which PathIdentifier.valueOf
      // parses back when reading.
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
    // Namespace awareness is needed because getLocalName, used for every element test below, gives
    // null for nodes parsed without it.
    Element root = factory.newDocumentBuilder().parse(new InputSource(new StringReader(text))).getDocumentElement();
    if (!"transformModel".equals(root.getLocalName())) {
      throw new IllegalArgumentException("Not a transform model: " + root.getLocalName());
    }
    TransformModel model = new TransformModel();
    // The model's own parameters are the direct parameter children of the root, read with no
    // owner.
    List<TmParameter> own = readParameters(root, null);
    model.getSignature().addAll(own);
    // This pass walks the same children in the same order as readParameters, so owners.get(i)
    // belongs to own.get(i); a missing owner attribute gives "".
    List<String> owners = new ArrayList<String>();
    for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling()) {
      if (n instanceof Element && "parameter".equals(n.getLocalName())) {
        owners.add(((Element) n).getAttribute("owner"));
      }
    }
    // Each child is dispatched on its local name; the top-level parameters read above and unknown
    // elements match no branch and are skipped.
    for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling()) {
      if (!(n instanceof Element)) {
        continue;
      }
      Element element = (Element) n;
      if ("outputNode".equals(element.getLocalName())) {
        // The model's existing output node is reused; each own parameter whose owner equals this
        // element's id, such as owner="out" with id="out", is set to it.
        TmOutputNode node = model.getOutputNode();
        for (int i = 0; i < own.size(); i++) {
          if (element.getAttribute("id").equals(owners.get(i))) {
            own.get(i).setOwner(node);
          }
        }
      } else if ("expressionNode".equals(element.getLocalName()) || "loopControlNode".equals(element.getLocalName())) {
        TmNode node;
        if ("expressionNode".equals(element.getLocalName())) {
          node = new TmExpressionNode(element.getAttribute("id"));
          ((TmExpressionNode) node).setExpressionString(element.getAttribute("expression"));
        } else {
          node = new TmLoopControlNode(element.getAttribute("id"));
          for (Node i = element.getFirstChild(); i != null; i = i.getNextSibling()) {
            if (i instanceof Element && "iterator".equals(i.getLocalName())) {
              ((TmLoopControlNode) node).getLoopIterators().add(new TmLoopIterator((TmLoopControlNode) node,
                  new NameIdentifier(new Name(((Element) i).getAttribute("namespace"), ((Element) i).getAttribute("name")))));
            }
          }
        }
        // Whatever the new node's signature holds is dropped so it ends with exactly the encoded
        // parameters.
        node.getSignature().clear();
        node.getSignature().addAll(readParameters(element, node));
        model.getNodes().add(node);
      } else if ("loopControlLink".equals(element.getLocalName())) {
        // valueOf parses with no prefix mapper, so only "{namespace}" steps get a namespace and a
        // step such as "p:b" stays a plain name.
        model.getLinks().add(new TmLoopControlLink(PathIdentifier.valueOf(element.getAttribute("source")), PathIdentifier.valueOf(element.getAttribute("target"))));
      } else if ("invokeResourceNode".equals(element.getLocalName())) {
        TmInvokeResourceNode node = new TmInvokeResourceNode(element.getAttribute("id"));
        // Parameters are read before the resource is known; with a path they go to setResource
        // along with the path and its type, otherwise they become the signature directly.
        List<TmParameter> parameters = readParameters(element, node);
        if (element.hasAttribute("path")) {
          // A path without a type attribute fails here, since Short.parseShort("") throws
          // NumberFormatException.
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

  /**
   * Each parameter becomes one element: attributes first, then, unless its type is not known yet,
   * the encoded data type followed by its qualifications.
   */
  private static void writeParameters(Element parent, List<TmParameter> parameters) throws Exception {
    for (TmParameter parameter : parameters) {
      Element element = append(parent, "parameter");
      element.setAttribute("namespace", parameter.getName().getNamespace());
      element.setAttribute("name", parameter.getName().getName());
      element.setAttribute("direction", parameter.getDirection().name());
      element.setAttribute("nullable", String.valueOf(parameter.isNullable()));
      element.setAttribute("minOccurs", Integer.toString(parameter.getMinOccurs()));
      element.setAttribute("maxOccurs", Integer.toString(parameter.getMaxOccurs()));
      // Only output-node ownership needs an attribute; a node's parameters are written inside that
      // node's element and readParameters gives them that node as owner.
      if (parameter.getOwner() instanceof TmOutputNode) {
        element.setAttribute("owner", parameter.getOwner().getId());
      }
      // A VoidType has a null data type, so such a parameter gets no child elements and reads back
      // as VoidType.INSTANCE.
      if (parameter.getDataType().getDataType() == null) {
        continue;
      }
      StringWriter out = new StringWriter();
      // The coder writes to an XmlWriter stream, so the type is encoded as text, flushed so the
      // buffer holds all of it, then parsed into a separate DOM.
      XmlWriter writer = new StreamWriter(out, "UTF-8", false);
      XmlDataTypeCoder.encode(writer, parameter.getDataType().getDataType());
      writer.flush();
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      factory.setNamespaceAware(true);
      Document type = factory.newDocumentBuilder().parse(new InputSource(new StringReader(out.toString())));
      // A node from another document must be imported, here deeply, before this document accepts
      // it as a child.
      element.appendChild(parent.getOwnerDocument().importNode(type.getDocumentElement(), true));
      // Qualifications of any other class are not written and so are lost on the way back.
      for (Object qualification : parameter.getDataType().getQualifications()) {
        if (qualification instanceof CountMinimum) {
          append(element, "countMinimum").setAttribute("value", Integer.toString(((CountMinimum) qualification).getMinimum()));
        } else if (qualification instanceof CountMaximum) {
          append(element, "countMaximum").setAttribute("value", Integer.toString(((CountMaximum) qualification).getMaximum()));
        } else if (qualification instanceof NativeType) {
          append(element, "nativeType").setAttribute("name", ((NativeType) qualification).getTypeName());
        }
      }
    }
  }

  /**
   * Reads only direct parameter children, in document order, each with the given owner (null for
   * the model's own parameters).
   */
  private static List<TmParameter> readParameters(Element parent, TmNode owner) throws Exception {
    List<TmParameter> parameters = new ArrayList<TmParameter>();
    for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
      if (n instanceof Element && "parameter".equals(n.getLocalName())) {
        Element element = (Element) n;
        DataType type = readType(element);
        // The shared VoidType instance is never qualified, because the loop below runs only when a
        // type was read.
        ValueType valueType = type == null ? VoidType.INSTANCE : new ValueType(type);
        for (Node q = element.getFirstChild(); q != null && type != null; q = q.getNextSibling()) {
          // Text children have a null local name and the data type element has a name of its own,
          // so neither matches a qualification branch.
          if ("countMinimum".equals(q.getLocalName())) {
            valueType.addQualifications(new CountMinimum(Integer.parseInt(((Element) q).getAttribute("value"))));
          } else if ("countMaximum".equals(q.getLocalName())) {
            valueType.addQualifications(new CountMaximum(Integer.parseInt(((Element) q).getAttribute("value"))));
          } else if ("nativeType".equals(q.getLocalName())) {
            valueType.addQualifications(new NativeType(((Element) q).getAttribute("name")));
          }
        }
        // A missing minOccurs or maxOccurs fails in parseInt and an unknown direction fails in
        // valueOf; a missing nullable reads as false.
        parameters.add(new TmParameter(owner, new Name(element.getAttribute("namespace"), element.getAttribute("name")),
            valueType, TmDirection.valueOf(element.getAttribute("direction")),
            Boolean.parseBoolean(element.getAttribute("nullable")),
            Integer.parseInt(element.getAttribute("minOccurs")), Integer.parseInt(element.getAttribute("maxOccurs"))));
      }
    }
    return parameters;
  }

  /**
   * The first element child is the data type, since writeParameters puts it before the
   * qualification elements; with no element child there is no type.
   */
  private static DataType readType(Element parent) throws Exception {
    for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
      if (n instanceof Element) {
        // The decoder reads from an XmlReader rather than a DOM, so the element is turned back
        // into text and read through a new StreamReader.
        XmlReader reader = new StreamReader(null, null, new StringReader(toText(n)));
        reader.firstChildElement();
        return XmlDataTypeCoder.decode(reader);
      }
    }
    return null;
  }

  private static Element append(Element parent, String name) {
    // Created without a namespace and in the parent's own document, so appendChild accepts it.
    Element child = parent.getOwnerDocument().createElement(name);
    parent.appendChild(child);
    return child;
  }

  private static String toText(Node node) throws Exception {
    // Serialises both the whole document for marshall and a single type element for readType,
    // leaving out the XML declaration in each case.
    Transformer transformer = TransformerFactory.newInstance().newTransformer();
    transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
    StringWriter writer = new StringWriter();
    transformer.transform(new DOMSource(node), new StreamResult(writer));
    return writer.toString();
  }
}
