/*
 * Fills {n} placeholders in a multi-statement query template with formatted input values and
 * splits the result into statements. formatQuery scans once: the first line is held back as a
 * header, and {n} or {n:string-sql-literal} is replaced through formatValue. A malformed
 * placeholder makes error throw IafException with the line and column of its '{'. The header's
 * URL-decoded multipartseparator attribute is the regular expression used for the final split.
 */
package com.telrator.cdms.datasource.util;

import com.telrator.cdms.datasource.IafException;
import com.telrator.cdms.datasource.metainfo.Capabilities;
import com.telrator.common.logging.Logger;
import com.telrator.data.Value;
import com.telrator.server.qe.physical.util.sql.SelectableSqlGenerator;

import java.net.URLDecoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;

public class PkgQueryUtil2 {
	
	private static Logger logger = Logger.getLogger(PkgQueryUtil2.class.getName());
	
	public static String[] formatQuery(String query, Value[] inValues, Capabilities metaInfo) throws IafException {
		StringBuilder buf = new StringBuilder();
		StringBuilder varBuf = new StringBuilder();
		boolean varMode = false;
		boolean escMode = false;
		// The first line is never copied to the output and is kept only for its attributes. With
		// no newline at all, versionModeLine stays null and the header parsing below ends in
		// IafException.
		boolean skipVersionMode = true;
		int varLinePos = -1, varCharPos = -1;
		int linePos = 1, charPos = 0;
		String versionModeLine = null;
		// The default \z matches only at the end of input, so without a separator the whole text
		// comes back as one statement.
		String separatorPattern = "\\z";

		for (int i = 0; i < query.length(); i++) {
			char c = query.charAt(i); charPos++;
			if (skipVersionMode) {
				if (c == '\n') {
					//-- save versionModeLine
					versionModeLine = query.substring(0, charPos-1);
					//--
					linePos++; charPos = 0;
					skipVersionMode = false;
				}
			} else if (varMode) {
				if (c == '}') {
					varMode = false;
					String var = varBuf.toString(); varBuf.setLength(0);
					String[] ss = var.split(":");
					boolean literal = false;
					if (ss.length == 2) {
						if ("string-sql-literal".equals(ss[1])) literal = true;
						else error(var, varLinePos, varCharPos);
					} else if (ss.length > 2) {
						error(var, varLinePos, varCharPos);
					}
					int num = -1;
					try {
						num = Integer.parseInt(ss[0]);
					} catch (NumberFormatException e) {
						error(var, varLinePos, varCharPos);
					}
					if (num < 0 || num >= inValues.length)
						error(var, varLinePos, varCharPos);
					buf.append(formatValue(inValues[num], metaInfo, literal));
				} else {
					varBuf.append(c);
				}
			} else if (escMode) {
				// A backslash before '{' yields a literal brace that starts no placeholder. Before
				// any other character the backslash is kept, so \} stays \}.
				if (c != '{') buf.append('\\');
				buf.append(c);
				escMode = false;
			} else {
				switch (c) {
				case '\\': escMode = true; break;
				case '{':
					varMode = true;
					varLinePos = linePos; varCharPos = charPos;
					break;
				case '\n': linePos++; charPos = 0; buf.append(c); break;
				default: buf.append(c);
				}
			}
		}
		
		// Read the multipartseparator attribute from the first line
		try {
			// Attributes follow the first '>' as key=value pairs joined by '&', so ">
			// multipartseparator=GO" splits on GO.
			versionModeLine = versionModeLine.substring(versionModeLine.indexOf('>')+1).trim();
			String[] attrs = versionModeLine.split("&");
			for (String attr : attrs) {
				String[] kv = attr.split("=");
				if (kv[0].equals("multipartseparator")) {
					separatorPattern = URLDecoder.decode(kv[1]);
				}
			}
		} catch (Exception e) {
			throw new IafException(new Exception("Exception breaking multipart statement into parts: "+versionModeLine, e));
		}
		
		/*
		 * trim all trailing whitespace
		 */
		int j;
		for (j = buf.length(); 0 < j;) {
			if (!Character.isWhitespace(buf.charAt(j-1))) break;
			j--;
		}
		if (j != buf.length()) buf.setLength(j);
		/*
		 * split to statements
		 */
		return buf.toString().split(separatorPattern);
	}
	static void error(String var, int linePos, int charPos) throws IafException {
		throw new IafException(2960002, new Object[] {"{"+var+"}", Integer.valueOf(linePos), Integer.valueOf(charPos)});
	}
	static String formatValue(Value inValue, Capabilities metaInfo, boolean literal)
	throws IafException
	{
		DateFormat fmt = null;
        if(inValue.isNull())
        {
        	// Null values give NULL regardless of type.
        	return "NULL";
        }
        int baseType = inValue.getDataType().getBaseType();
        switch(baseType) {
        case 261:
            fmt = new SimpleDateFormat(metaInfo.getString("expr.date"));
        	return fmt.format(inValue.getDate());
        case 268:
            fmt = new SimpleDateFormat(metaInfo.getString("expr.time"));
            return fmt.format(inValue.getDate());
        case 262:
            return SelectableSqlGenerator.formatTimestamp(metaInfo.getString("expr.datetime"), inValue);
        case 267:
        	// Only the literal form quotes the value and doubles inner quotes, turning O'Neil into
        	// 'O''Neil'. Without it the text goes in unchanged.
        	if (literal) return "'"+(inValue).toString().replaceAll("'", "''")+"'"; 
        	break;
        }
        return (inValue).toString();
	}
}
