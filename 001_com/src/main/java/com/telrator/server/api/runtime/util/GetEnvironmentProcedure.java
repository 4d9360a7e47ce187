/*
 * Answers one environment variable lookup as a string: invokeInternal checks argument shapes, then
 * matches the requested name without regard to case against a fixed chain of system variables read
 * from request.getEnvironment(). Any name outside that chain is looked up in the environment's
 * user value map. An unset or unknown variable yields a null result instead of an error. Parent
 * predicate and parent projections are first rebuilt from live query objects and written back into
 * the environment, so the lookup also updates shared request state.
 */
package com.telrator.server.api.runtime.util;

import com.telrator.data.Value;
import com.telrator.server.api.AbstractBuiltInProcedure;
import com.telrator.server.api.BuiltInProcedureInfo;
import com.telrator.server.qe.logical.operator.Selection;
import com.telrator.server.request.Request;
import com.telrator.server.request.TransactionContext;

import java.util.List;
import java.util.Map;

/**
 ** GetEnvironmentProcedure - get an environment variable value.
 */
public class GetEnvironmentProcedure extends AbstractBuiltInProcedure {

    /**
     ** getPath - get the path to this procedure.
     **
     ** @return the path to this procedure.
     */
    public String getPath() {
        return "/lib/util/GetEnvironment"; //$NON-NLS-1$                       // full path of GetEnvironment
    }

    /**
     ** getBuiltInProcedureInfo - get the info about this procedure.
     **
     ** @return the info about this procedure.
     */
    @Override
    public BuiltInProcedureInfo getBuiltInProcedureInfo() {
        BuiltInProcedureInfo bpInfo = createInfo("GetEnvironment", 3); //$NON-NLS-1$

        // add in parameters
        bpInfo.addParameter("variableName",        (byte) 1,  SystemDefinitions.TYPE_PROPERTY_NAME); //$NON-NLS-1$
        // The second parameter is the single output slot; invokeInternal expects exactly one entry
        // in outValues and writes the answer into outValues[0].
        bpInfo.addParameter("result",              (byte) 4, SystemDefinitions.TYPE_PROPERTY_VALUE); //$NON-NLS-1$

        return bpInfo;
    }

