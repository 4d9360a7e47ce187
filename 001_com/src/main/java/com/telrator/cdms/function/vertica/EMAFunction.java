package com.telrator.cdms.function.vertica;

import com.telrator.cdms.function.PushOnlyFunction;

// SYNTAX: EXPONENTIAL_MOVING_AVERAGE (Time, Value, 'alpha')
//	Returns a value predicted using an exponential moving average (EMA).
//	Time		    	Original time or rank of the time (consecutive numbers), in the OVER(ORDER BY time) clause.
//	Value			    Original value argument of the event series.
//	alpha				Decay factor 0< alpha < 1 that determines how much the smoothed out value depends on the previous interpolated value.
//						With smaller alpha, the newer observation depends less the interpolated value.
public class EMAFunction extends PushOnlyFunction {

	/**
	 * Only a constructor is declared; this class does no check that alpha lies between 0 and 1.
	 */
	public EMAFunction(final int id) {
		super(id, "EXPONENTIAL_MOVING_AVERAGE");
	}
}
