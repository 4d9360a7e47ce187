package com.telrator.server.services.storage;

import com.telrator.common.config.NewConfig;
import com.telrator.common.logging.Logger;
import com.telrator.common.services.security.IdentityService;
import com.telrator.common.services.security.SecurityContext;
import com.telrator.server.module.ModuleManager;
import com.telrator.server.services.event.ServerEvents;
import com.telrator.server.services.system.SystemInfo;

import java.util.TimerTask;

/**
 * A task that reports storage space metrics to the composite audit log on a
 * regular basis. This task uses configuration parameters that set the
 * disk space low warning and low critical thresholds.
 */
public class StorageTask extends TimerTask {
    /**
     * All metrics and status are static, so they reflect the most recent run of any instance. The
     * console reads them through the static getters.
     */
    public static final Logger logger = Logger.getLogger(StorageTask.class);
    // retain max storage from previous run
    //
    private static long maxStorage = -1;
    // retain low storage warning threshold from the previous run
    //
    private static long lowWarningThreshold = -1;
    // retain low storage critical condition threshold from the previous run
    //
    private static long lowCriticalThreshold = -1;
    // valid and free storage space.
    //
    public static final int STATUS_OK = 0;
    // used space exceeds storage space low warning threshold
    //
    public static final int STATUS_WARN = 1;
    // used storage space exceeds storage space low critical threshold
    //
    public static final int STATUS_ERROR = 2;
    // unable to perform storage space calculation or
    // was unable to report results to audit log.
    //
    public static final int STATUS_UNKNOWN = 3;
    // previous event status
    private static int previousStatus = STATUS_OK;
    // current storage status
    private static int status = STATUS_OK;
    // module manager
    ModuleManager moduleManager;

    public StorageTask(final ModuleManager moduleManager) {
        // save the module manager reference provided by the caller.
        this.moduleManager = moduleManager;
    }

    /**
     * Returns the last computed maximum storage space.
     */
    public static long getMaxStorage() {
        // Stays -1 until a run gets past the configuration reads and measures the disk.
        return maxStorage;
    }

    /**
     * Answers the storage size in bytes that determines the threshold for
     * low warning events.
     */
    public static long getLowWarningThreshold() {
        // Expressed as used bytes: disk size minus the configured warning reserve.
        return lowWarningThreshold;
    }

    /**
     * Answers the storage size in bytes that determines the threshold for
     * low critical events.
     */
    public static long getLowCriticalThreshold() {
        return lowCriticalThreshold;
    }

    /**
     * Returns the status of storage space on disk, from the last run
     * iteration.
     */
    public static int getStatus() {
        // One of the STATUS_ constants. It starts as STATUS_OK before any run.
        return status;
    }

