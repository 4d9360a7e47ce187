/*
 * Gives a decorated procedure typed access to SQL text, a status, a byte model and a pass-through
 * data source path. Each value is stored as a named attribute through getAttribute and
 * setAttribute. getSourceCode reports the SQL text.
 */
package com.telrator.server.repository;

import org.jetbrains.annotations.Nullable;

public class SQLProcedure extends ProcedureDecorator
{
    /**
     * Status values: 1 valid, -1 invalid, and 0 when no status has been stored.
     */
    public static final int SQL_OK = 1;
    public static final int SQL_INVALID = -1;
    public static final int SQL_UNKNOWN = 0;

    public SQLProcedure(Metadata r)
    {
        super(r);
    }

    public String getSQL()
    {
        return (String)getAttribute("SQL");
    }

    public void setSQL(String sql)
    {
        setAttribute("SQL", sql);
    }

    public int getStatus()
    {
        // An absent attribute yields SQL_UNKNOWN (0). Otherwise the value must be an Integer, as
        // setStatus stores it, or the cast fails.
        Integer statusValue = (Integer)getAttribute("status");
        if (statusValue == null)
        {
            return SQL_UNKNOWN;
        }
        return statusValue.intValue();
    }

    public void setStatus(int status)
    {
        setAttribute("status", new Integer(status));
    }

    public byte[] getModel()
    {
        return (byte[])getAttribute("model");
    }

    public void setModel(byte[] model)
    {
        setAttribute("model", model);
    }

    public void setPassThroughDataSource(String dsPath)
    {
        setAttribute("passThroughSource", dsPath);
    }

    public String getPassThroughDataSource()
    {
        return (String)getAttribute("passThroughSource");
    }

    /**
     * {@inheritDoc}
     */
    @Override
	@Nullable
	public String getSourceCode()
    {
        // Returns null when no SQL attribute has been set, matching the Nullable annotation.
        return getSQL();
    }

}