    /**
     ** invokeInternal - invoke this procedure.
     **
     ** @param request    - the request
     ** @param tcontext   - the transaction context
     ** @param args       - the input values
     ** @param outValues  - the output values
     **
     ** @return             - the result value
     */
    public int invokeInternal(Request request, TransactionContext tcontext, Value[] args, Value[] outValues) {
        // Exactly one input and one output are accepted, each with base type 267. Any other shape
        // is rejected before anything is read, so the branches below can index args[0] and
        // outValues[0] directly.
        if (args.length != 1 || args[0].getBaseType() != 267
                || outValues.length != 1 || outValues[0].getBaseType() != 267) throwBadArgumentTypeException();

        // Every comparison below uses equalsIgnoreCase, so "system.num_rows_affected" matches the
        // same branch as "System.NUM_ROWS_AFFECTED".
        String varName = args[0].toString();
            if (varName.equalsIgnoreCase("System.NUM_ROWS_AFFECTED") || varName.equalsIgnoreCase("NUM_ROWS_AFFECTED")) { 
                // A row count is always present, so this branch never yields null; for example, a
                // count of 42 is returned as the string "42".
                long numRows = request.getEnvironment().getNumRowsAffected();
                outValues[0].setString(String.valueOf(numRows));

            } else if (varName.equalsIgnoreCase("System.CASE_SENSITIVE_IN_COMPARISONS") || varName.equalsIgnoreCase("CASE_SENSITIVE_IN_COMPARISONS")) {
                // A null setting becomes a null result rather than an empty or default string.
                if (request.getEnvironment().getComparisonsCaseSensitive() == null) {
                    outValues[0].setNull();
                } else {
                    outValues[0].setString(request.getEnvironment().getComparisonsCaseSensitive());
                }

            } else if (varName.equalsIgnoreCase("System.IGNORE_TRAILING_SPACES_IN_COMPARISONS") || varName.equalsIgnoreCase("IGNORE_TRAILING_SPACES_IN_COMPARISONS")) {
                if (request.getEnvironment().getIgnoreTrailingSpacesInComparisons() == null) {
                    outValues[0].setNull();
                } else {
                    outValues[0].setString(request.getEnvironment().getIgnoreTrailingSpacesInComparisons());
                } 

            } else if (varName.equalsIgnoreCase("System.PARENT_PREDICATE") || varName.equalsIgnoreCase("PARENT_PREDICATE")) {
                // If a selection exists, its SQL-92 text overwrites any stored predicate. With no
                // selection, whatever predicate was stored earlier is returned unchanged.
                Selection sel = request.getEnvironment().getParentPredicateSelection();
                if (sel != null) request.getEnvironment().setParentPredicate(sel.getSql92String());

                String pred = request.getEnvironment().getParentPredicate();
                if (pred == null) {outValues[0].setNull();} else {outValues[0].setString(pred);} 

            } else if (varName.equalsIgnoreCase("System.PARENT_PROJECTIONS") || varName.equalsIgnoreCase("PARENT_PROJECTIONS")) {
                // Selectables are joined with single spaces in list order, so a list of a, b and c
                // becomes "a b c". An empty list stores "" and returns an empty string, not null.
                List selectables = request.getEnvironment().getParentProjectionSelectables();
                if (selectables != null ) {
                    String p = ""; //$NON-NLS-1$
                    for (int i=0;i<selectables.size();i++) {
                        Object sel = selectables.get(i);
                        if (i != 0) { 
                            p+= " " + sel.toString(); //$NON-NLS-1$
                        } else {
                            p= sel.toString();
                        }
                    }
                    // The joined text is stored back so the read just below returns it. It stays
                    // in the environment for later lookups.
                    request.getEnvironment().setParentProjections(p);
                }

                String proj = request.getEnvironment().getParentProjections();
                if (proj == null) {outValues[0].setNull();} else {outValues[0].setString(proj);} 

            } else if (varName.equalsIgnoreCase("System.CACHED_RESOURCE_PATH")) { 
                // The cached-resource and cache names below match only in their "System."-prefixed
                // form, unlike the branches above, which also accept the bare name.
                setResultValue(outValues[0], request.getEnvironment().getCachedResourcePath());

            } else if (varName.equalsIgnoreCase("System.CACHED_RESOURCE_TYPE")) { 
                setResultValue(outValues[0], request.getEnvironment().getCachedResourceType());

            } else if (varName.equalsIgnoreCase("System.CACHED_RESOURCE_PARAM_KEY")) { 
                setResultValue(outValues[0], request.getEnvironment().getCachedResourceParamKey());

            } else if (varName.equalsIgnoreCase("System.CACHE_IS_INCREMENTAL")) { 
                // The boolean is boxed so setResultValue renders it as "true" or "false"; this
                // branch never yields null.
                setResultValue(outValues[0], new Boolean(request.getEnvironment().isCacheIncremental()));

            } else if (varName.equalsIgnoreCase("System.CACHED_RESOURCE_INCREMENTAL_MAINTENANCE_LEVEL")) { 
                setResultValue(outValues[0], request.getEnvironment().getCachedResourceIncrementalMaintenanceLevel());

            } else if (varName.equalsIgnoreCase("System.CACHE_DATASOURCE_PATH")) { 
                setResultValue(outValues[0], request.getEnvironment().getCacheDatasourcePath());

            } else if (varName.equalsIgnoreCase("System.CACHED_RESOURCE_CACHE_KEY")) { 
                setResultValue(outValues[0], request.getEnvironment().getCachedResourceCacheKey());

            } else if (varName.equalsIgnoreCase("System.CACHED_RESOURCE_BUCKET_PATH")) { 
                setResultValue(outValues[0], request.getEnvironment().getCachedResourceBucketPath());

            } else if (varName.equalsIgnoreCase("System.CACHED_RESOURCE_REFRESH_OUTCOME")) { 
                setResultValue(outValues[0], request.getEnvironment().getCachedResourceRefreshOutcome());

            } else if (varName.equalsIgnoreCase("System.CACHED_RESOURCE_ERROR_MESSAGE")) { 
                setResultValue(outValues[0], request.getEnvironment().getCachedResourceErrorMessage());

            } else if (varName.equalsIgnoreCase("System.TRIGGER_PATH") || varName.equalsIgnoreCase("TRIGGER_PATH")) {
                // Each trigger branch calls its getter twice, once to test for null and once to
                // copy the string.
                if (request.getEnvironment().getTriggerPath() == null) {outValues[0].setNull();} else {outValues[0].setString(request.getEnvironment().getTriggerPath());} 
                
            } else if (varName.equalsIgnoreCase("System.TRIGGER_EVENT_NAME") || varName.equalsIgnoreCase("TRIGGER_EVENT_NAME")) {
                if (request.getEnvironment().getTriggerName() == null) {outValues[0].setNull();} else {outValues[0].setString(request.getEnvironment().getTriggerName());} 
                
            } else if (varName.equalsIgnoreCase("System.TRIGGER_EVENT_TYPE") || varName.equalsIgnoreCase("TRIGGER_EVENT_TYPE")) {
                if (request.getEnvironment().getTriggerType() == null) {outValues[0].setNull();} else {outValues[0].setString(request.getEnvironment().getTriggerType());} 
                
            } else if (varName.equalsIgnoreCase("System.TRIGGER_EVENT_VALUE") || varName.equalsIgnoreCase("TRIGGER_EVENT_VALUE")) {
                if (request.getEnvironment().getTriggerValue() == null) {outValues[0].setNull();} else {outValues[0].setString(request.getEnvironment().getTriggerValue());} 
            } else {
                // look up user-defined variables by upper-cased name
                Map m = request.getEnvironment().getUserValueMap(false);
                // A missing map and a missing key both give a null result, so unknown names never
                // raise an error.
                if (m == null) {
                    outValues[0].setNull();
                } else {
                    // User variables are keyed by upper-cased name, so "myVar", "MYVAR" and
                    // "myvar" all read the same entry.
                    String v = (String)m.get(varName.toUpperCase()); 
                    if (v == null) {
                        outValues[0].setNull();
                    } else {
                        outValues[0].setString(v);
                    }
                }
            }

        // The procedure always reports success; a name that matches nothing is told apart only by
        // its null result.
        return 0;
    }

    /**
     * Writes null for a null value, otherwise the value's toString() text. For example, an Integer
     * 3 becomes "3".
     */
    private static void setResultValue(Value resultValue, Object value) {
        if (value == null) {
            resultValue.setNull();
            return;
        }
        resultValue.setString(value.toString());
    }
}
