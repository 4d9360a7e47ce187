package com.telrator.server.api.runtime.util;

/**
 ** Constants for environment variable names specific to the util procedures.
 */

public interface EnvironmentProcedureConstants {
    /**
     * NUM_ROWS_AFFECTED is also accepted with a "System." prefix by GetEnvironmentProcedure, which
     * matches both forms.
     */
    public static final String NUM_ROWS_AFFECTED                  = "NUM_ROWS_AFFECTED";                  //$NON-NLS-1$
    public static final String CURRENT_USER_ID                    = "CURRENT_USER_ID";                    //$NON-NLS-1$
    public static final String CURRENT_USER_NAME                  = "CURRENT_USER_NAME";                  //$NON-NLS-1$
    public static final String CURRENT_USER_DOMAIN                = "CURRENT_USER_DOMAIN";                //$NON-NLS-1$

}
