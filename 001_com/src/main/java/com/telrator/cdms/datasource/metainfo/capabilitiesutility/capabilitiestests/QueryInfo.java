package com.telrator.cdms.datasource.metainfo.capabilitiesutility.capabilitiestests;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * One capability query: its text, identifier substitution, the mapping from result strings to
 * values, defaults, a connection filter and requirements on earlier capabilities. Subclasses
 * change how a value is derived by overriding the protected methods.
 */
public class QueryInfo {
	private static final String COLUMN_DIVIDER = "|";
	private static final String FAILED_TO_DETERMINE_VALUE = "could_not_determine_value";

	private String comment;
	//the name of the capability
	private String capabilityName;
	//the query for this capability
	private String queryString;

	//choices for what to return as a value
	//if the query completed successfully and it's not in the resultsMapping
	private String defaultValue = "default_value_not_specified";
	//if there is an exception and it's not in the resultsMapping:
	private String defaultExceptionValue = "default_exception_not_specified";
	//values for when the resulting String is recognized:
	private Properties resultsMapping = new Properties();

	//capabilities that must already have particular values before this
	//query is run, stored as capability name -> required value
	private Properties requirementsMap = new Properties();
	//values for connection names that must be/can't be tested
	private Set<String> dsNames = new HashSet<String>();
	//whether or not we should test the connections listed
	private boolean inclusionFlag = false;

	//for debugging purposes
	private String previousQuery;
	private String resultString;
	private String value;
	private String sqlString;

