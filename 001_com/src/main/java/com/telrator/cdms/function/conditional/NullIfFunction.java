/*
 * Returns null when the two arguments compare equal, otherwise returns the first argument.
 * Equality goes through the implicit-casting comparator with the query's case and trailing-space
 * settings, and its three-valued answer decides whether the copied first argument is cleared.
 */
package com.telrator.cdms.function.conditional;

import com.telrator.cdms.function.AbstractFunction;
import com.telrator.cdms.function.FunctionConstants;
import com.telrator.cdms.function.FunctionException;
import com.telrator.common.logging.Logger;
import com.telrator.data.Value;
import com.telrator.data.ValueComparator;
import com.telrator.server.qe.QueryExecutionContext;

public class NullIfFunction extends AbstractFunction implements FunctionConstants{
    private static Logger logger = Logger.getLogger(NullIfFunction.class.getName());

    public NullIfFunction(int identifier) {
        super(identifier);
    }

    @Override
    public void compute(Value[] values, int[] paramCols, Value outValue,
            QueryExecutionContext qec) throws FunctionException {
        Value left=values[paramCols[0]];
        Value right=values[paramCols[1]];
        // Output starts as left and is cleared only below, so any non-equal or unknown comparison
        // keeps left, e.g. NULLIF(3, null) stays 3.
        outValue.copyFrom(left);

        boolean isCaseSensitive = isCaseSensitive( qec);
        boolean isIgnoringTrailingSpaces = isTrailingSpaceIgnored(qec);

        // Three-valued result, checked by identity against the comparator's TRUE and NULL
        // constants.
        Value isEquals = ValueComparator.equalsWithImplicitCasting(left, right, isCaseSensitive, isIgnoringTrailingSpaces);
        if (isEquals == ValueComparator.TRUE_BOOLEAN) {
            outValue.setNull();
        } else if (isEquals == ValueComparator.NULL_BOOLEAN) {
            // An unknown comparison clears the output only when both sides are null.
            if (left.isNull() && right.isNull()) {
                outValue.setNull();
            }
        }
    }

    /**
     * Whether string comparisons are case sensitive for this query.
     */
    private boolean isCaseSensitive(QueryExecutionContext qec) {
        return qec.getQueryMetaInfo().isComparisonsCaseSensitive();
    }

    /**
     * Whether trailing spaces are ignored when this query compares strings.
     */
    private boolean isTrailingSpaceIgnored(QueryExecutionContext qec) {
        return qec.getQueryMetaInfo().getIgnoreTrailingSpaces();
    }

}
