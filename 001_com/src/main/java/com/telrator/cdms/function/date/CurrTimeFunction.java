package com.telrator.cdms.function.date;

import com.telrator.cdms.function.AbstractFunction;
import com.telrator.cdms.function.FunctionConstants;
import com.telrator.cdms.function.FunctionException;
import com.telrator.data.Value;
import com.telrator.server.qe.QueryExecutionContext;

import org.joda.time.LocalTime;

/**
 * CURRENT_TIME: the time of day at which the current request started, so every row of one statement sees
 * the same value.
 */
public class CurrTimeFunction extends AbstractFunction implements FunctionConstants {

  public CurrTimeFunction(final int identifier) {
    super(identifier);
  }

  @Override
  public void compute(final Value[] values, final int[] paramCols, final Value outValue,
      final QueryExecutionContext qec) throws FunctionException {
    final long start = qec.getRequest().getStartTime();
    outValue.setTime(new java.sql.Time(new LocalTime(start).toDateTimeToday().withDate(1970, 1, 1).getMillis()));
  }
}
