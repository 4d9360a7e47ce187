/*
 * Loads one data source's capability properties from its module's conf directory and answers
 * questions about what that data source supports. The static loaders read a base file and then let
 * driver- or version-specific files override it, returning an empty map instead of failing. The
 * constructor pre-processes the map it is given: comparison pattern groups go into
 * comparisonPatternsCache, each clause's type lists become HashMaps stored back under ".array"
 * keys, and ".variable" entries are moved out into the regex-keyed variableMatrix. After that, the
 * query methods resolve booleans, numbers, native type mappings, clause type support, comparison
 * support and function patterns against these structures. Comparison, clause-type and function
 * lookups memoize into patternsCache by cloning the map and swapping the reference rather than
 * mutating it in place.
 */
package com.telrator.cdms.datasource.metainfo;

import com.telrator.base.FileFinder;
import com.telrator.cdms.datasource.DataSourceCodes;
import com.telrator.cdms.datasource.DataSourceException;
import com.telrator.cdms.datasource.DataSourceManager;
import com.telrator.cdms.function.FunctionDef;
import com.telrator.cdms.function.FunctionEngine;
import com.telrator.cdms.function.FunctionException;
import com.telrator.cdms.services.dlm.DlmException;
import com.telrator.cdms.services.dlm.DlmManager;
import com.telrator.cdms.services.parser.Function;
import com.telrator.common.logging.Logger;
import com.telrator.data.DataType;
import com.telrator.data.PrimitiveDataType;
import com.telrator.data.types.JdbcDataTypes;
import com.telrator.xml.XmlException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Types;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Pattern;

public class Capabilities implements DataSourceCodes, MetaInfoConstants {
	private static Logger logger = Logger.getLogger(Capabilities.class.getName());
	/**
	 * Extension of regular capability files; getCapabilities switches to DRIVER_PROPS_FILE_EXT for
	 * the three Type2 data source types, and both fields are public and non-final.
	 */
	public static String CAP_FILE_EXT = "capabilities";
	public static String DRIVER_PROPS_FILE_EXT = "OCIdriverProperties";
	private static final String OPEN_STR = "(";
	private static final String CLOSING_STR = ")";
	private static final String ITEM_SEPARATOR_STR = ",";
	/**
	 * A regex, not a literal, because it is only used with String.split: a value
	 * "(integer,integer)||(char,char)" splits into two groups.
	 */
	private static final String GROUP_SEPARATOR_STR = "\\|\\|";

	/**
	 * Holds the String values loaded from the properties files, plus the HashMap values the
	 * constructor adds under "<clause>.native.datatypes.array" and
	 * "<clause>.derived.datatypes.array". It is the caller's map itself, so those additions and
	 * the removal of ".variable" entries are visible to the caller.
	 */
	private final Map<String, Object> matrix;
	/**
	 * Maps a compiled regex to its mapping string and is consulted only for functions whose inputs
	 * are unbounded. Pattern does not override equals, so adding the same key twice keeps both
	 * entries. HashMap iteration order decides which entry wins when several regexes match.
	 */
	private final Map<Pattern, String> variableMatrix = new HashMap<Pattern, String>();

	private final String dsName;
	private final String adapterType;

	/**
	 * Maps each comparison key, such as "comp.eq_pattern", to a set of its space-stripped
	 * patterns; the patterns are stored as both key and value so containsKey tests membership.
	 */
	private Map<String, Object> comparisonPatternsCache;
	/**
	 * Memo of native type name to internal name; like patternsCache, it is replaced by a modified
	 * clone rather than changed in place, so a reader holding the old reference still sees a
	 * complete map.
	 */
	private Map<String, String> internalNativeTypeNamesCache;
	/**
	 * Shared by isDataTypeSupported (Boolean values), isComparisonSupported (Boolean values) and
	 * getFuncPattern (String values), keyed by CapabilityPatternKey; a prefix used by one of them
	 * must not equal one used by another, or the casts on read fail.
	 */
	private Map<Object, Object> patternsCache;
	/**
	 * Built on first use by isMapExtName and never rebuilt, so later addCapability calls do not
	 * change it.
	 */
	private List<String> mapExtNameLists = null;

  /**
   * Field initializers run before the constructor body, so these processors exist before the
   * matrix is pre-processed. addCapability feeds every non-variable entry to all three: compProc
   * writes into comparisonPatternsCache, and the two clause processors into matrix under the same
   * ".array" suffixes the constructor uses.
   */
  CapabilityProcessor compProc = new ComparisonProcessor(getAllComparisonPatternKeys(),
		  GROUP_SEPARATOR_STR);
  CapabilityProcessor nativeSQLClauseProc = new SQLClauseProcessor(getSupportedSQLClauseKeys(),
		  ".native.datatypes.array");
  CapabilityProcessor derivedSQLClauseProc = new SQLClauseProcessor(getSupportedSQLClauseKeys(),
		  ".derived.datatypes.array");

	// for subclass only
	protected Capabilities() {
	    // Leaves matrix, dsName and adapterType null and creates none of the caches; getBoolean,
	    // getBooleanObject, getString and getFuncPattern check for a null matrix and return their
	    // defaults.
	    adapterType = null;
	    matrix = null;
	    dsName = null;
	}

	/**
	 * Splits "expr.map_extname_function" on commas and sorts the result once, because binarySearch
	 * requires sorted input. Matching is exact and case-sensitive with no trimming: for
	 * "ABS,SIGN", "SIGN" is found but "sign" and " SIGN" are not.
	 */
	private boolean isMapExtName(String funcName) {
		if (mapExtNameLists == null) {
			mapExtNameLists = new ArrayList<String>();
			String list = (String) matrix.get("expr.map_extname_function");
			if (list != null) {
				mapExtNameLists.addAll(Arrays.asList(list.split(",")));
				Collections.sort(mapExtNameLists);
			}
		}

		if (mapExtNameLists.isEmpty()) {
			return false;
		}

		return Collections.binarySearch(mapExtNameLists, funcName) >= 0;
	}

	/**
	 * The steps here must stay in this order: the comparison and clause lists are read from matrix
	 * while ".variable" entries are still present, then the variable entries are moved out, and
	 * finally the empty caches are created for lazy filling.
	 */
	public Capabilities(final String adapterType, final Map<String, Object> mat, final String name) {
		this.adapterType = adapterType;
		matrix = mat;
		dsName = name;
		comparisonPatternsCache = new HashMap<String, Object>();

		// Only the twelve keys from getAllComparisonPatternKeys are read. All blanks are removed
		// from each group, so "(integer, integer)" is stored as "(integer,integer)". A key with no
		// entry gets no cache entry, and getComparisonPatterns then throws IllegalStateException
		// for it.
		String[] comparisonPatternKeys = getAllComparisonPatternKeys();
		for(int i=0; i < comparisonPatternKeys.length; i++) {
		  String patternStr = (String)matrix.get(comparisonPatternKeys[i]);
		  if(patternStr != null){
 	        String[] patternArray = patternStr.split(GROUP_SEPARATOR_STR);
	        Map<String, String> patterns = new HashMap<String, String>();
            for (int ndx = 0; ndx < patternArray.length; ndx++){
           	  String pat = patternArray[ndx].replaceAll(" ", "");
           	  patterns.put(pat, pat);
            }
            if(patterns.size() > 0)
            	comparisonPatternsCache.put(comparisonPatternKeys[i], patterns);
		  }
		}

		String[] clauses = getSupportedSQLClauseKeys();
	    for(int i=0; i < clauses.length; i++) {
	    	// Turns a comma list such as "blob,clob" under "sql.where.clause.native.datatypes"
	    	// into a set stored under the ".array" key. Items are not trimmed, so "blob, clob"
	    	// stores " clob". isDataTypeSupported treats membership in these sets as "not
	    	// supported in that clause". Because the stored values are HashMaps, getString or
	    	// getBoolean on an ".array" key would fail their String cast.
	    	String nativeTypesStr = (String)matrix.get(clauses[i]+".native.datatypes");
	    	if(nativeTypesStr != null){
	    		HashMap<String, String> supportedTypesMap = new HashMap<String, String>();
	    		String[] supportedTypesArray = nativeTypesStr.split(",");
	    		for(int j=0; j < supportedTypesArray.length; j++){
	    			supportedTypesMap.put(supportedTypesArray[j], supportedTypesArray[j]);
	    		}
	    		// Store the data types as <clause>.native.datatypes.array
	    		matrix.put(clauses[i]+".native.datatypes.array", supportedTypesMap);
	    	}

	    	String derivedTypesStr = (String)matrix.get(clauses[i]+".derived.datatypes");
	    	if(derivedTypesStr != null){
	    		HashMap<String, String> supportedTypesMap = new HashMap<String, String>();
	    		String[] supportedTypesArray = derivedTypesStr.split(",");
	    		for(int j=0; j < supportedTypesArray.length; j++){
	    			supportedTypesMap.put(supportedTypesArray[j], supportedTypesArray[j]);
	    		}
	    		// Store the data types as <clause>.derived.datatypes.array
	    		matrix.put(clauses[i]+".derived.datatypes.array", supportedTypesMap);
	    	}
	    }

		// remove the entries ending with '.variable' from matrix
		// and store them in variable matrix after processing them at this point
		Iterator<Map.Entry<String, Object>> it = matrix.entrySet().iterator();
		// Uses the iterator explicitly because it.remove is the only way to delete during
		// iteration; calling matrix.remove inside a for-each loop would throw
		// ConcurrentModificationException. After this loop no ".variable" key is left in matrix or
		// in getMatrix.
		while (it.hasNext()) {
			final Map.Entry<String, Object> entry = it.next();
			String s = entry.getKey();
			// Keys are trimmed before the suffix test, so a key with trailing blanks still counts
			// as a variable entry.
			if (!s.trim().endsWith(".variable")) {
				continue;
			}
			// pull out variable entry and process it
			it.remove();
			// The raw key is passed, and addVariable trims it again before cutting off the suffix.
			addVariable(s, (String) entry.getValue());
		}

		// Both caches start empty and are filled lazily by the lookup methods.
		internalNativeTypeNamesCache = new HashMap<String, String>();

		patternsCache = new HashMap<Object, Object>();
	}

