package com.telrator.common.transform.model;

import com.telrator.common.transform.expr.Expression;
import com.telrator.common.transform.expr.PathIdentifier;
import com.telrator.common.transform.model.link.TmLink;
import com.telrator.common.transform.model.node.TmNode;

/**
 * Adds nodes and links to a transform model.
 */
public class TransformModelFactory {

  private TransformModelFactory() {
  }

  /** A new node of the class, with an id not used in the model yet, added to the model. */
  public static TmNode addNode(TransformModel model, Class<? extends TmNode> nodeType) {
    String prefix = nodeType.getSimpleName().replaceFirst("^Tm", "");
    int n = model.getNodes().size();
    String id;
    do {
      id = prefix + (++n);
    } while (findNode(model, id));
    try {
      TmNode node = nodeType.getConstructor(String.class).newInstance(id);
      model.getNodes().add(node);
      return node;
    } catch (ReflectiveOperationException e) {
      throw new IllegalArgumentException("No node of " + nodeType.getName(), e);
    }
  }

  private static boolean findNode(TransformModel model, String id) {
    for (TmNode node : model.getNodes()) {
      if (node.getId().equals(id)) {
        return true;
      }
    }
    return false;
  }

  /** A new link of the class from the source path to the target, added to the model. */
  public static TmLink addLink(TransformModel model, Class<? extends TmLink> linkType, Expression source,
                               PathIdentifier target) {
    if (!(source instanceof PathIdentifier)) {
      throw new IllegalArgumentException("A link reads from a path, not from '" + source + "'.");
    }
    try {
      TmLink link = linkType.getConstructor(TransformModel.class, PathIdentifier.class, PathIdentifier.class)
          .newInstance(model, source, target);
      return addLink(model, link);
    } catch (ReflectiveOperationException e) {
      throw new IllegalArgumentException("No link of " + linkType.getName(), e);
    }
  }

  public static TmLink addLink(TransformModel model, TmLink link) {
    model.getLinks().add(link);
    return link;
  }
}
