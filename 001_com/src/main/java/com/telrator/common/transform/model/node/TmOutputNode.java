package com.telrator.common.transform.model.node;

import com.telrator.common.transform.model.TmParameter;

import java.util.List;

/**
 * The outputs of the transform drawn as a node: its parameters are the transform's own
 * signature, so what is added to it is an output of the procedure. TransformModel.getOutputNode
 * makes it.
 */
public class TmOutputNode extends TmNode {

  public TmOutputNode(String id, List<TmParameter> modelSignature) {
    super(id, modelSignature);
  }
}
