/*
 * Gives each JDBC data type its category path, ordered from the root category down to the most
 * specific name, using a fixed tree of category nodes. The static initializer builds the tree and
 * the map from type names to leaf nodes, so the map is filled before getDataTypeCatagories can be
 * called. That method finds the leaf for the key or the type's base name, collects any extra
 * source-specific names, then walks parent links up to the root. It reverses the collected names
 * into the result, and it throws IllegalArgumentException for a type it cannot place.
 */
package com.telrator.cdms.datasource.metainfo;

import com.telrator.cdms.datasource.DataSourceCodes;
import com.telrator.common.logging.Logger;
import com.telrator.data.DataType;
import com.telrator.data.types.DataTypeTracker;
import com.telrator.data.types.JdbcDataTypes;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DataTypeUtil implements DataSourceCodes, MetaInfoConstants {

	private static Logger logger = Logger.getLogger("com.telrator.cdms.datasource.metainfo.DataTypeUtil");

	/**
	 * Keys are the names of JdbcDataTypes constants, and values are the leaf TreeNode for that
	 * type; grouping nodes are reachable only through parent links.
	 */
	private static Map      dtCatagories;
	private static String   lock  = "";
	/**
	 * Set to true as the last step of initDataTypeCatagoriesMap, after the map is complete.
	 */
	private static volatile boolean inited = false;

	/**
	 * Runs once, when the class is loaded, so every static method sees the filled map.
	 */
	static
	{
		initDataTypeCatagoriesMap();
	}

	/**
	 * The key is tried first and the cached base name second. When addSourceType or the subtype
	 * branch applies, extra names go at the end of the result, after the leaf category.
	 */
	public static String[] getDataTypeCatagories( DataType dt, Map capabilities, boolean addSourceType, String dataTypeKey, boolean mapExtName )
	{
		String[] result = null;
		String    name  = dataTypeKey;
		List    pathNames = new ArrayList();
		TreeNode name_node  = (TreeNode)dtCatagories.get(name);

		if (name_node == null)
		{
		    // fall back to the base name of the data type
		    name = JdbcDataTypes.getCachedJdbcDataTypeBaseName(dt);
		    // The name is reassigned here, so the exception message reports the base name that was
		    // actually tried.
		    name_node  = (TreeNode)dtCatagories.get(name);
		}

		if( name_node != null)
		{
		    // For subtype 15 with a non-null name, the type's own name (lowercased, spaces to
		    // underscores) always ends up in the path. For base type 267 with an extended name,
		    // the extended-name entries are collected before it, so after reversal they come last.
		    if ( (dt.getName() != null) && (dt.getSubType() == 15 ) )
		    {
		        String extName = dt.getExtendedName();

		        if ( (dt.getBaseType() == 267) && (extName != null) )
		        {
		            // Example: the extended name "My Type(28)" adds "my_type(28)" only when
		            // mapExtName is true, and always adds "my_type(&l)".
		            if ( mapExtName )
		            {
		                pathNames.add(extName.toLowerCase().replaceAll(" ", "_"));
		            }

		            // Remove digits appearing after opening bracket character
		            // (for example: name(28) -> name(&l) )

		            String extPat = extName.toLowerCase().replaceAll(" ", "_").replaceAll("\\([0-9]+\\)", "(&l)");
		            pathNames.add(extPat);
		        }

		        pathNames.add(dt.getName().toLowerCase().replace(' ','_'));
		    } else if ( addSourceType && DataTypeTracker.getDataType(dt.getId()) == null)
		    { // add dt name
		        String catName = dt.getName();
		        if( catName == null)
		        {
		            catName = name;
		        }
		        pathNames.add(catName.toLowerCase().replace(' ','_'));
		    }

		    // pathNames now holds the extra names first, followed by the leaf and each ancestor up
		    // to the root, whose parent is null.
		    TreeNode node = name_node;

		    while( node != null )
		    {
		        pathNames.add(node.getName());
		        node = node.getParent();
		    }

		    // Copies pathNames in reverse order. For INTEGER with no extra names, [@integer,
		    // ~whole_number, ~number, ~any] becomes [~any, ~number, ~whole_number, @integer].
		    result = new String[pathNames.size()];
		    for (int ndx = 0; ndx < result.length; ndx++)
		    {
		        result[ndx] = (String)pathNames.get(result.length - ndx - 1);
		    } // for ndx

		}
        else
		{
		    // Reached when neither the key nor the base name is a registered type.
		    throw new IllegalArgumentException("DataType key : " + dataTypeKey +
		                    " / getCachedJdbcDataTypeBaseName : " + name +
		                    " / Data type: " + dt + "' is not supported");
		}

		return result;
	}

	/**
	 * Names starting with "~" are grouping categories and names starting with "@" are concrete
	 * types. Only parent links are set here, so children stays null on every node.
	 */
	private static void initDataTypeCatagoriesMap()
	{
		TreeNode any             = new TreeNode("~any",      null);
		TreeNode number          = new TreeNode("~number",   any);
		TreeNode string          = new TreeNode("~string",   any);
		TreeNode binary          = new TreeNode("~binary",   any);

		TreeNode date            = new TreeNode("~date",     any);
		TreeNode lob             = new TreeNode("~lob",      any);
		TreeNode booleanDt       = new TreeNode("@boolean",  any);
		TreeNode xmlDt           = new TreeNode("@xml",      any);
		TreeNode nullDt          = new TreeNode("@null",     any);

		TreeNode intervalDay     = new TreeNode("~interval_day",   any);
		TreeNode intervalYear    = new TreeNode("~interval_year",  any);

		TreeNode wholeNumber     = new TreeNode("~whole_number",    number);
		TreeNode floatingPoint   = new TreeNode("~floating_point",  number);

		TreeNode charDt          = new TreeNode("@char",            string);
		TreeNode varcharDt       = new TreeNode("@varchar",         string);
		TreeNode longVarcharDt   = new TreeNode("@longvarchar",     string);

		TreeNode binaryDt        = new TreeNode("@binary",          binary);
		TreeNode varBinaryDt     = new TreeNode("@varbinary",       binary);

		TreeNode dateDt          = new TreeNode("@date",            date);
		TreeNode timeDt          = new TreeNode("@time",            date);
		TreeNode timestampDt     = new TreeNode("@timestamp",       date);

		TreeNode clobDt          = new TreeNode("@clob",             lob);
		TreeNode blobDt          = new TreeNode("@blob",             lob);

		TreeNode intervalDayDt         = new TreeNode("@interval_day",             intervalDay);
		TreeNode intervalHourDt        = new TreeNode("@interval_hour",            intervalDay);
		TreeNode intervalMinuteDt      = new TreeNode("@interval_minute",          intervalDay);
		TreeNode intervalSecondDt      = new TreeNode("@interval_second",          intervalDay);

		TreeNode intervalDayHourDt     = new TreeNode("@interval_day_to_hour",     intervalDay);
		TreeNode intervalDayMinuteDt   = new TreeNode("@interval_day_to_minute",   intervalDay);
		TreeNode intervalDaySecondDt   = new TreeNode("@interval_day_to_second",   intervalDay);
		TreeNode intervalHourMinuteDt  = new TreeNode("@interval_hour_to_minute",  intervalDay);
		TreeNode intervalHourSecondDt  = new TreeNode("@interval_hour_to_second",  intervalDay);
		TreeNode intervalMinuteSecondDt = new TreeNode("@interval_minute_to_second",  intervalDay);

		TreeNode intervalYearDt      = new TreeNode("@interval_year",          intervalYear);
		TreeNode intervalYearMonthDt = new TreeNode("@interval_year_to_month", intervalYear);
		TreeNode intervalMonthDt     = new TreeNode("@interval_month",         intervalYear);


		TreeNode bitDt       = new TreeNode("@bit",       wholeNumber);
		TreeNode integerDt   = new TreeNode("@integer",   wholeNumber);
		TreeNode smallIntDt  = new TreeNode("@smallint",  wholeNumber);
		TreeNode tinyIntDt   = new TreeNode("@tinyint",   wholeNumber);
		TreeNode bigIntDt    = new TreeNode("@bigint",    wholeNumber);


		TreeNode floatDt     = new TreeNode("@float",   floatingPoint);
		TreeNode realDt      = new TreeNode("@real",    floatingPoint);
		TreeNode doubleDt    = new TreeNode("@double",  floatingPoint);
		TreeNode decimalDt   = new TreeNode("@decimal", floatingPoint);
		TreeNode numericDt   = new TreeNode("@numeric", floatingPoint);

		// Only "@" leaf nodes are registered, so a lookup never returns a "~" grouping node
		// directly.
		dtCatagories = new HashMap();

		dtCatagories.put(JdbcDataTypes.INTEGER.getName(),   integerDt);
		dtCatagories.put(JdbcDataTypes.SMALLINT.getName(),  smallIntDt);
		dtCatagories.put(JdbcDataTypes.TINYINT.getName(),   tinyIntDt);
		dtCatagories.put(JdbcDataTypes.BIGINT.getName(),    bigIntDt);
		dtCatagories.put(JdbcDataTypes.BIT.getName(),       bitDt);

		dtCatagories.put(JdbcDataTypes.FLOAT.getName(),     floatDt);
		dtCatagories.put(JdbcDataTypes.REAL.getName(),      realDt);
		dtCatagories.put(JdbcDataTypes.DOUBLE.getName(),    doubleDt);
		dtCatagories.put(JdbcDataTypes.DECIMAL.getName(),   decimalDt);
		dtCatagories.put(JdbcDataTypes.NUMERIC.getName(),   numericDt);

		dtCatagories.put(JdbcDataTypes.CHAR.getName(),        charDt);
		dtCatagories.put(JdbcDataTypes.VARCHAR.getName(),     varcharDt);
		dtCatagories.put(JdbcDataTypes.LONGVARCHAR.getName(), longVarcharDt);
		dtCatagories.put(JdbcDataTypes.CLOB.getName(),        clobDt);

		dtCatagories.put(JdbcDataTypes.BINARY.getName(),        binaryDt);
		dtCatagories.put(JdbcDataTypes.VARBINARY.getName(),     varBinaryDt);
		dtCatagories.put(JdbcDataTypes.BLOB.getName(),          blobDt);

		dtCatagories.put(JdbcDataTypes.DATE.getName(),         dateDt);
		dtCatagories.put(JdbcDataTypes.TIME.getName(),         timeDt);
		dtCatagories.put(JdbcDataTypes.TIMESTAMP.getName(),    timestampDt);

		dtCatagories.put(JdbcDataTypes.BOOLEAN.getName(),      booleanDt);
		dtCatagories.put(JdbcDataTypes.XML.getName(),          xmlDt);
		dtCatagories.put(JdbcDataTypes.NULL.getName(),         nullDt);


		dtCatagories.put(JdbcDataTypes.INTERVAL_DAY.getName(),              intervalDayDt);
		dtCatagories.put(JdbcDataTypes.INTERVAL_HOUR.getName(),             intervalHourDt);
		dtCatagories.put(JdbcDataTypes.INTERVAL_MINUTE.getName(),           intervalMinuteDt);
		dtCatagories.put(JdbcDataTypes.INTERVAL_SECOND.getName(),           intervalSecondDt);
		dtCatagories.put(JdbcDataTypes.INTERVAL_DAY_TO_HOUR.getName(),      intervalDayHourDt);
		dtCatagories.put(JdbcDataTypes.INTERVAL_DAY_TO_MINUTE.getName(),    intervalDayMinuteDt);
		dtCatagories.put(JdbcDataTypes.INTERVAL_DAY_TO_SECOND.getName(),    intervalDaySecondDt);
		dtCatagories.put(JdbcDataTypes.INTERVAL_HOUR_TO_MINUTE.getName(),   intervalHourMinuteDt);
		dtCatagories.put(JdbcDataTypes.INTERVAL_HOUR_TO_SECOND.getName(),   intervalHourSecondDt);
		dtCatagories.put(JdbcDataTypes.INTERVAL_MINUTE_TO_SECOND.getName(), intervalMinuteSecondDt);
		dtCatagories.put(JdbcDataTypes.INTERVAL_YEAR.getName(),             intervalYearDt);
		dtCatagories.put(JdbcDataTypes.INTERVAL_YEAR_TO_MONTH.getName(),    intervalYearMonthDt);
		dtCatagories.put(JdbcDataTypes.INTERVAL_MONTH.getName(),            intervalMonthDt);

		// Assigned after every put, so a true value means the map is fully populated.
		inited = true;

	}

	/**
	 * One category in the tree; the root "~any" has a null parent.
	 */
	static class TreeNode
	{
		String name;
		TreeNode parent;
		TreeNode[] children;

		TreeNode(String nm, TreeNode pr)
		{
		    name   = nm;
		    parent = pr;
		}
		void setChildren(TreeNode[] data)
		{
		    children   = data;
		}

		String getName()
		{
		    return name;
		}

		TreeNode getParent()
		{
		    return parent;
		}
		TreeNode[] getChildren()
		{
		    return children;
		}

	}
}
