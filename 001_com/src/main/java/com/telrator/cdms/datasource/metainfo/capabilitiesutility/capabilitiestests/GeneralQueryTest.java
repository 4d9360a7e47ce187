package com.telrator.cdms.datasource.metainfo.capabilitiesutility.capabilitiestests;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintWriter;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Scanner;
import java.util.Set;

/**
 * Reads a keyword file into header settings, identifier mappings and a list of QueryInfo objects.
 * It then runs each query against a connection and records the derived value for each capability
 * in results.
 */
public class GeneralQueryTest extends AbstractCapabilitiesTest {
	//some static fields
	private static final Class<QueryInfo> DEFAULT_INFO_CLASS = QueryInfo.class;
	private static final String DEFAULT_INFO_CLASS_NAME = DEFAULT_INFO_CLASS.getCanonicalName();
	//Names of all the keywords (note that this includes "_HEADER"!)
	private static final String KEYWORD_IDENTIFIER = "_";
	private static final String LINE_COMMENT_SEQUENCE = "//";
	private static final String HEADER_KEYWORD = "_HEADER";
	private static final String COMMENT_KEYWORD = "_COMMENT=";
		private static final String INFO_CLASS_KEYWORD= "_INFO_CLASS=";
		private static final String DEBUG_KEYWORD = "_DEBUG_OUTPUT=";
		private static final String ROW_LIMIT_KEYWORD = "_ROW_LIMIT=";
		//begins a block that can be followed by an EXCLUDE or INCLUDE keyword
		private static final String DS_NAMES_KEYWORD = "_CONNECTION_NAMES";
			//can only follow a CONNECTION_NAMES keyword
			private static final String EXCLUDE_KEYWORD = "_EXCLUDE=";
			//can only follow a CONNECTION_NAMES keyword
			private static final String INCLUDE_KEYWORD = "_INCLUDE=";
	private static final String IDENTIFIERS_KEYWORD = "_IDENTIFIERS";
		private static final String IDENTIFY_NAME_KEYWORD = "_IDENTIFIER_NAME=";
	private static final String QUERIES_KEYWORD = "_QUERIES";
		private static final String CAPABILITY_KEYWORD = "_CAPABILITY=";
		private static final String QUERY_KEYWORD = "_QUERY=";
		private static final String RESULT_KEYWORD = "_RESULT=";
		private static final String DEFAULT_VALUE_KEYWORD = "_DEFAULT_VALUE=";
		private static final String DEFAULT_EXCEPTION_VALUE_KEYWORD = "_DEFAULT_EXCEPTION_VALUE=";
		private static final String REQUIRES_KEYWORD = "_REQUIRES=";
	private static final List<String> headers = Arrays.asList(HEADER_KEYWORD, IDENTIFIERS_KEYWORD, QUERIES_KEYWORD);

	//non-static fields
	private boolean inclusionFlag;
	private Set<String> dsNames;
	private boolean debugQueries;
	private PrintWriter debugOut;
	private int rowLimit = -1;
	private List<QueryInfo> queries;
	private String comment;
	private Constructor<? extends QueryInfo> infoConstructor;
	private Map<String, Properties> identifierToDSmapping;

	@Override
	public void prepTest(File file) throws FileNotFoundException {
		Scanner fileScanner = new Scanner(file);
		// Sections are cut at _HEADER, _IDENTIFIERS and _QUERIES, and anything before the first of
		// these is dropped. A section keyword that appears twice is parsed again, and its settings
		// replace the earlier ones.
		List<List<String>> partitionedBlocks = this.partitionBlocks(this.parseIntoBlocks(fileScanner), headers);
		fileScanner.close();

		for (List<String> partition : partitionedBlocks) {
			if (partition.get(0).startsWith(HEADER_KEYWORD)) {
				this.parseHeader(partition);
			} else if (partition.get(0).startsWith(IDENTIFIERS_KEYWORD)) {
				this.parseIdentifiers(partition);
			} else if (partition.get(0).startsWith(QUERIES_KEYWORD)) {
				this.parseQueries(partition);
			}
		}
	}

