package com.telrator.cdms.datasource.metainfo.capabilitiesutility.capabilitiestests;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

/**
 * this will extract the list of functions it supports, without querying the
 * database. So, all the values should be null.
 */
public class SimpleFunctionsTest extends AbstractCapabilitiesTest {

	@Override
	public void test(Connection dbConn, String name, Map<String, String> supportMap) throws SQLException {
		// A HashMap keeps no order, so the "####" heading need not come first.
		this.results = new HashMap<String, String>();
		DatabaseMetaData dbMeta = dbConn.getMetaData();
		this.results.put("####Some supported functions", null);
		this.addFuncs(dbMeta.getStringFunctions());
		this.addFuncs(dbMeta.getNumericFunctions());
		this.addFuncs(dbMeta.getTimeDateFunctions());
	}

	private void addFuncs(String funcList) {
		// Names are not trimmed, so a space after a comma stays in the key.
		for (String func : funcList.split(",")) {
			this.results.put("###" + func, null);
		}
	}
}
