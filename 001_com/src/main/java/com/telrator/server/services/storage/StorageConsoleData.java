/*
 * Fetches disk probe samples from a probe manager for the storage console and does not let a
 * retrieval failure reach the caller. Any throwable from the manager yields an empty list. A
 * static flag shared by all instances lets only the first failure in a run be logged, and a
 * successful fetch resets it.
 */
package com.telrator.server.services.storage;

import com.telrator.common.logging.Logger;
import com.telrator.server.repository.ProbeSample;
import com.telrator.server.services.probe.ProbeManager;

import java.util.Collections;
import java.util.List;

/**
 * Retrieves the storage samples via the probe manager
 */
public class StorageConsoleData implements StorageConsoleInterface {
	private static Logger logger = Logger.getLogger(StorageConsoleData.class);

	// suppress repeated exception logging until a retrieval succeeds again.
	private static boolean seenConnectionException = false;
	private ProbeManager probeManager;

	public StorageConsoleData(final ProbeManager probeManager) {
		this.probeManager = probeManager;
	}

	private List<ProbeSample> getSamples(final int id, final int maxHistory, final long lastUpdate) {
		List<ProbeSample> samples = null;
		try {
			if (logger.isDebug())
				logger.debug("getSamples(): maxHistory=" + maxHistory + " lastUpdate=" + lastUpdate + " id=" + id);
			// maxHistory is passed as the result set size and lastUpdate as its since time.
			samples = probeManager.getResultSet(id, maxHistory, lastUpdate);
			seenConnectionException = false;
			if (logger.isDebug())
				logger.debug("getSamples(): total samples retrieved=" + samples.size());
		} catch (Throwable t) {
			if (!seenConnectionException) {
				logger.log(t);
				logger.log("Defaulting to empty samples list");
				seenConnectionException = true;
			}
			// Callers get a list in either case, empty after a failure.
			samples = Collections.emptyList();
		}
		return samples;
	}

	@Override
	public List<ProbeSample> getStorageSamples(final int maxHistory, final long lastUpdate) {
		return getSamples(ProbeManager.PROBE_DISK_ID, maxHistory, lastUpdate);
	}

	public long getSampleDelayMs() {
		// This lookup is outside the try block, so an exception here reaches the caller.
		return probeManager.getProbe(ProbeManager.PROBE_DISK_ID).getSampleDelayMs();
	}
}
