package com.telrator.server.repository;

/**
 * This class is a decorator of the real SQL Table metadata
 * object, giving access to the SQL, its status and its model.
 */
public class SQLTable extends TableDecorator {

    //
    // Some well-known values for the SQL Table status
    //
    /** Status that indicates the SQL in the table is good. */
    public static final int SQL_OK = 1;
    /** Status that indicates the SQL in the table is bad. */
    public static final int SQL_INVALID = -1;
    /** Status that indicates the state of the SQL in the table is not yet known. */
    public static final int SQL_UNKNOWN = 0;

    /**
     * The standard constructor for the repository.
     * @param metadata The metadata instance around which we are wrapping.
     */
    public SQLTable(Metadata metadata) {
        super(metadata);
    }

    /**
     * Gets the SQL of this table.
     * @return The String representing the SQL of this table.
     */
    public String getSQL() {
        return (String) getAttribute("SQL");
    }

    /**
     * Sets the SQL of this table.
     * @param sql The String representing the SQL of this table.
     */
    public void setSQL(String sql) {
        setAttribute("SQL", sql);
    }

    /**
     * Gets the status of the SQL of this table.
     * @return The status of the SQL of this table.
     */
    public int getStatus() {
        Integer setting = (Integer) getAttribute("status");
        // A table whose status was never set reports SQL_UNKNOWN (0) instead of failing on a null
        // Integer.
        if (setting == null) {return SQL_UNKNOWN;}
        else {return setting.intValue();}
    }

    /**
     * Sets the status of the SQL of this table.
     * @param status The status of the SQL of this table.
     */
    public void setStatus(int status) {
        // The status is stored as an Integer because getStatus casts the attribute back to
        // Integer.
        setAttribute("status", new Integer(status));
    }

    /**
     * Gets the model of this table.
     * @return The model of this table.
     */
    public byte[] getModel() {
        return (byte[]) getAttribute("model");
    }

    /**
     * Sets the model of this table.
     * @param model The model of this table.
     */
    public void setModel(byte[] model) {
        // The array is passed to the wrapped metadata as given. getModel returns the stored
        // attribute cast to byte[].
        setAttribute("model", model);
    }
}
