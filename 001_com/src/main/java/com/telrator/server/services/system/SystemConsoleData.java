/*
 * Gathers the figures the system console displays by asking a manager singleton, or the module
 * manager, at the moment each method is called. Nothing is cached, and the only state each
 * instance uses is the module manager given to the constructor. Failures fall back to fixed
 * values: "localhost" for the server name and -1 for the data source counts.
 */
package com.telrator.server.services.system;

import com.telrator.cdms.datasource.DataSourceConsoleData;
import com.telrator.cdms.datasource.DataSourceException;
import com.telrator.cdms.datasource.DataSourceManager;
import com.telrator.common.config.NewConfig;
import com.telrator.common.logging.Logger;
import com.telrator.server.module.ModuleManager;
import com.telrator.server.request.RequestManager;
import com.telrator.server.session.SessionManager;

import java.net.InetAddress;

public class SystemConsoleData implements SystemConsoleInterface {

    private static Logger logger =
           Logger.getLogger(SystemConsoleData.class);

    DataSourceConsoleData dscd;
    ModuleManager moduleManager;

    public SystemConsoleData(ModuleManager moduleManager) {
        this.moduleManager = moduleManager;
    }
    



    /** Returns this server's host name and HTTP port. */
    public String getServerName() {
        // Any Throwable, from the host lookup or the port lookup, is logged and yields plain
        // "localhost" with no port.
        try {
            InetAddress addr = InetAddress.getLocalHost();

            // Get hostname
            return addr.getHostName() + ":" + NewConfig.getInteger("/server/webservices/communications/http/port");
        }
        catch(Throwable t) {
            logger.log(t);
            logger.log("Defaulting host name to localhost");
            return "localhost";
        }
    }

    /** Returns the memory use as "percent% (used MB of total MB)". */
    public String memoryUtilization() {

        SystemInfo si = moduleManager.getSystemInfo();
        // Divides by 1,000,000 and truncates. For example, 512,000,000 used of 2,048,000,000 gives
        // 512 and 2048, then 25, printed as "25% (512MB of 2048MB)". If the total is under
        // 1,000,000 bytes, totalMB is 0 and the division throws ArithmeticException.
        long usedMB = si.usedMemory()/1000000;
        long totalMB = si.totalMemory()/1000000; // Total
        long percent = (usedMB * 100)/totalMB;                                  // Percent

        return "" + percent + "% (" + usedMB+"MB of " + totalMB+"MB)";
    }

    public int totalSessions() {
        SessionManager sessMgr = SessionManager.Provider.getInstance();
        return sessMgr.getNumSessionsSinceServerStart();
    }

    public int activeSessions() {
        SessionManager sessMgr = SessionManager.Provider.getInstance();
        return sessMgr.getNumActiveSessions();
    }

    public int totalServerRequests() {
        RequestManager reqMgr = RequestManager.Provider.getInstance();
        return reqMgr.getNumRequestsSinceServerStart();
    }

    public int activeServerRequests() {
        RequestManager reqMgr = RequestManager.Provider.getInstance();
        return reqMgr.getNumActiveRequests();
    }

    /** Returns -1 if the data source manager fails. */
    @Override
    public int totalDataSourceRequests() {
        try {
            DataSourceManager dsMgr = DataSourceManager.Provider.getInstance();
            // Only DataSourceException is turned into -1. Any other exception reaches the caller.
            return (int)dsMgr.getTotalDataSourceRequests();
        } catch (DataSourceException e) {
            return -1;
        }
    }

    /** Returns -1 if the data source manager fails. */
    @Override
    public int activeDataSourceRequests() {
        try {
            DataSourceManager dsMgr = DataSourceManager.Provider.getInstance();
            return (int)dsMgr.getActiveDataSourceRequests();
        } catch (DataSourceException e) {
            return -1;
        }
    }
}
