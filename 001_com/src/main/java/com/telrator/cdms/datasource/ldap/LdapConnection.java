/*
 * Adds an LDAP fetch to the data source connection contract, reading up to numRows rows of the
 * needed columns into a TableCursor.
 */
package com.telrator.cdms.datasource.ldap;

import com.telrator.cdms.datasource.DataSourceConnection;
import com.telrator.cdms.datasource.IafException;
import com.telrator.data.RecordDataType;
import com.telrator.data.TableCursor;

public interface LdapConnection extends DataSourceConnection {
    
    public TableCursor fetch(int numRows, int[] neededCols, RecordDataType outputType, LdapSearchContext context) throws IafException;
}
