/*
 * Implements the built-in procedure at /lib/util/SetEnvironment, which takes a variable name and a
 * value and stores the value on the request's environment. invokeInternal compares the name
 * case-insensitively against a fixed chain of known system variables. For the matching variable it
 * converts and checks the value as needed, calls the matching RequestEnvironment setter and, when
 * tracing is on, adds a trace message. Names outside the chain that start with "System." are
 * rejected, and every other name goes into the environment's user value map.
 * getBuiltInProcedureInfo declares the two inputs that invokeInternal checks for.
 */
package com.telrator.server.api.runtime.util;

import com.telrator.common.api.ApiException;
import com.telrator.data.Value;
import com.telrator.server.api.AbstractBuiltInProcedure;
import com.telrator.server.api.BuiltInProcedureInfo;
import com.telrator.server.request.Request;
import com.telrator.server.request.RequestEnvironment;
import com.telrator.server.request.TransactionContext;

import java.util.Map;

/**
 * Sets an environment variable in the request environment.
 */
public class SetEnvironmentProcedure extends AbstractBuiltInProcedure
{
	/**
	 * The path identifying this procedure, e.g. <code>/lib/util/SetEnvironment</code>.
	 * 
	 * @return String
	 */
	@Override
    public String getPath()
	{
		return "/lib/util/SetEnvironment";
	}
	
	/**
	 * Return static data about the built-in procedure.
	 * 
	 * @return BuiltInProcedureInfo
	 */
	@Override
    public BuiltInProcedureInfo getBuiltInProcedureInfo()
	{
		// Declares two parameters, the name first and the value second. invokeInternal relies on
		// that order, reading the name from args[0] and the value from args[1], and it rejects any
		// call that passes output slots.
		BuiltInProcedureInfo bpInfo = createInfo("SetEnvironment", 3);
		bpInfo.addParameter("variableName", (byte) 1, SystemDefinitions.TYPE_PROPERTY_NAME);
		bpInfo.addParameter("value", (byte) 1, SystemDefinitions.TYPE_PROPERTY_VALUE);
		return bpInfo;
	}

