/*
 * Fetches the memory probe's samples (probe id 1) and its sample delay from a ProbeManager for
 * MemoryConsole. Any failure while fetching samples becomes an empty list, so callers never get
 * null.
 */
package com.telrator.server.services.memory;

import com.telrator.common.logging.Logger;
import com.telrator.server.repository.ProbeSample;
import com.telrator.server.services.probe.ProbeManager;

import java.util.Collections;
import java.util.List;

public class MemoryConsoleData implements MemoryConsoleInterface {
    
    private static Logger logger = Logger.getLogger(MemoryConsoleData.class);
    /**
     * Static so that the flag outlives the per-update instances MemoryConsole creates. A run of
     * failures is logged once, and the next successful fetch clears the flag so a later failure is
     * logged again.
     */
    private static boolean seenConnectionException = false;

    private ProbeManager probeManager;

    public MemoryConsoleData(ProbeManager pm){
        probeManager = pm;
    }
    
    /**
     * Catches any Throwable from the probe manager and returns Collections.emptyList(), which is
     * immutable, so callers must not add to or remove from the list they get back.
     */
    private List<ProbeSample> getSamples(int id, int maxHistory, long lastUpdate) {
        List<ProbeSample> samples=null;
        try {
            if( logger.isDebug() ) 
                logger.debug("getSamples(): maxHistory=" + maxHistory + " lastUpdate=" + lastUpdate + " id="+id);
            samples = probeManager.getResultSet(id, maxHistory, lastUpdate);
            seenConnectionException = false;  // reset on success
            if( logger.isDebug() )
                logger.debug("getSamples(): total samples retrieved=" + samples.size() );
        } catch (Throwable t) {
            if(!seenConnectionException) {
                logger.log(t);
                logger.log("Defaulting to empty samples list");
                seenConnectionException=true;
            }
            // Use an empty rather than a null samples list
            samples = Collections.emptyList();
        }
        return samples;
    }

    /**
     * Get memory samples from memory repo.
     */
    public List<ProbeSample> getMemorySamples(int maxHistory, long lastUpdate){
        return getSamples(1, maxHistory, lastUpdate);
    }
    
    /**
     * Not guarded like getSamples, so an exception from getProbe or the probe reaches the caller.
     */
    public long getSampleDelayMs() {
        return probeManager.getProbe(1).getSampleDelayMs();
    }
}
