/*
 * Reuses CurrTimestampFunction unchanged, only passing the id to its constructor.
 */
package com.telrator.cdms.function.vertica;

import com.telrator.cdms.function.date.CurrTimestampFunction;

public class SysDateFunction extends CurrTimestampFunction {
    public SysDateFunction(int id)  {
        super(id);
    }
}
