package com.telrator.server.request;

import com.telrator.data.TableCursor;

/**
 * This class represents an SQL request that no longer exists.
 */
public class DeadSqlRequest extends DeadRequest implements SqlRequest {

	/**
	 * Copied at construction, so these survive after the live request is collected.
	 */
	int datasourceId;
    boolean usedQueryCache;

    /**
     * constructor for dead sql request. Copies the datasourceId 
     * and usedQueryCache from the passed in request. Also copies the
     * objects in the parent class.
     * 
     * @param r
     */
    public DeadSqlRequest(SqlRequest r) {
    	super(r);
        this.datasourceId = r.getDatasourceId();
        this.usedQueryCache = r.usedQueryCache();

    }

	/**
	 * A dead request cannot be executed again; this call does nothing.
	 */
	public void execute() {}

	public void setNullUnauthorizedColumns(boolean nullUnauthorizedColumns) {
		// do nothing
	}

	public int getDatasourceId() {
		return datasourceId;
	}

	/**
	 * Returns null (false for isDdl and isSelect) once the live request has been collected.
	 */
	public TableCursor getResultCursor() {
		SqlRequest r = (SqlRequest) this.getRealRequest();
		if (r != null) {
			return r.getResultCursor();
		}
	   	return null;
	}

	public boolean isDdl() {
		SqlRequest r = (SqlRequest) this.getRealRequest();
		if (r != null) {
			return r.isDdl();
		}
	   	return false;
	}

	public boolean isSelect() {
		SqlRequest r = (SqlRequest) this.getRealRequest();
		if (r != null) {
			return r.isSelect();
		}
	   	return false;
	}

	/**
	 * Always reports 0, and setMaxRows is ignored.
	 */
	public int getMaxRows() {
	   	return 0;
	}

	public void setMaxRows(int maxRows) {}

	public boolean usedQueryCache() {
		return usedQueryCache;
	}
}
