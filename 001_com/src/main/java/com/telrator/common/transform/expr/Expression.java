package com.telrator.common.transform.expr;

/**
 * What a link of a transform reads a value from: a path (PathIdentifier) or a name
 * (NameIdentifier).
 */
public interface Expression {
}
