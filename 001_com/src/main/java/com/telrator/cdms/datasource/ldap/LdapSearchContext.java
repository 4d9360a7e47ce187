/*
 * Supplies the search filter and base DN an LDAP fetch uses.
 */
package com.telrator.cdms.datasource.ldap;

public interface LdapSearchContext {

    public String getFilter();
    
    public String getBaseDN();
        
}
