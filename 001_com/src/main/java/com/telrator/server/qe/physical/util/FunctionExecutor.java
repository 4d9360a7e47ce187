package com.telrator.server.qe.physical.util;

import com.telrator.cdms.function.CustomFunction;
import com.telrator.cdms.function.FunctionEngine;
import com.telrator.cdms.function.FunctionException;
import com.telrator.cdms.services.parser.Column;
import com.telrator.cdms.services.parser.Function;
import com.telrator.cdms.services.parser.Literal;
import com.telrator.cdms.services.parser.QuestionLiteral;
import com.telrator.cdms.services.parser.Selectable;
import com.telrator.cdms.services.parser.SubquerySelectable;
import com.telrator.cdms.services.parser.VariableSelectable;
import com.telrator.common.CompositeRuntimeException;
import com.telrator.data.DataType;
import com.telrator.data.Value;
import com.telrator.server.qe.QueryEngineException;
import com.telrator.server.qe.QueryExecutionContext;
import com.telrator.server.qe.logical.SubQueryPlanGenerator;
import com.telrator.server.qe.util.FunctionCaseExpression;
import com.telrator.server.script.util.VariableIndexer;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.IdentityHashMap;
import java.util.Map;

/**
 * Evaluates a function of the parse tree over one row of values: its arguments first (literals,
 * script variables by their indexes into the row, nested functions, CASE expressions and scalar
 * subqueries), then the built-in or custom function that the FunctionEngine holds for its name
 * and argument types. initialize looks the functions up once; next may then run any number of
 * times. Within a query, columns are read from the row at the places its RowLayout gives,
 * parameters (?, numbered from 1) are taken from the statement's values, and preset values
 * (aggregate results) stand in for the selectables they were computed for. A correlated column of
 * a subquery is read from the row of the enclosing query that the subquery runs for.
 */
public class FunctionExecutor {
  /** Where the columns of a query are in its rows; -1 for a correlated column of another query. */
  public interface RowLayout {
    int indexOf(Column column);
  }

  /** The enclosing queries' executors and rows of the subqueries running on this thread, innermost first. */
  private static final ThreadLocal<Deque<Object[]>> outerRows = new ThreadLocal<Deque<Object[]>>() {
    protected Deque<Object[]> initialValue() {
      return new ArrayDeque<Object[]>();
    }
  };

  private final QueryExecutionContext qec;
  private final Function function;
  private RowLayout layout;
  private Value[] parameters;
  private Map<Selectable, Value> presets;
  private final Map<Function, com.telrator.cdms.function.Function> impls =
      new IdentityHashMap<Function, com.telrator.cdms.function.Function>();

  public FunctionExecutor(QueryExecutionContext qec, Function function) {
    this.qec = qec;
    this.function = function;
  }

  public void setRowLayout(RowLayout layout) {
    this.layout = layout;
  }

  public void setParameters(Value[] parameters) {
    this.parameters = parameters;
  }

  public void setPresets(Map<Selectable, Value> presets) {
    this.presets = presets;
  }

  public void initialize() {
    lookup(function);
  }

  private void lookup(Selectable s) {
    if (!(s instanceof Function) || (presets != null && presets.containsKey(s)))
      return;
    Function f = (Function) s;
    for (int i = 0; i < f.argSize(); i++)
      lookup(f.getArgument(i));
    if (f instanceof FunctionCaseExpression)
      return;
    // an analytic function (OVER) only runs where it is pushed to a data source, as its push-only
    // implementations say; an aggregate with OVER would otherwise run over all rows in turn
    if (f.isAnalytical())
      throw new CompositeRuntimeException(new FunctionException(3910001, new Object[] {f.getFunctionName()}));
    DataType[] types = new DataType[f.argSize()];
    for (int i = 0; i < types.length; i++)
      types[i] = f.getArgument(i).getDataType();
    String name = f.isNativeFunction() ? Integer.toString(f.getNativeFunctionId()) : f.getFunctionName();
    try {
      com.telrator.cdms.function.Function impl = FunctionEngine.getInstance().getFunction(name, types);
      if (impl instanceof CustomFunction) {
        impl = (CustomFunction) ((CustomFunction) impl).clone();
        ((CustomFunction) impl).init(qec);
      }
      impls.put(f, impl);
    } catch (FunctionException e) {
      throw new CompositeRuntimeException(e);
    }
  }

