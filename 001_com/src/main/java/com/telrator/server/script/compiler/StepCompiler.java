/*
 * Sends each parsed statement to a compiler for its type and links the compiled steps together. A
 * static map keyed by a statement's exact class holds one shared compiler instance per statement
 * type, and getCompiler looks it up. Each concrete compileStep builds one ScriptStep and may use
 * getCompiler again for nested statements. compileSteps chains a statement array into a linked
 * list through setNextStep, and createConditionExpression turns a WHERE tree into an initialized
 * ConditionExpression for conditional steps.
 */
package com.telrator.server.script.compiler;

import com.telrator.cdms.services.parser.WhereNode;
import com.telrator.cdms.services.parser.sqlscript.AssignmentStatement;
import com.telrator.cdms.services.parser.sqlscript.CallStatement;
import com.telrator.cdms.services.parser.sqlscript.CaseStatement;
import com.telrator.cdms.services.parser.sqlscript.CloseStatement;
import com.telrator.cdms.services.parser.sqlscript.CommitStatement;
import com.telrator.cdms.services.parser.sqlscript.CompoundStatement;
import com.telrator.cdms.services.parser.sqlscript.DeleteStatement;
import com.telrator.cdms.services.parser.sqlscript.ExecuteImmediateStatement;
import com.telrator.cdms.services.parser.sqlscript.FetchStatement;
import com.telrator.cdms.services.parser.sqlscript.ForStatement;
import com.telrator.cdms.services.parser.sqlscript.IfStatement;
import com.telrator.cdms.services.parser.sqlscript.InsertStatement;
import com.telrator.cdms.services.parser.sqlscript.IterateStatement;
import com.telrator.cdms.services.parser.sqlscript.LeaveStatement;
import com.telrator.cdms.services.parser.sqlscript.LoopStatement;
import com.telrator.cdms.services.parser.sqlscript.OpenStatement;
import com.telrator.cdms.services.parser.sqlscript.ProcedureStatement;
import com.telrator.cdms.services.parser.sqlscript.RaiseStatement;
import com.telrator.cdms.services.parser.sqlscript.RepeatStatement;
import com.telrator.cdms.services.parser.sqlscript.RollbackStatement;
import com.telrator.cdms.services.parser.sqlscript.ScriptResolutionContext;
import com.telrator.cdms.services.parser.sqlscript.ScriptStatement;
import com.telrator.cdms.services.parser.sqlscript.SelectSingleRowStatement;
import com.telrator.cdms.services.parser.sqlscript.SqlScriptProcedure;
import com.telrator.cdms.services.parser.sqlscript.UpdateStatement;
import com.telrator.cdms.services.parser.sqlscript.WhileStatement;
import com.telrator.server.qe.logical.operator.Selection;
import com.telrator.server.script.ScriptProcedure;
import com.telrator.server.script.steps.ScriptStep;
import com.telrator.server.script.util.ConditionExpression;

import java.util.HashMap;
import java.util.Map;

public abstract class StepCompiler {

	/**
	 * Raw map from statement Class to StepCompiler. It is filled once in the static block and only
	 * read after that, and each compiler instance is shared by every compilation.
	 */
	private static Map compilers;

	static {
		compilers = new HashMap();
		compilers.put(CompoundStatement.class, new CompoundStatementStepCompiler());
		compilers.put(AssignmentStatement.class, new AssignmentStepCompiler());
		compilers.put(RollbackStatement.class, new RollbackStepCompiler());
		compilers.put(CommitStatement.class, new CommitStepCompiler());
		compilers.put(CloseStatement.class, new CloseStepCompiler());
		compilers.put(LoopStatement.class, new LoopStepCompiler());
		compilers.put(IterateStatement.class, new IterateStepCompiler());
		compilers.put(WhileStatement.class, new WhileStepCompiler());
		compilers.put(RepeatStatement.class, new RepeatStepCompiler());
		compilers.put(IfStatement.class, new IfStepCompiler());
		compilers.put(CaseStatement.class, new CaseStepCompiler());
		compilers.put(LeaveStatement.class, new LeaveStepCompiler());
		compilers.put(SelectSingleRowStatement.class, new SelectIntoStepCompiler());
		compilers.put(InsertStatement.class, new SQLStepInsertCompiler());
		compilers.put(DeleteStatement.class, new SQLStepDeleteCompiler());
		compilers.put(UpdateStatement.class, new SQLStepUpdateCompiler());
		compilers.put(OpenStatement.class, new OpenStepCompiler());
		compilers.put(FetchStatement.class, new FetchStepCompiler());
		compilers.put(ForStatement.class, new ForStepCompiler());
		compilers.put(ExecuteImmediateStatement.class, new ExecuteStepCompiler());
		compilers.put(RaiseStatement.class, new RaiseStepCompiler());
		compilers.put(CallStatement.class, new CallStepCompiler());
	}

	/**
	 * The lookup uses getClass rather than instanceof, so only the exact registered classes match;
	 * a subclass or an unregistered statement type gets null.
	 */
	public static StepCompiler getCompiler(ScriptStatement statement) {
		return (StepCompiler)compilers.get(statement.getClass());
	}

	/**
	 * Receives the statement this compiler was registered for, along with the procedure, parsed
	 * script and context, which callers pass unchanged into every nested call.
	 */
	public abstract ScriptStep compileStep(ScriptProcedure procedure, SqlScriptProcedure parsedScript, ScriptResolutionContext context, ScriptStatement statement);

	public static ScriptStep compileSteps(ProcedureStatement[] array, ScriptProcedure procedure, SqlScriptProcedure parsedScript, ScriptResolutionContext context) {
		// A missing or empty array gives null rather than a step, so callers must handle an absent
		// chain.
		if ((array == null) || (array.length == 0)) {
			return null;
		}
		ScriptStep firstStep = null;
		ScriptStep currentStep = null;
		// The first step is compiled outside the loop so it can be kept as the head of the chain
		// that is returned.
		StepCompiler compiler = StepCompiler.getCompiler(array[0]);
		ScriptStep scriptStep = compiler.compileStep(procedure, parsedScript, context, array[0]);
		firstStep = scriptStep;
		currentStep = scriptStep;
		for (int i = 1; i < array.length; i++) {
			compiler = StepCompiler.getCompiler(array[i]);
			scriptStep = compiler.compileStep(procedure, parsedScript, context, array[i]);
			// Each new step becomes the previous step's next step. For statements A, B and C this
			// sets A→B and B→C and returns A, leaving C's next step unset here.
			currentStep.setNextStep(scriptStep);
			currentStep = scriptStep;
		}
		return firstStep;
	}

	public static ConditionExpression createConditionExpression(WhereNode where) {
		// The WHERE tree is converted to a Selection, which is initialized before it is wrapped in
		// the ConditionExpression.
		Selection selection = ConditionExpression.whereNodeToSelection(where);
		selection.initialize();
		ConditionExpression condition = new ConditionExpression(selection);
		
		return condition;
	}

}
