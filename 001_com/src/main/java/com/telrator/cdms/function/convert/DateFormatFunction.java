/*
 * Abstract base that makes its subclasses Cloneable and exposes clone publicly by passing the call
 * up to the superclass.
 */
package com.telrator.cdms.function.convert;

import com.telrator.cdms.function.AbstractFunction;

public abstract class DateFormatFunction extends AbstractFunction implements Cloneable
{
	public DateFormatFunction(int identifier)
	{
		super(identifier);
	}

	@Override
	public Object clone() throws CloneNotSupportedException
	{
		return super.clone();
	}
}
