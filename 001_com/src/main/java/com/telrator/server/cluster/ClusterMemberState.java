package com.telrator.server.cluster;

import com.telrator.server.repository.ClusterMember;

import java.util.Date;

/**
 * Container for information on the state of a cluster member.
 */
public class ClusterMemberState {
    /**
     * Every member getter below reads through this reference. The constructor does not check it,
     * so a null member makes getServerName, getDisplayName, getHostName and getPort throw
     * NullPointerException.
     */
    private ClusterMember memberInfo;
    /**
     * Set only by the constructor and never changed, so master status is fixed for the life of
     * this object.
     */
    private boolean isMaster = false;

    /**
     * status, connectTime, lastContactTime and message stay null until their setters run, so
     * readers must handle null.
     */
    private String status;

    private Date connectTime;
    private Date lastContactTime;

    /**
     * The counters start at zero. Their setters overwrite the value rather than add to it, so the
     * caller keeps the running totals.
     */
    private long idleDuration = 0;
    private int numConnects = 0;

    private long bytesTo = 0;
    private long bytesFrom = 0;

    private String message;


    public ClusterMemberState(ClusterMember member, boolean isMaster) {
        this.memberInfo = member;
        this.isMaster = isMaster;
    }


    /* Static repository member info */

    public String getServerName() {
        return memberInfo.getServerName();
    }

    public String getDisplayName() {
        return memberInfo.getDisplayName();
    }

    public String getHostName() {
        return memberInfo.getHostName();
    }

    /**
     * Get the base port derived from the member's JDBC port.
     * @return the base port
     */
    public int getPort() {
        // Returns the port computed by ClusterManager.getBasePort from the JDBC port, not the JDBC
        // port itself.
        return ClusterManager.getBasePort(memberInfo.getJdbcPort());
    }



    /* Dynamic info */

    /**
     * Get the status of this cluster member.
     * @return the string status
     */
    public String getStatus() {
        return status;
    }

    /**
     * Set the status of this member.
     * @param status the string status
     */
    public void setStatus(String status) {
      this.status = status;
    }

    /**
     * Get whether this member is master.
     * @return true if this member is the master for the cluster
     */
    public boolean isMaster() {
        return isMaster;
    }

    /**
     * Get the time/date that the member last connected to this master.
     * @return time/date that the member has connected
     */
    public Date getConnectTime() {
        // Returns the stored Date object itself, so a caller that changes it also changes this
        // state.
        return connectTime;
    }

    /**
     * Set the time/date that this member last connected to this master.
     * @param connectTime time/date that the member has connected
     */
    public void setConnectTime(Date connectTime) {
        // Keeps the caller's Date reference rather than a copy, so later changes to that object
        // show up here.
        this.connectTime = connectTime;
    }

    /**
     * Get the time/date this member last contacted this master.
     * @return time/date of last contact
     */
    public Date getLastContactTime() {
        return lastContactTime;
    }

    /**
     * Set the time/date this member last contacted this master.
     * @param lastContactTime time/date of last contact
     */
    public void setLastContactTime(Date lastContactTime) {
        this.lastContactTime = lastContactTime;
    }

    /**
     * Get duration the connection has been idle.
     * @return idle duration
     */
    public long getIdleDuration() {
        return idleDuration;
    }

    /**
     * Set duration the connection has been idle.
     * @param idleDuration idle duration
     */
    public void setIdleDuration(long idleDuration) {
        this.idleDuration = idleDuration;
    }

    /**
     * Get number of times this member has connected to this master.
     * @return number of times member has connected to the master
     */
    public int getNumConnects() {
        return numConnects;
    }

    /**
     * Set number of times this member has connected to this master.
     * @param numConnects number of times member has connected to the master
     */
    public void setNumConnects(int numConnects) {
        this.numConnects = numConnects;
    }

    /**
     * Get total bytes sent to the cluster member by the master.
     * @return number of bytes sent
     */
    public long getBytesTo() {
        return bytesTo;
    }

    /**
     * Set total bytes sent to the cluster member by the master.
     * @param bytesTo total bytes sent
     */
    public void setBytesTo(long bytesTo) {
        this.bytesTo = bytesTo;
    }

    /**
     * Get total bytes received by the master from the cluster member.
     * @return number of bytes received
     */
    public long getBytesFrom() {
        return bytesFrom;
    }

    /**
     * Set total bytes received by the master from the cluster member.
     * @param bytesFrom total bytes received
     */
    public void setBytesFrom(long bytesFrom) {
        this.bytesFrom = bytesFrom;
    }


    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

}