	public QueryInfo() {
		//the default comment is no comment.
		this.comment = null;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	public String getComment() {
		return this.comment;
	}

	public boolean hasComment() {
		return this.comment != null;
	}

	public void setCapabilityName(String cap) {
		this.capabilityName = cap;
	}

	public String getCapabilityName() {
		return this.capabilityName;
	}

	public String getPreviousQuery() {
		return this.previousQuery;
	}

	public String getResultString() {
		return this.resultString;
	}

	public String getSqlString() {
		return this.sqlString;
	}

	public String getQueryString(Properties properties) {
		if (this.queryString == null) {
			System.err.println("No query specified for '" + this.capabilityName + "'");
			System.err.println("Submitting empty string.");
			this.previousQuery = "";
		} else {
			this.previousQuery = this.queryString;
			// Each identifier is replaced wherever it occurs as plain text, in no fixed order.
			// With {T: SCHEMA_A}, "SELECT * FROM T.X" becomes "SELECT * FROM SCHEMA_A.X", and any
			// other T in the query is replaced too.
			for (String identifier : properties.stringPropertyNames()) {
				this.previousQuery = this.previousQuery.replace(identifier, properties.getProperty(identifier));
			}
		}

		return this.previousQuery;
	}

	public void setQueryString(String queryString) {
		this.queryString = queryString;
	}

	public void setDefaultValue(String defaultValue) {
		this.defaultValue = defaultValue;
	}

	public void setDefaultExceptionValue(String defaultExceptionValue) {
		this.defaultExceptionValue = defaultExceptionValue;
	}

	/**
	 * Final so that the fallback to FAILED_TO_DETERMINE_VALUE on an SQLException always applies;
	 * subclasses override determineValue instead.
	 */
	public final void setValue(ResultSet returnedResult, SQLException caughtException) {
		try {
			this.value = this.determineValue(returnedResult, caughtException);
		} catch (SQLException e) {
			//failed execution in determining value!
			System.out.print(this.capabilityName);
			System.out.println(": Query returned result set, but failed to determine String representation of result set.");
			this.value = FAILED_TO_DETERMINE_VALUE;
		}
	}

	public String getValue() {
		return this.value;
	}

	public void setValueForResult(String result, String value) {
		this.resultsMapping.put(result, value);
	}

	/**
	 * based on the results of the query, we will determine their String value.
	 */
	protected String determineValue(ResultSet returnedResult, SQLException caughtException) throws SQLException {
		// Reset so a successful query does not report an earlier query's exception in debug
		// output.
		this.sqlString = "";
		//if there's an exception, we want the SQL state reported by the JDBC driver
		//otherwise, we want the String representation of the result set
		// determine whether exception_value or default_value should be used if there's no resultValue mapping for the result string 
		String determinedDefaultValue;
		// A null result set means the query failed, so caughtException must then be non-null.
		if (returnedResult == null) {
			determinedDefaultValue = this.defaultExceptionValue;
			//populate the sqlString and return the SQL state
			this.resultString = this.exceptionToString(caughtException);
		} else {
			determinedDefaultValue = this.defaultValue;
			//return the result set as a string
			this.resultString = this.resultSetToString(returnedResult);
		}

		//now see if the String representation is recognized, and return the corresponding capability string
		String determinedValue;
		// Lookup is by exact string. With no match, the default for the success or failure path is
		// used.
		determinedValue = (this.resultString == null) ? null : this.resultsMapping.getProperty(this.resultString);
		return (determinedValue == null) ? determinedDefaultValue : determinedValue;
	}

	/**
	 * the column names followed by one line per row, with columns separated by
	 * COLUMN_DIVIDER.
	 */
	protected String resultSetToString(ResultSet results) throws SQLException {
		// For columns A and B with one row 1, 2 this gives "A|B" and "1|2", each followed by the
		// line separator. A SQL NULL appears as "null".
		ResultSetMetaData rsMeta = results.getMetaData();
		StringBuilder toReturn = new StringBuilder();
		int columns = rsMeta.getColumnCount();
		for (int i = 1; i < columns; i++) {
			toReturn.append(rsMeta.getColumnName(i));
			toReturn.append(COLUMN_DIVIDER);
		}
		toReturn.append(rsMeta.getColumnName(columns));
		toReturn.append(System.getProperty("line.separator"));
		while (results.next()) {
			for (int i = 1; i < columns; i++) {
				toReturn.append(results.getString(i));
				toReturn.append(COLUMN_DIVIDER);
			}
			toReturn.append(results.getString(columns));
			toReturn.append(System.getProperty("line.separator"));
		}
		return toReturn.toString();
	}

	/**
	 * for an SQLException, get the sql value.
	 */
	protected String exceptionToString(SQLException excpt) {
		this.sqlString = excpt.toString();
		return excpt.getSQLState();
	}

	/**
	 * returns whether this QueryInfo should be tested for the connection, based
	 * both on the inclusion flag for connection names and on whether the
	 * supportMap meets the requirements.
	 */
	public boolean shouldTestConnection(String name, Map<String, String> supportMap, Map<String, String> results) {
		return this.testName(name) && this.testRequirements(supportMap, results);
	}

	/**
	 * will return false if the connection name was excluded from the test or if
	 * the test is meant for a connection without that name.
	 */
	public boolean testName(String name) {
		// With the flag true, only listed names are tested. With false, every name except the
		// listed ones is tested, so an empty set with false tests all.
		return this.inclusionFlag == this.dsNames.contains(name);
	}

	public boolean testRequirements(Map<String, String> supportMap, Map<String, String> results) {
		String value;
		//iterate through the keys in the requirements mapping. 
		//check both the connection's support map
		//and the results map. for each requirement, the value of the
		//previous capability must match that in requirements. 
		for (String requiredCap : this.requirementsMap.stringPropertyNames()) {
			// The connection's support map wins over a result recorded by an earlier query, and no
			// requirements means true.
			value = supportMap.get(requiredCap);
			if (value == null) {
				//check the results map
				value = results.get(requiredCap);
			}
			if (value == null || !(value.equals(this.requirementsMap.getProperty(requiredCap)))) {
				//this failed out!
				return false;
			}
		}

		//must have passed by now!
		return true;
	}

	public void setShouldTestConnections(boolean inclusionFlag, Set<String> dsNames) {
		//input is parsed in the GeneralQueryTest
		this.inclusionFlag = inclusionFlag;
		// The set is stored, not copied, so queries sharing the header's set see any change to it.
		this.dsNames = dsNames;
	}

	public void setRequirements(String requirements) {
		// Each line must be "capName: value". A line without a colon makes indexOf return -1 and
		// substring throw.
		int idx;
		//get everything separated by a newline
		for (String line : requirements.split(System.getProperty("line.separator"))) {
			//line must be of the format:	capName: value
			//get index between them:
			idx = line.indexOf(":");
			//now, get what's before and after!
			this.requirementsMap.setProperty(line.substring(0, idx).trim(), line.substring(idx + 1).trim());
		}
	}
}
