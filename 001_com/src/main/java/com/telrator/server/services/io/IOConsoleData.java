/*
 * Supplies IOConsole with probe samples and the sample period. getSamples asks the ProbeManager
 * for a result set by id. On any failure it returns an empty list, logging only the first failure
 * until a success.
 */
package com.telrator.server.services.io;

import com.telrator.common.config.NewConfig;
import com.telrator.common.logging.Logger;
import com.telrator.server.repository.ProbeSample;
import com.telrator.server.services.probe.ProbeManager;

import java.util.Collections;
import java.util.List;

public class IOConsoleData implements IOConsoleInterface {
    private static Logger logger = Logger.getLogger(IOConsoleData.class);

    /**
     * This flag is static and shared by every instance, since IOConsole builds a new one on each
     * update.
     */
    private static boolean seenConnectionException = false;

    private ProbeManager probeManager;

    public IOConsoleData(ProbeManager probeManager) {
	this.probeManager = probeManager;
    }

    private List< ProbeSample > getSamples(int id, int maxHistory, long lastUpdate) {
	List< ProbeSample > samples = null;

	try {
	    if (logger.isDebug()) {
	        logger.debug("getSamples(): maxHistory="+maxHistory+" lastUpdate="+lastUpdate+" id="+id);
	    }

	    samples = probeManager.getResultSet(id, maxHistory, lastUpdate);

	    seenConnectionException = false; // reset to permit logging again in case connect fails

	    if (logger.isDebug()) {
	        logger.debug("getSamples(): total samples retrieved=" + samples.size());
	    }
	} catch (Throwable t) {
            if (!seenConnectionException) {
                logger.log(t);
                logger.log("Defaulting to empty samples list");
                seenConnectionException = true; // mark after the log done..
            }

            // Collections.emptyList is immutable, so callers must only read the returned list.
            samples = Collections.emptyList();
        }

        return samples;
    }

    public List< ProbeSample > getIOSamples(int maxHistory, long lastUpdate) {
	return getSamples(3, maxHistory, lastUpdate);
    }

    public long getSampleDelayMs() {
	// The configured seconds become milliseconds, for example 5 gives 5000. The multiplication is
	// done in int before the result is widened to long.
	return NewConfig.getInteger("/server/processing/io/samplePeriod") * 1000;
    }
}