	/**
	 * Cuts ".variable" off the trimmed key and compiles what is left as a regex, so
	 * "concat.*.variable" becomes the pattern "concat.*". An invalid regex throws
	 * PatternSyntaxException to the caller.
	 */
	private void addVariable(String s, String value) {
		s = s.trim().substring(0, s.trim().length() - ".variable".length());
		Pattern pattern = Pattern.compile(s);
		variableMatrix.put(pattern, value);
	}

	/**
	 * Entries added here do not clear patternsCache or mapExtNameLists, so answers cached earlier
	 * stay as they were. This method itself never stores the raw value in matrix.
	 */
	public void addCapability(String name, String value) {
	  if(name.trim().endsWith(".variable")) addVariable(name, value);
	  else {
		  compProc.process(comparisonPatternsCache, name, value);
		  nativeSQLClauseProc.process(matrix, name, value);
		  derivedSQLClauseProc.process(matrix, name, value);
        }
	}

	/**
	 * Returns the capabilities of a known module. A null moduleName or a missing module or conf
	 * directory gives an empty map, and any exception is logged at debug level and also gives an
	 * empty map. The local capabilities variable is never assigned, so the last line always
	 * returns a new empty map.
	 */
	public static Map<String, Object> loadCapabilities(String moduleName, String type, String driver) {
		Map<String, Object> capabilities = null;
		try {
          if(moduleName != null) {
			  File home = getModuleHomeDir(type, moduleName);
			  return home == null ? new HashMap<String, Object>() : getCapabilities(home, type, driver);
	      }
        }
		catch(Exception ex){
       	    if(logger.isDebug())logger.debug(getNoCapabilityMsg(type));
        }
  		return capabilities == null ? new HashMap<String, Object>() : capabilities;
    }

    private static String getNoCapabilityMsg(String type) {
        return "No capability file found for datasource type '" + type +
               "'.  All the " + "capabilities of this type will be treated as " +
               "not supported.";
    }

    /**
     * Resolves the module through DataSourceManager and loads base plus driver-specific
     * capabilities. Every failure, including a DataSourceException from getConfDirectory, is
     * caught here and turned into an empty map.
     */
    public static Map<String, Object> loadCapabilities(final String type, final String driver)
			throws DataSourceException {
		Map<String, Object> capabilities = null;
        try {
          File confDir = getConfDirectory(type);
          if(confDir == null) {
        	if(logger.isDebug())logger.debug(getNoCapabilityMsg(type));
          }
          else capabilities = getCapabilities(confDir, type, driver);
		}
		catch (Exception ignore) {
			if(logger.isDebug())logger.debug(getNoCapabilityMsg(type));
		}
		return capabilities == null ? new HashMap<String, Object>() : capabilities;
	}
    
    /**
	 * This method accepts an array of versions (major/minor pairs) and then
	 * tries to find and load any capabilities files named for those versions.
	 * It essentially assembles the file name for each version in turn,
	 * attempts to find a file in the DLM conf directory, and uses that file
	 * to further augment or override the datasource's capabilities.
	 *
	 * @return  map of capabilities
	 */
    public static Map<String, Object> loadCapabilities(final String type, final Version[] vers)
			throws DataSourceException {
		Map<String, Object> capabilities = null;
        try {
          File confDir = getConfDirectory(type);
          if(confDir == null) {
          	if(logger.isDebug())logger.debug(getNoCapabilityMsg(type));
          }
          else capabilities = getCapabilities(confDir, type, vers);
		}
		catch (Exception ignore) {
			if(logger.isDebug())logger.debug(getNoCapabilityMsg(type));
		}
		return capabilities == null ? new HashMap<String, Object>() : capabilities;
	}

	/**
	 * A mutable major/minor pair, used only to build version file names of the form
	 * "<type>_<major>_<minor>.<type>".
	 */
	public static class Version {
		public int majorNumber;
		public int minorNumber;

		public Version(int major, int minor) {
		  majorNumber = major;
		  minorNumber = minor;
		}
	}

	/**
	 * Returns null when no module is registered for the type; any exception from the manager calls
	 * is wrapped in DataSourceException.
	 */
	private static File getConfDirectory(final String dsType) throws DataSourceException {
		try {
			final DataSourceManager dsm = DataSourceManager.Provider.getInstance();
			String moduleName = dsm.getDataSourceModule(dsType);
			if (moduleName == null) {
				if (logger.isDebug()) {
					logger.debug("No module name is found for data source type '" + dsType + "'.");
				}
				return null;
			}

			return getModuleHomeDir(dsType, moduleName);
		}
		catch (Exception e) {
			throw new DataSourceException(e);
		}
	}

	/**
	 * Returns the "conf" subdirectory of the module directory, or null with a debug message when
	 * either the module directory or its conf directory does not exist.
	 */
	public static File getModuleHomeDir(final String dsType, final String moduleName) throws DlmException {
		final DlmManager dlmManager = DlmManager.Provider.getInstance();
		File moduleDir = dlmManager.getModuleDirectory(moduleName);
		if (!moduleDir.exists()) {
			if (logger.isDebug()) {
				logger.debug("DLM module directory doesn't exist for data source type '" + dsType + "'.");
			}
			return null;
		}

		File confDir = new File(moduleDir, "conf");
		if (!confDir.exists()) {
			if (logger.isDebug()) {
				logger.debug("DLM conf directory doesn't exist for data source type '" + dsType + "'.");
			}
			return null;
		}

		return confDir;
	}

	/**
	 * Loads "<type in lower case>.capabilities" and then, when the driver name differs from the
	 * type, merges "<portable driver name>.<type>" with the same extension over it. For type
	 * "Generic" and driver "Generic (x/y) 1.2", the files are "generic.capabilities" and then
	 * "generic_x_y_1_2.generic.capabilities", and entries in the second override the first.
	 */
	private static Map<String, Object> getCapabilities(final File confDir,
			final String dsType, final String dsDriverName)
			throws Exception {
		// default capabilities file name is originType only
		String fileName = dsType.toLowerCase();
		String extention = CAP_FILE_EXT;
		if (logger.isDebug()) {
			logger.debug("Loading capabilties file '" + fileName + "."
					+ CAP_FILE_EXT + "' for data source type '" + dsType + "'");
		}

		File capFile;
		// The extension switch also applies to the driver-specific file, because the same
		// extention variable is reused in the merge below.
		if (dsType.equals("Oracle_Type2") || dsType.equals("DB2_Type2") || dsType.equals("Sybase_IQ_Type2")) {
			extention = DRIVER_PROPS_FILE_EXT;
			capFile = getCapabilitiesFile(confDir, fileName, extention);
		} else {
			capFile = getCapabilitiesFile(confDir, fileName, extention);
		}

		Properties baseProps = loadCapabilities(capFile, dsType, fileName);
		// merge type specific capabilities with driver specific capabilities
		if (!dsType.equals(dsDriverName)) {
			// The comparison with the driver name is case-sensitive, so a driver name that differs
			// from the type only in case still triggers a merge.
			fileName = getPortableName(dsType, dsDriverName);
			
			if (logger.isDebug()) {
			  logger.debug("Loading capabilties file '" + fileName + "." + extention + "' for data source subtype '" + dsDriverName + "'");
		    }
			mergeCapabilities(confDir, fileName, extention, baseProps, dsType);
		}
		else {
			fileName = getPortableName(dsType, dsDriverName);
		}
		// Properties is a Map of Object to Object, hence the raw cast; all values are Strings
		// because they come from properties files. The copy is a new mutable HashMap.
		return new HashMap<String, Object>((Map) baseProps);
	}

	/**
	 * Traced for "Generic (x/y) 1.2" and type "Generic": lower case gives "generic (x/y) 1.2",
	 * slashes give "generic (x_y) 1.2", blanks give "generic_(x_y)_1.2", dots give
	 * "generic_(x_y)_1_2", removing parentheses gives "generic_x_y_1_2", and the suffix gives
	 * "generic_x_y_1_2.generic".
	 */
	public static String getPortableName(String dsType, String dsDriverName) {
		String fileName = dsDriverName.toLowerCase();
		fileName = fileName.replace("/", "_");
		fileName = fileName.replace("\\", "_");
		fileName = fileName.replace(' ', '_');
		fileName = fileName.replace('.', '_');
		// replaceAll takes a regex, so each parenthesis is escaped; the earlier replace calls are
		// literal.
		fileName = fileName.replaceAll("\\(", "");
		fileName = fileName.replaceAll("\\)", "");
		fileName = fileName + "." + dsType.toLowerCase();
		return fileName;
	}

