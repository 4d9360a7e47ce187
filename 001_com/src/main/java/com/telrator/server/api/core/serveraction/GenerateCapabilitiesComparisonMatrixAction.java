/*
 * Writes four tab-separated files to the install directory's tmp folder, each comparing the
 * capabilities that every data-source adapter reports. doServerAction first reads the maxSigs
 * attribute into a static limit. It then builds one map from adapter name to Capabilities and
 * passes it to the constants writer, the function writer and the data-type writer, in that order.
 * Every writer starts with printHeader over the same map, so the map's insertion order fixes the
 * column order and keeps cells lined up with the header. Function rows go to either a supported
 * file or a push-only file. A function whose signature count exceeds the limit gets a single
 * skipped line instead of one row per signature.
 */
package com.telrator.server.api.core.serveraction;

import com.telrator.cdms.datasource.DataSourceException;
import com.telrator.cdms.datasource.metainfo.Capabilities;
import com.telrator.cdms.datasource.metainfo.capabilitiesutility.FunctionSignatureGenerator;
import com.telrator.cdms.datasource.metainfo.capabilitiesutility.MetaInfoConstantExtractor;
import com.telrator.cdms.datasource.util.driver.Adapter;
import com.telrator.cdms.datasource.util.driver.AdapterManager;
import com.telrator.cdms.function.Function;
import com.telrator.cdms.function.FunctionEngine;
import com.telrator.cdms.function.FunctionException;
import com.telrator.cdms.function.FunctionMetaData;
import com.telrator.cdms.function.NativeFunctionMetaData;
import com.telrator.cdms.function.PushOnlyFunction;
import com.telrator.common.api.AttributeDef;
import com.telrator.common.api.AttributeDefList;
import com.telrator.common.api.AttributeList;
import com.telrator.server.api.core.MessageEntry;
import com.telrator.server.request.Request;
import com.telrator.server.request.TransactionContext;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class GenerateCapabilitiesComparisonMatrixAction 
    extends AbstractServerAction
{
    private static final String NAME = "GenerateCapabilitiesComparisonMatrix";
    private static final String DEFAULT_STRING = "";
    private static final String COLUMN_DELIMITER = "\t";
    private static final String CONSTANTS_FILE_NAME = "MetaInfoMatrix.tsv";
    private static final String DATATYPES_FILE_NAME = "DataTypes.tsv";
    private static final String FUNCTIONS_FILE_NAME = "FunctionsMatrix.tsv";
    private static final String PUSH_ONLY_FILE_NAME = "PushOnlyMatrix.tsv";
    private static final String TMP_DIR = "tmp";
    /**
     * Written after a function name when its signature count exceeds max_sigs; no per-signature
     * rows follow it.
     */
    private static final String SKIPPED_TEXT = "SKIPPED";
    private static final String MAXSIGS_ATTR = "maxSigs";
    /**
     * Used when maxSigs is absent or negative.
     */
    private static final int DEFAULT_MAX_SIGS = 1000;
    /**
     * These are the size and precision limit keys under the jdbcds.datatype. prefix;
     * printDataTypes leaves them out so that its rows hold only per-type mappings.
     */
    private static final String DATATYPE_CONSTANTS[] =
        { "jdbcds.datatype.max_binary_length"
        , "jdbcds.datatype.max_varbinary_length"
        , "jdbcds.datatype.max_blob_length"
        , "jdbcds.datatype.max_char_length"
        , "jdbcds.datatype.max_varchar_length"
        , "jdbcds.datatype.max_clob_length"
        , "jdbcds.datatype.max_precision"
        , "jdbcds.datatype.max_scale"
        , "jdbcds.datatype.min_binary_length"
        , "jdbcds.datatype.min_varbinary_length"
        , "jdbcds.datatype.min_char_length"
        , "jdbcds.datatype.min_varchar_length"
        , "jdbcds.datatype.min_precision"
        , "jdbcds.datatype.min_scale"
        };

    //TODO: Arguments through rest API?
    private static int max_sigs;

    public GenerateCapabilitiesComparisonMatrixAction() {
        super(NAME);
    }

    @Override
    public int requiredRight() {
        return 0; 
    }
    
    @Override
    protected AttributeDefList createAttributeDefs() {
        AttributeDefList defs = new AttributeDefList();
        // Declares maxSigs as the only attribute this action accepts; its description comes from
        // the annotation key GenerateCapabilitiesComparisonMatrix.maxSigs.
        AttributeDef maxSigsDef = new AttributeDef(MAXSIGS_ATTR,
            6, 2,
            this.getAnnotation(NAME + ".maxSigs"));
        defs.add(maxSigsDef);
        return defs;
    }

    @Override
    protected void doServerAction(TransactionContext tcontext, 
        Request request, AttributeList attrs, List<MessageEntry> messages)
        throws Exception 
    {
        // max_sigs is static and is read by printFuncSupport, so it must be set here before any
        // function output is written.
        Object maxSigsValue = getAttributeValue(attrs, MAXSIGS_ATTR);
        // A non-numeric value makes Integer.valueOf throw NumberFormatException, which ends the
        // action before any file is opened.
        max_sigs = (maxSigsValue == null ? DEFAULT_MAX_SIGS : Integer.valueOf(maxSigsValue.toString()));
        // Negative input falls back to 1000, so -5 becomes 1000. A value of 0 is kept, and then
        // every function with at least one signature prints as SKIPPED.
        max_sigs = (max_sigs < 0 ? DEFAULT_MAX_SIGS : max_sigs);
        Map<String, Capabilities> allCaps = getAllCapabilities();
        // Each writer closes its own PrintWriter, so if a later step fails, the files already
        // written stay complete.
        printConstantsMatrix(new PrintWriter(getOutputFile(CONSTANTS_FILE_NAME)), allCaps);
        printAllFuncSupport(allCaps);
        printDataTypes(new PrintWriter(getOutputFile(DATATYPES_FILE_NAME)), allCaps);
    }


    //TODO: Instead of copying the sigs evaluate a hit on the new Capabilities.getAllPossibleKeys method.
    private static void printDataTypes(PrintWriter out,
                                       Map<String, Capabilities> allCaps)
    {
        Set<String> constantsToExclude = 
            new HashSet<String>(Arrays.asList(DATATYPE_CONSTANTS));
        printHeader(out, allCaps);
        // The TreeSet holds the union of type keys across all adapters, sorted and without
        // duplicates, so a type reported by only one adapter still gets a row.
        TreeSet<String> allNativeTypes = new TreeSet<String>();
        for(Capabilities cap : allCaps.values()) {
            for(String key : cap.getMatrix().keySet()) {
                if(key.startsWith("jdbcds.datatype.")
                    && !constantsToExclude.contains(key)) {
                    allNativeTypes.add(key);
                }
            }
        }
        // Each row starts with a line break, which ends the header line left open by printHeader;
        // as a result the file has no trailing newline.
        for(String nativeType : allNativeTypes) {
            out.println();
            out.print(nativeType);
            for(Map.Entry<String, Capabilities> entry : allCaps.entrySet()) {
                // An adapter that lacks this type gets an empty cell rather than the text null,
                // which keeps every row as wide as the header.
                String mappedValue = entry.getValue().getString(nativeType);
                mappedValue = (mappedValue == null ? DEFAULT_STRING : mappedValue);
                out.write(COLUMN_DELIMITER + mappedValue);
            }
            out.flush();
        }
        out.close();
    }

    private static File getOutputFile(String fileName) {
        // Example: a conf.install.dir of /opt/app on Windows yields
        // \opt\app\tmp\MetaInfoMatrix.tsv. If the property is unset, getProperty returns null and
        // replace throws NullPointerException.
        fileName = System.getProperty("conf.install.dir").replace('/', File.separatorChar)
            + File.separator + TMP_DIR + File.separator + fileName;
        return new File(fileName);
    }

    private static Map<String, Capabilities> getAllCapabilities() 
        throws DataSourceException 
    {
        // LinkedHashMap keeps adapters in the order getAdapters returns them, and that order
        // becomes the column order of every file. If an adapter name repeats, the later entry
        // overwrites the earlier one.
        Map<String, Capabilities> caps = new LinkedHashMap<String, Capabilities>();
        AdapterManager adManager =
            AdapterManager.Provider.getInstance();
        Adapter[] adapters = adManager.getAdapters();
        for(Adapter adapter : adapters) {
            String adapterName = adapter.getAdapterName();
            Capabilities cap;
            // When an adapter has no Capabilities, or its matrix is null, one is built from the
            // raw map merged with the custom map, with empty strings for the other two constructor
            // arguments.
            if(adapter.getCapabilities() == null
                || adapter.getCapabilities().getMatrix() == null) {
                Map<String, Object> raw = adapter.getRawCapabilities();
                Map<String, Object> custom = adapter.getCustomCapabilitiesAsMap();
                Capabilities.mergeMaps(raw, custom);
                cap = new Capabilities(DEFAULT_STRING, raw, DEFAULT_STRING);
            }
            else {
                cap = adapter.getCapabilities();
            }
            caps.put(adapterName, cap);
        }
        return caps;
    }
    
    /**
     * Writes a leading tab and then one adapter name per column, leaving the first column empty
     * for row labels. No line break is written here; each row adds its own.
     */
    private static void printHeader(PrintWriter out, 
        Map<String, Capabilities> caps) 
    {
        for(Map.Entry<String, Capabilities> entry : caps.entrySet()) {
            out.write(COLUMN_DELIMITER + entry.getKey());
        }
        out.flush();
    }

    private static void printConstantsMatrix(PrintWriter out,
                                             Map<String, Capabilities> caps) 
    {
        printHeader(out, caps);
        // Rows follow the order of getCommonConstants, and a constant missing from an adapter
        // prints an empty cell.
        for(String constant :
                MetaInfoConstantExtractor.getCommonConstants()) {
            out.println();
            out.write(constant);
            for(Map.Entry<String, Capabilities> entry : caps.entrySet()) {
                String stringValue = DEFAULT_STRING;        
                if(entry.getValue().getString(constant) != null) {
                    stringValue = entry.getValue().getString(constant);
                }
                out.write(COLUMN_DELIMITER + stringValue);
                out.flush();
            }
        }
        out.close();
    }

    private static void printAllFuncSupport(Map<String, Capabilities> caps)
        throws IOException 
    {
        
        Comparator<FunctionMetaData> funcComp = 
            FunctionMetaData.funcMetaDataComparator;         
        // LinkedHashMap keeps the categories in engine order, with NO_CATAGORY added last. Each
        // TreeSet sorts by the comparator and keeps only one of any entries it treats as equal.
        Map<String, Set<FunctionMetaData>> catagoryFuncMap = 
            new LinkedHashMap<String, Set<FunctionMetaData>>();
        for(String catagory : 
            FunctionEngine.getInstance().getFunctionCatagories()) {
            catagoryFuncMap.put(catagory, new TreeSet<FunctionMetaData>(funcComp));
        }
        catagoryFuncMap.put("NO_CATAGORY", new TreeSet<FunctionMetaData>(funcComp));
        for(FunctionMetaData[] funcMetas : 
                    FunctionEngine.getInstance().getAllFunctionMetaData()) {
            for(FunctionMetaData funcMeta : funcMetas) {
                Set<FunctionMetaData> catagorySet = 
                    catagoryFuncMap.get(funcMeta.getCatagory());
                // A function whose category the engine did not list, or whose category is null,
                // falls into NO_CATAGORY.
                if(catagorySet == null) {
                    catagorySet = catagoryFuncMap.get("NO_CATAGORY");
                }
                catagorySet.add(funcMeta);
            }
        }
        PrintWriter supportedOut = 
            new PrintWriter(new BufferedWriter(new FileWriter(getOutputFile(FUNCTIONS_FILE_NAME))));
        PrintWriter pushOnlyOut = 
            new PrintWriter(new BufferedWriter(new FileWriter(getOutputFile(PUSH_ONLY_FILE_NAME))));
        
        printHeader(supportedOut, caps);
        printHeader(pushOnlyOut, caps);

        // Each category, even an empty one, gets a blank line and a label line in both files, so
        // both files list the same categories in the same order.
        for(Map.Entry<String, Set<FunctionMetaData>> entry : catagoryFuncMap.entrySet()) {
            supportedOut.println();
            supportedOut.println();
            supportedOut.print(entry.getKey());
            pushOnlyOut.println();
            pushOnlyOut.println();
            pushOnlyOut.print(entry.getKey());
            printFuncsToMatrix(supportedOut, pushOnlyOut, caps, entry.getValue());
        }
        supportedOut.close();
        pushOnlyOut.close();
    }

    private static void printFuncsToMatrix(PrintWriter supportedOut, 
                                           PrintWriter pushOnlyOut,
                                           Map<String, Capabilities> caps,
                                           Set<FunctionMetaData> funcs) 
    {
        //Get all sigs for each func
        for(FunctionMetaData funcMeta : funcs) {
            printFuncSupport(supportedOut, pushOnlyOut, caps, funcMeta);
        }
    }

    /**
     * A function with more than max_sigs signatures is summarized as one SKIPPED line. Otherwise
     * its signatures are sorted and written one row each, with a mapping cell per adapter.
     */
    private static void printFuncSupport(PrintWriter funcsOut,
                                         PrintWriter pushOnlyOut, 
                                         Map<String, Capabilities> caps,
                                         FunctionMetaData funcMeta)
    {
        FunctionSignatureGenerator funcSigGen =
            new FunctionSignatureGenerator(funcMeta);
        funcSigGen.generateSignatures();
        List<FunctionSignatureGenerator.FunctionSignature> funcSigs =
            new ArrayList<FunctionSignatureGenerator.FunctionSignature>(funcSigGen.getAllSigs());
        // Example: with max_sigs at 1000, a function with 1200 signatures is skipped, while one
        // with exactly 1000 is expanded.
        if(funcSigs.size() > max_sigs) {
            PrintWriter out;
            // The skipped line goes to the push-only file for native functions or those needing an
            // analytical clause, and to the supported file otherwise; it carries no adapter cells.
            if(funcMeta instanceof NativeFunctionMetaData
                    || funcMeta.analyticalClauseRequired()) {
                out = pushOnlyOut;
            }
            else {
                out = funcsOut;
            }
            out.println();
            out.write(funcMeta.getName() + " " + SKIPPED_TEXT);
            out.flush();
            return;
        }
        Collections.sort(funcSigs);
        for(FunctionSignatureGenerator.FunctionSignature sig : funcSigs) {
            Function func = null;
            // A lookup failure is swallowed and leaves func null, which classifies the signature
            // as push-only below.
            try {
                func = FunctionEngine.getInstance().getFunction(
                       funcMeta.getName(), sig.getArgs());
            }
            catch(FunctionException e) {
                //Might want to specifically state this is a push-only sig.
            }
            // A signature is push-only when the engine has no function for it, when the function
            // is a PushOnlyFunction, or when the signature is analytic.
            boolean isPushOnly = 
                    (func == null
                     || func instanceof PushOnlyFunction
                     || sig.isAnalytic());
            PrintWriter out = (isPushOnly ? pushOnlyOut : funcsOut);
            out.println();
            out.write(sig.toString());
            for(Map.Entry<String, Capabilities> cap : caps.entrySet()) {
                Object mapping = null;
                // This inner-class generator is bound to the current adapter's Capabilities. It is
                // built from the function name, the argument list and the distinct, analytic and
                // keep flags, with the fourth argument fixed at false.
                Capabilities.FuncPatternKeyGenerator patternKeyGen =
                    cap.getValue().new FuncPatternKeyGenerator(funcMeta.getName(),
                        sig.getArgs(), false, sig.isDistinct(), sig.isAnalytic(),
                        sig.isKeep());
                // findMatchingPattern runs only when the generator has a definition. Without one,
                // or when it returns null, the cell stays empty.
                if(patternKeyGen.getDef()!=null) {
                    String stringMapping = patternKeyGen.findMatchingPattern();                 
                    mapping = stringMapping;
                }
               mapping = (mapping == null ? DEFAULT_STRING : mapping.toString());
               out.write(COLUMN_DELIMITER + mapping);
               out.flush();
            }
        }
    }
    
}
