package com.telrator.common;

import java.util.Iterator;

/**
 * Iterates the values of another iterator mapped to other values.
 */
public class MappingIterator<S, T> implements Iterator<T> {

  /** Maps one value. */
  public interface Mapping<S, T> {
    T map(S s);
  }

  private final Iterator<S> source;
  private final Mapping<S, T> mapping;

  public MappingIterator(Iterator<S> source, Mapping<S, T> mapping) {
    this.source = source;
    this.mapping = mapping;
  }

  public boolean hasNext() {
    return source.hasNext();
  }

  public T next() {
    return mapping.map(source.next());
  }

  public void remove() {
    source.remove();
  }
}