	/**
	 * Merges one file per version, in array order, over the base file, so a later version
	 * overrides an earlier one on shared keys. For type "Db" and version 9.2, the file searched is
	 * "db_9_2.db.capabilities".
	 */
	private static Map<String, Object> getCapabilities(final File confDir,
			final String dsType, final Version[] vers)
			throws Exception {
		// default capabilities file name is originType only
		String baseFileName = dsType.toLowerCase();
		if (logger.isDebug()) {
			logger.debug("Loading capabilties file '" + baseFileName + "."
					+ CAP_FILE_EXT + "' for data source type '" + dsType + "'");
		}

		File capFile = getCapabilitiesFile(confDir, baseFileName, CAP_FILE_EXT);
		Properties baseProps = loadCapabilities(capFile, dsType, baseFileName);

		// merge subtype capabilities with base capabilities
		for (int ndx = 0; ndx < vers.length; ndx++) {
			String fileName = dsType.toLowerCase() + "_" + vers[ndx].majorNumber
					+ "_" + vers[ndx].minorNumber + "." + baseFileName;
			if (logger.isDebug()) {
				logger.debug("Loading capabilties file '" + fileName + "."
						+ CAP_FILE_EXT + "' for " + "data source subtype '"
						+ dsType + " " + vers[ndx].majorNumber + "."
						+ vers[ndx].minorNumber + "'");
			}
			mergeCapabilities(confDir, fileName, CAP_FILE_EXT, baseProps, dsType);
		}
		return new HashMap<String, Object>((Map) baseProps);
	}

	/**
	 * A missing file loads as empty Properties, so the base properties are left unchanged.
	 */
	public static void mergeCapabilities(final File confDir,
			final String fileName, final String suffix,
			Properties baseProps, final String dsType)
			throws Exception, IOException {
		File capFile = getCapabilitiesFile(confDir, fileName, suffix);
		Properties derivedProps = loadCapabilities(capFile, dsType, fileName);
		// merge subtype capabilities with base capabilities
		mergeMaps(baseProps, derivedProps);
	}

	/**
	 * Copies every derived entry into the base map in place; on a duplicate key the derived value
	 * wins, the same as putAll.
	 */
	@SuppressWarnings("unchecked")
	public static void mergeMaps(final Map baseProps, final Map derivedProps) {
		Iterator keys = derivedProps.keySet().iterator();
		while (keys.hasNext()) {
			Object key = keys.next();
			baseProps.put(key, derivedProps.get(key));
		}
	}

	/**
	 * Searches only the one conf directory; loadCapabilities below accepts a null or nonexistent
	 * result and yields empty Properties for it.
	 */
	private static File getCapabilitiesFile(final File confDir,
			final String prefix, final String suffix) throws Exception {
		List<String> dirs = new ArrayList<String>();
		dirs.add(confDir.getAbsolutePath());

		return FileFinder.findFile(dirs, prefix, suffix);
	}

	/**
	 * Returns empty Properties, with a debug message, when the file is null or missing.
	 * Properties.load reads the stream as ISO 8859-1. An IOException reaches the caller after the
	 * finally block has closed the stream.
	 */
	private static Properties loadCapabilities(final File file,
			final String dsType, final String fileName) throws IOException {
		Properties props = new Properties();
		InputStream is = null;
		try {
		  if (file != null && file.exists()) {
		    is = new FileInputStream(file);
			// The stream is closed right after loading and again in finally; the second close has
			// no effect under the Closeable contract.
			props.load(is);
			is.close();
		  }
		  else {
			if (logger.isDebug()) {
				logger.debug("Capabilities file '" + fileName
						+ "' for " + "data source type '" + dsType
						+ "' doesn't exist");
			}
		  }
		}
		catch (IOException e) {
			throw e;
		}
		finally {
			try {
				if (is != null) {
					// Guards the path where the file was missing and no stream was opened.
					is.close();
				}
			}
			catch (Exception e) {
				logger.log(e);
			}
		}
		return props;
	}

	/**
	 * Returns one of three results: null when there is no matrix or the key is absent, false when
	 * the key maps to null, and otherwise Boolean.valueOf of the value.
	 */
	public Boolean getBooleanObject(final String operation) {
		Boolean supported = null;
		if (matrix == null) {
			if (logger.isDebug()) {
				logger.debug("There is no capabilities found for datasource '"
						+ dsName + "' for opertaion '" + operation + "'.");
			}
		} else {
			String value = (String) matrix.get(operation);

			if (value != null) {
                // Boolean.valueOf is true only for "true" in any case, so "yes" or " true" with a
                // blank gives false.
                supported = Boolean.valueOf(value);
			}
			// an item present without an assigned value counts as not supported
			else if ((value == null) && matrix.containsKey(operation)) {
				// Reachable only when the key is present with a null value, which a plain HashMap
				// passed to the constructor can hold but Properties cannot.
				supported = false;
			}
		}

		return supported;
	}

	/**
	 * Like getBooleanObject but collapses "absent" into false. The String cast fails for ".array"
	 * keys.
	 */
	public boolean getBoolean(String operation) {
		boolean supported = false;
		if (matrix == null) {

			if (logger.isDebug()) {
				logger.debug("There is no capabilities found for datasource '"
						+ dsName + "'.  Therefore, it will always return"
						+ " false for opertaion '" + operation + "'.");
			}

		} else {
			String value = (String) matrix.get(operation);
			if (value != null) {
				// equalsIgnoreCase does no trimming, so " true" counts as false.
				supported = value.equalsIgnoreCase("true");
			}
			// an item present without an assigned value counts as not supported
			else if ((value == null) && matrix.containsKey(operation)) {
				supported = false;
			}
		}
		return supported;
	}

	public String getString(String operation) {
		String result = null;
		if (matrix != null) {
			result = (String) matrix.get(operation);
		}
		return result;
	}

	/**
	 * Absent gives 0; blank gives 0 with a warning; otherwise the trimmed value is parsed, so " 42
	 * " gives 42 and "4k" throws NumberFormatException.
	 */
	public int getInteger(final String operation) {
	  String str = getString(operation);
      if(str == null) return 0;
	  else if (str.trim().length() == 0) {
		logger.warn("Entry "+  operation + " appears in capabilities without a value! Assuming its numeric value to be 0.");
		return 0;
	  }
  	  return Integer.parseInt(str.trim());
	}

	/**
	 * Same parsing as getInteger, but absent or blank gives null instead of 0; a non-numeric value
	 * still throws NumberFormatException.
	 */
	public Integer getIntegerObject(final String operation) {
		final String str = getString(operation);
		if (str == null) {
			return null;
		}

		if (str.trim().length() == 0) {
			logger.warn("Entry " + operation + " appears in capabilities without a value! Assuming it to be null.");
			return null;
		}
		return new Integer(str.trim());
	}

	/**
	 * Maps a primitive data type to the data source's native type name. First the JDBC base name
	 * is looked up as "composite.datatype.<name>". The length check may then switch to a
	 * "_promote" entry. Finally the &l, &p and &s placeholders are filled, in that order. With
	 * "composite.datatype.varchar" = "VARCHAR(&l)" and a length of 50 within the limits, the
	 * result is "VARCHAR(50)".
	 */
	public String getCompatibleNativeDataType(DataType dt) {

		if ((!(dt instanceof PrimitiveDataType))){
		      throw new IllegalArgumentException("Unable to find a native data type in data source '" +
		               dsName + "' for data type '" + dt.toString() + "', because only primitive data type can " +
		                "be mapped to data source native type.");
		}


		// Blanks become underscores, so a base name "long varchar" looks up
		// "composite.datatype.long_varchar".
		final String jdbcType = JdbcDataTypes.getBestJdbcDataTypeBaseName(dt).toLowerCase().replace(' ', '_');

		String mappedNativeType = (String) matrix.get("composite.datatype." + jdbcType);

		if(mappedNativeType == null){
			throw new IllegalArgumentException("There is no equivalent data type found for '" + dt.toString() +
					                   "' in data source '" + dsName + "'.");
		}

		PrimitiveDataType pdt = (PrimitiveDataType)dt;
		final int jdbcTypeInt = JdbcDataTypes.getJdbcType(dt);

		// Promotion runs before substitution, so a promoted mapping may contain placeholders of
		// its own and still gets them filled.
		mappedNativeType = getPromotedDataType(pdt, jdbcType, mappedNativeType, jdbcTypeInt);

		// Each placeholder step runs only when its marker is present; &p and &s throw
		// IllegalArgumentException for JDBC types they cannot size.
		if(mappedNativeType.indexOf("&l") > -1)
			mappedNativeType = replaceLengthPattern(pdt, mappedNativeType);

		if(mappedNativeType.indexOf("&p") > -1)
			mappedNativeType = replacePrecisionPattern(pdt, mappedNativeType, jdbcTypeInt);

	    if(mappedNativeType.indexOf("&s") > -1)
	    	mappedNativeType = replaceScalePattern(pdt, mappedNativeType, jdbcTypeInt);

	    return mappedNativeType;
	}

