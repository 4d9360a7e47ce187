package com.telrator.common.services;

/**
 * Holds the one registered implementation of a service interface. Until an implementation is
 * registered, getInstance returns the default given at construction (null if none).
 */
public class SingletonProvider<T> implements GeneralServices.ServiceProvider<T> {

  private final Class<T> type;
  private volatile T instance;

  public SingletonProvider(Class<T> type) {
    this(type, null);
  }

  public SingletonProvider(Class<T> type, T defaultInstance) {
    this.type = type;
    this.instance = defaultInstance;
  }

  public void register(T impl) {
    if (impl != null && !type.isInstance(impl))
      throw new IllegalArgumentException(impl.getClass().getName() + " is not a " + type.getName());
    instance = impl;
  }

  @Override
  public T getInstance(Object... argv) {
    return instance;
  }
}
