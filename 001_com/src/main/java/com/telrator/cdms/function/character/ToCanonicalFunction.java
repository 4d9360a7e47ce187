/*
 * Returns the canonical form of the first argument for the data domain named by the second, as
 * computed by DiscoveryDataObjectList.getCanonicalDataForm, with null for null arguments. Each
 * call opens a read-only repository connection, loads every discovery data object into a new list,
 * and calls setup() before the lookup.
 */
package com.telrator.cdms.function.character;

import com.telrator.cdms.function.AbstractFunction;
import com.telrator.cdms.function.FunctionConstants;
import com.telrator.cdms.function.FunctionException;
import com.telrator.data.Value;
import com.telrator.server.qe.QueryExecutionContext;
import com.telrator.server.repository.RepositoryConnection;
import com.telrator.server.repository.RepositoryManager;
import com.lanlelix.discovery.index.DiscoveryDataObjectList;

public class ToCanonicalFunction extends AbstractFunction implements FunctionConstants {

    public ToCanonicalFunction(int identifier) {
        super(identifier);
    }

    @Override
    public void compute(Value[] values, int[] paramCols, Value outValue, QueryExecutionContext qec)
            throws FunctionException {

        outValue.setNull();

        Value param0 = values[paramCols[0]];
        Value param1 = values[paramCols[1]];

        if (param0.isNull() || param1.isNull()) {
            return;
        }

        final RepositoryConnection repoConn = RepositoryManager.Provider.getInstance().getReadOnlyConnection();
        DiscoveryDataObjectList dataDomains = null;
        String matchString = param0.toString();
        String domainName = param1.toString();
        try {
            dataDomains = new DiscoveryDataObjectList(repoConn.getAllDiscoveryDataObjects());
            dataDomains.setup();
            outValue.setString(dataDomains.getCanonicalDataForm(matchString, domainName));
        } finally {
            // Runs even when loading or the lookup throws, so the connection is closed on every
            // path after it opens.
            repoConn.close(true);
        }

    }
}
