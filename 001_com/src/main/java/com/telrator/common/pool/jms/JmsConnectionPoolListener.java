/*
 * Receives a JMS connection pool's name on its initialization, destruction, broker exception (with
 * its cause) or repair.
 */
package com.telrator.common.pool.jms;

public interface JmsConnectionPoolListener {

    void onPoolInitialized(String poolName);

    void onPoolDestroyed(String poolName);

    void onPoolException(String poolName, Throwable exception);

    void onPoolRepaired(String poolName);

}
