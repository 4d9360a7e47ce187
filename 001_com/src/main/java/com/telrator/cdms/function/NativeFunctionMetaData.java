package com.telrator.cdms.function;

import com.telrator.common.logging.Logger;
import com.telrator.data.DataType;
import com.telrator.data.DataTypeComparator;
import com.telrator.data.RecordDataType;
import com.telrator.server.repository.NativeFunction;

import java.util.List;

/**
 * Metadata of a native function, resolved against the signatures of the
 * corresponding repository resource.
 */
public class NativeFunctionMetaData extends AbstractFunctionMetaData implements FunctionConstants
{
    static private Logger logger = Logger.getLogger(NativeFunctionMetaData.class.getName());
    /**
     * Aggregates are offered in SELECT and GROUP BY only; plain functions are offered in the wider
     * list below.
     */
    private static String[] AggregateClauses = {"SELECT", "GROUP BY"};
    private static String[] FunctionClauses = {"SELECT", "WHERE",
            "GROUP BY", "ORDER BY", "EXIST"};

    List<RecordDataType> signatures;
    int repoProcId = -1;

    public NativeFunctionMetaData(int identifier, NativeFunction nf)
    {
        super(identifier);
        super.name = nf.getName();
        super.shortDesc = nf.getName();
        super.catagory = nf.getIsAggregate() ? "Aggregate" : "Custom";
        // -1 leaves the arity unfixed here; arity is checked against each signature during
        // matching instead.
        super.inputCount = -1;
        super.clauses = nf.getIsAggregate() ? AggregateClauses : FunctionClauses;
        // Each record is one overload: element 0 is the return type, elements 1..n are the
        // parameter types.
        signatures = nf.getProcDataTypes();
        repoProcId = nf.getId();
    }

    /**
     * @return repoProcIdentifier of the corresponding native procedure in
     *         repository
     */
    public int repoProcIdentifier()
    {
        return repoProcId;
    }

    /**
     * @return max possible number of parameters
     */
    public int getMaxInputCount()
    {
        return 1;
    }

    /**
     * @return min possible number of parameters
     */
    public int getMinInputCount()
    {
        return 0;
    }

    /**
     * @return output data type for specified list of input parameters
     */
    public DataType getOutputDataType(final DataType[] ins)
    {
        // compare input types with signature specified in resource metadata
        DataType rt; // return type
        // 1. Look for exact type match with the argument types
        for (RecordDataType rdt : signatures) {
            // The passes run from strictest to loosest. The first signature matching in a stricter
            // pass wins, so list order decides only within one pass. Example: if an earlier
            // signature matches only loosely and a later one exactly, the later one is chosen.
            rt = match(rdt, ins, true);
            if (rt != null) {
                return rt;
            }
        }
        // 2. Loose type match
        for (RecordDataType rdt : signatures) {
            rt = match(rdt, ins, false);
            if (rt != null) {
                return rt;
            }
        }
        // 3. Fuzzy type match
        for (RecordDataType rdt : signatures) {
            rt = match(rdt, ins);
            if (rt != null) {
                return rt;
            }
        }
        // null means no signature fits; accepts depends on this.
        return null;
    }


    /**
     * @param rdt
     *           record datatype
     * @param ins
     *           data type list
     * @param exactEqual
     *           flag, describes whether dataType must be equal to the requested
     *           type
     * @return datatype of the 1st field in specified record imposed the first
     *         data type matching condition
     */
    private static DataType match(RecordDataType rdt, DataType[] ins, boolean exactEqual)
    {
        // A record with n+1 elements takes exactly n arguments. A record with no elements never
        // matches.
        if (ins.length != rdt.getNumElements() - 1) {
            return null; // wrong count of actual parameter
        }
        DataType dt = rdt.getElementType(0);
        // element 0 of the record is the return type, the rest are the parameters
        for (int i = 1; i < rdt.getNumElements(); i++) {
            // exactEqual true demands equal types; false allows the looser equality decided by
            // DataTypeComparator.
            if (!DataTypeComparator.equals(rdt.getElementType(i), ins[i-1], exactEqual)) {
                return null; // types don't match
            }
        }
        return dt;
    }