    @Override
    /**
     * Retrieves storage space metrics and sends the results to the composite
     * audit log. If the amount of available disk space falls below
     * predefined thresholds, this routine will send out warnings/critical
     * log messages.
     */
    public void run() {
        // system information
        //
        SystemInfo systemInfo = moduleManager.getSystemInfo();
        // Set only when an event is logged under the system identity, and restored in finally.
        SecurityContext priorContext = null;
        try {
            // Fetch configuration values for the two categories of storage
            // space alerts/alarms.
            //
            // Default units are stored in MB, so multiply by 1MB to convert to
            // bytes.
            //
            long storageLowCritical = NewConfig.getInteger("/server/event/conditions/storage/storageLowCritical");
            // The multiplication is done in long, so large MB values do not overflow int: 500 MB
            // becomes 524288000 bytes.
            storageLowCritical = (storageLowCritical * 1024 * 1024);
            long storageLowWarning = NewConfig.getInteger("/server/event/conditions/storage/storageLowWarning");
            storageLowWarning = (storageLowWarning * 1024 * 1024);

            // fetch disk space of the temp directory, in bytes.
            //
            SystemInfo.DiskInfo diskInfo = systemInfo.getTempDiskInfo();
            long freeStorage = diskInfo.free;
            long usedStorage = diskInfo.used;
            // compute max storage, low warning threshold and low critical
            // threshold
            //
            maxStorage = diskInfo.size;
            // Thresholds are published as used-space levels for the graph. For example, a 100 GB
            // disk with a 500 MB critical reserve gives 100 GB minus 524288000 bytes. The tests
            // below compare free space with the raw reserves instead.
            lowCriticalThreshold = (maxStorage - storageLowCritical);
            lowWarningThreshold = (maxStorage - storageLowWarning);
            // display debug statements in bytes
            //
            if (logger.isDebug()) {
                logger.debug("previousStatus=" + previousStatus + " status=" + status);
                logger.debug("freeStorage <= storageLowCritical " + freeStorage + " <= " + storageLowCritical + " (units in bytes)");
                logger.debug("freeStorage <= storageLowWarning " + freeStorage + " <= " + storageLowWarning + " (units in bytes)");
            }
            // evaluate disk space
            //
            if (freeStorage != -1) {
                // Critical is tested first, so free space under both reserves reports ERROR.
                if (freeStorage <= storageLowCritical) {
                    // critical threshold reached
                    //
                    previousStatus = status;
                    status = STATUS_ERROR;
                } else if (freeStorage <= storageLowWarning) {
                    // low warning threshold reached
                    // Both the previous and current status are maintained here
                    // to ensure that only one set of messages is posted to the
                    // audit log.
                    //
                    previousStatus = status;
                    status = STATUS_WARN;
                } else {
                    // storage threshold within normal limits
                    //
                    previousStatus = status;
                    status = STATUS_OK;
                }
            } else {
                // unknown storage space, most likely invalid server directory.
                // Both the previous and current status are maintained here
                // to ensure that only one set of messages is posted to the
                // audit log.
                //
                previousStatus = status;
                status = STATUS_UNKNOWN;
            }
            // emit messages to the composite audit log
            // based on disk space availability
            //
            switch (status) {
            case STATUS_OK:
                break;
            case STATUS_WARN:
                // emit low warning message
                //
                // log messages only when the status changes
                //
                if (previousStatus != STATUS_WARN) {
                    // -1974 is the system identity
                    priorContext = IdentityService.Provider.getInstance().beginContext(-1974);
                    // Logged only on entry to WARN. Staying in WARN logs nothing more.
                    ServerEvents.logStorageLowWarning();
                    logger.log("");
                    logger.log("Storage low warning threshold reached.");
                    logger.log("Storage low warning threshold = `" + storageLowWarning + "` bytes");
                    logger.log("Current max storage space     = `" + maxStorage + "` bytes");
                    logger.log("Current used storage space    = `" + usedStorage + "` bytes");
                    logger.log("Current free storage space    = `" + freeStorage + "` bytes");
                }
                break;
            case STATUS_ERROR:
                // emit critical warning message
                //
                priorContext = IdentityService.Provider.getInstance().beginContext(-1974);
                // Unlike WARN, this logs on every run while the condition lasts.
                ServerEvents.logStorageLowCritical();
                logger.log("");
                logger.log("Storage low critical threshold reached!");
                logger.log("Storage low critical threshold = `" + storageLowCritical + "` bytes");
                logger.log("Current max storage space      = `" + maxStorage + "` bytes");
                logger.log("Current used storage space     = `" + usedStorage + "` bytes");
                logger.log("Current free storage space     = `" + freeStorage + "` bytes");
                break;
            case STATUS_UNKNOWN:
            default:
                // log messages only when the status changes
                //
                if (previousStatus != STATUS_UNKNOWN) {
                    // emit storage space error message
                    logger.log("Failed to report storage space calculation results.");
                    // Names the configured temp directory, the one measured above.
                    logger.log("Storage space calculations require a valid directory located at `" + NewConfig.getString("/server/config/files/tempDirectory") + "`");
                }
                break;
            }
        } catch (Exception e) {
            // fatal storage space reporting error
            //
            logger.log("Failed to report storage space calculation results.");
            logger.log(e);
            // previousStatus is left as it was. The next run records UNKNOWN as previous, so a
            // repeated UNKNOWN is not logged again.
            status = STATUS_UNKNOWN;
        } finally {
            // Restores the caller's identity after the system context begun for event logging.
            if (priorContext != null)
                IdentityService.Provider.getInstance().setContext(priorContext);
        }
    }
}