	/**
	 * Invokes this procedure using a specified execution environment, transaction context, argument expressions and
	 * output values.
	 * 
	 * @param request		the request
	 * @param tcontext		the transaction context
	 * @param args			expressions to evaluate
	 * @param outValues		the output values to set
	 * @return int	always 0
	 */
	@Override
    public int invokeInternal(Request request, TransactionContext tcontext, Value[] args, Value[] outValues)
    {
        // Both arguments must carry the same base type code, and no output slots may be given.
        // Otherwise the call fails before any environment value is touched.
        if (args.length != 2 || args[0].getBaseType() != 267 || args[1].getBaseType() != 267 || outValues.length != 0)
            throwBadArgumentTypeException();
        
        // Matching below ignores case, so "num_rows_affected" and "System.Num_Rows_Affected" both
        // reach the first branch.
        String varName = args[0].toString();

        if (    varName.equalsIgnoreCase("System.NUM_ROWS_AFFECTED")
            ||  varName.equalsIgnoreCase("NUM_ROWS_AFFECTED")
           )
        {
            long numRows;
            
            try
            {
                // Parses the text as a decimal long: "42" gives 42, while "4.2", "" or "abc"
                // throws and is reported as an illegal argument that names the value.
                numRows = new Long(args[1].toString()).longValue();
            }
            catch (Exception ex)
            {
                throw new ApiException("IllegalArgument", 9901024, new Object[] {args[1]});
            }
                
            request.getEnvironment().setNumRowsAffected(numRows);
            
            // Every trace message in this method reads the value back through the environment's
            // getter, so it shows what the setter stored rather than the raw argument.
            if (tcontext.isTracingOn())
                tcontext.addTraceMessage(request, "Number of rows affected " + request.getEnvironment().getNumRowsAffected());
        }
        else if (    varName.equalsIgnoreCase("System.CASE_SENSITIVE_IN_COMPARISONS")
                ||  varName.equalsIgnoreCase("CASE_SENSITIVE_IN_COMPARISONS")
                )
        {
            String val;
            
            try
            {
                val = args[1].toString();
                
                // Only "true" or "false", in any case, is accepted; "yes" or "1" is rejected. The
                // setter receives the string itself, not a parsed boolean.
                if (    val == null 
                    || !(   val.equalsIgnoreCase("true")
                        ||  val.equalsIgnoreCase("false")
                        )
                   )
                {
                    throw new ApiException("IllegalArgument", 9901024, new Object[] {args[1]});
                }
            }
            catch (Exception ex)
            {
                throw new ApiException("IllegalArgument", 9901024, new Object[] {args[1]});
            }
                
            request.getEnvironment().setComparisonsCaseSensitive(val);
            
            if (tcontext.isTracingOn())
                tcontext.addTraceMessage(request, "Setting case sensitive to " + request.getEnvironment().getComparisonsCaseSensitive());
        }
        else if (    varName.equalsIgnoreCase("System.IGNORE_TRAILING_SPACES_IN_COMPARISONS")
                ||  varName.equalsIgnoreCase("IGNORE_TRAILING_SPACES_IN_COMPARISONS")
                )
        {
            String val;
            
            try
            {
                // Same check as for case sensitivity: any text other than true or false, ignoring
                // case, is an illegal argument, and the string is stored as given.
                val = args[1].toString();
                
                if (    val == null 
                    || !(   val.equalsIgnoreCase("true")
                        ||  val.equalsIgnoreCase("false")
                        )
                   )
                {
                    throw new ApiException("IllegalArgument", 9901024, new Object[] {args[1]});
                }
            }
            catch (Exception ex)
            {
                throw new ApiException("IllegalArgument", 9901024, new Object[] {args[1]});
            }

            request.getEnvironment().setIgnoreTrailingSpacesInComparisons(val);

            if (tcontext.isTracingOn())
                tcontext.addTraceMessage(request, "Setting ignore trailing spaces to " + request.getEnvironment().getIgnoreTrailingSpacesInComparisons());
        }
        else if (    varName.equalsIgnoreCase("System.PARENT_PREDICATE")
                ||  varName.equalsIgnoreCase("PARENT_PREDICATE")
                )
        {
            // Parent predicate and parent projections are stored as the argument's text, with no
            // check of its content.
            request.getEnvironment().setParentPredicate(args[1].toString());
            
            if (tcontext.isTracingOn())
                tcontext.addTraceMessage(request, "Setting parent predicate to " + request.getEnvironment().getParentPredicate());
        }
        else if (    varName.equalsIgnoreCase("System.PARENT_PROJECTIONS")
                ||  varName.equalsIgnoreCase("PARENT_PROJECTIONS")
                )
        {
            request.getEnvironment().setParentProjections(args[1].toString());
            
            if (tcontext.isTracingOn())
                tcontext.addTraceMessage(request, "Setting parent projections to " + request.getEnvironment().getParentProjections());
        }
        else if (    varName.equalsIgnoreCase("System.CACHED_RESOURCE_PATH")
                )
        {
            // The cache variables from here through the error message match only the "System."
            // form, so a bare "CACHED_RESOURCE_PATH" falls through to the user value map.
            request.getEnvironment().setCachedResourcePath(args[1].toString());
            
            if (tcontext.isTracingOn())
                tcontext.addTraceMessage(request, "Setting cached resource path to " + request.getEnvironment().getCachedResourcePath());
        }
        else if (    varName.equalsIgnoreCase("System.CACHED_RESOURCE_TYPE")
                )
        {
            try
            {
                // Enum valueOf matches a constant name exactly, including case, so a name that
                // differs from a CachedResourceType constant only in case is also rejected.
                request.getEnvironment().setCachedResourceType(RequestEnvironment.CachedResourceType.valueOf(args[1].toString()));
            }
            catch (Exception ex)
            {   // unknown type
                throw new ApiException("IllegalArgument", 9901024, new Object[] {args[1]});
            }
            
            if (tcontext.isTracingOn())
                tcontext.addTraceMessage(request, "Setting cached resource type to " + request.getEnvironment().getCachedResourceType());
        }
        else if (    varName.equalsIgnoreCase("System.CACHED_RESOURCE_PARAM_KEY")
                )
        {
            request.getEnvironment().setCachedResourceParamKey(args[1].toString());

            if (tcontext.isTracingOn())
                tcontext.addTraceMessage(request, "Setting cached resource param key to " + request.getEnvironment().getCachedResourceParamKey());
        }
        else if (    varName.equalsIgnoreCase("System.CACHE_IS_INCREMENTAL")
                )
        {
            // Boolean.valueOf gives true only for "true" in any case. Any other text, such as
            // "yes" or "1", quietly sets false, unlike the comparison flags above, which reject
            // it.
            request.getEnvironment().setCacheIncremental(Boolean.valueOf(args[1].toString()).booleanValue());
            
            if (tcontext.isTracingOn())
                tcontext.addTraceMessage(request, "Setting cache is incremental to " + request.getEnvironment().isCacheIncremental());
        }
        else if (    varName.equalsIgnoreCase("System.CACHED_RESOURCE_INCREMENTAL_MAINTENANCE_LEVEL")
        		)
        {
            // Stored as text, without checking its content.
            request.getEnvironment().setCachedResourceIncrementalMaintenanceLevel(args[1].toString());
        	
            if (tcontext.isTracingOn())
                tcontext.addTraceMessage(request, "Setting cached resource incremental maintenance level to " + request.getEnvironment().getCachedResourceIncrementalMaintenanceLevel());
        }
        else if (    varName.equalsIgnoreCase("System.CACHE_DATASOURCE_PATH")
                )
        {
            request.getEnvironment().setCacheDatasourcePath(args[1].toString());
            
            if (tcontext.isTracingOn())
                tcontext.addTraceMessage(request, "Setting cache datasource path to " + request.getEnvironment().getCacheDatasourcePath());
        }
        else if (    varName.equalsIgnoreCase("System.CACHED_RESOURCE_CACHE_KEY")
                )
        {
            try
            {
                // Integer.valueOf accepts only a decimal int such as "12". "12.0", "" or a number
                // outside int range throws, and this becomes an illegal argument.
                request.getEnvironment().setCachedResourceCacheKey(Integer.valueOf(args[1].toString()));
            }
            catch (Exception ex)
            {   // not an integer
                throw new ApiException("IllegalArgument", 9901024, new Object[] {args[1]});
            }
            
            if (tcontext.isTracingOn())
                tcontext.addTraceMessage(request, "Setting cached resource cache key to " + request.getEnvironment().getCachedResourceCacheKey());
        }
        else if (    varName.equalsIgnoreCase("System.CACHED_RESOURCE_BUCKET_PATH")
                )
        {
            request.getEnvironment().setCachedResourceBucketPath(args[1].toString());
            
            if (tcontext.isTracingOn())
                tcontext.addTraceMessage(request, "Setting cached resource bucket path to " + request.getEnvironment().getCachedResourceBucketPath());
        }
        else if (    varName.equalsIgnoreCase("System.CACHED_RESOURCE_REFRESH_OUTCOME")
                )
        {
            // As with the incremental flag, any text other than "true" in some case becomes false.
            // The Boolean from valueOf is handed straight to the setter.
            request.getEnvironment().setCachedResourceRefreshOutcome(Boolean.valueOf(args[1].toString()));
            
            if (tcontext.isTracingOn())
                tcontext.addTraceMessage(request, "Setting cached resource refresh outcome to " + request.getEnvironment().getCachedResourceRefreshOutcome());
        }
        else if (   varName.equalsIgnoreCase("System.CACHED_RESOURCE_ERROR_MESSAGE")
               )
        {
            request.getEnvironment().setCachedResourceErrorMessage(args[1].toString());
            
            if (tcontext.isTracingOn())
                tcontext.addTraceMessage(request, "Setting cached resource error message to " + request.getEnvironment().getCachedResourceErrorMessage());
        }
        else if (    varName.equalsIgnoreCase("System.TRIGGER_PATH")
                ||  varName.equalsIgnoreCase("TRIGGER_PATH")
                )
        {
            // Each of the four trigger variables also accepts its bare name and is stored
            // unchanged as text.
            request.getEnvironment().setTriggerPath(args[1].toString());
            
            if (tcontext.isTracingOn())
                tcontext.addTraceMessage(request, "Setting trigger path to " + request.getEnvironment().getTriggerPath());
        }
        else if (    varName.equalsIgnoreCase("System.TRIGGER_EVENT_NAME")
                ||  varName.equalsIgnoreCase("TRIGGER_EVENT_NAME")
                )
        {
            request.getEnvironment().setTriggerName(args[1].toString());
            
            if (tcontext.isTracingOn())
                tcontext.addTraceMessage(request, "Setting trigger name to " + request.getEnvironment().getTriggerName());
        }
        else if (    varName.equalsIgnoreCase("System.TRIGGER_EVENT_TYPE")
                ||  varName.equalsIgnoreCase("TRIGGER_EVENT_TYPE")
                )
        {
            request.getEnvironment().setTriggerType(args[1].toString());
            
            if (tcontext.isTracingOn())
                tcontext.addTraceMessage(request, "Setting trigger type to " + request.getEnvironment().getTriggerType());
        }
        else if (    varName.equalsIgnoreCase("System.TRIGGER_EVENT_VALUE")
                ||  varName.equalsIgnoreCase("TRIGGER_EVENT_VALUE")
                )
        {
            request.getEnvironment().setTriggerValue(args[1].toString());

            if (tcontext.isTracingOn())
                tcontext.addTraceMessage(request, "Setting trigger value to " + request.getEnvironment().getTriggerValue());
        }
        else if (    varName.toUpperCase().startsWith("SYSTEM.")
                )
        {   // if not explicitly caught here, we disallow any "System." prefixed property being set.
            // This test must stay after every specific branch, or it would also reject the known
            // system variables. toUpperCase makes the prefix test ignore case, and the error names
            // the variable (args[0]) rather than the value.
            throw new ApiException("IllegalArgument", 9901024, new Object[] {args[0]});
        }
        else
        {
            // All user variables share this one map on the environment.
            Map m = request.getEnvironment().getUserValueMap(true);
            
            // Keys are upper-cased, so "myVar" and "MYVAR" write the same entry, and a later call
            // replaces the earlier value.
            m.put(varName.toUpperCase(), args[1].toString());

            // The trace shows the name as the caller passed it, not the upper-cased key under
            // which it was stored.
            if (tcontext.isTracingOn())
                tcontext.addTraceMessage(request, "Setting environment variable " + varName + " to " + args[1].toString());
        }
        
        return 0;
    }
}