	/**
	 * Checks length only for BINARY, VARBINARY, CHAR and VARCHAR; every other type keeps its
	 * mapping. If the "max_..._length" entry is missing, the mapping is returned unchecked; a
	 * missing minimum only skips the minimum test. For VARCHAR length 5000 with max 4000,
	 * "composite.datatype.varchar_promote" is returned, and if that entry is missing an
	 * IllegalArgumentException follows.
	 */
	private String getPromotedDataType(PrimitiveDataType pdt, final String jdbcType, String mappedNativeType, final int jdbcTypeInt) {
        long len = 0;
        String maxLength = null;
        String minLength = null;
    	switch(jdbcTypeInt){
           case Types.BINARY:
        	  len = pdt.getMaxLength();
	          maxLength = (String) matrix.get("jdbcds.datatype.max_binary_length");
	          minLength = (String) matrix.get("jdbcds.datatype.min_binary_length");
	          if(maxLength == null){
	        	  if(logger.isDebug())logger.debug("Maximum length of native binary data type is not found.");
	        	  return mappedNativeType;
	          }
	          if(minLength == null) {
	        	  if(logger.isDebug())logger.debug("Minimum length of native binary data type is not found.");
	          }
	          break;
           case Types.VARBINARY:
        	   len = pdt.getMaxLength();
	           maxLength = (String) matrix.get("jdbcds.datatype.max_varbinary_length");
	           minLength = (String) matrix.get("jdbcds.datatype.min_varbinary_length");
	           if(maxLength == null){
	        	  if(logger.isDebug())logger.debug("Maximum length of native varbinary data type is not found.");
	        	  return mappedNativeType;
	           }
	           if(minLength == null) {
	        	  if(logger.isDebug())logger.debug("Minimum length of native varbinary data type is not found.");
	           }
	           break;
           case Types.CHAR:
        	   len = pdt.getMaxLength();
	           maxLength = (String) matrix.get("jdbcds.datatype.max_char_length");
	           minLength = (String) matrix.get("jdbcds.datatype.min_char_length");
	           if(maxLength == null){
	        	  if(logger.isDebug())logger.debug("Maximum length of native char data type is not found.");
	        	  return mappedNativeType;
	          }
	          if(minLength == null) {
	        	  if(logger.isDebug())logger.debug("Minimum length of native char data type is not found.");
	          }
	          break;
           case Types.VARCHAR:
        	  // VARCHAR types whose base type code is 269 skip all length checks and keep the
        	  // mapped type.
        	  if(pdt.getBaseType() == 269)
        		  return mappedNativeType;

	          len = pdt.getMaxLength();
		      maxLength = (String) matrix.get("jdbcds.datatype.max_varchar_length");
		      minLength = (String) matrix.get("jdbcds.datatype.min_varchar_length");
		      if(maxLength == null){
		          if(logger.isDebug())logger.debug("Maximum length of native varchar data type is not found.");
		          return mappedNativeType;
		      }
		      if(minLength == null){
		          if(logger.isDebug())logger.debug("Minimum length of native varchar data type is not found.");
		      }
	          break;
           default:
        	   return mappedNativeType;
		}

   	   	if(logger.isDebug()){
   	   		logger.debug("Composite data type=" + pdt);
   	   		logger.debug("Composite data type length=" + len);
   	   		logger.debug("Data source's allowable length=" + maxLength);
   	   	}
	    String promotedType = mappedNativeType;
        // The tests run in this order: over the maximum promotes, then a negative length throws,
        // then a length below the minimum throws. A promoted type is therefore never checked
        // against the minimum. Non-numeric limits throw NumberFormatException from parseLong.
        if(len > Long.parseLong(maxLength)){
          promotedType = (String) matrix.get("composite.datatype." + jdbcType + "_promote");
	      if(promotedType == null){
	    	      throw new IllegalArgumentException("Unable to find a native data type for '"
	                                      + pdt.toString() + "' since it " + "exceeds the maximum " +
	                                      "length '" + maxLength + "' allowed in data source '"
	                                      +  dsName  + "'.");
	      }
        }
        else if(len < 0){
  	        throw new IllegalArgumentException("Unable to determine native data type for '" + pdt.toString() + "' in data source '"
  	                                     + dsName  + "', since its length '" + len + "' is negative.");
         }
  	     else if(minLength != null && len < Long.parseLong(minLength))
           throw new IllegalArgumentException("Unable to determine nativedata type for '" + pdt.toString() + "' in data " +
	                                      "source '" + dsName  + "', since its length '" + len +
	                                      "' is less than allowed minimum length " + minLength + ".");

	return promotedType;
	}

	/**
	 * The replacement is only digits, so replaceAll's special treatment of "$" and "\" never
	 * applies.
	 */
	private String replaceLengthPattern(PrimitiveDataType pdt, String nativeType) {
        return nativeType.replaceAll("&l", String.valueOf(pdt.getMaxLength()));
	}

	/**
	 * Derives the &p digit count from the data type's range and fails with
	 * IllegalArgumentException for any JDBC type not listed.
	 */
	private String replacePrecisionPattern(PrimitiveDataType pdt, String mappedNativeType, final int jdbcTypeInt){
		long p;
		switch (jdbcTypeInt){
		  case Types.BIGINT:
		  case Types.INTEGER:
		  case Types.SMALLINT:
		  case Types.TINYINT:
		  case Types.BIT:
			  long maxInt = pdt.getMaxIntegerValue();
			  // The precision is the decimal digit count of the maximum value, rounded up: 32767
			  // gives log10 of about 4.52, so 5, and 127 gives 3.
			  p = Math.round(Math.ceil( Math.log(maxInt) / Math.log(10) ));
			  // A maximum of 1 gives log10 = 0, which is raised to one digit.
			  p = p == 0 ? p+1 : p;
			  return mappedNativeType.replaceAll("&p", String.valueOf(p));
		  case Types.FLOAT:
		  case Types.DOUBLE:
			  double maxDbl = pdt.getMaxFloatValue();
              // Values are capped at Float.MAX_VALUE, about 3.4e38, so a DOUBLE also gets a
              // precision of 39 digits.
              if(maxDbl > Float.MAX_VALUE)
            	  maxDbl = (double) Float.MAX_VALUE;
			  p = Math.round(Math.ceil( Math.log(maxDbl) / Math.log(10) ));
			  return mappedNativeType.replaceAll("&p", String.valueOf(p));
		  case Types.NUMERIC:
		  case Types.DECIMAL:
			  // NUMERIC and DECIMAL use the declared digit count directly; it must be non-negative
			  // and at least "jdbcds.datatype.min_precision" when that entry is set.
			  long precision = pdt.getMaxDigits();
			  if(precision < 0){
				 throw new IllegalArgumentException("Unable to determine nativedata type for '" + pdt.toString() + "' in data " +
		                 "source '" + dsName  + "', since its precision '" + precision +
		                 "' is negative.");
			  }

			  String minPrecision = (String) matrix.get("jdbcds.datatype.min_precision");

			  if(minPrecision != null && precision < Long.parseLong(minPrecision))
			    throw new IllegalArgumentException("Unable to determine native data type for '" + pdt.toString() + "' in data " +
	                                               "source '" + dsName  + "', since its precision '" + precision +
	                                               "' is less than allowed minimum " + "precision " + minPrecision + ".");


			  // Above "jdbcds.datatype.max_precision", the "_promote" mapping replaces the current
			  // one, and it still gets the original precision substituted below.
			  String maxPrecision = (String) matrix.get("jdbcds.datatype.max_precision");
			  if(maxPrecision != null && precision > Long.parseLong(maxPrecision)){
			     // This key is built from the base name in lower case without turning blanks into
			     // underscores, unlike the key in getCompatibleNativeDataType.
			     mappedNativeType = (String) matrix.get("composite.datatype." + JdbcDataTypes.getBestJdbcDataTypeBaseName(pdt).toLowerCase() + "_promote");
			     if(mappedNativeType == null){
			       throw new IllegalArgumentException("Unable to determine native data type for '" + pdt.toString() + "' in data " +
													  "source '" + dsName  + "', since its precision '" + precision +
													  "' is greater than allowed maximum " + "precision " + maxPrecision + ".");
			     }
			  }
			  else if(logger.isDebug())logger.debug("Maximum precision of native decimal data type is not found.");

			  // For precision 12 and "DECIMAL(&p,&s)", this gives "DECIMAL(12,&s)", and
			  // replaceScalePattern fills the scale afterwards.
			  return mappedNativeType.replaceAll("&p", String.valueOf(precision));
		  default:
			  throw new IllegalArgumentException("Native data type '" + mappedNativeType + "' in data source '" + dsName  + "' requires precision, " +
												 "but it is not possible to determine precision" + " from data type '" + pdt.toString() + "'.");
		 }
	}

	/**
	 * Chooses the scale: NUMERIC and DECIMAL use the maximum fractional digits, the integer types
	 * use 0, and FLOAT and DOUBLE use a fixed 10. An integer with maximum 32767 mapped to
	 * "DECIMAL(&p,&s)" ends as "DECIMAL(5,0)".
	 */
	private String replaceScalePattern(PrimitiveDataType pdt, String mappedNativeType, final int jdbcTypeInt){
		switch (jdbcTypeInt){
              case Types.NUMERIC:
              case Types.DECIMAL:
            	  return mappedNativeType.replaceAll("&s", String.valueOf(pdt.getMaxFractionalDigits()));
              case Types.BIGINT:
              case Types.INTEGER:
              case Types.SMALLINT:
              case Types.TINYINT:
              case Types.BIT:
            	  return mappedNativeType.replaceAll("&s", String.valueOf(0));
              case Types.FLOAT:
              case Types.DOUBLE:
            	  // Floating types have no fixed scale in the data type, so a constant of 10 is
            	  // substituted.
            	  long maxScale = 10;
            	  return mappedNativeType.replaceAll("&s", String.valueOf(maxScale));
              default:
                  throw new IllegalArgumentException("Native data type '" + mappedNativeType + "' in data source '" + dsName  +"' requires precision, " +
                                                     "but it is not possible to determine precision" + " from data type '" + pdt.toString() + "'.");
		}
	}

