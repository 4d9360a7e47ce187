package com.telrator.server.security;

import java.security.Principal;

/**
 * Equality and hashing use only the id. Because of the getClass check, a user principal and a
 * group principal with the same id are never equal.
 */
public abstract class CisMemberPrincipal implements Principal {

    public CisMemberPrincipal(int id, String name, String domainName) {
        this.id = id;
        this.name = name;
        this.domainName = domainName;
    }



    /**
     * This is the complete username, qualified with "@domain" unless the domain is the default one
     * @return complete username
     */
    @Override
    public String getName() {
        // Example: name "user1" in domain "ldap" gives "user1@ldap"; in "composite" or with a null
        // domain it gives "user1".
        return (domainName == null || domainName.equals("composite")) ? name : name + "@" + domainName;
    }

    /**
     * This is the basic name of the user as opposed to the complete unified username as provided by {@link Principal#getName()}
     * @return basic name
     */
    public String getBaseName() {
        return name;
    }

    /**
     * This is the name of the domain, or <tt>composite</tt> (default)
     * @return The domain name
     */
    public String getDomainName() {
        // A null domain is reported as "composite".
        return (domainName == null) ? "composite" : domainName;
    }

    protected int id;
    protected String name;
    protected String domainName;

    public int getId() {
        return id;
    }

    @Override
    public int hashCode() {
        return id;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        CisMemberPrincipal other = (CisMemberPrincipal) obj;
        return (id == other.id);
    }
}
