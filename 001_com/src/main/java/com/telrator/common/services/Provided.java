package com.telrator.common.services;

/**
 * Marks a service interface whose single implementation is handed out through a
 * {@link SingletonProvider} held in the interface's Provider field.
 */
public interface Provided {
}