	/**
	 * Assumes support unless a list names the type. A native type (subtype 15) is checked by its
	 * internal name against "<clause>.native.datatypes.array". Any other type is checked through
	 * each of its categories against "<clause>.derived.datatypes.array". A clause with no list
	 * supports every type.
	 */
	public boolean isDataTypeSupported(final String clause, DataType dt) {
		Map<Object, Object> currentPatternsCache = patternsCache;
		Boolean result = null;
		CapabilityPatternKey cpk = new CapabilityPatternKey(clause,
		         new DataType[]{dt},
		         false, false, false, false);
		// The key reduces the type to its type-key name, so types that differ only in length or
		// precision share one cached answer.
		result = (Boolean) currentPatternsCache.get(cpk);

		if (result == null) {
			result = Boolean.TRUE; //assume it is supported until determined otherwise
		}
		else {
			return result;
		}

		// subtype 15 is a native data type
		if (dt.getSubType() == 15) {
			// getInternalNativeTypeName lower-cases the name and turns blanks into underscores, so
			// "DOUBLE PRECISION" is looked up as "double_precision".
			Map<String, String> unSupportedTypesMap = (Map<String, String>) matrix
					.get(clause+".native.datatypes.array");
			if ((unSupportedTypesMap != null)
					&& unSupportedTypesMap.containsKey(getInternalNativeTypeName(dt
							.getName()))) {
				result = Boolean.FALSE;
			}
		} else {
			Map<String, String> unSupportedTypesMap = (Map<String, String>) matrix
					.get(clause+".derived.datatypes.array");
			if (unSupportedTypesMap != null) {
				String[] typeCatagories = getDataTypeCatagories(dt,
						getDataTypeKey(dt), false, false);
				// Any listed category makes the type unsupported; the loop direction only decides
				// which match ends it.
				for (int ndx = typeCatagories.length - 1; ndx >= 0; ndx--) {
					if (unSupportedTypesMap.containsKey(typeCatagories[ndx])) {
						result = Boolean.FALSE;
						break;
					}
				}
			}
		}

		// update the cache
		Map<Object, Object> newMap = (Map<Object, Object>) ((HashMap<Object, Object>) currentPatternsCache)
				.clone();
		// Copy-on-write: the clone gets the new entry and then replaces the reference. Two
		// concurrent callers may each publish a clone, and one entry can be dropped; that answer
		// is then just computed again on a later call.
		newMap.put(cpk, result);
		patternsCache = newMap;
		return result;
	}

	/**
	 * Rewrites DECODE(expr, search, result, ..., [default]) as a CASE expression over $n
	 * placeholders, where $n is the 1-based input position. For four inputs the result is "CASE
	 * WHEN ( (($1 IS NULL) AND ($2 IS NULL)) OR ( $1 = $2)) THEN $3 ELSE $4 END". Fewer than three
	 * inputs throw IllegalArgumentException.
	 */
	private String decodeToCasePattern(DataType[] inputs) {
		if (inputs.length < 3) {
		   throw new IllegalArgumentException("Too few parameters to DECODE function " + inputs.length);
		}

       // Arguments are expr,(search,result)+
       //            or expr,(search,result)+,default
	    int searchIndex = 2;
	    // searchIndex and resultIndex are 1-based placeholder numbers, so the search argument is
	    // read at inputs[searchIndex-1].
	    int resultIndex = 3;
        int indexIncr = 2;

	    boolean exprIsNull = false;
	    boolean searchIsNull = false;

	    // base type 266 is an explicit NULL
	    if(inputs[0].getBaseType() == 266){
	    	// Once the expression is NULL, every branch uses only the IS NULL test, because an SQL
	    	// "=" against NULL is never true.
	    	exprIsNull = true;
	    }
	    StringBuilder casePattern = new StringBuilder("CASE ");

	    // Runs at least once, which the length check above makes valid, and adds one WHEN per
	    // search/result pair. Five inputs give WHENs for ($2,$3) and ($4,$5).
	    do {
	    	if(inputs[searchIndex-1].getBaseType() == 266){
	    		searchIsNull = true; // search is an explicit NULL
	    	}
	    	// The equality test is added only when neither side is an explicit NULL; the IS NULL
	    	// pair keeps NULL matching NULL, as DECODE requires.
	    	if(!exprIsNull && !searchIsNull){
	    	   casePattern.append(" WHEN ( (($1").append(" IS NULL) AND ($")
	               .append(searchIndex).append(" IS NULL)) OR ")
		    	  .append("( $1 = ").append("$").append(searchIndex).append("))");
	    	}
	    	else{
	    	    casePattern.append(" WHEN ( (($1").append(" IS NULL) AND ($")
	    	      .append(searchIndex).append(" IS NULL)))");
	        }
	    	casePattern.append(" THEN ");
	    	casePattern.append("$").append(resultIndex);

	    	searchIndex = searchIndex + indexIncr;
	    	resultIndex = resultIndex + indexIncr;
		    // The NULL flag for the search value is reset for each pair, while the flag for the
		    // expression stays set for the whole call.
		    searchIsNull = false;

	    } while(searchIndex < inputs.length);

	    // An even number of arguments means the last argument is the default
        if (inputs.length % 2 == 0) {
           // With an even input count the last input has no pair, so it becomes the ELSE value;
           // three inputs give no ELSE.
           casePattern.append(" ELSE $").append(inputs.length);
        }

        casePattern.append(" END");
	    return casePattern.toString();
	}

	// Expands the $*1*, $*2* and $*4* argument list markers of a variable
	// mapping; $*3* produces a CASE pattern for DECODE.
	private String generateFuncPattern(final String s, DataType[] inputs,
			int offset) {
	  // Markers take the form "$*N*<sep>*" and, for N of 2 or 4, have further "<sep>*" fields.
	  // Whatever precedes the marker is copied as-is, whatever follows the last "*" is appended,
	  // and a mapping with no marker is returned unchanged.
	  int index = 0, index2 = 0;
	  int i = 0;

	  // null arguments are not printed, separators are printed only
	  // between non-null arguments.
	  // args: 1 means single arguments, 2 means argument pairs,
	  // 4 means argument groups
	  int args = 0;
	  String separator, separator2 = null, separator3 = null;
	  StringBuilder b = new StringBuilder();

	  // Markers are checked in the order 1, 2, 3, 4, and only the first one found is expanded.
	  if ((index = s.indexOf("$*1*")) > -1) {
		args = 1;
	  }
	  else if((index = s.indexOf("$*2*")) > -1) {
	    args = 2;
	  }
	  else if((index = s.indexOf("$*3*")) > -1) {
		return decodeToCasePattern(inputs);
	  }
	  else if((index = s.indexOf("$*4*")) > -1) {
		args = 4;
	  }
	  else return s;

      // The text before the marker is kept, including any fixed placeholders such as "$1".
      b.append(s.substring(0, index));
	  // Counts the "$" characters before the marker, so inputs already referenced explicitly are
	  // skipped: in "F($1$*1*,*)" the count is 1, and the list starts at the second input.
	  while((index2 = s.indexOf('$', index2)) > -1 && index2 != index) {
		  i++;
		  index2++;
	  }

	  // The offset from getOffset skips further leading inputs, one for XMLQUERY.
	  i += offset;

	  // For "CONCAT($*1*||*)", the separator is the text between the marker and the next "*", here
	  // "||", and the tail after it is ")".
	  int index3 = s.indexOf('*',index+4);

	  // separator between arguments
	  separator = s.substring(index+4,index3);

	  // For pair and group markers, separator2 is the text up to the following "*"; for groups,
	  // separator3 is read from the field after that, and index3 moves to its closing "*".
	  if (args > 1) {
        index2 = index3;
        // separator between arguments 2 and 3
        index3 = s.indexOf('*',index2+1);
        separator2 = s.substring(index2+1,index3);
        if(args == 3 || args == 4) {
          // separator between arguments 3 and 4
          separator3 = s.substring(index3+1,s.indexOf('*',index3+1));
          index3 = s.indexOf('*',index3+1);
	    }
	  }

	  // Traced for "F($*4*2*,*;*)" with four inputs: the group size is 2, the item separator ","
	  // and the group separator ";", which gives "F($1,$2;$3,$4)". Null inputs are skipped but
	  // still advance the position, and a group size that is not a number throws
	  // NumberFormatException.
	  if(args == 4) {
		// separator holds the group size, separator2 separates items
		// and separator3 separates groups
		int itemCount = Integer.parseInt(separator);
		// curr counts only non-null inputs, so group boundaries fall after every itemCount printed
		// arguments.
		int curr = 0;
		for(; i < inputs.length; i++) {
		  if(inputs[i] == null) continue;
		  b.append('$').append(i + 1);
		  ++curr;
		  if(curr == 1) b.append(separator2);
		  else {
		  	// No separator is added after the last input; if the last input is null, a separator
		  	// added after the previous one stays in the output.
		  	if((i + 1) != inputs.length) {
			  // use group separator if we reached last item in group
		      if(curr % itemCount == 0) b.append(separator3);
			  else b.append(separator2);
			}
		  }
		}
		b.append(s.substring(index3+1));
		return b.toString();
	  }

	  // Lists single arguments (marker 1) or pairs (marker 2). "CONCAT($*1*||*)" with three inputs
	  // gives "CONCAT($1||$2||$3)", and with a null second input gives "CONCAT($1||$3)".
	  // "M($*2*;*=*)" with four inputs gives "M($1=$2;$3=$4)". In the pair form, a trailing
	  // unpaired input is dropped.
	  for(int j = i; j < inputs.length; j++) {
		  // A null input moves i past itself, and in the pair form also past its partner, so no
		  // separator or placeholder is printed for it.
		  if(inputs[j] == null) {
			  if(args == 2 || args == 3) {
				// skip one extra input since pair is null
				++i;
				++j;
			  }
 			  ++i;
		  }
		  else {
			  // The first printed argument gets a leading separator only when fixed arguments or
			  // skipped inputs precede it, joining it to the text already copied.
			  if(j == i) {
				 if(i != 0 && (args == 1 || (args == 2 || args == 3) && i + 1 < inputs.length)) {
				   b.append(separator);
				 }
			  }
			  else b.append(separator);
			  // ++i turns the 0-based position into the 1-based placeholder number.
			  if(args == 1) b.append('$').append(++i);
			  // Writes "$a<separator2>$b" for the next two inputs and advances j past the second
			  // one.
			  if((args == 2 || args == 3) && (i + 1) < inputs.length) {
		   	    b.append('$').append(++i).append(separator2).append('$').append(++i);
			    ++j;
			    if(args == 3 && (i + 1) == inputs.length) {
			      b.append(separator3).append('$').append(++i);
			      ++j;
			      break;
			    }
			  }
		  }
	  }
	  b.append(s.substring(index3+1));
	  return b.toString();
	}

