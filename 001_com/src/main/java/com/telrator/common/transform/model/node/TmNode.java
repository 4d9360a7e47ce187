package com.telrator.common.transform.model.node;

import com.telrator.common.transform.expr.Name;
import com.telrator.common.transform.expr.PathIdentifier;
import com.telrator.common.transform.model.TmParameter;

import java.util.ArrayList;
import java.util.List;

/**
 * A node of a transform: a step with its own parameters, identified by an id unique in the
 * transform. Its path is "/id".
 */
public abstract class TmNode {

  private final String id;
  private final List<TmParameter> signature;

  protected TmNode(String id) {
    this(id, new ArrayList<TmParameter>());
  }

  /** A node whose parameters are kept in the list. */
  protected TmNode(String id, List<TmParameter> signature) {
    this.id = id;
    this.signature = signature;
  }

  public String getId() {
    return id;
  }

  public PathIdentifier getPath() {
    return new PathIdentifier(new Name(null, id));
  }

  public List<TmParameter> getSignature() {
    return signature;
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
}
