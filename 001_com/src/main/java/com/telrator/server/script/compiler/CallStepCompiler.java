/*
 * Compiles a parsed procedure call into a call step that carries the callee's metadata id, request
 * index and root-based path name. It also carries per-argument expressions, variable index paths,
 * directions and expected types. The four argument structures are parallel by position, and with
 * no arguments each is set empty rather than left unset.
 */
package com.telrator.server.script.compiler;

import com.telrator.cdms.services.parser.Selectable;
import com.telrator.cdms.services.parser.VariableSelectable;
import com.telrator.cdms.services.parser.sqlscript.CallStatement;
import com.telrator.cdms.services.parser.sqlscript.ScriptResolutionContext;
import com.telrator.cdms.services.parser.sqlscript.ScriptStatement;
import com.telrator.cdms.services.parser.sqlscript.SqlScriptProcedure;
import com.telrator.common.repository.Path;
import com.telrator.data.DataType;
import com.telrator.server.script.ScriptProcedure;
import com.telrator.server.script.steps.CallStep;
import com.telrator.server.script.steps.ScriptStep;
import com.telrator.server.script.util.ValueExpression;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Creates a Call step from a Call Statement.
 *
 */
public class CallStepCompiler extends StepCompiler {

	/* (non-Javadoc)
	 * @see com.telrator.server.script.compiler.StepCompiler#compileStep(com.telrator.server.script.ScriptProcedure, com.telrator.cdms.services.parser.sqlscript.SqlScriptProcedure, com.telrator.cdms.services.parser.sqlscript.ScriptResolutionContext, com.telrator.cdms.services.parser.sqlscript.ScriptStatement)
	 */
	@Override
	public ScriptStep compileStep(ScriptProcedure procedure, SqlScriptProcedure parsedScript, ScriptResolutionContext context, ScriptStatement statement) {
		CallStatement st= (CallStatement)statement;
		
		CallStep step= new CallStep();
		
		step.setRootProcedure(procedure);
		step.setLineNumber(st.getParsedLineNumber());
		step.setProcedureMetadataId(st.getMetadataId());
		step.setProcedureIndex(st.getProcedureRequestIndex());
		
		// The slash-separated name segments are joined under the repository root path, so the step
		// holds one path string.
		String[] slashedName= st.getProcedureSlashName();
		Path path= new Path(Path.ROOT, slashedName);
		step.setProcedureName(path.toString());
		
		if(st.hasArguments()) {
			Selectable[] array= st.getArguments();
			int[] directions= st.getArgumentDirections();
			
			// Kept parallel to the arguments: a null entry for each input-only argument and the
			// target variable's index path for any other, e.g. directions {1,2} give [null,
			// indexes of the second argument].
			List inOutVariableIndex= new ArrayList();
			ValueExpression[] values= new ValueExpression[array.length];
			DataType[] types= st.getExepctedDatatypes();
			
			// The loop runs over the directions array, so it and the arguments array are expected
			// to have the same length.
			for(int j=0; j<directions.length; j++) {
				// direction 1 is an input-only argument; others must be variables
				if(directions[j]==1) {
					values[j]= new ValueExpression(array[j]);
					inOutVariableIndex.add(null);	
				} else {
					// No expression is built for a non-input argument; it is reached through its
					// variable index path, and an argument that is not a variable fails the cast.
					values[j]= null;
					VariableSelectable v= (VariableSelectable)array[j];
					inOutVariableIndex.add(v.getIndexes());
				}
			}
			
			step.setParamExpressions(values);
			step.setParamIndexes(inOutVariableIndex);
			step.setParamDirections(directions);
			step.setParamTypes(types);
		
		} else {
			// Empty arrays and an empty list keep the step's parameter fields non-null when the
			// call has no arguments.
			step.setParamExpressions(new ValueExpression[]{});
			step.setParamIndexes(Collections.EMPTY_LIST);
			step.setParamDirections(new int[]{});
			step.setParamTypes(new DataType[]{});
		}
		
		return step;
	}
}
