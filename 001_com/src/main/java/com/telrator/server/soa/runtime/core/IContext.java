/*
 * A generic holder interface that gets and sets a context value of type T.
 */
package com.telrator.server.soa.runtime.core;

public interface IContext<T> {
    T getContext();
    void setContext(T t);
}
