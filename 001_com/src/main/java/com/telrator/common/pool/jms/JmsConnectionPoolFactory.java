/*
 * Singleton that keeps one JmsConnectionPool per connector name, each built from that single
 * connector, and returns the same pool to every caller, repairing it first when it needs repair.
 */
package com.telrator.common.pool.jms;

import com.telrator.common.pool.PoolException;
import com.telrator.server.repository.Connector;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import javax.naming.NamingException;

/**
 * Manages JmsConnectionPool objects.
 */
public class JmsConnectionPoolFactory {

    private static JmsConnectionPoolFactory instance = new JmsConnectionPoolFactory();

    private Map<String, JmsConnectionPool> pools;

    /**
     * Ids start at 17002, because incrementAndGet runs before the value is used.
     */
    private final AtomicInteger m_PoolId = new AtomicInteger(17001);


    private JmsConnectionPoolFactory() {
        pools = new HashMap<String, JmsConnectionPool>();
    }

    public static JmsConnectionPoolFactory getInstance() {
        return instance;
    }

    public synchronized JmsConnectionPool getPool(Connector connector, JmsConnectionPoolListener listener) throws PoolException, NamingException {
        JmsConnectionPool pool;
        pool = pools.get(connector.getName());
        if (pool == null) {
            JmsConnectorInfo connectors[] = new JmsConnectorInfo[1];
            connectors[0] = new JmsConnectorInfo(connector);
            pool = new JmsConnectionPool(m_PoolId.incrementAndGet(), connectors);
            // init runs before the pool is stored, so a failed init leaves no entry and the next
            // call starts over.
            pool.init();
            pools.put(connector.getName(), pool);
        } else if (pool.needsRepair()) {
            pool.repair();
        }

        if (listener != null) {
            // A listener is registered on every call; the pool ignores duplicates.
            pool.addPoolListener(listener);
        }

        return pool;
    }

    public synchronized void destroyAll() {
        // Pools stay in the map, so a later getPool finds one needing repair and rebuilds it.
        for (JmsConnectionPool pool : pools.values()) {
            pool.destroy();
        }
    }

}
