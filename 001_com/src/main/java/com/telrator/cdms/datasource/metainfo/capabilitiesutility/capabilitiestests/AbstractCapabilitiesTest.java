package com.telrator.cdms.datasource.metainfo.capabilitiesutility.capabilitiestests;

import java.io.File;
import java.io.FileNotFoundException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;

public abstract class AbstractCapabilitiesTest implements CapabilitiesTest {
	protected final String INTERNAL_COMMENT_IDENTIFIER = "###";
	/**
	 * Stays null until test has run.
	 */
	protected Map<String, String> results; // abstract test classes will store the output in this map

	private String prepString; // stored prep string in interface

	public String getPrepString() {
		return prepString;
	}


	/**
	 * The path is stored before prepTest runs, so getPrepString returns it even if preparation
	 * throws.
	 */
	public void prep(String filepath) throws FileNotFoundException {
		prepString = filepath;

		if (filepath == null)
			prepTest(null);
		else
			prepTest(new File(filepath));
	}


	/**
	 * Does nothing by default. Subclasses that need setup data override this.
	 */
	protected void prepTest(File file) throws FileNotFoundException {
		// prep for tests
	}


	/**
	 * Runs the test and stores its output in results
	 */
	public abstract void test(Connection dbConn, String driverName,
			Map<String, String> supportMap) throws SQLException;


	/**
	 * Test results can be queried by this routine
	 */
	public Map<String, String> getTestResults() {
		return results;
	}
}
