package com.telrator.cdms.function.vertica;

import com.telrator.cdms.function.PushOnlyFunction;

/**
 * ROUND is overloaded and has the following uses:<br>
 * Returns a NUMERIC rounded to an integer. (A NUMERIC to integer rounding is similar to the PostgreSQL ROUND function.) See Rounding Numbers in Vertica SQL Functions. In this case, ROUND accepts a NUMERIC, an anchored NUMERIC, or a SET of NUMERIC values.<br>
 * Rounds a Vertica DATETIME to a specified time unit. In this case, ROUND accepts an explicit date/time value (such as '2012-12-01 10:38:00') or one of the built-in variables, such as NOW() or SYSDATE(). See Date/Time Functions.<br>
 * <p>
 * <b>Signature:</b> <code>ROUND NUMERIC to integer</code><br>
 * <b>Category:</b> n/a<br>
 * See ROUND in Vertica SQL Functions.
 *
 * <p>
 * <b>Signature:</b> <code>ROUND DATETIME to date/time unit</code><br>
 * <b>Category:</b> Rounds a DATETIME expression to a specified level of precision, and then returns the rounded datetime result as a TIMESTAMP. See TIMESTAMP_ROUND for details.<br>
 */
public class VRoundFunction extends PushOnlyFunction {

    /**
     * This class has no compute method of its own. Only the identifier varies between instances.
     */
    public VRoundFunction(int identifier) {
        // The label passed to PushOnlyFunction names only the datetime form, although the class
        // comment covers both the NUMERIC and the DATETIME overloads.
        super(identifier, "ROUND(datetime)");
    }

}