	/**
	 * Returns the matrix pattern for a function call, or null when the data source does not
	 * support it. Results are cached under the function name, the input type keys and the four
	 * flags. The precision and length placeholders are filled again on every call, because the key
	 * ignores them.
	 */
	public String getFuncPattern(String funcName,
			DataType[] inputTypes,
			boolean strict,
			boolean distinct,
			boolean isAnalytic,
			boolean isKeep) {

		if (matrix == null) {
			if (logger.isDebug()) {
				logger.debug("Unable to lookup function pattern for '"
						+ funcName + "': no capability matrix exists.");
			}
			return null;
		}

		// This reads a snapshot of the cache; updates publish a new map instead of changing this
		// one.
		Map<Object, Object> currentPatternsCache = patternsCache;
		String result = null;
		CapabilityPatternKey cpk = new CapabilityPatternKey(funcName, inputTypes,
				strict, distinct, isAnalytic, isKeep);
		result = (String) currentPatternsCache.get(cpk);

		// A cached null cannot be told apart from a missing entry, so calls that yield null repeat
		// the full lookup every time.
		if (result == null) {
		   FuncPatternKeyGenerator patternKeyGen = new FuncPatternKeyGenerator(
			    funcName,
    		 	inputTypes,
    			strict,
    			distinct,
    			isAnalytic,
    			isKeep);

		   // The generator's constructor has already asked FunctionEngine for the definition and
		   // built the candidate type categories.
		   FunctionDef def = patternKeyGen.getDef();

		   // Returning here skips the cache update, so an unknown function is looked up in
		   // FunctionEngine again on the next call.
		   if( def == null ) return null;

		   result = def.getPattern();

		   // A pattern on the FunctionDef takes priority; the capability matrix is searched only
		   // when the definition has none.
		   if (result == null) {
	         result = patternKeyGen.findMatchingPattern();
		   }

		   if (result == null && logger.isDebug()){
			   logger.debug("Function '" + funcName + "' is not defined in " +
	               "datasource capability file; therefore, " +
	               "the function is not supported for datasource " +
	                "'" + dsName + "'");
		   }

		   // update the cache
		   Map<Object, Object> newMap = (Map<Object, Object>) ((HashMap<Object, Object>)currentPatternsCache).clone();
		   // Same copy-on-write publication as in isDataTypeSupported.
		   newMap.put(cpk, result);
		   patternsCache = newMap;
        }

		// perform post processing in this method
	    result = postFuncMappingProcessing(funcName, result, inputTypes);

		// The returned string has &p, &s and &l filled for CAST calls, using the actual target
		// type of this call.
		return result;
	}

	/**
	 * Compared case-insensitively; every other function name gives 0.
	 */
	private int getOffset(String funcName) {
       if(funcName.equalsIgnoreCase("XMLQUERY"))
    	   return 1; // XMLQUERY("...") form
       else
    	   return 0;
	}

	   /**
	    * Applies only to function names containing "CAST" (case-sensitive) and reads the target
	    * type from the second input. Decimal targets get &p and &s from the maximum digits and
	    * fractional digits; char targets, base type 267, get &l from the maximum length. Any other
	    * mapping is returned unchanged.
	    */
	   protected String postFuncMappingProcessing(final String funcName, String mapping, DataType[] inputs) {
	     String result = mapping;

	     if(result == null) return result;

	     if (funcName.indexOf("CAST") > -1) { // CAST or SAFE_CAST
            // base type 263 is decimal
            if( (inputs.length > 1)
                && (inputs[1].getBaseType() == 263) ) {
               // The decimal target is cast to PrimitiveDataType, so the second input must be one
               // when the mapping has these placeholders.
               if(mapping.indexOf("&p") > -1 || mapping.indexOf("&s") > -1){
                 PrimitiveDataType pdt = (PrimitiveDataType) inputs[1];
                 int precision = pdt.getMaxDigits();
                 int scale = pdt.getMaxFractionalDigits();
                 // cannot have more than 31 digits for oracle
                 if(mapping.equals("DECIMAL($1, &p, &s)") && precision > 31) {
            	   // Only the exact mapping "DECIMAL($1, &p, &s)" is capped: precision 38 with
            	   // scale 4 gives "DECIMAL($1, 31, 4)", while the scale is never changed.
            	   precision = 31; // max number of digits for oracle
                 }
                 result = mapping.replaceAll("&p", String.valueOf(precision));
                 result = result.replaceAll("&s", String.valueOf(scale));
               }
            } else if ( (inputs.length > 1)
	                    // base type 267 is char
	                    && (inputs[1].getBaseType() == 267) ) {

	        // use parameter substitution for &l
	        if ( mapping.indexOf("&l") > -1) {
	          // A char target of length 20 turns "CHAR($1, &l)" into "CHAR($1, 20)".
	          PrimitiveDataType pdt = (PrimitiveDataType) inputs[1];
	          result = mapping.replaceAll("&l", String.valueOf(pdt.getMaxLength()));
	        }
	      }
	    }

	     return result;
	}

	/**
	 * The comparison argument must be one of the full comparison keys, such as "comp.eq_pattern",
	 * or getComparisonPatterns throws IllegalStateException. Only one or two inputs are handled,
	 * and the debug line reads inputs[0] first, so an empty array fails at once.
	 */
	public boolean isComparisonSupported(String comparison, DataType[] inputs) {
		if (logger.isDebug()) {
			logger.debug("Checking supports Comparison:" + comparison
					+ inputs[0]);
		}
        // The answer is cached per comparison key, input type keys and cleared flags, and is false
        // until a candidate pattern matches.
        Map<Object, Object> currentPatternsCache = patternsCache;
        Boolean result = null;
        CapabilityPatternKey cpk = new CapabilityPatternKey(comparison, inputs, false, false, false, false);
        result = (Boolean)currentPatternsCache.get(cpk);

        if (result == null) {
          result = Boolean.FALSE;
          // Throws for a key without loaded patterns rather than returning false, so missing
          // configuration shows up as an error.
          Map<String, Object> patterns = getComparisonPatterns(comparison);
          if(patterns != null && patterns.size() > 0) {
          String dataTypeKey1 = getDataTypeKey(inputs[0]);
          String[] types1 = getDataTypeCatagories(inputs[0], dataTypeKey1, true,
				false);
          if(logger.isDebug()){
        	  logger.debug("Candidate LHS types ");
        	  for(int i=0; i< types1.length; i++){
        		  logger.debug(" Type " + i + types1[i]);
        	  }
          }
          String[] types2 = null;
          String dataTypeKey2 = null;

          // The second input's categories are computed only for binary comparisons; in this method
          // the debug loop is the only other reader of the first input's categories.
          if (inputs.length == 2) {
          	  dataTypeKey2 = getDataTypeKey(inputs[1]);
			  types2 = getDataTypeCatagories(inputs[1], dataTypeKey2, true,
					false);
			  if(logger.isDebug()){
	        	  logger.debug("Candidate RHS types");
	        	  for(int i=0; i< types2.length; i++){
	        		  logger.debug(" Type " + i + types2[i]);
	        	  }
			  }
          }

          // A unary comparison such as IS NULL matches "(type)" for any category of its input,
          // e.g. "(integer)".
          if(inputs.length == 1){
        	  List<String> patternsList = new ArrayList<String>(types1.length);
        	  for(int ndx = 0; ndx < types1.length; ndx++){
        	    patternsList.add(OPEN_STR + types1[ndx] + CLOSING_STR);
              }

        	  for(int i=0; i < patternsList.size(); i++){
                  if (patterns.containsKey(patternsList.get(i))) {
              	    result = Boolean.TRUE;
              	    break;
                  }
              }
          }
          else{
			  // Every category pair is tried in both orders, so the file needs to list each pair
			  // only once. Categories {integer, numeric} against {char} produce "(integer,char)",
			  // "(char,integer)", "(numeric,char)" and "(char,numeric)".
			  List<String> patternsList = new ArrayList<String>(types1.length * types2.length);

			  for (int i = 0; i < types1.length; i++) {
                // Only binary candidates get the interval digit replacement; unary candidates use
                // the raw category names.
                String left = postDataTypeProcessing(types1[i]);
				for (int j = 0; j < types2.length; j++) {
					String right = postDataTypeProcessing(types2[j]);
					// Candidates are built without blanks, so they can match the blank-free
					// patterns the constructor stored.
					patternsList.add(OPEN_STR
							+ left + ITEM_SEPARATOR_STR
							+ right + CLOSING_STR);

					patternsList.add(OPEN_STR
							+ right + ITEM_SEPARATOR_STR
							+ left + CLOSING_STR);
				}
              }

			  for(int i=0; i < patternsList.size(); i++){
				   if (patterns.containsKey(patternsList.get(i))) {
					result = Boolean.TRUE;
					break;
				   }
	  		 }
          }
          }
          // update the cache
          Map<Object, Object> newMap = (Map<Object, Object>) ((HashMap<Object, Object>)currentPatternsCache).clone();
          newMap.put(cpk, result);
          patternsCache = newMap;
        }

        if (logger.isDebug()) {
			logger.debug("Checking supports Comparison:" + comparison
					+ " " + inputs[0] + " returned " + result);
		}

		return result;
	}

