package com.telrator.common.workflow;

/**
 * Keeps the objects that pass from one stage to the next. A producer may hand out the same object
 * on every call: copy takes its content into an object of the recycler's own, and recycle gives
 * that object back once the consumer is done with it.
 */
public interface Recycler<T> {

  T copy(T item);

  void recycle(T item);
}
