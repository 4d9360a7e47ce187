package com.telrator.cdms.services.parser;

import com.telrator.common.CompositeException;
import com.telrator.common.config.ConfigValue;

/**
 * Filter that moves the hint from a child select to the parent
 * select if the parent select does not already have a hint.
 */
public class OracleHintFilter implements CommandFilter<Select> {

    private static ConfigValue pushOracleHints = ConfigValue.get("/sources/oracle/pushOracleQueryHints");

    @Override
    public void doFilter(Select thisCmd, Resolver resolver, CommandChain chain) throws CompositeException {
        // Only handle the case where we have one from table.
        if (pushOracleHints.getBoolean() && (thisCmd.tableSize() == 1) && !thisCmd.hasOracleQueryHint()) {
            // One from table
            TableRef tr = thisCmd.getTableRef(0);
            // Handle derived table with a select that contains the hint.
            if (tr instanceof DerivedTable) {
                // Only a Select directly inside the single derived table is looked at. Hints
                // nested deeper are not reached.
                QueryExpression qe = ((DerivedTable) tr).getQueryExpression();

                if (qe instanceof Select) {
                    Select setHintOn = (Select) qe;

                    if (setHintOn.hasOracleQueryHint()) {
                        OracleQueryHint hint = setHintOn.getOracleQueryHint();
                        // The parent gets the child's hint object. Nothing here removes the hint
                        // from the child.
                        thisCmd.setOracleQueryHint(hint);
                    }
                }
            }
            // The chain continues whether or not a hint was set.
            chain.doFilter(thisCmd);
            return;
        }
        chain.doFilter(thisCmd);
    }

}
