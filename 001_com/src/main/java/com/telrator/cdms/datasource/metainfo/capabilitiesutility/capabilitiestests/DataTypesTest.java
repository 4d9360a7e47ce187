/*
 * Probes a database's type catalogue through DatabaseMetaData.getTypeInfo and records capability
 * strings for it. These cover each native type's composite type with its precision and scale, size
 * limits for seven JDBC types, and the native names behind each composite type. prepTest must run
 * before test, because it builds the lookup tables gatherExtraInfo reads. test resets per-run
 * state and writes, in order: a marker, the limit entries, the sorted native mappings, a second
 * marker and the sorted composite mappings.
 */
package com.telrator.cdms.datasource.metainfo.capabilitiesutility.capabilitiestests;

import com.telrator.data.DataType;
import com.telrator.data.types.JdbcDataTypes;

import java.io.File;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class DataTypesTest extends AbstractCapabilitiesTest {
	private static final String NAME_COL = "TYPE_NAME";
	private static final String TYPE_COL = "DATA_TYPE";
	private static final String PRECISION_COL = "PRECISION";
	private static final String MIN_SCALE_COL = "MINIMUM_SCALE";
	private static final String MAX_SCALE_COL = "MAXIMUM_SCALE";
	private static final String FAILED_STRING = "MULTIPLE TYPES";

	/**
	 * Keys are java.sql.Types codes for BINARY, VARBINARY, BLOB, CHAR, VARCHAR, CLOB and DECIMAL;
	 * DECIMAL alone carries precision plus both scale limits.
	 */
	private Map<Integer, String[]> sqlTypeToCapabilityString;
	/**
	 * Names the getTypeInfo column that supplies each capability's value.
	 */
	private Map<String, String> capabilityToColumn;
	/**
	 * Upper-case native names taken as the canonical name when several natives share one JDBC
	 * code.
	 */
	private Set<String> staticDTnames;

	/**
	 * Keyed by JDBC type code; holds the native name of the last row that wrote a limit for that
	 * type.
	 */
	private Map<Integer, String> previousName; // used so when we iterate through, we can know what the previous name
												// was for the data type
	private Map<Integer, List<String>> jdbcTypeToNatives; // maps JDBC SQL Types to native types


	/**
	 * The file argument is ignored; all tables here are fixed.
	 */
	@Override
	public void prepTest(File notUsed) {
		sqlTypeToCapabilityString = new HashMap<Integer, String[]>();
		sqlTypeToCapabilityString.put(-2, new String[] { "jdbcds.datatype.max_binary_length" });
		sqlTypeToCapabilityString.put(-3, new String[] { "jdbcds.datatype.max_varbinary_length" });
		sqlTypeToCapabilityString.put(2004, new String[] { "jdbcds.datatype.max_blob_length" });
		sqlTypeToCapabilityString.put(1, new String[] { "jdbcds.datatype.max_char_length" });
		sqlTypeToCapabilityString.put(12, new String[] { "jdbcds.datatype.max_varchar_length" });
		sqlTypeToCapabilityString.put(2005, new String[] { "jdbcds.datatype.max_clob_length" });
		sqlTypeToCapabilityString.put(3, new String[] { "jdbcds.datatype.max_precision",
				"jdbcds.datatype.max_scale", "jdbcds.datatype.min_scale" });

		capabilityToColumn = new HashMap<String, String>();
		capabilityToColumn.put("jdbcds.datatype.max_binary_length", PRECISION_COL);
		capabilityToColumn.put("jdbcds.datatype.max_varbinary_length", PRECISION_COL);
		capabilityToColumn.put("jdbcds.datatype.max_blob_length", PRECISION_COL);
		capabilityToColumn.put("jdbcds.datatype.max_char_length", PRECISION_COL);
		capabilityToColumn.put("jdbcds.datatype.max_varchar_length", PRECISION_COL);
		capabilityToColumn.put("jdbcds.datatype.max_clob_length", PRECISION_COL);
		capabilityToColumn.put("jdbcds.datatype.max_precision", PRECISION_COL);
		capabilityToColumn.put("jdbcds.datatype.min_scale", MIN_SCALE_COL);
		capabilityToColumn.put("jdbcds.datatype.max_scale", MAX_SCALE_COL);

		staticDTnames = new HashSet<String>();
		staticDTnames.add("BINARY");
		staticDTnames.add("VARBINARY");
		staticDTnames.add("BLOB");
		staticDTnames.add("CHAR");
		staticDTnames.add("VARCHAR");
		staticDTnames.add("CLOB");
		staticDTnames.add("DECIMAL");
	}


	@Override
	public void test(Connection dbConn, String driverName,
			Map<String, String> jdbcSupportList) throws SQLException {
		previousName = new HashMap<Integer, String>();
		jdbcTypeToNatives = new HashMap<Integer, List<String>>();
		results = new LinkedHashMap<String, String>();
		results.put("####DataTypes native-composite", null);
		// The limit entries reach results during this call, before putAll, so they sit between the
		// first marker and the native mappings.
		results.putAll(determineNativeTypesAndMappings(dbConn.getMetaData()));
		results.put("####DataTypes composite-native", null);
		// Must follow the native pass, which fills jdbcTypeToNatives.
		results.putAll(determineCompositeToNativeMappings());
	}


	private Map<String, String> determineNativeTypesAndMappings(DatabaseMetaData dbMeta) throws SQLException {
		// Initialize the mappings
		Map<String, String> dtMappings = new TreeMap<String, String>();

		ResultSet typesInfo = dbMeta.getTypeInfo();
		try {
		while (typesInfo.next()) {
			// A native named "DOUBLE PRECISION" gives the key jdbcds.datatype.double_precision.
			// Two natives that normalise to the same key keep only the later row's value.
			String dtName = "jdbcds.datatype."
					+ typesInfo.getString(NAME_COL).replace(" ", "_").toLowerCase();
			String convertedDT = determineCompositeDT(typesInfo);

			// The value is the composite name followed by #-prefixed precision and scale lines,
			// each ended by the platform line separator. A null column is written as the text
			// "null".
			dtMappings.put(dtName,
					convertedDT + System.getProperty("line.separator")
							+ "#Precision:" + typesInfo.getString(PRECISION_COL)
							+ System.getProperty("line.separator") + "#Min/Max Scale:"
							+ typesInfo.getString(MIN_SCALE_COL) + "/"
							+ typesInfo.getString(MAX_SCALE_COL)
							+ System.getProperty("line.separator"));

			gatherExtraInfo(typesInfo); // Prepare to add extra nodes off-path (dependent on previous mapping)

			addToNativeMap(typesInfo); // Add in the native resolution
		}
		} finally {
			// Runs even when a row read throws, so the result set is always closed.
			typesInfo.close();
		}

		return dtMappings;
	}


	private Map<String, String> determineCompositeToNativeMappings() {
		// Every primitive type is listed here, including OTHER and ARRAY.
		DataType[] compositeDTs = JdbcDataTypes.getAllPrimitiveTypes();
		Map<String, String> sorted = new TreeMap<String, String>();

		for (DataType dt : compositeDTs) {
			String name = "composite.datatype."
					+ dt.getName().toLowerCase().replace(' ', '_');
			String nativeType = determineNativeDT(dt);
			sorted.put(name, nativeType);
		}
		return sorted;
	}


	/**
	 * Appends in getTypeInfo row order, so each list keeps the driver's ordering and may hold
	 * repeats.
	 */
	private void addToNativeMap(ResultSet typesInfo) throws SQLException {
		int type = typesInfo.getInt(TYPE_COL);
		if (jdbcTypeToNatives.get(type) == null)
			jdbcTypeToNatives.put(type, new ArrayList<String>());
		jdbcTypeToNatives.get(type).add(typesInfo.getString(NAME_COL));
	}


	private String determineCompositeDT(ResultSet typesInfo) throws SQLException {
		DataType dt = JdbcDataTypes.convertJdbcType(typesInfo.getInt(TYPE_COL));
		return dt.getName().toLowerCase().replace(' ', '_');
	}


	private String determineNativeDT(DataType dt) {
		List<String> possibleTypes = jdbcTypeToNatives.get(JdbcDataTypes.getJdbcType(dt));
		// The list's toString gives text like "[int, integer]", which is then lower-cased. A type
		// with no native gets an empty string.
		return possibleTypes == null ? "" : possibleTypes.toString().toLowerCase();
	}


	/**
	 * The first row of a tracked type fills every limit for that type. Later rows act only while
	 * the stored name is not canonical: a canonical row overwrites the values, and a non-canonical
	 * row writes MULTIPLE TYPES. With DECIMAL rows NUMBER then DECIMAL, DECIMAL's values win. In
	 * the reverse order, the NUMBER row changes nothing.
	 */
	private void gatherExtraInfo(ResultSet typesInfo) throws SQLException {
		int type = typesInfo.getInt(TYPE_COL);
		String[] capabilities = sqlTypeToCapabilityString.get(type);
		if (capabilities != null) {
			String typeName = typesInfo.getString(NAME_COL);
			String prevName = previousName.get(type);
			for (String capability : capabilities) {
				if (results.get(capability) == null) {
					results.put(capability, typesInfo.getString(capabilityToColumn.get(capability)));
					// previousName is updated inside the loop, but every capability of the same
					// type compares against the name stored before this row.
					previousName.put(type, typeName);
				}
				else if (!isCorrectMatch(prevName)) {
					if (isCorrectMatch(typeName)) {
						results.put(capability, typesInfo.getString(capabilityToColumn.get(capability)));
						previousName.put(type, typeName);
					}
					else {
						results.put(capability, FAILED_STRING);
						previousName.put(type, typeName);
					}
				}
			}
		}

	}


	private boolean isCorrectMatch(String typeName) {
		// Case-insensitive, because the argument is upper-cased before the lookup.
		return staticDTnames.contains(typeName.toUpperCase());
	}
}
