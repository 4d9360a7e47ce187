package com.telrator.common.transform.model;

import com.telrator.common.BindableList;
import com.telrator.common.repository.PathType;
import com.telrator.common.transform.expr.Name;
import com.telrator.common.transform.expr.NameIdentifier;
import com.telrator.common.transform.expr.PathIdentifier;
import com.telrator.common.transform.expr.types.qualifications.QualificationUtil;
import com.telrator.common.transform.model.link.TmLink;
import com.telrator.common.transform.model.node.TmExpressionNode;
import com.telrator.common.transform.model.node.TmInvokeResourceNode;
import com.telrator.common.transform.model.node.TmLoopControlNode;
import com.telrator.common.transform.model.node.TmNode;
import com.telrator.common.transform.model.node.TmOutputNode;
import com.telrator.common.transform.validate.TmValidationState;
import com.telrator.common.repository.Path;
import com.telrator.common.xml.NamespacePrefixMapper;
import com.telrator.data.wrapper.ElementWrapper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A transform drawn as a graph: its own parameters (the procedure's signature), the nodes that
 * invoke resources (tables, procedures, trees) or compute expressions, the loops over repeating
 * elements, and the links that assign values to parameters or to elements below them. It compiles
 * to XQuery: the inputs are external variables, each node is computed once its inputs are known,
 * each output is an element named after it, and a loop is a FLWOR where its result is read.
 */
public class TransformModel {

  private static final String EXTENSIONS = "http://www.telrator.com/extensions";
  private static final String EXTENSIONS2 = "http://www.telrator.com/extensions2";
  private static final List<String> EXTENSION2_FUNCTIONS = Arrays.asList("executeProc", "executeBasicTransform");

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

  /** The parameters by path; "/node/result" of an invoke node without such a parameter is its first output. */
  private Map<PathIdentifier, TmParameter> parametersByPath() {
    Map<PathIdentifier, TmParameter> parameters = new HashMap<PathIdentifier, TmParameter>();
    for (TmParameter parameter : signature) {
      parameters.put(parameter.getPath(), parameter);
    }
    for (TmNode node : nodes) {
      for (TmParameter parameter : node.getSignature()) {
        parameters.put(parameter.getPath(), parameter);
      }
      PathIdentifier result = new PathIdentifier(node.getPath(), TmInvokeResourceNode.NAME_RESULT);
      if (node instanceof TmInvokeResourceNode && !parameters.containsKey(result) && !node.getOutputs().isEmpty()) {
        parameters.put(result, node.getOutputs().get(0));
      }
    }
    return parameters;
  }

  /** The path of the parameter that holds the path (the path itself or the nearest above it), or null. */
  private static PathIdentifier parameterPath(Map<PathIdentifier, TmParameter> parameters, PathIdentifier path) {
    for (PathIdentifier p = path; p != null && p.size() > 0; p = p.getParentPath()) {
      if (parameters.containsKey(p)) {
        return p;
      }
    }
    return null;
  }

  /** The loop whose result the path reads, "/loop/result/iterator[/item/...]", or null. */
  private TmLoopControlNode loopOf(PathIdentifier path) {
    if (path.size() < 3 || !TmLoopControlNode.NAME_RESULT.equals(path.getPathElements().get(1))) {
      return null;
    }
    for (TmNode node : nodes) {
      if (node instanceof TmLoopControlNode && node.getPath().equals(new PathIdentifier(path.getPathElements().get(0)))) {
        TmLoopControlNode loop = (TmLoopControlNode) node;
        return loop.getParameter(new NameIdentifier(path.getPathElements().get(2))) != null ? loop : null;
      }
    }
    return null;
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

  /** Whether a link assigns the path or an element below it. */
  private static boolean isAssigned(Map<PathIdentifier, TmLink> assigned, PathIdentifier path) {
    for (PathIdentifier target : assigned.keySet()) {
      if (target.startsWith(path)) {
        return true;
      }
    }
    return false;
  }

  public TmValidationState validate() {
    TmValidationState state = new TmValidationState();
    Map<PathIdentifier, TmParameter> parameters = parametersByPath();
    Map<PathIdentifier, TmLink> assigned = new HashMap<PathIdentifier, TmLink>();
    for (TmLink link : links) {
      PathIdentifier source = parameterPath(parameters, link.getSourcePath());
      PathIdentifier target = parameterPath(parameters, link.getTargetPath());
      if (loopOf(link.getSourcePath()) == null && (source == null || !isSource(parameters.get(source)))) {
        state.addError("Link source '" + link.getSourcePath() + "' is not an input of the transform, an output of a node or a loop result.");
      } else if (target == null || !isTarget(parameters.get(target))) {
        state.addError("Link target '" + link.getTargetPath() + "' is not an output of the transform or an input of a node.");
      } else if (assigned.put(link.getTargetPath(), link) != null) {
        state.addError("'" + link.getTargetPath() + "' is assigned more than once.");
      }
    }
    for (TmParameter output : getOutputs()) {
      if (!isAssigned(assigned, output.getPath())) {
        state.addError("Output '" + output.getName().getName() + "' is not assigned.");
      }
    }
    for (TmNode node : nodes) {
      if (node instanceof TmOutputNode) {
        continue;
      }
      if (node instanceof TmExpressionNode) {
        if (((TmExpressionNode) node).getExpressionString() == null) {
          state.addError("Node '" + node.getId() + "' holds no expression.");
        }
      } else if (node instanceof TmLoopControlNode) {
        for (TmParameter iterator : node.getInputs()) {
          if (!assigned.containsKey(iterator.getPath())) {
            state.addError("Iterator '" + iterator.getName().getName() + "' of node '" + node.getId() + "' is fed by no link.");
          }
        }
      } else if (!(node instanceof TmInvokeResourceNode)) {
        state.addError("Node '" + node.getId() + "' is a " + node.getClass().getSimpleName()
            + ", which the XQuery of a transform does not take.");
      } else {
        TmInvokeResourceNode invoke = (TmInvokeResourceNode) node;
        if (invoke.getResourcePath() == null) {
          state.addError("Node '" + node.getId() + "' invokes no resource.");
        } else if (invoke.getResourceType() < 2 || invoke.getResourceType() > 4) {
          state.addError("Resource '" + invoke.getResourcePath() + "' of node '" + node.getId() + "' is not a table, a procedure or a tree.");
        }
      }
    }
    if (state.isValid() && orderedNodes(parameters) == null) {
      state.addError("The links of the transform form a cycle.");
    }
    return state;
  }

  /** The nodes a link takes its value from: the owner of its source, or those feeding the loop it reads. */
  private List<TmNode> sourceNodes(Map<PathIdentifier, TmParameter> parameters, PathIdentifier source) {
    return sourceNodes(parameters, source, new ArrayList<TmLoopControlNode>());
  }

  /** As above, through the loops being read; null when a loop is fed from its own result. */
  private List<TmNode> sourceNodes(Map<PathIdentifier, TmParameter> parameters, PathIdentifier source,
                                   List<TmLoopControlNode> loops) {
    List<TmNode> owners = new ArrayList<TmNode>();
    TmLoopControlNode loop = loopOf(source);
    if (loop != null) {
      if (loops.contains(loop)) {
        return null;
      }
      loops.add(loop);
      for (TmLink link : links) {
        if (link.getTargetPath().startsWith(loop.getPath())) {
          List<TmNode> fed = sourceNodes(parameters, link.getSourcePath(), loops);
          if (fed == null) {
            return null;
          }
          owners.addAll(fed);
        }
      }
      loops.remove(loop);
    } else if (parameterPath(parameters, source) != null) {
      TmParameter parameter = parameters.get(parameterPath(parameters, source));
      if (!isOwnParameter(parameter)) {
        owners.add(parameter.getOwner());
      }
    }
    return owners;
  }

  /**
   * The nodes computed one after the other (all but the output node and the loops, which are
   * written where they are read), each after the nodes it takes values from; null on a cycle.
   */
  private List<TmNode> orderedNodes(Map<PathIdentifier, TmParameter> parameters) {
    List<TmNode> steps = new ArrayList<TmNode>();
    Map<TmNode, List<TmNode>> before = new LinkedHashMap<TmNode, List<TmNode>>();
    for (TmNode node : nodes) {
      if (!(node instanceof TmOutputNode) && !(node instanceof TmLoopControlNode)) {
        steps.add(node);
        before.put(node, new ArrayList<TmNode>());
      }
    }
    for (TmLink link : links) {
      PathIdentifier target = parameterPath(parameters, link.getTargetPath());
      TmNode owner = target == null ? null : parameters.get(target).getOwner();
      List<TmNode> sources = sourceNodes(parameters, link.getSourcePath());
      if (sources == null) {
        return null;
      }
      if (before.containsKey(owner)) {
        for (TmNode source : sources) {
          if (before.containsKey(source)) {
            before.get(owner).add(source);
          }
        }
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
    code.append("declare namespace ext2 = \"").append(EXTENSIONS2).append("\";\n");
    for (TmParameter input : getInputs()) {
      code.append("declare variable $").append(input.getName().getName()).append(" external;\n");
    }
    boolean hasNodes = false;
    for (TmNode node : orderedNodes(parameters)) {
      code.append("let $").append(variable(node)).append(" := ");
      if (node instanceof TmExpressionNode) {
        code.append(expression((TmExpressionNode) node, parameters, assigned)).append("\n");
      } else if (((TmInvokeResourceNode) node).getResourceType() == 3) {
        TmInvokeResourceNode invoke = (TmInvokeResourceNode) node;
        code.append("composite:executeProcedure(").append(literal(invoke.getResourcePath().toString())).append(", (");
        String separator = "";
        for (TmParameter input : node.getInputs()) {
          if (isAssigned(assigned, input.getPath())) {
            code.append(separator).append(construct(input, input.getPath(), parameters, assigned));
            separator = ", ";
          }
        }
        code.append("))\n");
      } else if (((TmInvokeResourceNode) node).getResourceType() == 4) {
        code.append("doc(").append(literal(((TmInvokeResourceNode) node).getResourcePath().toString())).append(")\n");
      } else {
        code.append("composite:executeQuery(").append(literal("SELECT * FROM " + ((TmInvokeResourceNode) node).getResourcePath())).append(")\n");
      }
      hasNodes = true;
    }
    code.append(hasNodes ? "return (" : "(");
    String separator = "";
    for (TmParameter output : getOutputs()) {
      code.append(separator).append(construct(output, output.getPath(), parameters, assigned));
      separator = ", ";
    }
    return code.append(")\n").toString();
  }

  /**
   * The element (an attribute for an "@" name) of the target at the path, holding the value its
   * link reads, else the elements below it that links assign. A repeating target fed by a loop
   * holds one "row" per iteration; another is made once per iteration.
   */
  private String construct(ElementWrapper target, PathIdentifier path, Map<PathIdentifier, TmParameter> parameters,
                           Map<PathIdentifier, TmLink> assigned) {
    TmLink link = assigned.get(path);
    String name = target.getName().getName();
    TmLoopControlNode loop = link == null ? null : loopOf(link.getSourcePath());
    if (loop != null && link.getSourcePath().size() == 3) {
      String body = children(target, path, parameters, assigned);
      if (target.getMaxOccurs() > 1 || QualificationUtil.getOccursMax(target.getDataType()) > 1) {
        return "element {" + qname(target.getName()) + "} {" + iterations(loop, parameters) + " return element {\"row\"} {" + body + "}}";
      }
      return "(" + iterations(loop, parameters) + " return element {" + qname(target.getName()) + "} {" + body + "})";
    }
    String content = link != null ? value(link.getSourcePath(), parameters) : children(target, path, parameters, assigned);
    if (name.startsWith("@")) {
      return "attribute {" + literal(name.substring(1)) + "} {" + content + "}";
    }
    return "element {" + qname(target.getName()) + "} {" + content + "}";
  }

  private String children(ElementWrapper target, PathIdentifier path, Map<PathIdentifier, TmParameter> parameters,
                          Map<PathIdentifier, TmLink> assigned) {
    StringBuilder content = new StringBuilder();
    for (ElementWrapper child : target.getChildElements()) {
      PathIdentifier childPath = new PathIdentifier(path, child.getName());
      if (isAssigned(assigned, childPath)) {
        content.append(content.length() > 0 ? ", " : "").append(construct(child, childPath, parameters, assigned));
      }
    }
    return content.toString();
  }

  /** The for clauses of the loop's iterators, outer ones first; an inner one reads from the outer. */
  private String iterations(TmLoopControlNode loop, Map<PathIdentifier, TmParameter> parameters) {
    List<TmLink> feeds = new ArrayList<TmLink>();
    for (TmLink link : links) {
      if (loop.getInputs().contains(parameters.get(link.getTargetPath()))) {
        int i = 0;
        while (i < feeds.size() && feeds.get(i).getSourcePath().size() <= link.getSourcePath().size()) {
          i++;
        }
        feeds.add(i, link);
      }
    }
    StringBuilder code = new StringBuilder();
    for (int i = 0; i < feeds.size(); i++) {
      PathIdentifier source = feeds.get(i).getSourcePath();
      String sequence = null;
      for (int j = i - 1; j >= 0 && sequence == null; j--) {
        if (source.startsWith(feeds.get(j).getSourcePath())) {
          sequence = "$" + iterator(loop, feeds.get(j).getTargetPath().getTailName())
              + steps(source.subPath(feeds.get(j).getSourcePath().size()));
        }
      }
      if (sequence == null) {
        PathIdentifier p = parameterPath(parameters, source);
        sequence = nodes(parameters.get(p), source.subPath(p.size()));
      }
      code.append(i == 0 ? "for $" : ", $").append(iterator(loop, feeds.get(i).getTargetPath().getTailName()))
          .append(" in ").append(sequence);
    }
    return code.toString();
  }

  /** The value at the source path: the content of the elements there, the value of an attribute. */
  private String value(PathIdentifier source, Map<PathIdentifier, TmParameter> parameters) {
    TmLoopControlNode loop = loopOf(source);
    String nodes;
    PathIdentifier rest;
    if (loop != null) {
      // "/loop/result/iterator/item/..." reads the iterator's current item
      nodes = "$" + iterator(loop, source.getPathElements().get(2));
      rest = source.subPath(4);
    } else {
      PathIdentifier p = parameterPath(parameters, source);
      TmParameter parameter = parameters.get(p);
      rest = source.subPath(p.size());
      if (rest.size() == 0) {
        return whole(parameter);
      }
      nodes = nodes(parameter, new PathIdentifier());
    }
    nodes += steps(rest);
    return rest.size() > 0 && rest.getTailName().getName().startsWith("@") ? "data(" + nodes + ")" : nodes + "/node()";
  }

  /** The value of a whole parameter. */
  private static String whole(TmParameter source) {
    if (isOwnParameter(source)) {
      return "$" + source.getName().getName();
    }
    if (source.getOwner() instanceof TmExpressionNode) {
      return "$" + variable(source.getOwner());
    }
    return nodes(source, new PathIdentifier()) + "/node()";
  }

  /** The nodes at the path below the parameter: an output of a procedure is the element of its name, of a table or tree the document. */
  private static String nodes(TmParameter parameter, PathIdentifier rest) {
    String nodes;
    if (isOwnParameter(parameter)) {
      nodes = "$" + parameter.getName().getName();
    } else if (parameter.getOwner() instanceof TmInvokeResourceNode && ((TmInvokeResourceNode) parameter.getOwner()).getResourceType() == 3) {
      nodes = "$" + variable(parameter.getOwner()) + "[local-name(.) = " + literal(parameter.getName().getName()) + "]";
    } else {
      nodes = "$" + variable(parameter.getOwner());
    }
    return nodes + steps(rest);
  }

  /** The XPath steps of the names, in any namespace. */
  private static String steps(PathIdentifier path) {
    StringBuilder steps = new StringBuilder();
    for (Name name : path.getPathElements()) {
      boolean attribute = name.getName().startsWith("@");
      String local = attribute ? name.getName().substring(1) : name.getName();
      steps.append(attribute ? "/@" : "/").append(attribute && name.getNamespace().length() == 0 ? "" : "*:").append(local);
    }
    return steps.toString();
  }

  /**
   * The expression of the node in XQuery: each of its input names stands for the value linked to
   * it, the functions of the second extension namespace take its prefix.
   */
  private String expression(TmExpressionNode node, Map<PathIdentifier, TmParameter> parameters,
                            Map<PathIdentifier, TmLink> assigned) {
    String expression = node.getExpressionString();
    StringBuilder code = new StringBuilder();
    int i = 0;
    while (i < expression.length()) {
      char c = expression.charAt(i);
      if (c == '\'' || c == '"') {
        int close = expression.indexOf(c, i + 1);
        int end = close < 0 ? expression.length() : close + 1;
        code.append(expression, i, end);
        i = end;
      } else if (Character.isJavaIdentifierStart(c)) {
        int end = i;
        while (end < expression.length() && Character.isJavaIdentifierPart(expression.charAt(end))) {
          end++;
        }
        String name = expression.substring(i, end);
        int next = end;
        while (next < expression.length() && Character.isWhitespace(expression.charAt(next))) {
          next++;
        }
        if (next < expression.length() && expression.charAt(next) == '(') {
          code.append(EXTENSION2_FUNCTIONS.contains(name) ? "ext2:" : "").append(name);
        } else if (node.getInputs().contains(parameters.get(new PathIdentifier(node.getPath(), new Name(name))))) {
          TmLink link = assigned.get(new PathIdentifier(node.getPath(), new Name(name)));
          code.append("(").append(link == null ? "" : value(link.getSourcePath(), parameters)).append(")");
        } else {
          code.append(name);
        }
        i = end;
      } else {
        code.append(c);
        i++;
      }
    }
    return code.toString();
  }

  private static String qname(Name name) {
    return name.getNamespace().length() == 0 ? literal(name.getName())
        : "QName(" + literal(name.getNamespace()) + ", " + literal(name.getName()) + ")";
  }

  private static String variable(TmNode node) {
    return "node_" + node.getId().replaceAll("[^A-Za-z0-9_.-]", "_");
  }

  private static String iterator(TmLoopControlNode loop, Name name) {
    return variable(loop) + "_" + loop.getInputs().indexOf(loop.getParameter(new NameIdentifier(name)));
  }

  private static String literal(String s) {
    return "\"" + s.replace("&", "&amp;").replace("\"", "\"\"") + "\"";
  }
}
