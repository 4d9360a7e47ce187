package com.telrator.cdms.function.aggregate;

import com.telrator.cdms.function.FunctionConstants;
import com.telrator.cdms.function.FunctionException;
import com.telrator.data.Value;
import com.telrator.server.qe.QueryExecutionContext;

/**
 * This represents the functionality of the<br>
 * COUNT function
 *
 * @see com.telrator.cdms.function.aggregate.AggregateFunction
 */
public class CountFunction extends AggregateFunction implements FunctionConstants
{
    /**
     * Starts at zero and is reset only in clone, so it keeps counting across all compute calls on
     * one instance.
     */
    protected long counter;

    public CountFunction(int identifier)
    {
        super(identifier);
    }

    public Object clone() throws CloneNotSupportedException 
    {
        CountFunction cloned = (CountFunction)super.clone();
        cloned.counter = 0;
        return cloned;
    }

    /**
     * This method counts the first parameter if it is not null and sets the<br>
     * current count into the output value.
     *
     * @param values
     *           a list of fields passed in.
     * @param outValue
     *           an implementation of the <code>Value</code> interface.
     * @param qec
     *           a <code>QueryExecutionContext</code> object.
     *
     * @see com.telrator.cdms.function.Function#compute(Value[],int[],Value,QueryExecutionContext)
     */
    public void compute(Value[] values, int[] paramCols, Value outValue, QueryExecutionContext qec)
        throws FunctionException
    {
        Value param = values[paramCols[0]];
        
        // Null inputs are not counted but still emit the current count. Example: inputs 5, null, 7
        // emit 1, 1, 2.
        if (!param.isNull()) {
            outValue.setLong(++counter);
        } else {
            outValue.setLong(counter);
        }
    }

    /**
     * This method returns the counter for the class currently in use.
     *
     * @return the counter for this class.
     */
    public long getCount() 
    {
       // Returns the number of non-null inputs seen so far.
       return this.counter;
    }

}
