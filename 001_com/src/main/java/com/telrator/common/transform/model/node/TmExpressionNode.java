package com.telrator.common.transform.model.node;

import com.telrator.common.transform.expr.Name;
import com.telrator.common.transform.expr.types.canonical.VoidType;
import com.telrator.common.transform.model.TmDirection;
import com.telrator.common.transform.model.TmParameter;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * A node that computes a scalar expression, such as "f('text', param0, param1)". The names in it
 * that are not functions are its inputs, in the order they first appear; its one output,
 * "result", holds the value. Types stay void until links give them.
 */
public class TmExpressionNode extends TmNode {

  private static final Name NAME_RESULT = new Name("result");

  private String expressionString;

  public TmExpressionNode(String id) {
    super(id);
  }

  public String getExpressionString() {
    return expressionString;
  }

  /** Takes the expression and makes the parameters of its names anew. */
  public void setExpressionString(String expression) {
    this.expressionString = expression;
    getSignature().clear();
    for (String name : inputNames(expression)) {
      getSignature().add(new TmParameter(this, new Name(name), VoidType.INSTANCE, TmDirection.IN, true, 1, 1));
    }
    getSignature().add(new TmParameter(this, NAME_RESULT, VoidType.INSTANCE, TmDirection.OUT, true, 1, 1));
  }

  /** The names outside quotes that no "(" follows. */
  private static Set<String> inputNames(String expression) {
    Set<String> names = new LinkedHashSet<String>();
    int i = 0;
    while (i < expression.length()) {
      char c = expression.charAt(i);
      if (c == '\'' || c == '"') {
        int close = expression.indexOf(c, i + 1);
        i = close < 0 ? expression.length() : close + 1;
      } else if (Character.isJavaIdentifierStart(c)) {
        int end = i;
        while (end < expression.length() && Character.isJavaIdentifierPart(expression.charAt(end))) {
          end++;
        }
        int next = end;
        while (next < expression.length() && Character.isWhitespace(expression.charAt(next))) {
          next++;
        }
        if (next >= expression.length() || expression.charAt(next) != '(') {
          names.add(expression.substring(i, end));
        }
        i = end;
      } else {
        i++;
      }
    }
    return names;
  }
}
