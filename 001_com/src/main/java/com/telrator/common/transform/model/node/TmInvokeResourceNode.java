package com.telrator.common.transform.model.node;

import com.telrator.common.repository.Path;
import com.telrator.common.transform.expr.Name;
import com.telrator.common.transform.expr.PathIdentifier;
import com.telrator.common.transform.model.TmElement;
import com.telrator.common.transform.model.TmParameter;
import com.telrator.data.wrapper.ElementWrapper;

import java.util.ArrayList;
import java.util.List;

/**
 * A node that invokes a resource: a procedure (its parameters are the node's) or a table (its
 * rows are the node's one output). "/node/result" stands for the node's first output.
 */
public class TmInvokeResourceNode extends TmNode {

  public static final Name NAME_RESULT = new Name("result");

  private Path resourcePath;
  private short resourceType;

  public TmInvokeResourceNode(String id) {
    super(id);
  }

  public Path getResourcePath() {
    return resourcePath;
  }

  public short getResourceType() {
    return resourceType;
  }

  /** The element of a parameter of the node at the path, "result" read as the first output; or null. */
  public ElementWrapper getElementWrapper(PathIdentifier path) {
    PathIdentifier own = getPath();
    if (path.size() > own.size() && path.startsWith(own) && NAME_RESULT.equals(path.getPathElements().get(own.size()))
        && !getOutputs().isEmpty()) {
      path = new PathIdentifier(own, getOutputs().get(0).getName()).append(path.subPath(own.size() + 1));
    }
    for (TmParameter parameter : getSignature()) {
      ElementWrapper element = TmElement.findElement(parameter, path);
      if (element != null) {
        return element;
      }
    }
    return null;
  }

  /** Binds the node to the resource and takes the signature as its own. */
  public void setResource(Path path, short type, List<TmParameter> signature) {
    this.resourcePath = path;
    this.resourceType = type;
    List<TmParameter> parameters = new ArrayList<TmParameter>(signature);
    getSignature().clear();
    for (TmParameter parameter : parameters) {
      parameter.setOwner(this);
      getSignature().add(parameter);
    }
  }
}
