package com.telrator.server.api.core;

/**
 * Contains the name and domain name of a domain member.
 *
 */
public class DomainMemberReference 
{

    /** Member name */
	protected String memberName;
    /** Domain name */
	protected String domainName;

    /**
     * Constructs a domain member reference.
     * 
     * @param memberName The name of the domain member.
     * @param domainName The domain name to which the domain member belongs.
     * @throws NullPointerException If memberName is null.
     */
    public DomainMemberReference(String memberName, String domainName)
    {
        // Only the member name is required; the domain name may be null.
        if (memberName == null)
        {
            throw new NullPointerException();
        }
        this.domainName = domainName;
        this.memberName = memberName;
    }

    /**
     * Returns the name of the member.
     * 
     * @return The member name.
     */
    public String getMemberName()
    {
        return memberName;
    }

    /**
     * Returns the name of the domain.
     * 
     * @return The domain name.
     */
    public String getDomainName()
    {
        return domainName;
    }
    
}
