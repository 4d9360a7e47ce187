package com.telrator.server.repository;

import java.util.Arrays;

import javax.naming.ldap.LdapName;

/**
 * This class represents a cluster member.
 */
public class ClusterMember {
    
    private String hostName;
    private int jdbcPort;
    private String displayName;
    private int serverId;
    private String subjectDn;
    private String issuerDn;
    private String serverName;

    /**
     * 
     * @param hostName The hostname for this instance.
     * @param jdbcPort The JDBC port for this instance.
     * @param displayName A user-friendly name for this instance.
     * @param serverId The server id.
     * @param subjectDn Certificate subject DN string.
     * @param issuerDn Certificate issuer DN string.
     * @param serverName The server name.
     */
    public ClusterMember(String hostName, int jdbcPort, String displayName, int serverId, String subjectDn,
			String issuerDn, String serverName) {
        super();
        this.hostName = hostName;
        this.jdbcPort = jdbcPort;
        this.displayName = displayName;
        this.serverId = serverId;
        this.subjectDn = subjectDn;
        this.issuerDn = issuerDn;
        this.serverName = serverName;
    }

    /**
     * @return the hostname
     */
    public String getHostName() {
        return hostName;
    }
    
    /**
     * @return the JDBC port
     */
    public int getJdbcPort() {
        return jdbcPort;
    }
    
    /**
     * @return the displayName
     */
    public String getDisplayName() {
        return displayName;
    }
    
    /**
     * @param displayName the displayName to set
     */
    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }
    
    /**
     * @return the serverId
     */
    public int getServerId() {
        return serverId;
    }
    
    /**
     * @return the subjectDn
     */
    public String getSubjectDN() {
        return subjectDn;
    }
    
    /**
     * @param subjectDn the subjectDn to set
     */
    public void setSubjectDN(String subjectDn) {
        this.subjectDn = subjectDn;
    }
    
    /**
     * @return the issuerDn
     */
    public String getIssuerDN() {
        return issuerDn;
    }
    
    /**
     * @param issuerDn the issuerDn to set
     */
    public void setIssuerDN (String issuerDn) {
        this.issuerDn = issuerDn;
    }
    
    /**
     * @return the serverName
     */
    public String getServerName() {
        return serverName;
    }

    /**
     * Builds a new instance through the constructor rather than Object.clone; the class does not
     * implement Cloneable.
     */
    public ClusterMember clone() {
        return new ClusterMember(hostName, jdbcPort, displayName, serverId, subjectDn, issuerDn, serverName);
    }
    
    /**
     * serverName is not compared. A null hostName or displayName on this side throws
     * NullPointerException, and so does a null member.
     */
    public boolean equals(ClusterMember member) {
        
        if (   hostName.equals(member.hostName) 
            && jdbcPort == member.jdbcPort 
            && displayName.equals(member.displayName) 
            && serverId == member.serverId ) 
        {
            
            // DNs are compared last, and only when the cheaper fields already match.
            if (this.dnEquals(member)) {
                return true;
            }
        }
        return false;
    }
    
    public boolean equals(Object o) {
        // instanceof also makes equals(null) return false instead of throwing.
        if (!(o instanceof ClusterMember)) {
            return false;
        } else {
            return equals((ClusterMember)o);   
        }
    }
    
    public int hashCode() {
        // Equal members always share serverId, so this hash stays consistent with equals.
        return serverId;
    }
    
    /**
     * DNs are compared as LDAP names rather than as raw strings. Any exception while parsing
     * either side makes the members unequal.
     */
    public boolean dnEquals(ClusterMember member) {
        try {
            LdapName thisIssuer = new LdapName(this.issuerDn);
            LdapName thisSubject = new LdapName(this.subjectDn);
            LdapName otherIssuer = new LdapName(member.getIssuerDN());
            LdapName otherSubject = new LdapName(member.getSubjectDN());
           
            if (!(thisIssuer.equals(otherIssuer) && thisSubject.equals(otherSubject))) {
                return false;
            }
            return true;
        } catch (Throwable t) {
            return false;
        }
    }
    
    public String toString() {
        String LS = System.getProperty("line.separator");
        // The DN fields are left out of this text.
        return "CLUSTER MEMBER:" + LS +
               "  displayName: " + displayName + LS +
               "  hostName: " + hostName + LS +
               "  jdbcPort: " + jdbcPort + LS +
               "  serverId: " + serverId + LS +
               "  serverName: " + serverName;
    }
    
    /**
     * The element order is the contract with fromSerializedForm; jdbcPort and serverId are boxed
     * to Integer.
     */
    public Object[] toSerializedForm() {
        return new Object[] {
            hostName,
             jdbcPort,
              displayName,
            serverId,
            subjectDn,
            issuerDn,
            serverName
        };
    }
    
    /**
     * This method is used for converting a marshalled version of the class into a ClusterMember. 
     * The serialized form is the array produced by toSerializedForm().
     */
    public static ClusterMember fromSerializedForm(Object fields[]) {
        // Exactly seven fields are required; the message holds the fields that were rejected.
        if (fields == null || fields.length != 7) {
            throw new IllegalArgumentException(fields == null ? "null" : Arrays.asList(fields) + ""); 
        }
        // Indexes must match toSerializedForm. A null Integer at index 1 or 3 throws
        // NullPointerException on unboxing.
        return new ClusterMember((String) fields[0], 
                                 (Integer) fields[1],
                                 (String) fields[2],
                                 (Integer) fields[3],
                                 (String) fields[4], 
                                 (String) fields[5], 
                                 (String) fields[6]);
    }

}
