/*
 * Resolves a variable, constant or cursor declaration inside an SQL script procedure. It checks
 * the public and constant rules, then resolves and type-checks the default expression. It rejects
 * duplicate record element names and computes a public constant's value right away. It then
 * registers each declared name in the resolution context. The default expression and the per-name
 * indexes are written back onto the declaration statement. A public constant is evaluated by
 * binding the values of the public constants it references into a fresh ScriptVariables and
 * running the expression in a transaction that is rolled back if it is left unfinished.
 */
package com.telrator.cdms.services.parser.sqlscript;

import com.telrator.cdms.services.parser.CaseExpression;
import com.telrator.cdms.services.parser.Function;
import com.telrator.cdms.services.parser.Literal;
import com.telrator.cdms.services.parser.RowSelectable;
import com.telrator.cdms.services.parser.Selectable;
import com.telrator.cdms.services.parser.SelectableVisitor;
import com.telrator.cdms.services.parser.VariableSelectable;
import com.telrator.common.CompositeException;
import com.telrator.common.script.ScriptException;
import com.telrator.data.DataType;
import com.telrator.data.DataTypeComparator;
import com.telrator.data.RecordDataType;
import com.telrator.data.RecordElement;
import com.telrator.data.Value;
import com.telrator.server.request.TransactionContext;
import com.telrator.server.request.TransactionManager;
import com.telrator.server.script.ScriptVariables;
import com.telrator.server.script.util.ScriptDataType;
import com.telrator.server.script.util.ScriptDataTypeFactory;
import com.telrator.server.script.util.ValueExpression;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class VariableDeclarationResolver extends StatementResolver {

	@Override
	public void resolve(SqlScriptProcedure proc, ScriptResolutionContext context, ScriptStatement st, ScriptStatement parent, ScriptStatement nextSt) throws CompositeException {
		VariableDeclarationStatement declare=(VariableDeclarationStatement) st;
		int line=declare.getParsedLineNumber();
		int col=st.getParsedColumnNumber();

		// A public declaration must be a constant and must sit directly under the root statement,
		// or resolution fails.
		if (declare.isPublic()){
			if (!declare.isConstant()){
				throw new ScriptException(1910074,new Integer(line), new Integer(col), proc.getName(), "");
			}
			if (!parent.isRootStatement()){
				throw new ScriptException(1910076,new Integer(line), new Integer(col), proc.getName(), "");
			}
		}

		// A constant with no default expression is rejected, so the code below can assume every
		// constant has one.
		if (declare.isConstant() && !declare.hasDefaultExpression()){
			throw new ScriptException(1910075,new Integer(line), new Integer(col), proc.getName(), "");
		}
		String[] names=declare.getNames();
		DataType dt=declare.getDatatype();
		// A null result means the type could not be resolved, and the type as originally declared
		// is reported in the error.
		dt=context.filterDataType(dt,false);
		if (dt==null){
			dt=declare.getDatatype();
			throw ScriptResolutionContext.throwUnknownUDT(dt, proc);
		}
		if (declare.hasDefaultExpression()){
			// The names are marked as being declared while their default expression is resolved;
			// emptyVariableDeclared clears the mark at the end.
			context.setVariablesDeclared(names,dt);
			Selectable s=declare.getDefaultExpression();
			// Constant restriction is switched on only while a public constant's expression is
			// resolved, and switched off right after.
			if (declare.isPublic()){
				context.restrictConstants(true);
			}
			s=resolveSelectable(s, context);
			if (declare.isPublic()){
				context.restrictConstants(false);
			}
			declare.setDefaultExpression(s);
			DataType dt2=s.getDataType();

			// For a 4098 base type given a single selectable expression, the expression is wrapped
			// in a RowSelectable and resolved again before the assignability check.
			if (dt.getBaseType()==4098 && DataTypeComparator.isSelectable(dt2)){
				RowSelectable rs=new RowSelectable();
				rs.addValue(s);
				s=rs;
				s=super.resolveSelectable(s, context);
				declare.setDefaultExpression(s);
				dt2=s.getDataType();
			}

			if (!DataTypeComparator.canAssignInto(dt, dt2)){
				throw new ScriptException(1910016,names[0],ScriptDataType.getBestScriptDataTypeName(dt),ScriptDataType.getBestScriptDataTypeName(dt2),new Integer(line),proc.getName(),"");
			}
			// A row value assigned into a record type is given the declared RecordDataType.
			if (dt.getBaseType()==4098 && s instanceof RowSelectable){
				RowSelectable rs=(RowSelectable) s;
				rs.setRecordDataType((RecordDataType) dt);
			}
		}

		// check elements names
		if (dt.getBaseType()==4098){
			RecordDataType rdt=(RecordDataType) dt;
			RecordElement[] array=rdt.getElements();
			// Element names are compared in lowercase, so if adding a name leaves the set size
			// unchanged it is a duplicate; for example, elements "Id" and "ID" fail.
			Set set=new HashSet();
			for (int k=0;k<array.length;k++){
				int size=set.size();
				set.add(array[k].getName().toLowerCase());
				if (size==set.size()){
					throw new ScriptException(1910056,names[0],array[k].getName(),proc.getName(),new Integer(line),new Integer(col),"");
				}
			}
		}

		// public constants get their value computed at resolution time
		int[] globalIndexes=new int[names.length];
		Value value=null;


		if (declare.isPublic()){
			Selectable s=declare.getDefaultExpression();

			// VariableSelectable is a Literal subtype, but its value has to come from the
			// constants it references, so it takes the computed path.
			if (s instanceof Literal && !(s instanceof VariableSelectable)){
				// literal value: direct assign value
				value=((Literal)s).getIafValue();
			} else {
				// compute the value

				final ValueExpression expression=new ValueExpression(s);

				// prepare variable context
				RecordDataType rdt=context.getGlobalVariables();
				final ScriptVariables vars=new ScriptVariables(rdt);
				final ScriptResolutionContext contextFinal=context;
				// Each variable reference is filled from an already computed public constant
				// value, looked up by label for a row field and by name otherwise, and stored at
				// the variable's root index.
				SelectableVisitor v=new SelectableVisitor(){
					@Override
					protected void visitLiteral(Literal s){
						if (s instanceof VariableSelectable){
							VariableSelectable v=(VariableSelectable) s;

							Value value=contextFinal.getPublicConstantValue(v.isRowField()?v.getLabel():v.getName());
							vars.setValue(v.getRootIndex(), value);
						}
					}
				};
				v.visit(s);

				// forbid CASE expressions in public constants
				final List<Selectable> sf=new ArrayList<Selectable>(1);
				final Selectable[] se={null};
				// This visitor records the first CASE expression or function named case, and once
				// one is found it skips descending into further functions.
				v=new SelectableVisitor(){
					@Override
					protected void visitCase(CaseExpression c){
						se[0]=c;
					}

					@Override
					protected void visitFunction(Function function){
						if (se[0]!=null){
							return;
						}
						if ("case".equalsIgnoreCase(function.getFunctionName())){
							se[0]=function;
						} else {
							super.visitFunction(function);
						}
					}
				};
				v.visit(s);
				if (se[0]!=null){
					throw new ScriptException(1910103, names[0], se[0], new Integer(se[0].getParsedLineNumber()),new Integer(se[0].getParsedColumnNumber()), proc.getName(), "");
				}
				TransactionContext tcontext=null;
				// A transaction is opened only when the expression is not a plain literal, and it
				// is rolled back in the finally block unless evaluation finished it.
				if (!(expression.getSelectable() instanceof Literal)){
					//we need a transaction since something has to be computed
					tcontext=TransactionManager.createTransaction(context.getRepoConn().getSession(), TransactionContext.TXN_MODE_EXPLICIT_COMMIT, 0);
				}

				try {
					value=expression.evaluate(null, vars, tcontext);
				} finally {
					if (tcontext!=null && !(tcontext.isFinished())){
						tcontext.rollback();
					}
				}
			}
		}

		for (int k=0;k<names.length;k++){
			boolean isCursor=false;
			// For a 4097 base type, the record type becomes a cursor type built for the name, and
			// the name is registered as a cursor.
			if (dt.getBaseType()==4097){
				RecordDataType rdt=(RecordDataType) dt;
				dt=ScriptDataTypeFactory.createCursorDataType(names[k], rdt);
				isCursor=true;
				declare.setCursor(isCursor);
			}
			// Public constants are stored with the computed value; other constants, variables and
			// cursors are added without one, and each returned index is kept in declaration order.
			int index=declare.isConstant()?(
					declare.isPublic()?context.addPublicConstant(names[k], dt,line, col,value):context.addConstant(names[k], dt,line, col)
			):(
					(!isCursor)?context.addVariable(names[k], dt,line, col):context.addCursor(names[k], (RecordDataType) dt, line,false,col)
			);
			globalIndexes[k]=index;
		}

		declare.setGlobalIndexes(globalIndexes);
		context.emptyVariableDeclared();
	}

}
