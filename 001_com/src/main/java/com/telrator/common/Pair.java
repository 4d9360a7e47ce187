/*
 * Holds two values that the setters change in place, returning this for chaining; equality and
 * hash code follow the current values.
 */
package com.telrator.common;

/**
 * Two values kept together; equal when both values are equal.
 */
public class Pair<L, R> {

  private L left;
  private R right;

  public Pair(L left, R right) {
    this.left = left;
    this.right = right;
  }

  public L getLeft() {
    return left;
  }

  public R getRight() {
    return right;
  }

  public Pair<L, R> setLeft(L left) {
    this.left = left;
    return this;
  }

  public Pair<L, R> setRight(R right) {
    this.right = right;
    return this;
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof Pair)) {
      return false;
    }
    Pair<?, ?> p = (Pair<?, ?>) o;
    // Null values equal only null.
    return (left == null ? p.left == null : left.equals(p.left))
        && (right == null ? p.right == null : right.equals(p.right));
  }

  @Override
  public int hashCode() {
    // E.g. left hash 2 and right null give 2 * 31 + 0 = 62.
    return (left == null ? 0 : left.hashCode()) * 31 + (right == null ? 0 : right.hashCode());
  }

  @Override
  public String toString() {
    return "(" + left + ", " + right + ")";
  }
}