	/**
	 * Appends every following non-keyword line to toBuild, each preceded by the line separator,
	 * and returns the next keyword line, or null at end of file. Keywords and "//" comments are
	 * recognised only in the first column, so an indented "_" line is content. For "_QUERY="
	 * followed by "SELECT 1", the block is "_QUERY=" + separator + "SELECT 1".
	 */
	private String parseNextBlock(Scanner fileScanner, StringBuilder toBuild) {
		while (fileScanner.hasNextLine()) {
			String line = fileScanner.nextLine();
			if (line.startsWith(LINE_COMMENT_SEQUENCE)) {
				//Comment, do nothing (read the next line)
				continue;
			} else if (line.startsWith(KEYWORD_IDENTIFIER)) {
				//new keyword, the current block is finished
				//return the line starting the next block
				return line;
			} else {
				//not a keyword or a comment, must be part of a block. add it to the block
				//note that we don't care what keyword we're parsing (since it may span multiple lines, like a query)
				toBuild.append(System.getProperty("line.separator"));
				toBuild.append(line);
			}
		}

		//end of file reached, return null
		return null;
	}

	/**
	 * take the contents of a file, partition them into things that start with
	 * the keyword, and return the appropriately partitioned blocks
	 */
	private List<String> parseIntoBlocks(Scanner fileScanner) {
		List<String> toReturn = new ArrayList<String>();
		StringBuilder currentBuilder;
		String startingLine;

		//initialize
		startingLine = this.parseNextBlock(fileScanner, new StringBuilder());

		// The first call's builder is discarded, so text before the first keyword line never
		// becomes a block.
		while (startingLine != null) {
			//add the current block
			currentBuilder = new StringBuilder(startingLine);
			//get the next block
			startingLine = this.parseNextBlock(fileScanner, currentBuilder);
			toReturn.add(currentBuilder.toString());
		}

		return toReturn;
	}

	/**
	 * Blocks before the first delimiter go into a list that is never returned, so they are
	 * dropped. Callers rely on this to discard the section's own keyword block.
	 */
	private List<List<String>> partitionBlocks(List<String> blocks, List<String> delimiters) {
		List<List<String>> toReturn = new ArrayList<List<String>>();
		List<String> current = new ArrayList<String>();

		//for each block, we must figure out whether it is a keyword. if it is, we must start a new block
		for (String block : blocks) {
			boolean isNewPartition = false;
			for (String delim : delimiters) {
				// A block starts a new partition if it begins with any delimiter. Matching is by
				// prefix, so no keyword may be a prefix of another.
				isNewPartition = isNewPartition | block.startsWith(delim);
			}
			if (isNewPartition) {
				//we must start a new block
				current = new ArrayList<String>();
				toReturn.add(current);
			}
			//now add the current block to the current list
			current.add(block);
		}

		return toReturn;
	}

	/**
	 * Later keywords in the header override earlier ones. The default QueryInfo constructor is
	 * looked up first so that an _INFO_CLASS= line can replace it.
	 */
	private void parseHeader(List<String> blocks) {
		//reset to the default values
		this.inclusionFlag = false;
		this.dsNames = new HashSet<String>();
		this.comment = null;
		this.debugQueries = false;

		//this is for the hard-coded value
		setUpConstructor(DEFAULT_INFO_CLASS_NAME);
		if (this.infoConstructor == null) {
			System.err.println("Failed to obtain constructor for default QueryInfo class: " + DEFAULT_INFO_CLASS_NAME);
		}

		for (String block : blocks) {
			if (block.startsWith(HEADER_KEYWORD)) {
				//do nothing
				continue;
			} else if (block.startsWith(COMMENT_KEYWORD)) {
				//TODO figure out if this is ever used and if it is useful. 
				this.comment = block.substring(COMMENT_KEYWORD.length());
			} else if (block.startsWith(DEBUG_KEYWORD)) {
				// Every content line after this keyword becomes part of the file name, joined by
				// line separators.
				try {
					//open debug output file
					//TODO support comments for this line 
					if (this.debugOut != null) {
						this.debugOut.close();
					}
					this.debugOut = new PrintWriter(new File(block.substring(DEBUG_KEYWORD.length()).trim()));
					this.debugQueries = true;
				} catch (FileNotFoundException e) {
					System.err.println("Failed to print to debug output file: " + block.substring(DEBUG_KEYWORD.length()).trim());
				}
			} else if (block.startsWith(INFO_CLASS_KEYWORD)) {
				//TODO support comments for this line 
				setUpConstructor(block.substring(INFO_CLASS_KEYWORD.length()).trim());
				// A failed lookup keeps the previous constructor, so this is null only when no
				// lookup has ever succeeded.
				if (this.infoConstructor == null) {
					System.err.println("Failed to obtain constructor for QueryInfo class. Skipping this test.");
				}
			} else if (block.startsWith(ROW_LIMIT_KEYWORD)) {
				//TODO figure out where to handle exceptions
				//TODO support comments
				this.rowLimit = Integer.valueOf(block.substring(ROW_LIMIT_KEYWORD.length()).trim());
			} else if (block.startsWith(DS_NAMES_KEYWORD)) {
				// A fresh set, so a second _CONNECTION_NAMES line replaces the names instead of
				// adding to them. Each QueryInfo without its own _CONNECTION_NAMES keeps a
				// reference to this same set.
				this.dsNames = new HashSet<String>();
				this.inclusionFlag = this.parseInclusionExclusion(block, this.dsNames);
			} else {
				//non-keyword. Warn user.
				//These are even collected into a block when there's no real keyword
				if (!block.isEmpty()) {
					System.err.println("Unknown keyword in header: " + block);
				}
			}
		}
	}

