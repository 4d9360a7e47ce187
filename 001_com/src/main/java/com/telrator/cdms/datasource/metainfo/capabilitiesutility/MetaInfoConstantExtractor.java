package com.telrator.cdms.datasource.metainfo.capabilitiesutility;

import com.telrator.cdms.datasource.metainfo.MetaInfoConstants;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class MetaInfoConstantExtractor {

	/**
	 * String.matches needs the whole string to match. This pattern only catches strings that end
	 * or begin with a dot.
	 */
	public static String regExForTemplateFilter = "(\\S+\\.)|(\\.\\S+)";
	public static String regExForPrimitive = "@\\w+";
	public static String regExForSQLClauses = "sql\\.\\w+\\.clause";
	public static String regExForCatagory = "~\\w+";
	/**
	 * Any plain word such as "abc", "_abc" or "&abc" matches here.
	 */
	public static String regExForOther = "(_\\w+)|(&\\w+)|(\\w+)";


	/**
	 * List out all the Strings that represent all the constants for the metainfo capabilities
	 * 
	 * @return A list of all the constants
	 */
	public static List<String> extractAll() {
		List<String> toReturn = new ArrayList<String>();
		Class<MetaInfoConstants> metainfoclass = MetaInfoConstants.class;
		Field[] fields = metainfoclass.getFields();
		for (Field field : fields) {
			String name = "";
			try {
				// Reads each public field statically. If the read throws, the empty name is still
				// added, so the list has one entry per field.
				name = field.get(null).toString();
			} catch (IllegalArgumentException e) {
				// do nothing
			} catch (IllegalAccessException e) {
				// do nothing
			}
			toReturn.add(name);
		}
		return toReturn;
	}


	/**
	 * 
	 * @param regEx
	 *            is a String regex
	 * @param toFilter
	 *            is a List of String
	 * @return A List of String with all the elements that matched the input String regex
	 */
	public static List<String> filter(String regEx, List<String> toFilter) {
		List<String> toReturn = new ArrayList<String>();
		for (String str : toFilter)
			if (str.matches(regEx))
				toReturn.add(str);
		return toReturn;
	}


	/**
	 * Retrieve all of the common constants, including the meshing combinations of strings
	 * 
	 * @return List of common capabilities strings and their combinations
	 */
	public static List<String> getCommonConstants() {
		List<String> allConstants = extractAll();
		List<String> compositePrimitives = new ArrayList<String>();
		for (String str : filter(regExForPrimitive, allConstants))
			compositePrimitives.add(str.substring(1));
		List<String> sqlClauses = filter(regExForSQLClauses, allConstants);
		List<String> templates = filter(regExForTemplateFilter, allConstants);
		List<String> catagories = filter(regExForCatagory, allConstants);
		List<String> other = filter(regExForOther, allConstants);
		// The primitive filter is run again here, because compositePrimitives holds the stripped
		// strings, which would not match the list.
		allConstants.removeAll(filter(regExForPrimitive, allConstants));
		allConstants.removeAll(sqlClauses);
		allConstants.removeAll(templates);
		allConstants.removeAll(catagories);
		// What survives matches none of the five patterns, for example dotted names like "a.b".
		allConstants.removeAll(other);
		// add native datatypes
		List<String> sqlsuffixes = new ArrayList<String>(2);
		sqlsuffixes.add(".native.datatypes");
		sqlsuffixes.add(".derived.datatypes");
		// Each SQL clause is removed above and then added back in two suffixed forms, such as
		// "sql.select.clause.native.datatypes".
		allConstants.addAll(meshGridStrings(sqlClauses, sqlsuffixes));
		// add in composite
		List<String> compositeDtprefix = new ArrayList<String>(1);
		compositeDtprefix.add("composite.datatype.");
		List<String> compositeDTs = meshGridStrings(compositeDtprefix, compositePrimitives);
		allConstants.addAll(compositeDTs);
		// add in promotions
		List<String> compositeDtpromoteSuffix = new ArrayList<String>(1);
		compositeDtpromoteSuffix.add("_promote");
		// Example: "composite.datatype.integer" becomes "composite.datatype.integer_promote".
		List<String> promotedCompositeDts = meshGridStrings(compositeDTs, compositeDtpromoteSuffix);
		allConstants.addAll(promotedCompositeDts);
		return allConstants;
	}


	/**
	 * 
	 * @param prefix
	 *            is a set of prefix Strings
	 * @param suffixes
	 *            is a set of suffix Strings to be 'matched up' with the set of prefixes
	 * @return A set of Strings in which every String is a concatenation of a String from the given set of prefixes and
	 *         a String from the given set of suffixes
	 */
	public static List<String> meshGridStrings(List<String> prefix, List<String> suffixes) {
		// Gives every prefix/suffix pair in prefix-major order. If either list is empty, the
		// result is empty.
		List<String> toReturn = new ArrayList<String>(prefix.size() * suffixes.size());
		for (String pre : prefix)
			for (String suffix : suffixes)
				toReturn.add(pre + suffix);
		return toReturn;
	}

}
