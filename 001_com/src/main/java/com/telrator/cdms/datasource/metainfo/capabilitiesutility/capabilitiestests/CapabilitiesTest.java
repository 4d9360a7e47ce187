/*
 * Contract for a capability probe: call prep with an optional file path, run test against a JDBC
 * connection, then read the resulting name-to-value map.
 */
package com.telrator.cdms.datasource.metainfo.capabilitiesutility.capabilitiestests;

import java.io.FileNotFoundException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;

public interface CapabilitiesTest {

	public void prep(String prepString) throws FileNotFoundException;


	public String getPrepString();


	public abstract void test(Connection dbConn, String driverName,
			Map<String, String> jdbcSupportList) throws SQLException;


	public Map<String, String> getTestResults();
}
