/*
 * Declares a result that yields its SqlRequest and can be closed with a status or cancelled.
 */
package com.telrator.server.dbchannel;

import com.telrator.server.request.SqlRequest;

public interface Result
{
    public SqlRequest getSqlRequest();
    
    public void close(int closeStatus);
    
    public void cancel();
}