  /** Computes the function over the row into the output value. */
  public void next(Value[] row, Value output) {
    compute(function, row, output);
  }

  public void close() {
    impls.clear();
  }

  private void compute(Function f, Value[] row, Value output) {
    if (f instanceof FunctionCaseExpression) {
      output.copyFrom(((FunctionCaseExpression) f).evaluate(row, this));
      return;
    }
    Value[] args = new Value[f.argSize()];
    int[] idxs = new int[args.length];
    for (int i = 0; i < args.length; i++) {
      args[i] = evaluate(f.getArgument(i), row);
      idxs[i] = i;
    }
    com.telrator.cdms.function.Function impl = impls.get(f);
    if (impl == null) {
      lookup(f);
      impl = impls.get(f);
    }
    try {
      impl.compute(args, idxs, output, qec);
    } catch (FunctionException e) {
      throw new CompositeRuntimeException(e);
    }
  }

  /** The value of a selectable of the parse tree over the row. */
  public Value evaluate(Selectable s, Value[] row) {
    if (presets != null && presets.containsKey(s))
      return presets.get(s);
    if (s instanceof QuestionLiteral && ((QuestionLiteral) s).getBindPosition() > 0) {
      int position = ((QuestionLiteral) s).getBindPosition();
      // a subquery's parameters are those of the statement that encloses it
      Value[] values = parameters;
      for (Object[] outer : outerRows.get()) {
        if (values == null)
          values = ((FunctionExecutor) outer[0]).parameters;
      }
      if (values == null || position > values.length)
        throw new IllegalStateException("No value for parameter " + position);
      return values[position - 1];
    }
    if (s instanceof Column && layout != null) {
      int index = layout.indexOf((Column) s);
      return index >= 0 ? row[index] : outerValue((Column) s);
    }
    // a script variable is a Literal too: in an expression of the script its value is in the row
    // (the script's variables); in a statement of the script it was set on the literal
    if (s instanceof VariableSelectable && ((Literal) s).getIafValue() == null)
      return VariableIndexer.getValue(((VariableSelectable) s).getIndexes(), qec.getRequest(),
          qec.getTransactionContext(), row, false);
    if (s instanceof Literal) {
      Value v = ((Literal) s).getIafValue();
      return v != null ? v : ((Literal) s).createValue();
    }
    if (s instanceof Function) {
      Value out = s.getDataType().createValue();
      compute((Function) s, row, out);
      return out;
    }
    if (s instanceof SubquerySelectable)
      return SubQueryPlanGenerator.evaluateScalar((SubquerySelectable) s, this, row);
    throw new IllegalArgumentException("Cannot evaluate " + s.getClass().getName() + ": " + s);
  }

  /** Makes the row the enclosing row of the subqueries run until leaveSubquery. */
  public void enterSubquery(Value[] row) {
    outerRows.get().addFirst(new Object[] {this, row});
  }

  public void leaveSubquery() {
    outerRows.get().removeFirst();
  }

  private static Value outerValue(Column column) {
    for (Object[] outer : outerRows.get()) {
      FunctionExecutor exec = (FunctionExecutor) outer[0];
      int index = exec.layout == null ? -1 : exec.layout.indexOf(column);
      if (index >= 0)
        return ((Value[]) outer[1])[index];
    }
    throw new QueryEngineException(1900321, column.toString());
  }

  public QueryExecutionContext getQueryContext() {
    return qec;
  }
}