	/**
	 * For one adapter type, digits in interval type names become the &l placeholder. Each digit is
	 * replaced separately, so "interval day(2) to second(6)" becomes "interval day(&l) to
	 * second(&l)" and "(10)" becomes "(&l&l)".
	 */
	protected String postDataTypeProcessing(String datatype) {
	  // Post processing to replace numerics with &l for oracle interval patterns
      String typePattern = datatype;

      // adapterType is compared case-sensitively; any other adapter type returns the name
      // unchanged.
      if((adapterType.equals("Oracle"))
    	  && typePattern.indexOf("interval") >= 0) {
        typePattern = typePattern.replaceAll("\\d", "&l");
      }
	  return typePattern;
	}

	/**
	 * Returns the blank-free pattern set loaded for a comparison key, or throws when none was
	 * loaded.
	 */
	private Map<String, Object> getComparisonPatterns(String comparison) {

		Map<String, Object> patterns = (Map<String, Object>) comparisonPatternsCache.get(comparison);

		if(patterns == null){
		  throw new IllegalStateException("Pattern not found in Comparison patterns cache for key " + comparison +
				                          ". Check if the pattern for this key is loaded " + "into the cache in the constructor");
		}
		return patterns;
	}

	private String[] getDataTypeCatagories(DataType dt, String dataTypeKey,
			boolean addSourceType, boolean mapExtName) {
		return DataTypeUtil.getDataTypeCatagories(dt, matrix, addSourceType, dataTypeKey, mapExtName);
	}

	/**
	 * Chooses the name that identifies a type in cache keys and category lookups. A native type
	 * uses its internal name only when "jdbcds.datatype.<internal name>" is defined; otherwise,
	 * and for all other types, the cached JDBC base name is used.
	 */
	private String getDataTypeKey(DataType dt) {
		String name = null;
		// subtype 15 is a native data type
		if ((dt.getName() != null)
				&& (dt.getSubType() == 15)) {
			// For a native "DOUBLE PRECISION", the key "jdbcds.datatype.double_precision" is
			// checked.
			String internalName = getInternalNativeTypeName(dt.getName());
			String jdbcType = (String) matrix.get("jdbcds.datatype."
					+ internalName);
			if (jdbcType != null) {
				name = internalName;
			} else {
				name = JdbcDataTypes.getCachedJdbcDataTypeBaseName(dt);
			}
		} else {
			name = JdbcDataTypes.getCachedJdbcDataTypeBaseName(dt);
		}
		return name;
	}

	/**
	 * Memoizes lower-case, blank-to-underscore names with the same clone-and-swap update as
	 * patternsCache; a null name throws NullPointerException at the toLowerCase call.
	 */
	private String getInternalNativeTypeName(String nativeName) {
		Map<String, String> currentNameMap = internalNativeTypeNamesCache;
		String internalName = currentNameMap.get(nativeName);
		if (internalName == null) {
			internalName = nativeName.toLowerCase().replace(' ', '_');
			Map newMap = (Map) ((HashMap<String, String>) currentNameMap)
					.clone();
			newMap.put(nativeName, internalName);
			internalNativeTypeNamesCache = newMap;
		}
		return internalName;
	}

	/**
	 * These twelve keys are the only comparison keys the constructor loads, and so the only ones
	 * isComparisonSupported accepts; a new array is built on each call.
	 */
	private String[] getAllComparisonPatternKeys() {
	  String[] compPatterns = {"comp.like_pattern",
                               "comp.is_null_pattern",
                               "comp.is_not_null_pattern",
                               "comp.ne_pattern",
                               "comp.eq_pattern",
                               "comp.lt_pattern",
                               "comp.gt_pattern",
                               "comp.le_pattern",
                               "comp.ge_pattern",
                               "comp.except_pattern",
                               "comp.intersect_pattern",
                               "comp.union_pattern"
                 };
	   return compPatterns;
	}

	// SQL clauses whose native and derived data type lists are read from the matrix
	private String[] getSupportedSQLClauseKeys() {
		// The constructor reads "<key>.native.datatypes" and "<key>.derived.datatypes" for each of
		// these eleven keys.
		String[] keys = {"sql.select.clause",
				"sql.where.clause",
				"sql.orderby.clause",
				"sql.groupby.clause",
				"sql.having.clause",
				"sql.distinct.clause",
				"sql.join_on.clause",
				"sql.exist.clause",
				"sql.except.clause",
				"sql.intersect.clause",
				"sql.union.clause"
		};
		return keys;
	}

	/**
	 * An inner class because building a key calls getDataTypeKey on the enclosing instance. Types
	 * are reduced to their key names, and the four flags keep, for example, a distinct call
	 * separate from a plain one.
	 */
	private class CapabilityPatternKey{
		private String patternPrefix;
		private List<String> typeKeys;
		boolean flag1, flag2, flag3, flag4;

		public CapabilityPatternKey(String patternPrefix,
				      DataType[] types,
				      boolean flag1,
				      boolean flag2,
				      boolean flag3,
				      boolean flag4){
			this.patternPrefix = patternPrefix;
			typeKeys = new ArrayList<String>(types.length);

			for(int i=0; i < types.length; i++) {
			  // One name per input, in order, so the same types in a different order form a
			  // different key.
			  typeKeys.add(getDataTypeKey(types[i]));
			}
			this.flag1 = flag1;
			this.flag2 = flag2;
			this.flag3 = flag3;
			this.flag4 = flag4;
		}

		@Override
		public boolean equals(Object obj) {
			if (!(obj instanceof CapabilityPatternKey)) {
				return false;
			}
			CapabilityPatternKey key = (CapabilityPatternKey) obj;
			// Names and type keys are compared without regard to case, but every flag and the type
			// count must match exactly.
			if (patternPrefix.equalsIgnoreCase(key.patternPrefix) == false) {
				return false;
			}
			if(flag1 != key.flag1) return false;
            if(flag2 != key.flag2) return false;
			if(flag3 != key.flag3) return false;
            if(flag4 != key.flag4) return false;

            // Checking the size first keeps the loop below inside both lists.
            if(typeKeys.size() != key.typeKeys.size()) return false;

			for(int i=0; i < typeKeys.size(); i++){
              String k1 = typeKeys.get(i);
              String k2 = key.typeKeys.get(i);

              if(k1.equalsIgnoreCase(k2) == false) return false;
			}

			return true;
		}

		@Override
		public int hashCode() {
			// Combines the prefix, each type key and each flag with multiplier 37, so keys with
			// the same parts in a different order usually get different hashes.
			int ret = patternPrefix.hashCode();
			for (int i = 0; i < typeKeys.size(); i++) {
				ret = ret * 37 + typeKeys.get(i).hashCode();
			}
			ret = ret * 37 + (flag1 ? 1 : 0);
			ret = ret * 37 + (flag2 ? 1 : 0);
			ret = ret * 37 + (flag3 ? 1 : 0);
			ret = ret * 37 + (flag4 ? 1 : 0);
			return ret;
		}

		@Override
		public String toString() {
			StringBuilder sb = new StringBuilder();
			// Gives the prefix followed by the comma-joined type keys, e.g.
			// "sql.where.clause,integer"; the flags are not shown.
			sb.append(patternPrefix);
			for (String s : typeKeys) {
				sb.append(ITEM_SEPARATOR_STR).append(s);
			}
			return sb.toString();
		}
	}

    /**
     * Counts how many container levels qualify a table name: both flags give 2, either one alone
     * gives 1, and neither gives 0.
     */
    public int getMaximumRelationalContainerDepth(){
    	int depth = 0;
        boolean schemas_in_tables = getBoolean("jdbcds.schemas_in_tables");
        boolean catalogs_in_tables = getBoolean("jdbcds.catalogs_in_tables");

        if(schemas_in_tables){
    	   depth = 1;
           if(catalogs_in_tables) depth = 2;
        }
        else if(catalogs_in_tables) depth = 1;
        return depth;
    }

	/**
	 * Loads custom capabilities from a definition file and a values file. Any failure is logged at
	 * info level and yields an empty map, so the caller cannot tell "no custom capabilities" from
	 * "could not read them".
	 */
	public static Map<String, Object> getCustomCapabilties(File definitionFile, File valuesFile) {
		try {
			CustomCapabilities customCaps = new CustomCapabilities(definitionFile, valuesFile);

			return customCaps.getCustomCapabilitiesMap();
		} catch (XmlException e) {
			logger.info(" Unable to retrieve Custom capabilities value file", e);
		} catch (IOException e) {
			logger.info(" Unable to retrieve Custom capabilities value file", e);
		} catch (Exception e) {
			logger.info(" Unable to retrieve Custom capabilities value file", e);
		}

		// A new, empty, mutable map; the initial capacity of 1 only sizes it.
		return new HashMap<String, Object>(1);
	}