	/**
	 * Expects "_CONNECTION_NAMES_INCLUDE=" or "_CONNECTION_NAMES_EXCLUDE=" followed by
	 * comma-separated names. "_CONNECTION_NAMES_INCLUDE= a , b" fills names with a and b and
	 * returns true. Any other suffix clears names and returns false, which tests every connection.
	 */
	private boolean parseInclusionExclusion(String block, Set<String> names) {
		//get rid of DS_NAMES_KEYWORD
		block = block.substring(DS_NAMES_KEYWORD.length());
		boolean result;

		if (block.startsWith(INCLUDE_KEYWORD)) {
			block = block.substring(INCLUDE_KEYWORD.length()).trim();
			//TODO support comments
			result = true;
		} else if (block.startsWith(EXCLUDE_KEYWORD)) {
			block = block.substring(EXCLUDE_KEYWORD.length()).trim();
			//TODO support comments
			result = false;
		} else {
			System.err.println("Invalid keyword in line: " + DS_NAMES_KEYWORD + block);
			System.err.println("Defaulting to include all.");
			//an empty exclusion list includes every connection
			names.clear();
			result = false;
			// Only the local reference is nulled, so the caller's set stays empty and addAll is
			// skipped.
			names = null;
		}

		if (names != null) {
			// Whitespace around commas, including line breaks, is removed, so a name cannot
			// contain a comma.
			names.addAll(Arrays.asList(block.split("\\s*,\\s*")));
		}

		return result;
	}

	/**
	 * set up the NoArgs Constructor for the desired subclass of QueryInfo, if it
	 * exists. if not, warn the user and keep the previous constructor.
	 */
	private void setUpConstructor(String className) {
		// On any failure the field keeps its previous value.
		try {
			@SuppressWarnings("unchecked")
			Class<? extends QueryInfo> infoClass = Class.forName(className).asSubclass(QueryInfo.class);
			this.infoConstructor = infoClass.getConstructor();
		} catch (ClassNotFoundException e) {
			System.err.println("QueryInfo class '" + className + "' not found.");
		} catch (ClassCastException e) {
			System.err.println("Class '" + className + "' does not extend QueryInfo");
		} catch (NoSuchMethodException e) {
			System.err.println("QueryInfo class '" + className + "' does not contain a public no-args constructor.");
		} catch (SecurityException e) {
			e.printStackTrace();
		}
	}

	private void parseIdentifiers(List<String> blocks) {
		//TODO figure out what files these errors get written to
		this.identifierToDSmapping = new HashMap<String, Properties>();
		// The leading _IDENTIFIERS block is dropped by partitionBlocks because it does not start
		// with _IDENTIFIER_NAME=.
		List<List<String>> identifierBlocks = this.partitionBlocks(blocks, Arrays.asList(IDENTIFY_NAME_KEYWORD));

		for (List<String> identifierBlock : identifierBlocks) {
			//the identifier name
			Scanner identifierInfo = new Scanner(identifierBlock.get(0));
			// The name is the rest of the first line, untrimmed, and is matched literally against
			// query text. Only the first block of each partition is read.
			String identifierName = identifierInfo.nextLine().substring(IDENTIFY_NAME_KEYWORD.length());
			//get the mapping for this identifier
			Properties identifierMap = this.getIdentiferMappingForIdentifier(identifierInfo);
			// A repeated identifier name replaces the earlier mapping.
			this.identifierToDSmapping.put(identifierName, identifierMap);
		}
	}

