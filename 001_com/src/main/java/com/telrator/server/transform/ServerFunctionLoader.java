/*
 * Builds the function catalog for a transformation language as a Properties map from a signature
 * key to the function's syntax. For SQL, CUSTOM and SQL_SCRIPT it reads every function from the
 * shared FunctionEngine instance, filters them by category and encodes each one's input and output
 * types into the key. For XQUERY it hands off to XQueryFunctionLoader. Any other language gets
 * null.
 */
package com.telrator.server.transform;

import com.telrator.cdms.function.FunctionDef;
import com.telrator.cdms.function.FunctionEngine;
import com.telrator.common.logging.Logger;
import com.telrator.common.transform.model.TmLanguage;
import com.telrator.common.transform.model.function.TmFunctionLoader;
import com.telrator.data.DataType;

import java.util.Properties;

public class ServerFunctionLoader implements TmFunctionLoader {

    @SuppressWarnings("unused")
    private static Logger logger = Logger.getLogger("com.telrator.server.transform.ServerFunctionLoader");

    public Properties getFunctions(TmLanguage language) {
        Properties functions = null;
        switch (language) {
            case SQL:
            case CUSTOM:        // SUB-SET
            case SQL_SCRIPT:    // SUB-SET
                // this is the main function catalog 
                FunctionDef[] funcDefs = FunctionEngine.getInstance().getAllFunctions();
                functions = new Properties();
                // Together the two clauses keep a function only when its being in the Custom
                // category matches the language being CUSTOM. So CUSTOM sees only Custom
                // functions, and SQL and SQL_SCRIPT see none of them.
                for (FunctionDef funcDef : funcDefs) {
                    // only allow custom functions in the customized language
                    if (
                        ( !"Custom".equalsIgnoreCase(funcDef.getCatagory()) || language == TmLanguage.CUSTOM ) &&
                        ( "Custom".equalsIgnoreCase(funcDef.getCatagory()) || language != TmLanguage.CUSTOM )
                    ) {
                        // build the function key: cat.name(@in-type,@in-type)@out-type
                        String func = funcDef.getCatagory() + "." + funcDef.getName() + "(";
                        DataType[] inputs = funcDef.getInputDataTypes();
                        // Declared types win over the bare input count. With no type array and a
                        // count of 2, the key gets "(@,@)", meaning two untyped arguments.
                        if (inputs != null) { // has DataTypes
                            for (int i = 0; i < inputs.length; ++i) {
                                if (i > 0) {
                                    func += ",";
                                }
                                func += "@" + convertDataType2TmValueTypeString(inputs[i]);
                            }
                        } else if (funcDef.getInputCount() > 0) {
                            // A count of zero or less leaves the parentheses empty.
                            for (int i = 0; i < funcDef.getInputCount(); ++i) {
                                if (i > 0) {
                                    func += ",";
                                }
                                func += "@"; // wildcard
                            }
                        }
                        func += ")";
                        DataType output = funcDef.getOutputDataType();
                        if (output != null) {
                            func += "@" + convertDataType2TmValueTypeString(output);
                        } else {
                            func += "@"; // wildcard
                        }
                        // Two functions that produce the same key overwrite each other, so the
                        // later one in the engine's array is kept.
                        functions.put(func, funcDef.getSyntax());
                    }
                }
                break;
            case XQUERY:
                // this is the xquery function catalog
                functions = XQueryFunctionLoader.getFunctions();
                break;
        }
        // Null means the language has no catalog here.
        return functions;
    }

    /**
     * Uses the type's name as is, adding the "xs:" prefix only for base type 269.
     */
    private static String convertDataType2TmValueTypeString(DataType dt) {
        // base type 269 gets the XML schema prefix
        if (dt.getBaseType() == 269) {
            return "xs:" + dt.getName();
        }
        return dt.getName();
    }
}
