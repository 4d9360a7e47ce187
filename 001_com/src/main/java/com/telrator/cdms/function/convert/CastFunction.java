package com.telrator.cdms.function.convert;

import com.telrator.cdms.function.AbstractFunction;
import com.telrator.cdms.function.FunctionConstants;
import com.telrator.cdms.function.FunctionException;
import com.telrator.common.logging.Logger;
import com.telrator.data.DataRuntimeException;
import com.telrator.data.Value;
import com.telrator.data.types.JdbcDataTypes;
import com.telrator.server.qe.QueryExecutionContext;

/**
 * CAST([expr],[type]) - Casts one datatype as another (always valid if the cast is supported by the Scalar datatype
 * system);
 *
 */
public class CastFunction extends AbstractFunction implements FunctionConstants
{

	private static Logger logger = Logger.getLogger("com.telrator.cdms.function.convert.CastFunction");

	/**
	 * Constructor
	 */
	public CastFunction(int identifier)
	{
		super(identifier);
	}

	/*
	 * (non-Javadoc)
	 * @see com.telrator.cdms.function.AbstractFunction#compute(com.telrator.data.Value [], int [],
	 * com.telrator.data.Value , com.telrator.server.qe.QueryExecutionContext)
	 */
	@Override
	public void compute(Value[] values, int[] paramCols, Value outValue, QueryExecutionContext qec)
			throws FunctionException
	{
		// A NULL input gives a NULL result and skips both the conversion and the validation.
		Value param0 = values[paramCols[0]];
		if (param0.isNull())
		{
			outValue.setNull();
		}
		else
		{
			try
			{
				// copyFrom converts the input into outValue's own data type, so the target type of
				// the cast is carried by outValue.
				outValue.copyFrom(param0);
			}
			catch (NumberFormatException ex)
			{
				// A NumberFormatException from the conversion is reported as error 3953120, with
				// the input value and the JDBC name of the target type.
				throw new FunctionException(3953120,
						new Object[] { param0, JdbcDataTypes.getBestJdbcDataTypeName(outValue.getDataType()) });
			}

			// Now we will validate the Newly Constructed value
			try
			{
				// Strict validation only for base type 263.
				boolean isStrict = outValue.getBaseType() == 263;
				outValue.validate(isStrict); 
			}
			catch (DataRuntimeException ex)
			{
				// Validation failures are rethrown as error 3953120 + 1, carrying only the
				// original message.
				throw new FunctionException(3953121, new Object[] { ex.getMessage() });
			}
		}
	}

}
