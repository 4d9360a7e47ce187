/*
 * Evaluates to true when the first argument fully matches the regular expression of an enabled
 * discovery data object whose name or pattern name equals the second argument, and to false
 * otherwise. Each call opens a read-only repository connection, builds a DiscoveryDataObjectList
 * from every stored object, calls setup() on it, scans it, and closes the connection in a finally
 * block.
 */
package com.telrator.cdms.function.character;

import com.telrator.cdms.function.AbstractFunction;
import com.telrator.cdms.function.FunctionConstants;
import com.telrator.cdms.function.FunctionException;
import com.telrator.common.repository.DiscoveryDataObject;
import com.telrator.data.Value;
import com.telrator.server.qe.QueryExecutionContext;
import com.telrator.server.repository.RepositoryConnection;
import com.telrator.server.repository.RepositoryManager;
import com.lanlelix.discovery.index.DiscoveryDataObjectList;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MatchesFunction extends AbstractFunction implements FunctionConstants {

    public MatchesFunction(int identifier) {
        super(identifier);
    }

    @Override
    public void compute(Value[] values, int[] paramCols, Value outValue, QueryExecutionContext qec)
            throws FunctionException {

        // A null argument leaves the result null; once the scan starts, the call either sets true
        // or false or throws.
        outValue.setNull();

        Value param0 = values[paramCols[0]];
        Value param1 = values[paramCols[1]];

        if (param0.isNull() || param1.isNull()) {
            return;
        }

        final RepositoryConnection repoConn = RepositoryManager.Provider.getInstance().getReadOnlyConnection();
        DiscoveryDataObjectList dataDomains = null;
        String matchString = param0.toString();
        String domainOrPatternName = param1.toString();
        try {
            // setup() runs before the loop, and getPattern(i) uses the same index i as get(i), so
            // each object is tested against its own pattern.
            dataDomains = new DiscoveryDataObjectList(repoConn.getAllDiscoveryDataObjects());
            dataDomains.setup();

            for (int i = 0; i < dataDomains.size(); i++) {
                DiscoveryDataObject ddo = dataDomains.get(i);
                if (ddo != null && ddo.isEnabled()) {

                    if (domainOrPatternName.equals(ddo.getName()) || domainOrPatternName.equals(ddo.getPatternName())) {

                        Pattern pattern = dataDomains.getPattern(i);
                        if (pattern != null) {
                            Matcher matcher = pattern.matcher(matchString);
                            // matches() needs the whole string to fit the pattern, not just part
                            // of it; the first hit returns true, and the finally block still
                            // closes the connection.
                            if (matcher.matches()) {
                                outValue.setBoolean(true);
                                return;
                            }
                        }
                    }
                }
            }

            // Also reached when no enabled object has the given name, so an unknown name gives
            // false rather than null.
            outValue.setBoolean(false);
        } finally {
            repoConn.close(true);
        }

    }
}