    /**
     * @param rdt
     * @param ins
     * @return datatype of the 1st field in specified record imposed the third
     *         data type matching condition
     */
    private static DataType match(RecordDataType rdt, DataType[] ins)
    {
        // The same arity rule applies as in the strict overload.
        if (ins.length != rdt.getNumElements() - 1) {
            return null; // wrong count of actual parameters
        }
        DataType dt = rdt.getElementType(0);
        // element 0 of the record is the return type, the rest are the parameters
        for (int i = 1; i < rdt.getNumElements(); i++) {
            // Only base types are compared here, so differences beyond the base type are ignored.
            if (!(compatible(rdt.getElementType(i), ins[i-1]) // types don't
               )) {
                return null; // match
            }
        }
        return dt;
    }


    /**
     * @param left
     * @param set
     * @return true if left is the one of the element from the set
     */
    private static boolean belongsTo(int left, int... set)
    {
        // A linear scan; an empty set returns false.
        for (int x : set) {
            if (left == x) {
                return true;
            }
        }
        return false;
    }


    /**
     * @param left
     * @param right
     * @param set
     * @return true if both left and right is a member of the set
     */
    private static boolean belongsTo(int left, int right, int... set)
    {
        // Both values must fall in the same set. E.g. 265 and 263 pass the set {265, 264, 263},
        // while 265 and 267 do not.
        return belongsTo(left, set) && belongsTo(right, set);
    }


    /**
     * Return Logical equation describing data type compatibility
     * 
     * @param lhs
     * @param rhs
     * @return true if the base types of both data types are compatible
     */
    private static boolean compatible(DataType lhs, DataType rhs)
    {
        int left = lhs.getBaseType();
        int right = rhs.getBaseType();
        // Equal base types always match. Otherwise both must lie in one of the groups below, e.g.
        // 261 with 268.
        boolean ret = left == right; // trivial case
        // Rule: numeric types are compatible with each other
        ret = ret || belongsTo(left, right, new int[]{265, 264, 263});
        // Rule: character types are compatible with each other
        ret = ret || belongsTo(left, right, new int[]{267});
        // Rule: date and timestamp types are compatible with each other
        ret = ret || belongsTo(left, right, new int[]{261, 262, 268});
        return ret;
    }

    /**
     * Check if type is valid for current custom function
     * 
     * @param ins
     *           an array of datatype parameters
     * 
     * @return true if an output data type exists for the given inputs
     */
    public boolean accepts(DataType[] ins)
    {
        // Runs the full three-pass resolution and discards the type found.
        DataType dt = getOutputDataType(ins);
        return dt != null;
    }

    /**
     * Generate syntax text using specified list of input arguments data types.
     */
    public String getSyntax(DataType[] args)
    {
        // Only the argument count is used. Placeholders are zero-based: two args give
        // "name({0},{1})", none gives "name()".
        StringBuilder sb = new StringBuilder(name).append("(");
        if (args.length > 0) {
            sb.append("{0}");
        }
        for (int j = 1; j < args.length; j++) {
            sb.append(",{").append(j).append('}');
        }
        sb.append(')');
        return sb.toString();
    }

    /**
     * Generate syntax pattern.
     * <p>
     * Pattern is text for syntax checking.
     * 
     * @return syntax pattern for specified list of input datatypes
     */
    public String getPattern(DataType[] args)
    {
        // Positions are one-based, unlike getSyntax: two args give "name($1,$2)", none gives
        // "name()".
        StringBuilder sb = new StringBuilder(name).append("(");
        if (args.length > 0) {
            sb.append("$1");
        }
        for (int j = 1; j < args.length; j++) {
            sb.append(",$").append(j + 1);
        }
        sb.append(')');
        return sb.toString();
    }

    /**
     * @see com.telrator.cdms.function.AbstractFunctionMetaData#inputsVariable()
     */
    public boolean inputsVariable() {
       return true;
    }

    /**
     * @see com.telrator.cdms.function.AbstractFunctionMetaData#inputsInfinite()
     */
    public boolean inputsInfinite() {
       return false;
    }
}
