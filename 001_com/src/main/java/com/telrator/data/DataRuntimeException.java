/*
 * Unchecked exception for the data module. It passes DataResources' bundle parameters and module
 * name to CompositeRuntimeException, together with a message code and its arguments.
 */
package com.telrator.data;

import com.telrator.common.CompositeRuntimeException;
import com.telrator.data.internal.DataResources;

/**
 * An error in a data type or value, with a message code of DataResources.
 */
public class DataRuntimeException extends CompositeRuntimeException
{
  private static final long serialVersionUID = 1L;

  public DataRuntimeException(int code, Object... args)
  {
    super(DataResources.getBundleParams(), DataResources.DATA_MODULE_NAME, null, code, args);
  }

  public DataRuntimeException(Throwable cause, int code, Object... args)
  {
    super(DataResources.getBundleParams(), DataResources.DATA_MODULE_NAME, cause, code, args);
  }

  /**
   * Wraps only a cause, with no message code and no bundle parameters.
   */
  public DataRuntimeException(Throwable cause)
  {
    super(DataResources.DATA_MODULE_NAME, cause);
  }
}
