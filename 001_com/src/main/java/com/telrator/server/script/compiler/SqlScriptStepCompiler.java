/*
 * Builds a runnable ScriptProcedure from a parsed and resolved script. compile copies the global
 * variable types, source code and parameter list into the procedure. It carries over public
 * exceptions, user-defined types and constants only when there are any. It then makes sure the
 * root is a CompoundStatement and hands it to the compiler that StepCompiler registers for that
 * class, and the resulting step becomes the procedure's root step.
 */
package com.telrator.server.script.compiler;

import com.telrator.cdms.services.parser.sqlscript.CompoundStatement;
import com.telrator.cdms.services.parser.sqlscript.ProcedureStatement;
import com.telrator.cdms.services.parser.sqlscript.ScriptParameter;
import com.telrator.cdms.services.parser.sqlscript.ScriptResolutionContext;
import com.telrator.cdms.services.parser.sqlscript.ScriptStatement;
import com.telrator.cdms.services.parser.sqlscript.SqlScriptProcedure;
import com.telrator.server.repository.Parameter;
import com.telrator.server.request.FakeParameter;
import com.telrator.server.script.ScriptProcedure;
import com.telrator.server.script.steps.ScriptStep;

import java.util.Map;

/**
 * The singleton class used to transform the parsed procedure analyzed by the parser
 * and resolver into a complete class used in the execution of the procedure.
 */
public final class SqlScriptStepCompiler {

	/**
	 * Created eagerly when the class loads; the private constructor keeps this the only instance.
	 */
	private static SqlScriptStepCompiler instance = new SqlScriptStepCompiler();


	public static SqlScriptStepCompiler getInstance() {
		return instance;
	}

	private SqlScriptStepCompiler() {
	}

	public ScriptProcedure compile(SqlScriptProcedure parsedScript, ScriptResolutionContext context) {
		ScriptProcedure proc = new ScriptProcedure();

		proc.setVariablesDataType(context.getGlobalVariables());

		// Both names are fixed, so every procedure compiled here is named AnonymousProcedure.
		proc.setShortName("AnonymousProcedure");
		proc.setQualifiedName("AnonymousProcedure");
		proc.setSourceCode(parsedScript.getSourceCode());

		if (parsedScript.hasParameters()) {
			ScriptParameter[] array = parsedScript.getParameters();
			Parameter[] parameters = new Parameter[array.length];
			// hasPipe ends up true if at least one parameter is both a pipe and direction 4, and
			// such a procedure is then marked to run on a separate thread.
			boolean hasPipe = false;
			for (int i=0; i<array.length; i++) {
				ScriptParameter param = array[i];
				// direction 4 marks an output parameter
				hasPipe = hasPipe || (param.isPipe() && (param.getDirection() == 4));
				// Each script parameter becomes a FakeParameter with a null first argument, and
				// its direction is narrowed to a byte.
				parameters[i] = new FakeParameter(null, param.getName(), (byte)param.getDirection(), param.getDt(), (byte)1);
			}
			proc.setParameterInfo(parameters);
			proc.setUseSeparateThread(hasPipe);
		} else {
			proc.setParameterInfo(FakeParameter.EMPTY_ARRAY);
		}

		String[] exceptions = context.getPublicExceptions();
		if (exceptions.length > 0) {
			proc.setPublicExceptions(exceptions);
		}
		Map publicUDT = context.getPublicUDT();
		if (publicUDT.size()>0) {
			proc.setPublicUDT(publicUDT);
		}

		if (context.hasPublicConstants()) {
			proc.setPublicConstants(context.getPublicConstants());
		}

		ProcedureStatement[] array;
		ScriptStatement st = parsedScript.getRootStatement();
		if (!(st instanceof CompoundStatement)) {
			// Procedure may have only a single root statement (not inside BEGIN/END block).  Wrap
			// it in a Compound statement that becomes the root statement.
			CompoundStatement cs = new CompoundStatement();
			cs.setRootStatement(true);
			array = new ProcedureStatement[] { (ProcedureStatement)st };
			cs.setStatements(array);
			// Both parsedScript and context are pointed at the wrapper, so they agree with the
			// compiled root step on which compound block is the root.
			parsedScript.setRootStatement(cs);
			context.setRootCompoundStatement(cs);
			st = cs;
		}

		StepCompiler compiler = StepCompiler.getCompiler(st);
		ScriptStep step = compiler.compileStep(proc, parsedScript, context, st);

		proc.setRootStep(step);

		return proc;
	}

}
