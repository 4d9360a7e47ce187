/*
 * Runs periodic probes that sample memory, disk and I/O figures into the repository and purges
 * samples older than each probe's time limit. init registers this manager with
 * ProbeManager.Provider, starts a daemon timer, and registers the memory and disk probes only when
 * SystemInfo reports that data (the I/O probe is always registered). It then schedules the purger
 * and listens for configuration changes. The listener reschedules the purger or one probe's task
 * when a purge or sampling property changes. Registering a probe swaps the whole probes array, so
 * readers iterate a fixed snapshot.
 */
package com.telrator.server.services.probe;

import com.telrator.cdms.datasource.DataSourceManager;
import com.telrator.common.config.NewConfig;
import com.telrator.common.logging.Logger;
import com.telrator.server.module.ModuleManager;
import com.telrator.server.repository.ProbeSample;
import com.telrator.server.repository.RepositoryManager;
import com.telrator.server.request.RequestManager;
import com.telrator.server.services.system.SystemInfo;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class DefaultProbeManager implements ProbeManager
{
    final static Logger logger = Logger.getLogger(ProbeManager.class);
    /**
     * Index 0 is null so that each array index equals the probe id it names, 1 to 3.
     */
    static String[] probeConfigNames   = { null, "memory", "disk", "io"};
    static String[] probeDisplayNames  = { null, "Memory", "Disk Space", "I/O"};

    /**
     * Conversion factors: sample periods are configured in seconds and time limits in hours, while
     * probes and the timer work in milliseconds.
     */
    public final static int SECONDS_MS = 1000;
    public final static int HOURS_MS   = 1000 * 60 * 60;
    
    /**
     * Created in init and set to null by cancelTasks, so createPurgerTask must not run after
     * cancelTasks.
     */
    Timer timer = null;
    boolean seenConnectionException = false;
    
    /**
     * Starts empty and only grows through register. getProbe and PurgerTask walk whatever array is
     * current when they start.
     */
    Probe[] probes=new Probe[0];
    ModuleManager moduleManager;

    /**
     * Any failure in init is caught and printed here, so the manager may end up with fewer probes,
     * or no purger, than configured.
     */
    public DefaultProbeManager(ModuleManager moduleManager){
        this.moduleManager = moduleManager;
        try {
            init();
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Linear search by id. It throws IllegalStateException when the id is absent, for example id 1
     * when memory info was unavailable at init.
     */
    public Probe getProbe(int id){
        for( int i=0; i<probes.length; i++){
            if(probes[i].id == id)
                return probes[i];
        }
        throw new IllegalStateException("No such probe id "+id);
    }
    
    /**
     * Maps a configuration name to its probe id. An unknown name returns null, while a known name
     * whose probe was never registered throws from getProbe(int).
     */
    public Probe getProbe(String keyName){
        Probe probe=null;
        if(keyName.equals(probeConfigNames[1]))
            probe=getProbe(1);
        else if(keyName.equals(probeConfigNames[2]))
            probe=getProbe(2);
        else if(keyName.equals(probeConfigNames[3]))
            probe=getProbe(3);
        
        return probe;
    }
    
    public Probe[] getProbes(){
        return probes;
    }

    /**
     * Builds a new array instead of changing the old one, so a loop already walking the old array
     * does not see it change.
     */
    synchronized void register(Probe probe){
        List <Probe> probeList=new ArrayList<Probe> (Arrays.asList(probes));
        probeList.add(probe);
        probes = probeList.toArray(new Probe[probeList.size()]);
    }

    /**
     * Stamps the sample with the current time. Any failure is rethrown as a ProbeException
     * carrying code 2900200 and the probe id as text.
     */
    public synchronized void addValue(int id, long value1, long value2, long value3, long value4, long value5, long value6) throws ProbeException{
        try{
            RepositoryManager.Provider.getInstance().getRepository().insertProbeSample(id, value1, value2, value3, value4, value5, value6, System.currentTimeMillis());
        }catch(Throwable e){
            throw new ProbeException(e, 2900200, ""+id);
        }
    }

    public  List<ProbeSample> getResultSet(int id, int maxHistory, long lastUpdate){
        // Perhaps this query should be restricted by the maxHistory value itself.  For now, just add the trimming statement.
        List<ProbeSample> samples = RepositoryManager.Provider.getInstance().getRepository().getProbeSamples(id, lastUpdate);
        // Removes entries from the end until at most maxHistory remain. For example, with 10
        // samples and maxHistory 4, indices 9 down to 4 go and the first four stay in repository
        // order. A maxHistory of 0 or less empties the list, and the list must be mutable.
        for (int i = samples.size(); i > maxHistory; i--) {
            samples.remove(i - 1);
        }
        return samples;
    }
    
    /**
     * Cancels the timer itself; getTimer returns null afterwards.
     */
    public void cancelTasks(){
        timer.cancel();
        timer=null;
    }
    
    /**
     * The first purge runs at once and later ones run every PURGE_DELAY_MS. Timer rejects a period
     * of zero or less, so samplePurgePeriod must be positive. Calling this twice without
     * cancelPurgerTask leaves two purgers scheduled.
     */
    public void createPurgerTask(){
        purgerTask = new PurgerTask();
        timer.scheduleAtFixedRate(purgerTask, 0, PURGE_DELAY_MS);
    }

    /**
     * The null check makes repeated calls harmless.
     */
    public void cancelPurgerTask(){
        if(purgerTask!=null){
            purgerTask.cancel();
            purgerTask=null;
        }
    }
    
    public Timer getTimer(){
        return timer;
    }
    
    TimerTask purgerTask;

    //* Initialize Probes
    void init() throws Exception{
        // Registers with the provider before the probes exist, so code reaching this manager
        // through the provider meanwhile sees an empty probe list.
        ProbeManager.Provider.register( this);
        timer = new Timer("Probe Timer", true);

        SystemInfo si = moduleManager.getSystemInfo();

        Probe.Sampler sampler=null;
        //* Memory Sampler

        if(si.isMemoryInfoAvailable()){
            // Fetches SystemInfo anew on every sample, so each sample reflects the current system
            // state.
            sampler = new Probe.Sampler(){
                    public void getSample(ProbeSample probeSample) {
                        SystemInfo si = moduleManager.getSystemInfo();
                        probeSample.value1 =si.usedMemory();
                        probeSample.value2 = si.totalMemory();
                        probeSample.value3 =si.usedManagedMemory();
                        probeSample.value4 = si.totalManagedMemory();
                    }};
            // samplePeriod is in seconds and maxSamples in hours. For example, 60 and 24 give a
            // 60,000 ms delay and an 86,400,000 ms time limit. Above 596 hours, the time limit
            // is capped at Integer.MAX_VALUE ms.
            register(new Probe(DefaultProbeManager.this, 1, sampler, probeDisplayNames[1], NewConfig.getInteger("/server/memory/sampling/samplePeriod")*SECONDS_MS, (int)Math.min(Integer.MAX_VALUE, NewConfig.getInteger("/server/memory/sampling/maxSamples")*(long)HOURS_MS)));
        }
        
        if(si.isDiskInfoAvailable()){
            // Fills three size/used pairs in this order: configuration disk in value1/value2, temp
            // disk in value3/value4 and log disk in value5/value6.
            sampler = new Probe.Sampler(){
                    public void getSample(ProbeSample probeSample) {
                        SystemInfo si = moduleManager.getSystemInfo();
                        SystemInfo.DiskInfo di = si.getConfDiskInfo();
                        probeSample.value1 =di.size;
                        probeSample.value2 = di.used;
                        di = si.getTempDiskInfo();
                        probeSample.value3 =di.size;
                        probeSample.value4 = di.used;
                        di = si.getLogDiskInfo();
                        probeSample.value5 =di.size;
                        probeSample.value6 = di.used;
                    }};
            // Same unit conversion as the memory probe: storage maxSamples 24 gives 86,400,000 ms,
            // and samplePeriod 300 gives 300,000 ms.
            register(new Probe(DefaultProbeManager.this, 2, sampler, probeDisplayNames[2], NewConfig.getInteger("/server/processing/storage/samplePeriod")*SECONDS_MS, (int)Math.min(Integer.MAX_VALUE, NewConfig.getInteger("/server/processing/storage/maxSamples")*(long)HOURS_MS)));
        }
        
        //* I/O Sampler
        sampler = new Probe.Sampler(){
                    // These start at zero, so the first sample reports the counters' full totals
                    // and later ones report deltas. For example, requestIn 5000 and then 5600 give
                    // value1 5000 and then 600.
                    long previousRequestIn;
                    long previousRequestOut;
                    long previousDSIn;
                    long previousDSOut;
                    public void getSample(ProbeSample probeSample) {
                        long requestIn = RequestManager.Provider.getInstance().getBytesIn();
                        long requestOut = RequestManager.Provider.getInstance().getBytesOut();
                        DataSourceManager dsm = DataSourceManager.Provider.getInstance();
                        long dsIn = dsm.getTotalBytesIn();
                        long dsOut = dsm.getTotalBytesOut();
                        probeSample.setValue1(requestIn - previousRequestIn);
                        probeSample.setValue2(requestOut - previousRequestOut);
                        probeSample.setValue3(dsIn - previousDSIn);
                        probeSample.setValue4(dsOut - previousDSOut);
                        previousRequestIn = requestIn;
                        previousRequestOut = requestOut;
                        previousDSIn = dsIn;
                        previousDSOut = dsOut;
                    }};
        // The I/O probe is registered without an availability check because its counters come from
        // the request and data-source managers rather than SystemInfo.
        register(new Probe(DefaultProbeManager.this, 3, sampler, probeDisplayNames[3], NewConfig.getInteger("/server/processing/io/samplePeriod")*SECONDS_MS, (int)Math.min(Integer.MAX_VALUE, NewConfig.getInteger("/server/processing/io/maxSamples")*(long)HOURS_MS)));

        // Scheduled after every probe is registered, so the immediate first purge covers all of
        // them.
        createPurgerTask();

        //* Listen for Probe Property Changes
        
        NewConfig.addPropertyChangeListener(new MyPropertyChangeListener());
    }

    /**
     * Values for handled properties must be Integers, otherwise the casts throw
     * ClassCastException. A change to the purge period rebuilds the purger and returns. A sampling
     * property selects one probe and says whether it is a time limit in hours or a delay in
     * seconds. Any other property is only logged.
     */
    class MyPropertyChangeListener implements PropertyChangeListener {
        public void propertyChange(PropertyChangeEvent evt) {
            
            int newValueInt;
            
            String propName = evt.getPropertyName();
            if(logger.isDebug())
                logger.debug("propName=" + propName);
            Object oldValue=evt.getOldValue();

            if(logger.isDebug())
                logger.debug(evt.getPropertyName() + " (old value)=" + oldValue);

            Object newValue=evt.getNewValue();

            if(logger.isDebug())
                logger.debug(evt.getPropertyName() + " (new value)=" + newValue);

            //* Set the Purger Task Timeout
            
            String probeName = null;
            boolean probeFlag=false, historyFlag=false;

            if( propName.equals("/server/processing/purge/samplePurgePeriod") ){
                newValueInt = ((Integer)newValue).intValue();
                // For example, a new value of 300 seconds gives 300,000 ms, which the recreated
                // purger task uses.
                PURGE_DELAY_MS=newValueInt*SECONDS_MS;

                if(logger.isDebug())
                    logger.debug(evt.getPropertyName() + " (purge delay ms)=" + PURGE_DELAY_MS);
                
                // Cancelled first so the old purger does not keep running beside the new one.
                cancelPurgerTask();
                createPurgerTask();
                return;
            }
            
            //* Modify an existing Probe Sampling Task

            if( propName.equals("/server/memory/sampling/maxSamples")){  // in hours
                probeName=probeConfigNames[1];
                probeFlag=true;
                historyFlag=true;
            }else if ( propName.equals("/server/memory/sampling/samplePeriod")){  // in seconds
                probeName=probeConfigNames[1];
                probeFlag=true;
                historyFlag=false;
            }else if( propName.equals("/server/processing/storage/maxSamples")){  // in hours
                probeName=probeConfigNames[2];
                probeFlag=true;
                historyFlag=true;
            }else if ( propName.equals("/server/processing/storage/samplePeriod")){  // in seconds
                probeName=probeConfigNames[2];
                probeFlag=true;
                historyFlag=false;
            }else if( propName.equals("/server/processing/io/maxSamples")){  // in hours
                probeName=probeConfigNames[3];
                probeFlag=true;
                historyFlag=true;
            }else if ( propName.equals("/server/processing/io/samplePeriod")){  // in seconds
                probeName=probeConfigNames[3];
                probeFlag=true;
                historyFlag=false;
            }

            if(logger.isDebug())
                logger.debug("probeName=" + probeName + " probeFlag=" + probeFlag + " historyFlag=" + historyFlag );

            if( probeFlag == true ){
                newValueInt = ((Integer)newValue).intValue();
                // Throws if the matching probe was not registered, for example a memory property
                // change when memory info was unavailable.
                Probe probe = DefaultProbeManager.this.getProbe(probeName);
                
                if(logger.isDebug())
                    logger.debug("BEFORE probe"+probe.toString());
                
                if(historyFlag)
                    probe.setTimeLimitMs((int)Math.min(Integer.MAX_VALUE, newValueInt*(long)HOURS_MS));
                else
                    probe.setSampleDelayMs(newValueInt*SECONDS_MS);
                    
                if(logger.isDebug())
                    logger.debug("AFTER probe"+probe.toString());
                // The task is recreated so the new delay or limit takes effect, since changing the
                // probe's fields does not reschedule it.
                probe.cancelTask();
                probe.createTask();
            }
        }
    }
        
    /**
     * Instance field initializers run before the constructor body calls init, so this delay is
     * already set when createPurgerTask first schedules the purger.
     */
    int PURGE_DELAY_MS = NewConfig.getInteger("/server/processing/purge/samplePurgePeriod")*SECONDS_MS;
    
    /**
     * For each probe, deletes samples older than now minus that probe's time limit; a limit of
     * 86,400,000 ms keeps the last 24 hours. An exception ends the current run, so later probes
     * wait for the next run.
     */
    class PurgerTask extends TimerTask { 
        public void run() { 

            try{
                for(int i=0; i<probes.length; i++ ){
                    int timeLimitMs=probes[i].getTimeLimitMs();
                    
                    RepositoryManager.Provider.getInstance().getRepository().purgeProbeSamples(probes[i].getId(), System.currentTimeMillis() - timeLimitMs);
                    
                    if(logger.isDebug())
                        logger.debug("Purging samples for probe "+probes[i].getId() +" with timeLimitMs=" + timeLimitMs);
                }

            }catch(Throwable e){
                if(!seenConnectionException) {
                    logger.log(e);
                }
            } 
        } 
    }
}
