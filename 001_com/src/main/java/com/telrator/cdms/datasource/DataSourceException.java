/*
 * Builds data source errors on CompositeException from a module name, an error code, message
 * parameters and an optional cause; constructors without a module argument use "datasrc".
 */
package com.telrator.cdms.datasource;

import com.telrator.common.CompositeException;

public class DataSourceException extends CompositeException {
/**
 * Passes an empty parameter array, whereas the cause-only and code-with-cause forms pass null
 * parameters.
 */
public DataSourceException( int errCode ) {
  super( "datasrc",  errCode, new Object[] {} );
  
}

/**
 * Wraps only a cause, with error code -1 and null parameters.
 */
public DataSourceException( Throwable cause ) {
  super( "datasrc",  -1, null, cause  );
}

public DataSourceException( int errCode, Object ... params ) {
  super( "datasrc", errCode, params );
}

public DataSourceException( int errCode, Throwable cause ) {
  super( "datasrc", errCode, null, cause );
}

public DataSourceException( int errorCode, Object[] params, Throwable cause ) {
  super( "datasrc", errorCode, params, cause );
}

/**
 * Takes the same values as the constructor above in a different order, with the parameters last as
 * varargs.
 */
public DataSourceException( int errorCode, Throwable cause, Object ... params ) {
  super( "datasrc", errorCode, params, cause );
}

public DataSourceException( String module, int errCode ) {
  super( module, errCode, new Object[] {} );
}

public DataSourceException( String module, int errCode, Throwable cause ) {
  super( module, errCode, null, cause );
}

public DataSourceException( String module, int errorCode, Object ... params ) {
  super( module, errorCode, params );
}

public DataSourceException( String module, int errorCode, Object[] params, Throwable cause ) {
  super( module, errorCode, params, cause );
}

public DataSourceException( String module, int errorCode, Throwable cause, Object ... params ) {
  super( module, errorCode, params, cause );
}
}
