package com.telrator.cdms.function;

import com.telrator.common.logging.Logger;
import com.telrator.data.DataType;
import com.telrator.data.DataTypeFactory;
import com.telrator.data.PrimitiveDataType;
import com.telrator.data.types.JdbcDataTypes;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * The registry part of the function engine: funcDefs maps a name key to the metadata of the
 * functions under that name, and find resolves a name and argument types to one of them.
 * loadFunctionObject creates a function or metadata class by its (int identifier) constructor;
 * for a built-in function class it also registers the metadata that FunctionConstants gives it,
 * under the same identifier.
 */
public abstract class FunctionEngineBase {
  private static Logger logger = Logger.getLogger("com.telrator.cdms.function.FunctionEngineBase");

  @SuppressWarnings("rawtypes")
  protected Map funcDefs = new HashMap();

  /** Built-in entries by class name, each with its category, taken in the order classes load. */
  private final Map<String, LinkedList<String[]>> builtIns = new HashMap<String, LinkedList<String[]>>();

  protected FunctionEngineBase() {
    for (Object[] group : FunctionConstants.BUILT_IN_METADATA) {
      for (String entry : (String[]) group[1]) {
        String[] t = entry.split(" ");
        LinkedList<String[]> list = builtIns.get(t[0]);
        if (list == null)
          builtIns.put(t[0], list = new LinkedList<String[]>());
        list.add(new String[] {entry, (String) group[0]});
      }
    }
  }

  @SuppressWarnings({"rawtypes", "unchecked"})
  public Object loadFunctionObject(Class cls, int id) {
    try {
      Constructor c = cls.getConstructor(int.class);
      Object o = c.newInstance(id);
      if (o instanceof Function) {
        LinkedList<String[]> list = builtIns.get(cls.getSimpleName());
        if (list != null && !list.isEmpty()) {
          String[] entry = list.removeFirst();
          BuiltInMetaData meta = new BuiltInMetaData(id, entry[0], entry[1]);
          synchronized (funcDefs) {
            FunctionMetaData[] old = (FunctionMetaData[]) funcDefs.get(meta.getName());
            FunctionMetaData[] metas = new FunctionMetaData[old == null ? 1 : old.length + 1];
            if (old != null)
              System.arraycopy(old, 0, metas, 0, old.length);
            metas[metas.length - 1] = meta;
            funcDefs.put(meta.getName(), metas);
          }
        }
      }
      return o;
    } catch (Exception e) {
      logger.log("Could not load function class " + cls.getName(), e);
      return null;
    }
  }

  /**
   * The first function under the name (case is ignored) that accepts the argument types. Throws
   * FUNCTION_NOT_FOUND when no function has the name, FUNCTION_SIGNATURE_NOT_FOUND when none under
   * it accepts the types.
   */
  public FunctionDef find(String name, DataType[] types) throws FunctionException {
    FunctionMetaData[] metas = (FunctionMetaData[]) funcDefs.get(name.toUpperCase().trim());
    if (metas == null)
      throw new FunctionException(FunctionCodes.FUNCTION_NOT_FOUND, new Object[] {name});
    for (FunctionMetaData meta : metas) {
      if (meta.accepts(types))
        return new FunctionDefImpl(meta, types);
    }
    StringBuilder sb = new StringBuilder();
    for (int i = 0; types != null && i < types.length; i++)
      sb.append(i > 0 ? ", " : "").append(types[i] == null ? "NULL" : types[i].getName());
    throw new FunctionException(FunctionCodes.FUNCTION_SIGNATURE_NOT_FOUND, new Object[] {name, sb.toString()});
  }

  @SuppressWarnings("unchecked")
  public Collection<FunctionMetaData[]> getAllFunctionMetaData() {
    synchronized (funcDefs) {
      return new ArrayList<FunctionMetaData[]>(funcDefs.values());
    }
  }

  /** The metadata of a built-in function, read from its FunctionConstants entry. */
  static class BuiltInMetaData extends AbstractFunctionMetaData {
    private final int minInputs;
    private final int maxInputs;
    private final String output;
    private final String flags;

    BuiltInMetaData(int identifier, String entry, String defaultCatagory) {
      super(identifier);
      String[] t = entry.split(" ");
      this.name = t[1];
      this.shortDesc = t[1];
      this.minInputs = Integer.parseInt(t[2]);
      this.maxInputs = Integer.parseInt(t[3]);
      this.output = t[4];
      this.flags = t[5];
      this.catagory = t.length > 6 ? t[6] : defaultCatagory;
      this.inputCount = minInputs;
      if (!output.startsWith("$"))
        this.outDataType = jdbcType(output);
      StringBuilder sb = new StringBuilder(name).append('(');
      for (int i = 0; i < minInputs; i++)
        sb.append(i > 0 ? "," : "").append('{').append(i).append('}');
      if (maxInputs != minInputs)
        sb.append(minInputs > 0 ? ",..." : "...");
      this.syntax = sb.append(')').toString();
    }