	/**
	 * Same failure handling as getCustomCapabilties, for the definition file alone.
	 */
	public static Map<String, Object> getMapOfDefinitions(File definitionFile) {
		try {
			return CustomCapabilities.getMapofDefinitions(definitionFile);
		} catch (XmlException e) {
			logger.info(" Unable to retrieve Custom capabilities value file", e);
		} catch (IOException e) {
			logger.info(" Unable to retrieve Custom capabilities value file", e);
		} catch (Exception e) {
			logger.info(" Unable to retrieve Custom capabilities value file", e);
		}

		return new HashMap<String, Object>(1);
	}

	/**
	 * Same failure handling as getCustomCapabilties, for the values file alone.
	 */
	public static Map<String, Object> getMapofValues(File valuesFile) {
		try {
			return CustomCapabilities.getMapofValues(valuesFile);
		} catch (XmlException e) {
			logger.info(" Unable to retrieve Custom capabilities value file", e);
		} catch (IOException e) {
			logger.info(" Unable to retrieve Custom capabilities value file", e);
		} catch (Exception e) {
			logger.info(" Unable to retrieve Custom capabilities value file", e);
		}

		return new HashMap<String, Object>(1);
	}

	/**
	 * A read-only view backed by matrix, so later additions to matrix show through; it includes
	 * the ".array" sets and excludes the ".variable" entries.
	 */
	public Map<String, Object> getMatrix() {
      return Collections.unmodifiableMap(matrix);
	}

	/**
	 * Returns true for every function; subclasses can override it.
	 */
	public boolean preservesFunctionArguments(Function function){
        return true;
	}

	/**
	 * Searches the matrix for a function key by trying every combination of its inputs' type
	 * categories. Each combination is formatted through the FunctionDef syntax, e.g.
	 * "ABS(integer)". The counters step like an odometer, with the last input changing fastest.
	 */
	public class FuncPatternKeyGenerator {
    	private String           funcName;
    	private DataType[]           inputs;
    	private boolean          distinct;
    	private boolean          isKeep;
    	private boolean          isAnalytic;
    	private boolean          strict;
    	private int[]            inputsCounter;
    	private String[][]       typesMatrix;
    	private FunctionDef     def;
    	private MessageFormat   formatter;

    	/**
    	 * Null when FunctionEngine has no definition or failed to find one; findMatchingPattern
    	 * must not be called then, because it reads def.
    	 */
    	public FunctionDef getDef() {
    		return def;
    	}

        public FuncPatternKeyGenerator(
        	  String           funcName,
        	  DataType[]           inputs,
        	  boolean          strict,
        	  boolean          distinct,
        	  boolean          isAnalytic,
        	  boolean          isKeep){
        	this.funcName = funcName;
        	this.inputs = inputs;
        	this.strict = strict;
        	this.distinct = distinct;
        	this.isAnalytic = isAnalytic;
        	this.isKeep = isKeep;
        	// Decided once per generator, and passed on to the category lookup of every input.
        	boolean mapExtName = isMapExtName(funcName);
        	inputsCounter = new int[inputs.length];
        	typesMatrix   = new String[inputs.length][];

        	for(int ndx=0; ndx < inputs.length; ndx++){
        	  typesMatrix[ndx] = getDataTypeCatagories(inputs[ndx], getDataTypeKey(inputs[ndx]), true, mapExtName);
        	  // Each counter starts at its input's last category, and advanceCounter counts down,
        	  // so categories are tried from last to first.
        	  inputsCounter[ndx] = (typesMatrix[ndx].length - 1);
        	}

        	try {
        		// A FunctionException is logged and treated as "no definition", which makes
        		// getFuncPattern return null.
        		def = FunctionEngine.getInstance().find(funcName, inputs);
        	} catch (FunctionException e) {
        		if (logger.isDebug()) {
        			logger.debug("Unable to lookup function '" + funcName + "' from" + " function engine due to: " + e);
        		}
        		def = null;

        	}

        	if( def != null ) {

            	final String syntax = def.getSyntax();

            	// The syntax is a MessageFormat whose {0}, {1}, ... take the category names of the
            	// inputs in order; apostrophes in it act as MessageFormat quote characters.
            	formatter = new MessageFormat(syntax);
        	}
        }

        /**
         * Picks each input's current category from its counter.
         */
        public String[] getCurrentInputTypes(){
        	int           ndx;
        	String[]      typePatterns = new String[inputs.length];

        	for(ndx=0; ndx < inputs.length; ndx++){
        	   typePatterns[ndx] = typesMatrix[ndx][inputsCounter[ndx]];
        	}

        	return typePatterns;
        }

        /**
         * MessageFormat fills the argument indices in order, so {1} always gets the second input's
         * category.
         */
        private String getCurrentKey(){
         String[] typePatterns = getCurrentInputTypes();
         String function = formatter.format(typePatterns);
         // remove blanks so the key matches the matrix entries
         function = function.replaceAll(" ","");
		 return function;
        }

		/**
		 * Tries each type combination until a pattern decides the result. A "not_supported" value
		 * or an empty strict entry returns null at once, without trying other combinations. An
		 * empty plain value moves on to the next combination, and if no combination matches, the
		 * method returns null.
		 */
		public String findMatchingPattern() {
           String    result = null;

           do{
        	 String function = getCurrentKey();
        	 // functions with unbounded inputs are looked up in the variable matrix only
        	 final boolean variable;

        	 // Functions with unbounded inputs are matched only against the variable regexes; the
        	 // plain matrix lookup below is skipped for them.
        	 if (def.inputsInfinite()) {
      	 	   // we cannot get variable matrix if no entries really exist
        	   if (variableMatrix.isEmpty()) {
        		 // With no variable entries at all, no combination can match, so the search stops
        		 // at once.
        		 return null;
        	   }

        	   for(Iterator<Map.Entry<Pattern, String>> it =
                	variableMatrix.entrySet().iterator(); it.hasNext();) {
        		 final Map.Entry<Pattern, String> entry = it.next();
                 final Pattern pattern = entry.getKey();

                 // The regex must match the whole formatted key, blanks removed, e.g. "concat.*"
                 // against "CONCAT(char,char)" fails because matching is case-sensitive.
                 if (pattern.matcher(function).matches()) {
                  final String s = entry.getValue();

                  final String pattr;
                  if (def.inputsInfinite()||def.inputsVariable()) {
                	// strip out any optional data type arguments from inputs
                	final int offset = getOffset(funcName);
                    // Optional data type arguments are removed before expansion, so the $ numbers
                    // refer to the remaining inputs.
                    DataType[] inargs = def.stripOptionalDataTypes(inputs);
                	pattr = generateFuncPattern(s, inargs, offset);
                  } else {
                	pattr = generateFuncPattern(s, inputs, 0);
                  }

                  // The generated pattern may itself be the "not_supported" marker, which means
                  // the function is explicitly unsupported.
                  if( pattr != null && pattr.trim().equals("not_supported")){
					return null;
                  }
                  return pattr;
                 }
        	   }

        	   // No regex matched this combination; setting variable to true skips the plain
        	   // lookup, and the loop tries the next one.
        	   variable = true;
        	 } else {
        	   variable = false;
        	 }

        	   // The suffixes are added in a fixed order, so a distinct analytic call looks up
        	   // "COUNT(integer).distinct.analytic" and never ".analytic.distinct".
        	   if(!variable) {
	        	   function =  distinct
	        		  ?function + ".distinct"
	                  :function;

	               function =  isKeep
	                  ?function + ".keep"
	                  :function;

	               function =  isAnalytic
	                  ?function + ".analytic"
	                  :function;

 	               // smFunction stays null when strict is false, and every use below is guarded by
 	               // the strict flag.
 	               String smFunction = strict ? function + ".strict" : null;

	              // Under strict, a ".strict" key that is present but empty or null marks the
	              // function as unsupported, even when a plain entry exists.
	              if (strict && matrix.containsKey(smFunction) && (matrix.get(smFunction) == null || ((String) matrix.get(smFunction)).trim().equals(""))) {
	            	 return null;
	              }

	               // a strict entry set in the matrix overrides the plain one
	               result = (String) matrix.get(function);
	               // A non-null strict entry replaces the plain one.
	               if (strict && matrix.get(smFunction) != null) {
	                 result = (String) matrix.get(smFunction);
	               }

	               if( result != null) {
	            	 // "not_supported" ends the whole search, whereas an empty value only rejects
	            	 // this combination.
	            	 if(result.trim().equals("not_supported")) {
	            	   result = null;
  	            	   return result;
	            	 } else if(!result.trim().equals("")) {
	            	   return result;
	            	 } else {
	            	   // implicit not supported
	            	   result = null;
	            	 }
	               }
        	   }
           }while(advanceCounter());

           // After every combination failed, result is null, because empty values are reset to
           // null above.
           return result;
        }

        /**
         * Steps the counters like an odometer, from the last input toward the first, and returns
         * false once all of them have wrapped. Two inputs with 2 and 3 categories visit [1,2],
         * [1,1], [1,0], [0,2], [0,1] and [0,0], six combinations. With no inputs it returns false
         * at once, so the search makes exactly one pass.
         */
        private boolean advanceCounter(){
        	int ndx = inputsCounter.length -1;

        	while(ndx >= 0){
              inputsCounter[ndx]--;
              if(inputsCounter[ndx] >= 0) return true;
              // Resetting a counter to its input's last category before moving left starts that
              // input's cycle again for the next category of the input to its left.
              inputsCounter[ndx] = typesMatrix[ndx].length -1;
              ndx--;
        	}
            return false;
        }
 	}
}
