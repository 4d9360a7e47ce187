package com.telrator.server.services.probe;

import com.telrator.common.services.Provided;
import com.telrator.common.services.SingletonProvider;
import com.telrator.server.repository.ProbeSample;

import java.util.List;
import java.util.Timer;

/**
 * Service that owns all probes and their sample store. Obtain it through Provider.
 */
public interface ProbeManager extends Provided {
    /**
     * Single shared instance. The storage console looks up the manager here.
     */
    public static final SingletonProvider<ProbeManager> Provider = new SingletonProvider<ProbeManager>(ProbeManager.class);

    // Probe IDs
    public static final int PROBE_MEMORY_ID = 1;

    /**
     * Sampled for the storage console's disk graph. The console toggles this probe's enable flag.
     */
    public static final int PROBE_DISK_ID = 2;

    public static final int PROBE_IO_ID = 3;

    /**
     * Returns the probe instance with the given ID.
     */
    public Probe getProbe(final int id);

    /**
     * Gets a probe based on its display name
     */
    public Probe getProbe(final String displayName);

    /**
     * Returns all instantiated probes.
     */
    public Probe[] getProbes();

    /**
     * Adds a value to the store.
     */
    public void addValue(final int probeId, final long value1, final long value2, final long value3, final long value4, final long value5,
            final long value6) throws ProbeException;

    /**
     * Returns a result set containing values for the given Probe.
     * This result set may grow larger than <code>size</code> if
     * <code>sinceTime</code> is before the least recent sample.
     *
     * @param probeId
     *            ID of the probe for this resultSet
     * @param sinceTime
     *            sample sync time of the first row of the resulting result set
     * @param size
     *            maximum size of the result set, if possible
     */
    public List<ProbeSample> getResultSet(final int probeId, final int size, final long sinceTime);

    /**
     * Cancels any first and second level probe tasks.
     */
    public void cancelTasks();

    /**
     * Creates a new periodic task to purge probe samples that are past the time limit
     */
    public void createPurgerTask();

    /**
     * Cancels any purger tasks.
     */
    public void cancelPurgerTask();

    /**
     * Gets the timer associated with this probe manager
     */
    public Timer getTimer();


}