    /**
     * The JDBC type of the name. A string type without a length comes as one of the greatest
     * length: the string functions cut their results to their output type's length.
     */
    private static DataType jdbcType(String field) {
      DataType t;
      try {
        t = (DataType) JdbcDataTypes.class.getField(field).get(null);
      } catch (Exception e) {
        throw new IllegalArgumentException("No JdbcDataTypes." + field, e);
      }
      if (t.getBaseType() == 267 && ((PrimitiveDataType) t).getMaxLength() < 0) {
        PrimitiveDataType p = (PrimitiveDataType) DataTypeFactory.createDataType(field, t);
        p.setMaxLength(Integer.MAX_VALUE);
        return p;
      }
      return t;
    }

    /**
     * For the arguments of a call, one placeholder each ("LAG({0},{1})" for two), the form of the
     * capability keys (Capabilities.getFuncPattern); else the listed form with "...".
     */
    public String getSyntax(DataType[] args) {
      if (args == null || !inputsVariable())
        return syntax;
      StringBuilder sb = new StringBuilder(name).append('(');
      for (int i = 0; i < args.length; i++)
        sb.append(i > 0 ? "," : "").append('{').append(i).append('}');
      return sb.append(')').toString();
    }

    public int getMinInputCount() {
      return minInputs;
    }

    /** For an unbounded list, the most arguments that signature listings try: two past the least. */
    public int getMaxInputCount() {
      return maxInputs < 0 ? Math.max(minInputs, 1) + 2 : maxInputs;
    }

    public boolean inputsVariable() {
      return maxInputs != minInputs;
    }

    public boolean inputsInfinite() {
      return maxInputs < 0;
    }

    public boolean accepts(DataType[] ins) {
      int n = ins == null ? 0 : ins.length;
      if (n < minInputs || (maxInputs >= 0 && n > maxInputs))
        return false;
      for (int i = 0; i < n; i++) {
        if (ins[i] == null)
          return false;
      }
      return getOutputDataType(ins) != null;
    }

    public DataType getOutputDataType(DataType[] ins) {
      if (outDataType != null || ins == null)
        return outDataType;
      if (output.equals("$N"))
        return widestNumeric(ins);
      if (output.equals("$M")) {
        for (DataType dt : ins) {
          int b = dt.getBaseType();
          if (b == 261 || b == 262 || b == 268)
            return dt;
        }
        return widestNumeric(ins);
      }
      if (output.equals("$C") || output.equals("$D")) {
        int from = output.equals("$D") ? 2 : 0;
        int step = output.equals("$D") ? 2 : 1;
        for (int i = from; i < ins.length; i += step) {
          if (ins[i].getBaseType() != 266)
            return ins[i];
        }
        return ins.length > from ? ins[from] : null;
      }
      int k = Integer.parseInt(output.substring(1)) - 1;
      return k < ins.length ? ins[k] : null;
    }

    /** A float argument (base type 264) wins over a decimal one (263), that over the first. */
    private static DataType widestNumeric(DataType[] ins) {
      DataType best = ins.length > 0 ? ins[0] : null;
      for (DataType dt : ins) {
        int b = dt.getBaseType();
        if (b == 264 || (b == 263 && best.getBaseType() != 264))
          best = dt;
      }
      return best;
    }

    /**
     * Where the output takes an argument's type, that argument flows to it directly and the others
     * only steer it; for a fixed output type the lineage is not known (null).
     */
    public Map<Integer, ParameterLineageInfo> getParameterLineageInfo(int numberOfArguments) {
      if (!output.startsWith("$"))
        return null;
      Map<Integer, ParameterLineageInfo> map = new HashMap<Integer, ParameterLineageInfo>();
      for (int i = 0; i < numberOfArguments; i++) {
        boolean direct = output.equals("$" + (i + 1)) || output.equals("$C") || output.equals("$N")
            || output.equals("$M") || (output.equals("$D") && i >= 2 && i % 2 == 0);
        map.put(i, direct ? ParameterLineageInfo.DIRECT_OUT : ParameterLineageInfo.INPUT_ONLY);
      }
      return map;
    }

    public boolean isDeterministic() {
      return flags.indexOf('X') < 0;
    }

    public boolean followsStandardNullSemantics() {
      return flags.indexOf('P') < 0;
    }

    public boolean supportsKeep() {
      return flags.indexOf('K') >= 0;
    }

    public boolean supportsIgnoreNulls() {
      return flags.indexOf('G') >= 0;
    }

    public boolean analyticalOrderByClauseRequired() {
      return flags.indexOf('O') >= 0;
    }

    public boolean withinGroupClauseRequired() {
      return flags.indexOf('W') >= 0;
    }
  }
}
