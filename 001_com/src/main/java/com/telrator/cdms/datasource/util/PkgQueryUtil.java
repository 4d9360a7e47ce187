/*
 * Checks and fills in packaged SQL templates whose arguments are written {n}, n being a zero-based
 * index into the inputs. performVariableSubstitution runs the steps in order: validateQuery checks
 * the template against the input count, getFormatedInputValues turns each Value into text using
 * patterns from Capabilities, and formatQuery puts that text in place of each {n}. A pattern
 * written \{...\} passes through formatQuery unchanged, and removeEscapeChar then drops its escape
 * characters so it ends up as literal braces. The delimiter fields are static and not final, so
 * every pass reads their values at call time.
 */
package com.telrator.cdms.datasource.util;

import com.telrator.cdms.datasource.metainfo.Capabilities;
import com.telrator.data.DataType;
import com.telrator.data.Value;
import com.telrator.server.qe.physical.util.sql.SelectableSqlGenerator;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

public class PkgQueryUtil
	{
	/** This is the character that precedes the index for a query argument**/
    public static char OPEN_CHAR='{';
    /** This is the character that follows the index for a query argument**/
    public static char CLOSING_CHAR='}';
    /** Escape openChar at the beginning of query */
    public static char OPEN_ESCAPE_CHAR = '\\';
    /** Escape closing_char at the end of query */
    public static char CLOSING_ESCAPE_CHAR = '\\';

    /**
     * Runs the two checks in order, and either one throws IllegalArgumentException with the whole
     * query in its message. With inputNum 2, "a={0} b={1}" passes, "a={0}" fails the first check
     * and "{0}{1}{2}" fails the second.
     */
    public static void validateQuery(String query, int inputNum)
    throws IllegalArgumentException
        {
        validateContinuous(query, inputNum);
        checkBadArgumentIndex(query, inputNum);
        }

    private static void validateContinuous(String query, int inputNum)
        {
        // for each input, make sure there is a pattern in the query
        for (int ndx=0; ndx<inputNum; ndx++)
            {
            // The search is for the exact text, so "{ 0}" with a space does not count, while
            // "\{0}" does because it contains "{0}".
            if (! doesArgumentExist(query, ndx))
                {
                String errMsg = "Packaged query does not define "+OPEN_CHAR+ndx+CLOSING_CHAR+" as one " +
                        "of the "+inputNum+" inputs:\n"+query;
                throw new IllegalArgumentException(errMsg);
                }
            }
        }
    
    private static boolean doesArgumentExist(String query, int argNdx)
        {
        return (query.indexOf(""+OPEN_CHAR+argNdx+CLOSING_CHAR) >= 0);
        }


    private static void checkBadArgumentIndex(String query, int inputNum)
        {
        // for each pattern in the query, make sure its index refers to an input
        int len = query.length();
        // The inner loop advances the same ndx, so after a pattern the outer scan resumes past its
        // closing brace, or at the character before the next '{' when the pattern was abandoned.
        for (int ndx=0; ndx<len; ndx++)
            {
            char val = query.charAt(ndx);
            if (val == OPEN_CHAR)
                {
                StringBuffer buf = new StringBuffer();
                boolean reset = false;
                boolean noClosing = true;
                not_closing: while(ndx<len-1)
                    {
                    ndx++;
                    val = query.charAt(ndx);
                    if(val ==CLOSING_CHAR)
                        {
                        noClosing = false;
                        break not_closing;
                        }
                    // valid argument but with no closing char
                    if(ndx<len-1 && query.charAt(ndx+1) == OPEN_CHAR)
                    {
                        // A '{' right after this character means the current pattern never closed.
                        // It is dropped unchecked and the outer loop picks up the new '{', so for
                        // "{0{1}" only {1} is checked.
                        reset = true;
                        break not_closing;
                    }
                    buf.append(val);
                    }
                if (! reset && ! noClosing)
                    {
                    // validate pattern is a number
                    try
                        {
                        // Text that is not an integer throws NumberFormatException and is skipped.
                        // This covers {name} and the escaped form \{5\}, whose buffer is "5\".
                        // Only plain numeric patterns therefore have to fall within 0 to
                        // inputNum-1.
                        int argNdx = Integer.parseInt(buf.toString());
                        // argument index is negative or greater than number of inputs
                        if (argNdx<0 || argNdx>=inputNum)
                            {
                            String errMsg = "Packaged query has pattern "+OPEN_CHAR+argNdx+CLOSING_CHAR
                            +" that is not defined as an input or does not correctly escape:\n"+query;
                            throw new IllegalArgumentException(errMsg);
                            }
                        }
                    catch(NumberFormatException ignore){}
                    }
                }
            }
        }

    public static String formatQuery(String query, String[] inputs)
        {
        // With no inputs nothing is substituted, but escaped patterns still lose their escape
        // characters.
        if(inputs.length==0) return removeEscapeChar(query);
        
        StringBuffer result = new StringBuffer();
        int len = query.length();
        for (int ndx=0; ndx<len; ndx++)
            {
            char val = query.charAt(ndx);
            // An escaped pattern is copied verbatim, escape characters included, up to and
            // including the closing \}, and removeEscapeChar handles it later. For "\{0\}" the
            // text here is still "\{0\}".
            if( val == OPEN_ESCAPE_CHAR && ndx < len -1 && query.charAt(ndx+1) == OPEN_CHAR ) 
                {
                result.append(val);
                ndx++;
                result.append(query.charAt(ndx));
                while(ndx<len-1)
                    {
                    /** start another argument **/
                    if(val == OPEN_ESCAPE_CHAR && ndx < len -1 && query.charAt(ndx+1) == OPEN_CHAR )
                        {
                        break;
                        }
                    else
                    {
                        ndx++;
                        val = query.charAt(ndx);
                        /** reach the end escape char **/
                        if (val == CLOSING_ESCAPE_CHAR && ndx < len -1 && query.charAt(ndx+1) == CLOSING_CHAR )
                            {
                            result.append(val);
                            ndx++;
                            result.append(query.charAt(ndx));
                            break;
                            }
                        else
                            result.append(val);
                    }
                }
            }
            else 
            if (val == OPEN_CHAR)
                {
                StringBuffer buf = new StringBuffer();
                boolean reset = false;
                boolean noClosing = true;
                // This is the same scan as in checkBadArgumentIndex. buf gathers characters up to
                // '}', and the loop stops early if another '{' follows or the query ends.
                not_closing: while(ndx<len-1)
                    {
                    ndx++;
                    val = query.charAt(ndx);
                    if(val==CLOSING_CHAR)
                        {
                        noClosing = false;
                        break not_closing;
                        }
                    // valid argument but with no closing char
                    if(ndx<len-1 && query.charAt(ndx+1) == OPEN_CHAR)
                    {
                        reset = true;
                        break not_closing;
                    }
                    buf.append(val);
                    }
                if (! reset && ! noClosing)
                    {
                    try
                        {
                        int argNdx = Integer.parseInt(buf.toString());
                        // An in-range index is replaced by its formatted input. An index outside
                        // 0..inputs.length-1 writes nothing, so the pattern simply vanishes;
                        // performVariableSubstitution runs validateQuery first.
                        if (argNdx>=0 && argNdx<inputs.length)
                            result.append(inputs[argNdx]);

                        }
                    catch(NumberFormatException ignore)
                        {
                        result.append(OPEN_CHAR).append(buf).append(CLOSING_CHAR);
                        }
                    }
                else
                    {
                    // An unclosed pattern is written back without '}'. On reset, val is the
                    // character just before the next '{' and was never added to buf, so "{x{0}"
                    // with the single input "7" yields "{x7".
                    result.append(OPEN_CHAR).append(buf);
                    if (reset)
                        result.append(val);
                    }
                }
            else
                {
                result.append(val);
                }
            }
        // Escape characters are stripped only after substitution, so input values containing \{
        // are processed by removeEscapeChar as well.
        return removeEscapeChar(result.toString());
        }

    private static String removeEscapeChar(String query)
        {
        StringBuffer result = new StringBuffer();
        int len = query.length();
        for (int ndx=0; ndx<len; ndx++)
            {
            char val = query.charAt(ndx);
            // The escape characters are dropped when the content is an integer, so "\{0\}" becomes
            // "{0}". Other content keeps them, so "\{ab\}" stays "\{ab\}".
            if( val == OPEN_ESCAPE_CHAR && ndx < len - 1 && query.charAt(ndx+1) == OPEN_CHAR ) 
                {
                // followed by another escaped open char: copy this one unchanged
                if(ndx<len-4&&query.charAt(ndx+2) == OPEN_ESCAPE_CHAR && query.charAt(ndx+3) == OPEN_CHAR )
                    {
                    result.append(val);
                    ndx++;
                    result.append(query.charAt(ndx));
                    continue;
                    }

                /** If no closing escape char is found,
                 * like '\{1}', then put the '\{' back in front of the text
                 */
                StringBuffer buf = new StringBuffer();
                boolean reset = false;
                boolean noClosing = true;
                ndx++;
                val = query.charAt(ndx);
                // buf collects characters until \} closes the pattern. Meeting another \{ first
                // sets reset, and reaching the end leaves noClosing true.
                not_closing: while(ndx<len-1)
                    {
                    ndx++;
                    val = query.charAt(ndx);
                    // reach the start of an argument without finding the end
                    if(val == OPEN_ESCAPE_CHAR && ndx<len-1&&query.charAt(ndx+1) == OPEN_CHAR )
                        {
                        // reset
                        reset = true;
                        break not_closing;
                        }
                    else if(ndx<len-2&&query.charAt(ndx+1) ==OPEN_ESCAPE_CHAR && query.charAt(ndx+2)== OPEN_CHAR )
                        {
                        reset = true;
                        buf.append(val);
                        break not_closing;
                        }
                    buf.append(val);
                    if(ndx<len-2&&query.charAt(ndx+1) == CLOSING_ESCAPE_CHAR && query.charAt(ndx+2) ==CLOSING_CHAR)
                        {
                        noClosing = false;
                        ndx++;val=query.charAt(ndx);
                        ndx++;val=query.charAt(ndx);
                        break not_closing;
                        }
                    }
                
                if (! reset && ! noClosing)
                    {
                    try
                        {
                        System.out.println(buf);
                        Integer.parseInt(buf.toString());
                        result.append(OPEN_CHAR).append(buf).append(CLOSING_CHAR);

                        }
                    catch(NumberFormatException ignore)
                        {
                        // Content that is an integer followed by one trailing escape character is
                        // written between plain braces, keeping that character inside. Any other
                        // content gets \{ and \} back.
                        boolean shouldEscape = false;
                        if (buf.charAt(buf.length()-1)==CLOSING_ESCAPE_CHAR)
                            {
                            try{
                                Integer.parseInt(buf.substring(0, buf.length()-1));
                                shouldEscape = true;

                                }catch(NumberFormatException ignored){}
                            }
                        if (!shouldEscape)
                            result.append(OPEN_ESCAPE_CHAR);
                        
                        result.append(OPEN_CHAR);
                        result.append(buf);
                        if (!shouldEscape)
                            result.append(CLOSING_ESCAPE_CHAR);
                        result.append(CLOSING_CHAR);
                        }
                    continue;
                    }
                // An unclosed or reset pattern gets \{ and the collected text written back, with
                // nothing closing it.
                result.append(OPEN_ESCAPE_CHAR).append(OPEN_CHAR).append(buf);                
                }
            else
                {
                result.append(val);
                }
            }
        return result.toString();
        }

    /**
     * validateQuery throws IllegalArgumentException before any formatting is done if the template
     * does not fit the number of inputs.
     */
    public static String performVariableSubstitution(Value[] inValues, String externalSql, Capabilities metaInfo)
        {
        PkgQueryUtil.validateQuery(externalSql, inValues.length);
        String[] vals = getFormatedInputValues(inValues, metaInfo);
        return PkgQueryUtil.formatQuery(externalSql, vals);
        }

    /**
     * Any input whose base type lies outside 261 to 268 is rejected, with a message naming its
     * position and type name.
     */
    public static void validateExternalSqlInput(Value[] inValues)
        {
        for (int ndx=0; ndx<inValues.length; ndx++)
            {
            DataType dt = inValues[ndx].getDataType();
            switch (dt.getBaseType())
                {
                case 261:
                case 262:
                case 263:
                case 264:
                case 265:
                case 266:
                case 267:
                case 268:
                    break;

                default:
                    String errMsg = ndx+" input has unsupported data type '"+dt.getName()
                    +"' for package query";
                throw new IllegalArgumentException(errMsg);
                }
            }
        }

    /**
     * Perform expression formatting to be put into a string.
     * @param inValues
     * @param metaInfo
     * @return
     */
    private static String[] getFormatedInputValues(Value[] inValues, Capabilities metaInfo)
        {
        String[] ins = new String[inValues.length];
        DateFormat fmt = null;
        for (int ndx=0; ndx<inValues.length; ndx++)
            {
            if(inValues[ndx].isNull())
            {
             ins[ndx] = "null";
            }
            else
            {
            int baseType = inValues[ndx].getDataType().getBaseType();
            switch(baseType)
            	{
            	case 261:
            		{
                    // A new SimpleDateFormat is built for each value from the expr.date pattern.
                    // Type 268 uses expr.time the same way, and 262 goes through
                    // SelectableSqlGenerator with expr.datetime.
                    fmt = new SimpleDateFormat(metaInfo.getString("expr.date"));
                    ins[ndx] = fmt.format(inValues[ndx].getDate());
                    }
                    break;
            	case 268:
            		{
                    fmt = new SimpleDateFormat(metaInfo.getString("expr.time"));
                    ins[ndx] = fmt.format(inValues[ndx].getDate());
                    }
                    break;
            	case 262:
            		{
                    String sFmt = metaInfo.getString("expr.datetime");
                    ins[ndx] = SelectableSqlGenerator.formatTimestamp(sFmt, inValues[ndx]);
            		}
            		break;
            	// Quotes are doubled but none are added around the value, so O'Neil becomes
            	// O''Neil and the template must supply the enclosing quotes, as in '{0}'.
            	case 267:
            	    // ensure that quotes inside the string get doubled up.
                    ins[ndx] = inValues[ndx].toString().replaceAll("'", "''");
            	    break;
            	default:
            		ins[ndx] = (inValues[ndx]).toString();
                	break;
            	}
            }
            }
        return ins;
        }

	} // class PkgQueryUtil
