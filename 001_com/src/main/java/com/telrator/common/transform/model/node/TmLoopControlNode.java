package com.telrator.common.transform.model.node;

import com.telrator.common.transform.expr.Name;
import com.telrator.common.transform.expr.NameIdentifier;
import com.telrator.common.transform.expr.types.canonical.VoidType;
import com.telrator.common.transform.model.TmDirection;
import com.telrator.common.transform.model.TmParameter;

import java.util.ArrayList;
import java.util.List;

/**
 * A loop over repeating elements. Each iterator added to it gets an input parameter of its name,
 * fed by a TmLoopControlLink from the repeating element; the loop's result is at
 * "/loop/result".
 */
public class TmLoopControlNode extends TmNode {

  public static final Name NAME_RESULT = new Name("result");

  private final List<TmLoopIterator> iterators = new ArrayList<TmLoopIterator>() {
    private static final long serialVersionUID = 1L;

    @Override
    public boolean add(TmLoopIterator iterator) {
      if (getParameter(iterator.getName()) == null) {
        getSignature().add(new TmParameter(TmLoopControlNode.this, iterator.getName().getName(), VoidType.INSTANCE,
            TmDirection.IN, true, 0, Integer.MAX_VALUE));
      }
      return super.add(iterator);
    }
  };

  public TmLoopControlNode(String id) {
    super(id);
  }

  public List<TmLoopIterator> getLoopIterators() {
    return iterators;
  }

  /** The parameter of the iterator of the name, or null. */
  public TmParameter getParameter(NameIdentifier name) {
    for (TmParameter parameter : getSignature()) {
      if (parameter.getName().equals(name.getName())) {
        return parameter;
      }
    }
    return null;
  }
}
