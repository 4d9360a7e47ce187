package com.telrator.common.pool;

/**
 * What an object of a pool was made for (a login, say); checkOut hands out only objects made for
 * an equal key.
 */
public interface PoolableKey {
}