	/**
	 * After constructing and initializing the scanner, parse all the ds_nameID
	 * pairs that follow the line specifying the name of the pair
	 */
	private Properties getIdentiferMappingForIdentifier(Scanner identifierInfo) {
		//TODO figure out what files these errors get written to
		Properties toReturn = new Properties();
		int idx;

		// Each line is connectionName:value, split at the first colon, so a value may contain
		// colons but a name may not; neither side is trimmed. "ds1:SCHEMA_A" maps ds1 to SCHEMA_A,
		// and a repeated connection name keeps the last value.
		while (identifierInfo.hasNextLine()) {
			//note that names cannot contain colons.
			String line = identifierInfo.nextLine();
			//skip blank lines
			if (line.trim().isEmpty()) {
				continue;
			}

			//find the first ':'
			idx = line.indexOf(':');

			//first, check for error
			if (idx < 0) {
				System.err.println("Malformed identifier mapping, skipping line: '" + line);
				continue;
			}

			//read the key and value 
			toReturn.setProperty(line.substring(0, idx), line.substring(idx + 1));
		}

		return toReturn;
	}

	/**
	 * Inverts the mapping for one connection: with identifier T holding {ds1: SCHEMA_A},
	 * connection ds1 gets {T: SCHEMA_A}. Identifiers with no value for this connection are left
	 * unreplaced in the query text.
	 */
	private Properties getIdentifierMappingForConnection(String name) {
		//collect the identifier values for this connection only
		Properties identifierMap = new Properties();
		if (this.identifierToDSmapping == null) {
			return identifierMap;
		}

		for (Map.Entry<String, Properties> entry : this.identifierToDSmapping.entrySet()) {
			String identifierValue = entry.getValue().getProperty(name);
			if (identifierValue != null) {
				identifierMap.setProperty(entry.getKey(), identifierValue);
			}
		}

		return identifierMap;
	}

	private void parseQueries(List<String> blocks) {
		this.queries = new ArrayList<QueryInfo>();
		// Blocks before the first _CAPABILITY=, including the _QUERIES block itself, are dropped,
		// so each query begins with its _CAPABILITY= line.
		List<List<String>> queryBlocks = this.partitionBlocks(blocks, Arrays.asList(CAPABILITY_KEYWORD));

		//for each individual query block
		for (List<String> queryBlock : queryBlocks) {
			try {
				// Without a constructor no queries are built, and a query whose instantiation
				// throws is skipped.
				if (this.infoConstructor != null) {
					//create a QueryInfo instance to represent it and add it!
					this.queries.add(this.parseQueryInfo(queryBlock));
				}
			} catch (InstantiationException e) {
				// TODO add debug output
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				// TODO add debug output
				e.printStackTrace();
			} catch (IllegalArgumentException e) {
				// TODO add debug output
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				// TODO add debug output
				e.printStackTrace();
			}
		}
	}

	private QueryInfo parseQueryInfo(List<String> queryBlock) throws InstantiationException, IllegalAccessException, IllegalArgumentException,
			InvocationTargetException {
		QueryInfo queryInfo = this.infoConstructor.newInstance();
		// Starts from the header's connection filter; a _CONNECTION_NAMES line inside this block
		// replaces it for this query only.
		queryInfo.setShouldTestConnections(this.inclusionFlag, this.dsNames);

		for (String block : queryBlock) {
			if (block.isEmpty()) {
				//don't care about empty blocks
				continue;
			} else if (block.startsWith(COMMENT_KEYWORD)) {
				queryInfo.setComment(block.substring(COMMENT_KEYWORD.length()));
			} else if (block.startsWith(CAPABILITY_KEYWORD)) {
				//TODO support comments
				queryInfo.setCapabilityName(block.substring(CAPABILITY_KEYWORD.length()).trim());
			} else if (block.startsWith(QUERY_KEYWORD)) {
				//TODO support comments
				queryInfo.setQueryString(block.substring(QUERY_KEYWORD.length()).trim());
			} else if (block.startsWith(RESULT_KEYWORD)) {
				//TODO support comments
				block = block.substring(RESULT_KEYWORD.length());
				// The first line after _RESULT= is the value and the remaining lines are the
				// result string, so "_RESULT= YES" followed by "42000" maps 42000 to YES. At least
				// one following line is required, or indexOf returns -1 and substring throws.
				int firstLineEnd = block.indexOf(System.getProperty("line.separator"));
				String value = block.substring(0, firstLineEnd).trim();
				String result = block.substring(firstLineEnd).trim();
				queryInfo.setValueForResult(result, value);
			} else if (block.startsWith(DEFAULT_VALUE_KEYWORD)) {
				//TODO support comments
				queryInfo.setDefaultValue(block.substring(DEFAULT_VALUE_KEYWORD.length()).trim());
			} else if (block.startsWith(DEFAULT_EXCEPTION_VALUE_KEYWORD)) {
				//TODO support comments
				queryInfo.setDefaultExceptionValue(block.substring(DEFAULT_EXCEPTION_VALUE_KEYWORD.length()).trim());
			} else if (block.startsWith(REQUIRES_KEYWORD)) {
				//TODO support comments
				queryInfo.setRequirements(block.substring(REQUIRES_KEYWORD.length()).trim());
			} else if (block.startsWith(DS_NAMES_KEYWORD)) {
				//TODO support comments
				Set<String> names = new HashSet<String>();
				boolean includeFlag = this.parseInclusionExclusion(block, names);
				queryInfo.setShouldTestConnections(includeFlag, names);
			} else {
				//non-keyword. Report it
				System.err.println("Unexpected keyword in queries file: " + block);
			}
		}

		//TODO add some error-checking
		return queryInfo;
	}

