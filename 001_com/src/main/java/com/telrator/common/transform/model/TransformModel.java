package com.telrator.common.transform.model;

import com.telrator.common.BindableList;
import com.telrator.common.repository.PathType;
import com.telrator.common.transform.expr.PathIdentifier;
import com.telrator.common.transform.model.link.TmLink;
import com.telrator.common.transform.model.node.TmInvokeResourceNode;
import com.telrator.common.transform.model.node.TmNode;
import com.telrator.common.transform.model.node.TmOutputNode;
import com.telrator.common.transform.validate.TmValidationState;
import com.telrator.common.repository.Path;
import com.telrator.common.xml.NamespacePrefixMapper;
import com.telrator.data.wrapper.ElementWrapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A transform drawn as a graph: its own parameters (the procedure's signature), the nodes that
 * invoke resources, and the links that assign parameter values. It compiles to XQuery: the inputs
 * are external variables, each node is invoked once its inputs are known, and each output is an
 * element named after it.
 */
public class TransformModel {

  private static final String EXTENSIONS = "http://www.telrator.com/extensions";

  private final BindableList<TmParameter> signature = new BindableList<TmParameter>();
  private final List<TmNode> nodes = new ArrayList<TmNode>();
  private final List<TmLink> links = new ArrayList<TmLink>();
  private final NamespacePrefixMapper prefixMap = new NamespacePrefixMapper();

  public BindableList<TmParameter> getSignature() {
    return signature;
  }

  /** The prefixes of the namespaces that the names of the model use. */
  public NamespacePrefixMapper getPrefixMap() {
    return prefixMap;
  }

  /** The node of the transform's outputs, made on first use. */
  public TmOutputNode getOutputNode() {
    for (TmNode node : nodes) {
      if (node instanceof TmOutputNode) {
        return (TmOutputNode) node;
      }
    }
    TmOutputNode node = new TmOutputNode("output", signature);
    nodes.add(node);
    return node;
  }

  /** The element at the path among the parameters of the model and its nodes, or null. */
  public ElementWrapper getElementWrapper(PathIdentifier path) {
    for (TmNode node : nodes) {
      if (node instanceof TmInvokeResourceNode) {
        ElementWrapper element = ((TmInvokeResourceNode) node).getElementWrapper(path);
        if (element != null) {
          return element;
        }
      } else {
        for (TmParameter parameter : node.getSignature()) {
          ElementWrapper element = TmElement.findElement(parameter, path);
          if (element != null) {
            return element;
          }
        }
      }
    }
    for (TmParameter parameter : signature) {
      ElementWrapper element = TmElement.findElement(parameter, path);
      if (element != null) {
        return element;
      }
    }
    return null;
  }

  public List<TmNode> getNodes() {
    return nodes;
  }

  public List<TmLink> getLinks() {
    return links;
  }

  public List<TmParameter> getInputs() {
    List<TmParameter> inputs = new ArrayList<TmParameter>();
    for (TmParameter parameter : signature) {
      if (parameter.getDirection().isInput()) {
        inputs.add(parameter);
      }
    }
    return inputs;
  }

  public List<TmParameter> getOutputs() {
    List<TmParameter> outputs = new ArrayList<TmParameter>();
    for (TmParameter parameter : signature) {
      if (parameter.getDirection().isOutput()) {
        outputs.add(parameter);
      }
    }
    return outputs;
  }

  /** The first node that invokes the resource, or null. */
  public TmInvokeResourceNode getInvokeResourceNode(Path path, short type) {
    for (TmNode node : nodes) {
      if (node instanceof TmInvokeResourceNode) {
        TmInvokeResourceNode invoke = (TmInvokeResourceNode) node;
        if (invoke.getResourceType() == type && path.equals(invoke.getResourcePath())) {
          return invoke;
        }
      }
    }
    return null;
  }

  /** The resources the nodes invoke, each once. */
  public List<PathType> getResourceDependencies() {
    List<PathType> dependencies = new ArrayList<PathType>();
    for (TmNode node : nodes) {
      if (node instanceof TmInvokeResourceNode && ((TmInvokeResourceNode) node).getResourcePath() != null) {
        TmInvokeResourceNode invoke = (TmInvokeResourceNode) node;
        PathType dependency = new PathType(invoke.getResourcePath(), invoke.getResourceType());
        if (!dependencies.contains(dependency)) {
          dependencies.add(dependency);
        }
      }
    }
    return dependencies;
  }

  /**
   * Points the nodes that invoke the old resource at the new one, with the new signature when one
   * is given.
   */
  public void rebindPathType(PathType oldResource, PathType newResource, List<TmParameter> newSignature) {
    for (TmNode node : nodes) {
      if (node instanceof TmInvokeResourceNode) {
        TmInvokeResourceNode invoke = (TmInvokeResourceNode) node;
        if (oldResource.equals(new PathType(invoke.getResourcePath(), invoke.getResourceType()))) {
          invoke.setResource(newResource.path, newResource.type,
              newSignature != null ? newSignature : invoke.getSignature());
        }
      }
    }
  }

  private Map<PathIdentifier, TmParameter> parametersByPath() {
    Map<PathIdentifier, TmParameter> parameters = new HashMap<PathIdentifier, TmParameter>();
    for (TmParameter parameter : signature) {
      parameters.put(parameter.getPath(), parameter);
    }
    for (TmNode node : nodes) {
      for (TmParameter parameter : node.getSignature()) {
        parameters.put(parameter.getPath(), parameter);
      }
    }
    return parameters;
  }

  /** A parameter of the transform itself, also when the output node shows it. */
  private static boolean isOwnParameter(TmParameter p) {
    return p.getOwner() == null || p.getOwner() instanceof TmOutputNode;
  }

  /** Whether a value can flow out of the parameter: a transform input or a node output. */
  private static boolean isSource(TmParameter p) {
    return isOwnParameter(p) ? p.getDirection().isInput() : p.getDirection().isOutput();
  }

  /** Whether a value can flow into the parameter: a transform output or a node input. */
  private static boolean isTarget(TmParameter p) {
    return isOwnParameter(p) ? p.getDirection().isOutput() : p.getDirection().isInput();
  }

  public TmValidationState validate() {
    TmValidationState state = new TmValidationState();
    Map<PathIdentifier, TmParameter> parameters = parametersByPath();
    Map<PathIdentifier, TmLink> assigned = new HashMap<PathIdentifier, TmLink>();
    for (TmLink link : links) {
      TmParameter source = parameters.get(link.getSourcePath());
      TmParameter target = parameters.get(link.getTargetPath());
      if (source == null || !isSource(source)) {
        state.addError("Link source '" + link.getSourcePath() + "' is not an input of the transform or an output of a node.");
      } else if (target == null || !isTarget(target)) {
        state.addError("Link target '" + link.getTargetPath() + "' is not an output of the transform or an input of a node.");
      } else if (assigned.put(link.getTargetPath(), link) != null) {
        state.addError("'" + link.getTargetPath() + "' is assigned more than once.");
      }
    }
    for (TmParameter output : getOutputs()) {
      if (!assigned.containsKey(output.getPath())) {
        state.addError("Output '" + output.getName().getName() + "' is not assigned.");
      }
    }
    for (TmNode node : nodes) {
      if (node instanceof TmOutputNode) {
        continue;
      }
      if (!(node instanceof TmInvokeResourceNode)) {
        state.addError("Node '" + node.getId() + "' is a " + node.getClass().getSimpleName()
            + ", which the XQuery of a transform does not take.");
        continue;
      }
      TmInvokeResourceNode invoke = (TmInvokeResourceNode) node;
      if (invoke.getResourcePath() == null) {
        state.addError("Node '" + node.getId() + "' invokes no resource.");
      } else if (invoke.getResourceType() != 2 && invoke.getResourceType() != 3) {
        state.addError("Resource '" + invoke.getResourcePath() + "' of node '" + node.getId() + "' is neither a table nor a procedure.");
      }
    }
    if (state.isValid() && orderedNodes(parameters) == null) {
      state.addError("The links of the transform form a cycle.");
    }
    return state;
  }

  /** The nodes in an order where each comes after the nodes it takes values from; null on a cycle. */
  private List<TmNode> orderedNodes(Map<PathIdentifier, TmParameter> parameters) {
    List<TmNode> steps = new ArrayList<TmNode>();
    Map<TmNode, List<TmNode>> before = new LinkedHashMap<TmNode, List<TmNode>>();
    for (TmNode node : nodes) {
      if (!(node instanceof TmOutputNode)) {
        steps.add(node);
        before.put(node, new ArrayList<TmNode>());
      }
    }
    for (TmLink link : links) {
      TmParameter source = parameters.get(link.getSourcePath());
      TmParameter target = parameters.get(link.getTargetPath());
      if (source != null && target != null && !isOwnParameter(source) && !isOwnParameter(target)) {
        before.get(target.getOwner()).add(source.getOwner());
      }
    }
    List<TmNode> ordered = new ArrayList<TmNode>();
    while (ordered.size() < steps.size()) {
      boolean progress = false;
      for (TmNode node : steps) {
        if (!ordered.contains(node) && ordered.containsAll(before.get(node))) {
          ordered.add(node);
          progress = true;
        }
      }
      if (!progress) {
        return null;
      }
    }
    return ordered;
  }

  /** The XQuery of a valid model. */
  public String getSourceCode() {
    Map<PathIdentifier, TmParameter> parameters = parametersByPath();
    Map<PathIdentifier, TmLink> assigned = new HashMap<PathIdentifier, TmLink>();
    for (TmLink link : links) {
      assigned.put(link.getTargetPath(), link);
    }
    StringBuilder code = new StringBuilder();
    code.append("declare namespace composite = \"").append(EXTENSIONS).append("\";\n");
    for (TmParameter input : getInputs()) {
      code.append("declare variable $").append(input.getName().getName()).append(" external;\n");
    }
    boolean hasNodes = false;
    for (TmNode node : orderedNodes(parameters)) {
      TmInvokeResourceNode invoke = (TmInvokeResourceNode) node;
      code.append("let $").append(variable(node)).append(" := ");
      if (invoke.getResourceType() == 3) {
        code.append("composite:executeProcedure(").append(literal(invoke.getResourcePath().toString())).append(", (");
        String separator = "";
        for (TmParameter input : node.getInputs()) {
          TmLink link = assigned.get(input.getPath());
          if (link != null) {
            code.append(separator).append(element(input, parameters.get(link.getSourcePath())));
            separator = ", ";
          }
        }
        code.append("))\n");
      } else {
        code.append("composite:executeQuery(").append(literal("SELECT * FROM " + invoke.getResourcePath())).append(")\n");
      }
      hasNodes = true;
    }
    code.append(hasNodes ? "return (" : "(");
    String separator = "";
    for (TmParameter output : getOutputs()) {
      code.append(separator).append(element(output, parameters.get(assigned.get(output.getPath()).getSourcePath())));
      separator = ", ";
    }
    return code.append(")\n").toString();
  }

  /** The element named after the parameter, holding the value of the source. */
  private static String element(TmParameter parameter, TmParameter source) {
    return "element " + "{" + literal(parameter.getName().getName()) + "} {" + value(source) + "}";
  }

  private static String value(TmParameter source) {
    if (isOwnParameter(source)) {
      return "$" + source.getName().getName();
    }
    TmInvokeResourceNode node = (TmInvokeResourceNode) source.getOwner();
    if (node.getResourceType() == 3) {
      return "$" + variable(node) + "[local-name(.) = " + literal(source.getName().getName()) + "]/node()";
    }
    return "$" + variable(node) + "/node()";
  }

  private static String variable(TmNode node) {
    return "node_" + node.getId().replaceAll("[^A-Za-z0-9_.-]", "_");
  }

  private static String literal(String s) {
    return "\"" + s.replace("&", "&amp;").replace("\"", "\"\"") + "\"";
  }
}
