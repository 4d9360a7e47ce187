package com.telrator.common.transform.model.node;

import com.telrator.common.repository.Path;
import com.telrator.common.transform.model.TmParameter;

import java.util.ArrayList;
import java.util.List;

/**
 * A node that invokes a resource: a procedure (its parameters are the node's) or a table (its
 * rows are the node's one output).
 */
public class TmInvokeResourceNode extends TmNode {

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