	@Override
	public void test(Connection dbConn, String name, Map<String, String> supportMap) throws SQLException {
		// An insertion-ordered map keeps each "###" comment entry just before the capability it
		// describes. Queries run in file order and testRequirements reads results, so a query can
		// depend only on capabilities recorded earlier.
		this.results = new LinkedHashMap<String, String>(); 
		Statement statement = dbConn.createStatement();
		if (this.rowLimit >= 0) {
			statement.setMaxRows(this.rowLimit);
		}
		Properties aliasMap = this.getIdentifierMappingForConnection(name);
		if (this.comment != null) {
			this.results.put("###" + this.comment, null);
		}

		for (QueryInfo queryInfo : this.queries) {
			//recreate the statement if a previous query closed it
			try {
				if (statement.isClosed()) {
					statement = dbConn.createStatement();
					if (this.rowLimit >= 0) {
						statement.setMaxRows(this.rowLimit);
					}
				}
			} catch (AbstractMethodError e) {
				//the driver has no implementation of isClosed().
			}

			if (queryInfo.shouldTestConnection(name, supportMap, this.results)) {
				//need to execute query
				ResultSet resultSet = null;
				SQLException excpt = null;
				String queryString = queryInfo.getQueryString(aliasMap);

				try {
					// An SQLException is kept rather than thrown so its SQL state can be mapped to
					// a value.
					resultSet = statement.executeQuery(queryString);
				} catch (SQLException e) {
					excpt = e;
				} catch (Exception e) {
					//a non-SQL exception ends the test for this connection
					System.out.println("Non-SQLException thrown when executing \"" + queryString + "\" for capability \""
							+ queryInfo.getCapabilityName() + "\" for connection named: " + name);
					System.out.println("Ending the query test for this connection.");
					// Returns with the results gathered so far, and later queries are not run for
					// this connection.
					statement.close();
					return;
				}

				// Exactly one of resultSet and excpt is non-null here.
				queryInfo.setValue(resultSet, excpt);

				//record the value
				if (queryInfo.hasComment()) {
					this.results.put("###" + queryInfo.getComment(), null);
				}
				// A repeated capability name overwrites the value but keeps the position of its
				// first entry.
				this.results.put(queryInfo.getCapabilityName(), queryInfo.getValue());

				if (this.debugQueries) {
					this.debugOut.println();
					this.debugOut.println("CONNECTION=" + name);
					this.debugOut.println("CAPABILITY=" + queryInfo.getCapabilityName());
					this.debugOut.println("SUBMITTED_QUERY=" + queryInfo.getPreviousQuery());
					this.debugOut.println("DETERMINED_VALUE=" + queryInfo.getValue());
					this.debugOut.println("RESULT_FROM_QUERY=");
					this.debugOut.println(queryInfo.getResultString());
					this.debugOut.println("EXCEPTION_STRING=");
					this.debugOut.println(queryInfo.getSqlString());
					this.debugOut.flush();
				}
			} else {
				//don't execute query; record why in the debug output
				if (this.debugQueries) {
					this.debugOut.println();
					this.debugOut.println("CONNECTION=" + name);
					this.debugOut.println("CAPABILITY=" + queryInfo.getCapabilityName());
					// Both checks are re-run to report which one failed, and both messages can
					// print.
					if (!queryInfo.testName(name)) {
						this.debugOut.println("Connection name prevented execution of this query.");
					}
					if (!queryInfo.testRequirements(supportMap, this.results)) {
						this.debugOut.println("Capabilities did not satisfy requirements to execute this query.");
					}
					this.debugOut.flush();
				}
			}
		}
		statement.close();
	}
}
