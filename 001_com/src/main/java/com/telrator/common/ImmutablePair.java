/*
 * Holds two values in a private Pair whose setters it never calls, and hands equality, hash code
 * and text to that pair.
 */
package com.telrator.common;

/**
 * Two values that never change; equal when both values are equal.
 */
public final class ImmutablePair<L, R> {

  private final Pair<L, R> pair;

  public ImmutablePair(L left, R right) {
    pair = new Pair<L, R>(left, right);
  }

  public L getLeft() {
    return pair.getLeft();
  }

  public R getRight() {
    return pair.getRight();
  }

  @Override
  public boolean equals(Object o) {
    // A plain Pair with the same values is never equal to this.
    return o instanceof ImmutablePair && pair.equals(((ImmutablePair<?, ?>) o).pair);
  }

  @Override
  public int hashCode() {
    return pair.hashCode();
  }

  @Override
  public String toString() {
    return pair.toString();
  }
}
