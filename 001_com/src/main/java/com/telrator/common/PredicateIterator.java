/*
 * Pulls values from the source until one passes the predicate and holds it in pending until next
 * hands it out, so one hasNext may consume several source values.
 */
package com.telrator.common;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Iterates the values of another iterator that pass a predicate.
 */
public class PredicateIterator<T> implements Iterator<T> {

  private final Iterator<T> source;
  private final Predicate<T> predicate;
  private T pending;
  private boolean hasPending;

  public PredicateIterator(Iterator<T> source, Predicate<T> predicate) {
    this.source = source;
    this.predicate = predicate;
  }

  public boolean hasNext() {
    // Once a value is pending, further hasNext calls read nothing more from the source.
    while (!hasPending && source.hasNext()) {
      T t = source.next();
      if (predicate.isTrue(t)) {
        pending = t;
        hasPending = true;
      }
    }
    return hasPending;
  }

  public T next() {
    if (!hasNext()) {
      throw new NoSuchElementException();
    }
    hasPending = false;
    T t = pending;
    // Clears the reference so the iterator does not keep the returned value.
    pending = null;
    return t;
  }

  public void remove() {
    throw new UnsupportedOperationException();
  }
}
