package com.telrator.cdms.services.parser.sqlscript;

import antlr.RecognitionException;
import antlr.TokenStreamException;
import com.telrator.cdms.services.parser.PsmLexer;
import com.telrator.cdms.services.parser.PsmParser;
import com.telrator.common.script.ScriptException;

import java.io.StringReader;

/**
 * Parses the text of an SQL script procedure.
 */
public final class ScriptImpl {

    private ScriptImpl() {
    }

    /**
     * @param name the name the procedure is saved under, for messages (null when not known)
     */
    public static SqlScriptProcedure parse(String script, String name) {
        try {
            SqlScriptProcedure procedure = new PsmParser(new PsmLexer(new StringReader(script))).procedure_eof();
            procedure.setSourceCode(script);
            return procedure;
        } catch (RecognitionException e) {
            throw new ScriptException(e, 1910001, e.getMessage(), Integer.valueOf(e.getLine()), Integer.valueOf(e.getColumn()),
                name == null ? "" : name, "");
        } catch (TokenStreamException e) {
            throw new ScriptException(e, 1910001, e.getMessage(), Integer.valueOf(-1), Integer.valueOf(-1),
                name == null ? "" : name, "");
        }
    }
}
