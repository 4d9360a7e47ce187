/*
 * Resolves function calls in a parsed expression tree and attaches their types. Each traversal
 * visits a function's arguments first; visitFunction then runs checks for special forms (cast,
 * vector, XML constructors, LISTAGG, percentile), builds the argument type array, looks up a
 * definition through the Resolver, and copies the output type and flags onto the node. After that
 * it checks DISTINCT/ALL, category, WITHIN GROUP, KEEP and analytic clauses against what the
 * definition supports. The status field gates every entry point, and most failures throw
 * ParserRuntimeException. visitCase resolves WHEN conditions with where-node visitors, finds a
 * common result type, and wraps mismatched branches in casts.
 */
package com.telrator.cdms.services.parser;

import com.telrator.cdms.function.FunctionDef;
import com.telrator.cdms.function.FunctionDefImpl;
import com.telrator.cdms.function.FunctionEngine;
import com.telrator.cdms.function.FunctionException;
import com.telrator.common.CompositeException;
import com.telrator.common.CompositeRuntimeException;
import com.telrator.data.DataType;
import com.telrator.data.DataTypeComparator;
import com.telrator.data.DataTypeFactory;
import com.telrator.data.Value;
import com.telrator.data.internal.AbstractDataType;
import com.telrator.data.types.JdbcDataTypes;
import com.telrator.server.repository.Resource;
import com.telrator.server.repository.SQLScriptProcedure;
import com.telrator.server.script.util.ValueExpression;
import com.telrator.xml.SqlXmlUtil;

import java.util.HashSet;
import java.util.ListIterator;
import java.util.Set;

/**
 * Build it with a Resolver and set the aggregate and timeseries options before visiting, then read
 * getStatus. Most failures leave as thrown exceptions; getException only holds a failure copied
 * from a nested visitor inside visitCase.
 */
public final class ResolveFunctionSelectableVisitor extends SelectableVisitor {

    /**
     * Starts true and is set false before several error throws and when a nested visitor fails.
     * Every visit and traverse entry point returns at once when it is false, so one failure stops
     * the rest of the walk.
     */
    private boolean status = true;
    /**
     * When false, any function whose definition category is "Aggregate" is rejected. visitCase
     * also hands it to the function where-node visitor it creates.
     */
    private boolean aggregateOk = true;
    private FunctionEngine engine = FunctionEngine.getInstance();
    /**
     * Null unless visitCase copies a failure from one of its nested visitors.
     */
    private CompositeException exception;

    private Resolver resolver;
    /**
     * Functions whose definition category is "TimeseriesAggregate" are only accepted when this is
     * true. It is also handed to the where-node visitor in visitCase.
     */
    private boolean hasTimeseriesClause;
    /**
     * True while the parts of an analytic function are being walked. An analytic function met
     * during that walk sits inside another one and is rejected.
     */
    private boolean visitingAnalytic;

    public ResolveFunctionSelectableVisitor(Resolver resolver){
        super();
        setDefaultWhereNodeVisitor();
        this.resolver = resolver;
    }

    /**
     * Adds the status guard in front of the superclass dispatch, so nothing is visited after a
     * failure.
     */
    @Override
    public void visit(Selectable selectable){
        if(!status) return;
        super.visit(selectable);
    }

    /**
     * Read each time an aggregate definition is found, so it must be set before the walk reaches
     * those nodes.
     */
    public void setAggregateOk(boolean aggregateOk){
        this.aggregateOk = aggregateOk;
    }

    /**
     * Must be set before visiting; otherwise every timeseries aggregate raises an error.
     */
    public void setTimeseriesClause(boolean timeseriesClause) {
        this.hasTimeseriesClause = timeseriesClause;
    }

    /**
     * Returns false after a failure that cleared status, including failures copied from nested
     * visitors. Many checks throw without clearing it, so callers also have to handle
     * ParserRuntimeException.
     */
    public boolean getStatus(){
        return status;
    }

    /**
     * Holds a value only for failures taken from nested visitors in visitCase; null otherwise.
     */
    public CompositeException getException(){
        return exception;
    }

    /**
     * Post-order walk: main arguments, then each KEEP order-by expression, then the function
     * itself, so argument types are set before the definition lookup. Unlike the analytic
     * traversal, it does not touch visitingAnalytic.
     */
    protected void traverseKeepSpecificationFunction(KeepSpecificationFunction k){
        if(!status) return;
        for(Selectable sel:k.getMainArguments()){
            sel.accept(this);
        }

        for(int z = 0; z < k.getKeepOrderBySize(); z++){
            k.getKeepOrderBySelectable(z).accept(this);
        }

        visitFunction(k);
    }

    /**
     * Post-order walk of an analytic call: main arguments, PARTITION BY expressions, then ORDER BY
     * expressions and window frame bounds, then the function itself. The flag is set around the
     * parts so a nested analytic function is caught.
     */
    protected void traverseAnalyticalFunction(final AnalyticalFunction function){
        if(!status) return;

        // A set flag means this analytic function is inside the arguments or clauses of another
        // one, so it is rejected with its own position.
        if (visitingAnalytic) {
            throw new ParserRuntimeException(2930445,
                                             new Object[]{function.getParsedLineNumber(),
                                             function.getParsedColumnNumber()});
        }

        visitingAnalytic = true;
        for(Selectable sel: function.getMainArguments()){
            sel.accept(this);
        }
        if (function.hasPartitionByClause()) {
            final int size = function.getPartitionBySize();
            for (int j = 0; j < size; j++) {
                function.getPartitionBySelectable(j).accept(this);
            }
        }

        if (function.hasOrderByClause()) {
            final int size = function.getOrderBySize();
            for (int j = 0; j < size; j++) {
                function.getOrderBySelectable(j).accept(this);
            }

            // Frame bounds are only visited inside the ORDER BY branch. A windowing clause without
            // ORDER BY is not walked here, and visitFunction rejects it later.
            if (function.hasWindowingClause()) {
                if (function.hasWindowFrameStartSelectable()) {
                    function.getWindowFrameStartSelectable().accept(this);
                }
                if (function.hasWindowFrameEndSelectable()) {
                    function.getWindowFrameEndSelectable().accept(this);
                }
            }
        }

        // Cleared before the function itself is resolved, so the flag covers only the walk of its
        // parts.
        visitingAnalytic = false;
        visitFunction(function);
    }

    /**
     * Each argument goes through visit, which keeps the status check, before the function is
     * resolved with its argument types already known.
     */
    protected void traverseFunction(Function function){
        if(!status) return;

        int size = function.argSize();
        for(int z = 0; z < size; z++){
            visit(function.getArgument(z));
        }
        visitFunction(function);
    }

    /**
     * Finds the element type of a vector. No elements gives DATA_TYPE_NULL and one element gives
     * that element's type. With more, the types are folded left through getCompatibleType: for
     * elements A, B, C, dt = type(A), then compat(dt, type(B)), then compat(that, type(C)). The
     * result is wrapped in an array type.
     */
    private void visitVector(VectorSelectable v){
        DataType dt = null;
        if(v.argSize() == 0){
            dt = DataTypeFactory.DATA_TYPE_NULL;
        }
        else if (v.argSize() == 1){
            dt = v.getArgument(0).getDataType();
        }else{
            dt = v.getArgument(0).getDataType();
            for(int j = 1; j < v.argSize(); j++){
                DataType d = v.getArgument(j).getDataType();
                DataType temp = DataTypeComparator.getCompatibleType(dt,d);
                // A null from getCompatibleType means the running type and this element's type
                // have no common type. The error names the element's type first, then the
                // accumulated type, with the vector's position.
                if(temp == null){
                    Object[] array = new Object[]{d.toString(), dt.toString(), new Integer(v.getParsedLineNumber()), new Integer(v.getParsedColumnNumber())};
                    throw new ParserRuntimeException(2902130, array);
                }
                dt = temp;
            }
        }
        v.setArrayDataType(DataTypeFactory.createArrayType(null,dt));
    }

    /**
     * Resolves one function node whose arguments are already resolved. Per-kind checks come first;
     * vectors and rows stop early. It then gathers argument types, looks up the definition, and
     * sets data type, determinism and null semantics. Finally it validates aggregate, timeseries,
     * WITHIN GROUP, KEEP and analytic clause use against the definition.
     */
    protected void visitFunction(Function function){
        if(!status) return;

        // Row selectables return without a type or definition lookup.
        if (function instanceof RowSelectable) {
            return;
        }

        // Vectors only get an array type from their elements; no function definition is looked up.
        if(function instanceof VectorSelectable){
            visitVector((VectorSelectable)function);
            return;
        }

        boolean isCastFunction = false;

        // For a cast, argument 0 is the value and argument 1 is a Literal whose data type is the
        // target type.
        if(function instanceof CastFunction){
            isCastFunction = true;
            Literal arg = (Literal)function.getArgument(1);

            DataType target = arg.getDataType();
            // filterDataType may hand back the same type, a different type, or null. Null means
            // the target type is not allowed and is fatal.
            DataType dt = resolver.filterDataType(target, arg.getParsedLineNumber(), arg.getParsedColumnNumber() );
            if( dt == null ){
                status = false;
                int line = 0, column = 0;
                if( target instanceof AbstractDataType ){
                    AbstractDataType adt = (AbstractDataType)target;
                    line = adt.getParsedLineNumber();
                    if( line < 1 ){
                        line = function.getParsedLineNumber();
                        column = function.getParsedColumnNumber();
                    }else{
                        column = adt.getParsedColumnNumber();
                    }
                }else{
                    line = function.getParsedLineNumber();
                    column = function.getParsedColumnNumber();
                }

                // Argument 1 has not been replaced at this point, so the error names the
                // unfiltered target type.
                dt = function.getArgument(1).getDataType();

                Object[] args = new Object[]{
                        ParserUtil.getBestDataTypeName( dt ),
                        Integer.valueOf( line ),
                        Integer.valueOf( column )
                };
                throw new ParserRuntimeException(2908200, args);
            }
            // Identity comparison: when the filter gave back another instance, argument 1 is
            // replaced with a new literal of the filtered type, so later steps and the lookup see
            // it.
            if( dt != target ){
                Literal literal = new Literal( dt );
                function.setArgument(1, literal );
                arg = literal;
            }

            // Castability is checked from the value's resolved type to the filtered target, not
            // the one written in the query.
            DataType source = function.getArgument(0).getDataType();
            boolean canCast = DataTypeComparator.canCastTo(source, dt);
            if(!canCast){
                status = false;
                Object[] args = new Object[]{
                        ParserUtil.getBestDataTypeName(source),
                        ParserUtil.getBestDataTypeName(dt),
                        new Integer(function.getParsedLineNumber()),
                        new Integer(function.getParsedColumnNumber())};
                throw new ParserRuntimeException(2909503, args);
            }
            // A value is created on whichever literal is now argument 1. The cast then continues
            // to the shared definition lookup below.
            arg.createValue();

        } else if (function instanceof XmlNamespaces) {
            // Arguments come in (uri, prefix) literal pairs: four arguments give pairs (0,1) and
            // (2,3). The set collects non-null prefixes to find duplicates. The flag allows only
            // one entry with a null prefix.
            Set set = new HashSet();
            boolean hasNoDefaultOrDefault = false;
            for(int j = 0; j < function.argSize(); j++) {
                // The j++ here and the loop's own increment together move past both members of a
                // pair.
                Literal uriLiteral = (Literal) function.getArgument(j++);
                Literal prefixLiteral = (Literal) function.getArgument(j);

                Value uri = uriLiteral.getIafValue();
                Value prefix = prefixLiteral.getIafValue();

                // A null URI skips these checks. A non-null URI may not be empty, nor equal
                // (ignoring case) the namespace URI reserved for xmlns declarations or the one
                // bound to the xml prefix.
                if (!uri.isNull()) {
                    String uriString = uri.toString();

                    if (uriString.length() == 0) {
                        throw new ParserRuntimeException(2930170,
                                new Object[]{uriLiteral.getParsedLineNumber(),
                                uriLiteral.getParsedColumnNumber()});
                    }

                    if (uriString.equalsIgnoreCase("http://www.w3.org/2000/xmlns/")) {
                        throw new ParserRuntimeException(2930160,
                                new Object[]{uriLiteral.getParsedLineNumber(),
                                uriLiteral.getParsedColumnNumber()});
                    }

                    if (uriString.equalsIgnoreCase("http://www.w3.org/XML/1998/namespace")) {
                        throw new ParserRuntimeException(2930150,
                                new Object[]{uriLiteral.getParsedLineNumber(),
                                uriLiteral.getParsedColumnNumber()});
                    }
                }

                // A null prefix marks the default namespace entry; a second such entry is an error
                // at its prefix literal.
                if (prefix.isNull()) {
                    if (hasNoDefaultOrDefault) {
                        throw new ParserRuntimeException(2930180,
                                new Object[]{prefixLiteral.getParsedLineNumber(),
                                prefixLiteral.getParsedColumnNumber()});
                    }
                    hasNoDefaultOrDefault = true;
                } else {
                    String prefixString = prefix.toString();

                    // The prefixes "xml" and "xmlns" share one error code. Unlike the URI checks,
                    // these comparisons are case-sensitive.
                    if ("xml".equals(prefixString)) {
                        throw new ParserRuntimeException(2930140,
                                new Object[]{prefixLiteral.getParsedLineNumber(),
                                prefixLiteral.getParsedColumnNumber()});
                    }

                    if ("xmlns".equals(prefixString)) {
                        throw new ParserRuntimeException(2930140,
                                new Object[]{prefixLiteral.getParsedLineNumber(),
                                prefixLiteral.getParsedColumnNumber()});
                    }

                    // A prefix containing a colon is rejected, and the error carries the prefix
                    // text.
                    if (prefixString.indexOf(':')> -1) {
                        throw new ParserRuntimeException(2930200,
                                new Object[]{prefixString,
                                prefixLiteral.getParsedLineNumber(),
                                prefixLiteral.getParsedColumnNumber()});
                    }

                    // Duplicates show up as a set size unchanged by add. With prefixes "a", "b",
                    // "a", the size is 2 before the third add and still 2 after, so the error
                    // names "a".
                    int size = set.size();
                    set.add(prefixString);
                    if (size == set.size()) {
                        throw new ParserRuntimeException(2930190,
                                new Object[]{prefixString,
                                prefixLiteral.getParsedLineNumber(),
                                prefixLiteral.getParsedColumnNumber()});
                    }
                }
            }
        } else if (function instanceof XmlPi) {
            // A processing-instruction name equal to "xml" in any letter case is rejected first.
            // Any other name must pass SqlXmlUtil.isNCName.
            final XmlPi xmlpi = (XmlPi) function;

            // --- name should not be "xml"
            if ("xml".equalsIgnoreCase(xmlpi.getName())) {
                throw new ParserRuntimeException(
                        2930210,
                        new Object[]{function.getParsedLineNumber(),
                        function.getParsedColumnNumber()});
            }

            // --- name should be a NCName
            if (!SqlXmlUtil.isNCName(xmlpi.getName())) {
                throw new ParserRuntimeException(
                        2930220,
                        new Object[]{xmlpi.getName(),
                        function.getParsedLineNumber(),
                        function.getParsedColumnNumber()});
            }

        } else if (function instanceof XmlForest || function instanceof XmlAttributes) {
            // Arguments come as (expression, alias) pairs. For a forest, argument 0 is skipped so
            // pairs start at index 1. Only attributes get a set, because only they are checked for
            // reserved and duplicate names.
            int j = 0;
            boolean isForest = function instanceof XmlForest;
            if (isForest) j++;
            Set set = null;
            if (!isForest) set = new HashSet();
            for(; j < function.argSize(); j++) {
                // The inner j++ leaves j on the alias. In error messages, (j + 1) / 2 turns that
                // into a 1-based item number: attributes pair (2,3) gives 2, and forest pair (1,2)
                // gives 1.
                Selectable expression = function.getArgument(j++);
                Literal alias = (Literal) function.getArgument(j);
                // An alias literal whose base type is 266 is replaced by one taken from the
                // expression. That needs the expression to be a Column, with separate error codes
                // for forest and attributes. The new alias is a CHAR identifier literal holding
                // the column name at the column's position, written back into the argument list.
                if (alias.getDataType().getBaseType() == 266 ) {
                    if (!(expression instanceof Column)) {
                        if (isForest) {
                            throw new ParserRuntimeException(2930100, new Object[]{(j + 1)/2, expression.getParsedLineNumber(), expression.getParsedColumnNumber()});
                        }
                        throw new ParserRuntimeException(2930110, new Object[]{(j + 1)/2, expression.getParsedLineNumber(), expression.getParsedColumnNumber()});
                    }
                    alias = new Literal(JdbcDataTypes.CHAR, ((Column)expression).getName());
                    alias.setParsedLineNumber(expression.getParsedLineNumber());
                    alias.setParsedColumnNumber(expression.getParsedColumnNumber());
                    alias.setIdentifierLiteral(true);
                    function.setArgument(j, alias);
                }
                // Attribute names may not be "xmlns" or start with "xmlns:". The test is on the
                // alias text, including aliases made from column names above.
                if (!isForest) {
                    String s = alias.getIafValue().toString();
                    if (s.equals("xmlns")) {
                        throw new ParserRuntimeException(2930111,
                                new Object[]{alias.getParsedLineNumber(),
                                alias.getParsedColumnNumber()});
                    }
                    if (s.equals("xmlns")) {
                        throw new ParserRuntimeException(2930111,
                                new Object[]{alias.getParsedLineNumber(),
                                alias.getParsedColumnNumber()});
                    }
                    if (s.startsWith("xmlns:")) {
                        throw new ParserRuntimeException(2930112,
                                new Object[]{alias.getParsedLineNumber(),
                                alias.getParsedColumnNumber()});
                    }
                    if (s.startsWith("xmlns:")) {
                        throw new ParserRuntimeException(2930112,
                                new Object[]{alias.getParsedLineNumber(),
                                alias.getParsedColumnNumber()});
                    }
                    // Duplicate attribute names are found by the set size not growing after add,
                    // and the error carries the repeated name.
                    int size = set.size();
                    set.add(s);
                    if (set.size() == size) {
                        throw new ParserRuntimeException(2930113, new Object[]{s,
                                alias.getParsedLineNumber(),
                                alias.getParsedColumnNumber()});
                    }
                }
            }
        } else if (function instanceof XmlQuery) {
            // Only calls with more than three arguments have passing entries. From index 3 on,
            // each odd index holds a name literal, and the expression it names sits just before
            // it.
            if (function.argSize() > 3) {
                Set set = new HashSet();
                boolean hasContextItem = false;
                Selectable context = null;
                for (int j = 3; j < function.argSize(); j += 2) {
                    Literal lit = (Literal) function.getArgument(j);
                    // A name literal with base type 266 marks the context item, and only one is
                    // allowed. A second one raises an error placed at the first context
                    // expression.
                    if (lit.getDataType().getBaseType() == 266) {
                        if (hasContextItem) {
                            throw new ParserRuntimeException(2930121, new Object[]{context.getParsedLineNumber(),
                                    context.getParsedColumnNumber()});
                        }
                        context = function.getArgument(j - 1);
                        hasContextItem = true;
                        continue;
                    }
                    // Other names must be distinct. The error reports j / 2 as the entry number: j
                    // = 3 gives 1 and j = 5 gives 2.
                    String name = lit.getIafValue().toString();
                    int size = set.size();
                    set.add(name);
                    if (size == set.size()) {
                        throw new ParserRuntimeException(2930120, new Object[]{j/2, lit.getParsedLineNumber(), lit.getParsedColumnNumber()});
                    }
                }
            }
        }  else if(resolver.guessingQuestionLiteralDataTypes() &&
                function.getFunctionName().equalsIgnoreCase("NULLIF") &&
                function.argSize() == 2){
            // While the resolver guesses types of question-mark literals, a two-argument NULLIF
            // whose first argument is not a NullLiteral gets the fake type JdbcDataTypes.NULL. It
            // returns before any definition lookup.
            Selectable s = function.getArgument(0);
            if(!(s instanceof NullLiteral)){
                function.setFakeDataType(JdbcDataTypes.NULL);
                return;
            }
        }

        // This check is separate from the chain above, so it runs for any function named LISTAGG
        // (any case), including one already handled there. It must be written with WITHIN GROUP.
        if( "LISTAGG".equalsIgnoreCase(function.getFunctionName()) ){

            if( !(function instanceof WithinGroup) ){
                throw new ParserRuntimeException(2930550,
                        new Object[]{function.getFunctionName(),
                        function.getParsedLineNumber(),
                        function.getParsedColumnNumber()});
            }

            WithinGroup withinGroup = (WithinGroup)function;
            // One main argument gets an empty CHAR delimiter appended, so the definition lookup
            // below always sees two. Two means a delimiter was given. Any other count is an error.
            switch( withinGroup.getWithinGroupMainArgumentsSize() ){
                case 1: //default delimiter to the empty string ('') if not specified.
                    withinGroup.addWithinGroupMainArg( new Literal(JdbcDataTypes.CHAR, "") );
                    break;
                case 2:
                    // A delimiter that is not a plain Literal may be an expression, but only if
                    // CollectColumnsSelectableVisitor finds no column reference in it.
                    Selectable selectable = withinGroup.getWithinGroupMainArg(1);
                    if( !(selectable instanceof Literal) ){
                        CollectColumnsSelectableVisitor v = new CollectColumnsSelectableVisitor();
                        selectable.accept(v);
                        if( v.columnSize() != 0 ){
                            throw new ParserRuntimeException(
                                    2930770,
                                    new Object[]{selectable.getParsedLineNumber(),
                                    selectable.getParsedColumnNumber()});
                        }
                    }
                    break;
                default:
                    throw new ParserRuntimeException(
                            2930780,
                            new Object[]{function.getParsedLineNumber(),
                            function.getParsedColumnNumber()});
            }

        }else if( "PERCENTILE_CONT".equalsIgnoreCase(function.getFunctionName()) ||
                "PERCENTILE_DISC".equalsIgnoreCase(function.getFunctionName())) {

            // PERCENTILE_CONT and PERCENTILE_DISC must be written with WITHIN GROUP. If the first
            // main argument is not a Literal and references columns, it is only accepted in the
            // analytic form, and then every referenced column must belong to the PARTITION BY
            // expressions.
            if( !(function instanceof WithinGroup) ){
                throw new ParserRuntimeException(2930550,
                        new Object[]{function.getFunctionName(),
                        function.getParsedLineNumber(),
                        function.getParsedColumnNumber()});
            }

            WithinGroup withinGroup = (WithinGroup)function;

            if( withinGroup.getWithinGroupMainArgumentsSize() > 0 ){
                Selectable selectable = withinGroup.getWithinGroupMainArg(0);
                if( !(selectable instanceof Literal) ){
                    CollectColumnsSelectableVisitor v = new CollectColumnsSelectableVisitor();
                    selectable.accept(v);
                    if( v.columnSize() != 0 ){
                        // For a non-analytic call, the error is placed at the first column the
                        // collector found.
                        if( !(function instanceof AnalyticalFunction) ){
                            throw new ParserRuntimeException(
                                    2930790,
                                    new Object[]{function.getFunctionName().toUpperCase(),
                                    v.getColumns()[0].getParsedLineNumber(),
                                    v.getColumns()[0].getParsedColumnNumber()});
                        }
                        final AnalyticalFunction ana = (AnalyticalFunction)function;

                        // traverseFunction stops descending at any function equal to a PARTITION
                        // BY expression, so a whole matching expression passes. visitColumn throws
                        // for any column not equal to a PARTITION BY expression. With PARTITION BY
                        // a, a column a passes and a column b raises the error.
                        SelectableVisitor visitor = new SelectableVisitor(){
                            protected void traverseFunction(Function function){
                                for(int j=0; j < ana.getPartitionBySize(); j++){
                                    if(function.equals(ana.getPartitionBySelectable(j))) return;
                                }

                                int size = function.argSize();
                                for (int k = 0; k < size; k++) {
                                    Selectable s = function.getArgument(k);
                                    for(int j = 0; j < ana.getPartitionBySize(); j++){
                                        if( ana.getPartitionBySelectable(j).equals(s)){
                                        }
                                    }
                                    visit( s );
                                }
                            }

                            protected void visitColumn(Column column){
                                for(int j = 0; j < ana.getPartitionBySize(); j++){
                                    if( column.equals(ana.getPartitionBySelectable(j))) return;
                                }
                                throw new ParserRuntimeException(
                                        2930800,
                                        new Object[]{ana.getFunctionName().toUpperCase(),
                                        column.getParsedLineNumber(),
                                        column.getParsedColumnNumber()});
                            }
                        };
                        selectable.accept(visitor);
                    }
                }
            }
        }


        // Shared path for every function that did not return above.
        boolean isAnalytical = function instanceof AnalyticalFunction;
        // How many argument types to collect: analytic calls count only their main arguments,
        // keep-specification calls their own main arguments, and other functions all arguments.
        final int size = isAnalytical ? ((AnalyticalFunction)function).getMainArgumentsSize() : function instanceof KeepSpecificationFunction ? ((KeepSpecificationFunction)function).getMainArgumentsSize() :  function.argSize();

        final boolean hasWithGroupClause = function instanceof WithinGroup && ((WithinGroup)function).hasWithinGroupClause();
        final boolean hasPartitionClause = isAnalytical && ((AnalyticalFunction)function).hasPartitionByClause();
        final boolean hasKeep = function instanceof KeepSpecification;


        // Argument types in order, used as the signature for the definition lookup. Non-analytic
        // calls, keep-specification ones included, read the first size positions through
        // getArgument.
        DataType[] array = new DataType[size];
        for(int z = 0; z < size; z++){
            Selectable argument = isAnalytical ?
                    ((AnalyticalFunction)function).getMainArgument(z) :
                    function.getArgument(z);
            DataType dt = argument.getDataType();
            // Only types with base type 0 pass through filterDataType. A null result is fatal at
            // the argument's position, and the message uses the unfiltered type. Null and other
            // types go into the array unchanged.
            if(dt != null && dt.getBaseType() == 0){
                dt = resolver.filterDataType(dt, argument.getParsedLineNumber(), argument.getParsedColumnNumber());
                if( dt == null  ){
                    dt = argument.getDataType();
                    status = false;

                    Object[] args = new Object[]{
                            ParserUtil.getBestDataTypeName(dt),
                            new Integer(argument.getParsedLineNumber()),
                            new Integer(argument.getParsedColumnNumber())
                    };
                    throw new ParserRuntimeException(2908200, args);
                }
            }

            array[z] = dt;
        }

        FunctionDef def = null;
        String functionName = function.getFunctionName();

        try {
            // A native function is resolved as a stored procedure at the call's position. Its
            // metadata id is stored on the function, and the id as a decimal string is the name
            // used for the definition lookup.
            if (function.isNativeFunction()) {
                StoredProcedure sp = new StoredProcedure(function.getSlashedName());
                sp.setParsedLineNumber(function.getParsedLineNumber());
                sp.setParsedColumnNumber(function.getParsedColumnNumber());
                resolver.visitProcedure(sp);
                function.setNativeFunctionId(sp.getMetadataId());
                def = resolver.getFunctionDefinition(Integer.toString(sp.getMetadataId()),
                        array,
                        function);
            } else {
                def = resolver.getFunctionDefinition(functionName, array, function);
                // A definition that is a FunctionDefImpl may carry a custom identifier, where -1
                // means none. With one, the repository resource of that id decides the follow-up:
                // subtype -130 is looked up again by id and gets a native id and a slashed name
                // from the resource path; subtype -115 is read as an SQLScriptProcedure and passes
                // on its native-only flag.
                int id = -1;
                if (def instanceof FunctionDefImpl) {
                    id = ((FunctionDefImpl) def).getCustomIdentifier();
                }
                if (id != -1) {
                    // Reaching the repository casts the resolver to ResolverImpl, so this branch
                    // depends on that implementation.
                    Resource r = ( (ResolverImpl) resolver).getRepository().getResource( id );
                    if( r.getSubType() == -130 ){
                        def = resolver.getFunctionDefinition( Integer.toString( id ), array, function );
                        function.setNativeFunctionId( id );
                        function.setSlashedName( r.getPath().toStringArray() );
                    }else if( r.getSubType() == -115 ){
                        SQLScriptProcedure p = ((SQLScriptProcedure)r);
                        function.setIsNativeOnly( p.isNativeOnly() );
                    }
                }
            }
        }catch( FunctionException fe ){
            // FunctionException code 3910000 becomes its own parser error, with line and column
            // passed as strings. Every other FunctionException becomes a general error carrying
            // the exception message. A CompositeException is wrapped the same way and kept as the
            // cause.
            if( fe.getErrorCode() == 3910000 ){
                throw new ParserRuntimeException(
                        2909505,
                        new Object[]{functionName,
                        Integer.toString(function.getParsedLineNumber()),
                        Integer.toString(function.getParsedColumnNumber())} );
            }
            throw new ParserRuntimeException(
                    2909500,
                    new Object[]{function.getFunctionName(),
                    fe.getMessage(),
                    function.getParsedLineNumber(),
                    function.getParsedColumnNumber()});
        }catch( CompositeException ce ){
            throw new ParserRuntimeException(
                    2909500,
                    ce,
                    new Object[]{function.getFunctionName(),
                    ce.getMessage(),
                    function.getParsedLineNumber(),
                    function.getParsedColumnNumber()});
        }
        function.setIsDeterministic( def.isDeterministic() );

        // When the output base type is 266, a CoalesceExpression is rejected unless the resolver
        // is guessing question-mark literal types.
        DataType output = def.getOutputDataType();
        if(	output.getBaseType() == 266 &&
            !resolver.guessingQuestionLiteralDataTypes() &&
            function instanceof CoalesceExpression ){
            throw new ParserRuntimeException(
                    2909602,
                    new Object[]{function.getParsedLineNumber(),
                    function.getParsedColumnNumber()});
        }

        function.setDataType( output );

        function.setFollowsStandardNullSemantics( def.followsStandardNullSemantics() );

        // The category comes from the first definition, before any IGNORE NULLS lookup. The
        // category checks below use it even when def is replaced.
        final String cat = def.getCatagory();

        // With IGNORE NULLS, the first definition must support it. The node is then renamed by
        // appending "_IGNORE_NULLS" (F becomes F_IGNORE_NULLS), and the definition is looked up
        // again under that name with the same argument types. The local functionName keeps the
        // original name for later error messages.
        if ( function.isIgnoreNulls() ) {
            if (!def.supportsIgnoreNulls()) {
                throw new ParserRuntimeException(2930450,
                                                 new Object[]{function.getParsedLineNumber(),
                                                 function.getParsedColumnNumber()});
            }

            function.setFunctionName(functionName + "_IGNORE_NULLS");
            try {
                def = resolver.getFunctionDefinition(functionName + "_IGNORE_NULLS", array, function);
            } catch (FunctionException e) {
                // A failed second lookup leaves as a CompositeRuntimeException, not as a parser
                // error with a position.
                throw new CompositeRuntimeException(e);
            }
        }
        // For aggregates, DISTINCT or ALL needs supportsDistinct; the error code depends on which
        // one was written. Aggregates are rejected outright when aggregateOk is false. Only
        // non-analytic calls are marked as aggregate on the node.
        if (cat.equals("Aggregate")) {
            if ( !def.supportsDistinct() && ( function.isAggregateDistinct() || function.isAggregateAll() ) ) {
                int errorCode = function.isAggregateDistinct() ? ( 2930500) :  (2930505);
                throw new ParserRuntimeException(errorCode,
                                                   new Object[]{functionName,
                                                   function.getParsedLineNumber(),
                                                   function.getParsedColumnNumber()});
            }
            if (!aggregateOk) {
                status = false;
                Object[] args = new Object[]{
                    new Integer(function.getParsedLineNumber()),
                    new Integer(function.getParsedColumnNumber())
                };
                throw new ParserRuntimeException(2900600, args);
            }
            if (!isAnalytical) {
                function.setAggregate(true);
            }
        } else if ("TimeseriesAggregate".equals(cat)) {
            // A timeseries aggregate needs the timeseries clause flag. When it is set, the node is
            // marked as a timeseries aggregate.
            if (!hasTimeseriesClause) {
                status = false;
                throw new ParserRuntimeException(2900610,
                        new Object[]{function.getParsedLineNumber(),
                        function.getParsedColumnNumber()});
            }
            function.setTimeseriesAggregate(true);
        } else if (( function.isAggregateDistinct() || function.isAggregateAll() ) && !def.supportsDistinct() ) {
            // Functions in other categories are held to the same DISTINCT/ALL rule as aggregates.
            int errorCode = function.isAggregateDistinct() ? ( 2930500) :  (2930505);
            throw new ParserRuntimeException(errorCode,
                                               new Object[]{functionName,
                                               function.getParsedLineNumber(),
                                               function.getParsedColumnNumber()});
        }

        // A definition that requires WITHIN GROUP fails when the call is not a WithinGroup or has
        // no such clause.
        if( def.withinGroupClauseRequired() && !hasWithGroupClause ){
                throw new ParserRuntimeException(2930550,
                                                   new Object[]{functionName,
                                                   function.getParsedLineNumber(),
                                                   function.getParsedColumnNumber()});
        }

        // Analytic calls are checked clause by clause against the definition: the analytic clause
        // itself, KEEP, PARTITION BY, ORDER BY, windowing and frame exclusion.
        if (isAnalytical) {
            if (!def.supportsAnalyticalClause()) {
                throw new ParserRuntimeException(2930410,
                                                   new Object[]{functionName,
                                                   function.getParsedLineNumber(),
                                                   function.getParsedColumnNumber()});
            }
            AnalyticalFunction ana = (AnalyticalFunction) function;
            // KEEP needs supportsKeep and cannot be combined with DISTINCT.
            if (ana.hasKeepSpecification()) {
                if (!def.supportsKeep()) {
                    throw new ParserRuntimeException(2930530,
                                                       new Object[]{functionName,
                                                       function.getParsedLineNumber(),
                                                       function.getParsedColumnNumber()});
                }
                if (function.isAggregateDistinct()) {
                    throw new ParserRuntimeException(2930540,
                                                                 new Object[]{functionName,
                                                                 function.getParsedLineNumber(),
                                                                 function.getParsedColumnNumber()});
                }
            }

            if (ana.hasPartitionByClause()) {
                if (!def.supportsAnalyticalPartitionByClause()) {
                    throw new ParserRuntimeException(2930420,
                                                                 new Object[]{functionName,
                                                                 function.getParsedLineNumber(),
                                                                 function.getParsedColumnNumber()});
                }
            }
            if (ana.hasOrderByClause()) {
                if (!def.supportsAnalyticalOrderByClause()) {
                    throw new ParserRuntimeException(2930430,
                                                       new Object[]{functionName,
                                                       function.getParsedLineNumber(),
                                                       function.getParsedColumnNumber()});
                }
                // DISTINCT is rejected whenever an ORDER BY clause is present, whatever the
                // definition supports.
                if (ana.isAggregateDistinct()) {
                    throw new ParserRuntimeException(2930480,
                                                       new Object[]{function.getFunctionName(),
                                                       function.getParsedLineNumber(),
                                                       function.getParsedColumnNumber()});
                }
            } else {
                // Without ORDER BY, a definition that requires it fails, and so does any windowing
                // clause.
                if (def.analyticalOrderByClauseRequired()) {
                    throw new ParserRuntimeException(2930470,
                                                       new Object[]{functionName,
                                                       function.getParsedLineNumber(),
                                                       function.getParsedColumnNumber()});
                }
                if (ana.hasWindowingClause()) {
                    throw new ParserRuntimeException(2930490,
                                                       new Object[]{functionName,
                                                       function.getParsedLineNumber(),
                                                       function.getParsedColumnNumber()});
                }
            }
            // A windowing clause (only reachable with ORDER BY) needs
            // supportsAnalyticalWindowingClause, and a frame exclusion needs its own support flag.
            if (ana.hasWindowingClause()) {
                if (!def.supportsAnalyticalWindowingClause()) {
                    throw new ParserRuntimeException(2930440,
                                                       new Object[]{functionName,
                                                       function.getParsedLineNumber(),
                                                       function.getParsedColumnNumber()});
                }
                if (ana.hasWindowFrameExclusion() && !def.supportsAnalyticalWindowFrameExclusion()) {
                    throw new ParserRuntimeException(2930520,
                                                       new Object[]{functionName,
                                                       function.getParsedLineNumber(),
                                                       function.getParsedColumnNumber()});
                }
            }
        } else {
            // Plain calls fail when the definition requires an analytic clause. KEEP gets the same
            // two checks as in the analytic branch, with presence tested by instanceof
            // KeepSpecification.
            if (def.analyticalClauseRequired()) {
                throw new ParserRuntimeException(2930400,
                                                   new Object[]{functionName,
                                                   function.getParsedLineNumber(),
                                                   function.getParsedColumnNumber()});
            }
            if (hasKeep) {
                if (!def.supportsKeep()) {
                    throw new ParserRuntimeException(2930530,
                                                       new Object[]{functionName,
                                                       function.getParsedLineNumber(),
                                                       function.getParsedColumnNumber()});
                }
                if (function.isAggregateDistinct()) {
                    throw new ParserRuntimeException(2930540,
                                                                 new Object[]{functionName,
                                                                 function.getParsedLineNumber(),
                                                                 function.getParsedColumnNumber()});
                }
            }
        }
    }

    /**
     * The superclass walk resolves the branches first. A first pass then resolves each WHEN
     * condition and folds the branch types into one result type. A second pass wraps each branch
     * whose type does not match in a cast to that type.
     */
    protected void visitCase(CaseExpression caseExpression){
        if(!status) return;
        super.visitCase(caseExpression);
        if(!status) return;
        boolean hasNonNull = false;
        DataType dt = null;
        final int size = caseExpression.whenClauseSize();

        // One instance of each where-node visitor is shared by all WHEN clauses. The function
        // visitor gets this visitor's aggregate and timeseries settings.
        ResolvePredicateWhereNodeVisitor whereVisitor = new ResolvePredicateWhereNodeVisitor( resolver );
        ResolveFunctionWhereNodeVisitor functionWhereVisitor = new ResolveFunctionWhereNodeVisitor( resolver, aggregateOk, hasTimeseriesClause );

        // j runs over the WHEN clauses and, when there is an ELSE, one step further. The breaks
        // inside the loop end it after the ELSE.
        for(int j = 0; j < size || caseExpression.hasElse(); j++){
            boolean processingElse = j >= size;

            if( !processingElse ){
                final WhereNode where = caseExpression.getWhenClauseWhereNode( j );
                // The function where-node visitor runs before the predicate visitor. A failure in
                // either copies its exception, clears status and stops.
                functionWhereVisitor.visit( where );
                if(!functionWhereVisitor.getStatus()){
                    status = false;
                    this.exception = functionWhereVisitor.getException();
                    return;
                }

                whereVisitor.visit( where );
                if( !whereVisitor.getStatus() ){
                    status = false;
                    this.exception = whereVisitor.getException();
                    return;
                }

                // Swap in the resolved when condition, if any
                if( whereVisitor.replacement != null ){
                    caseExpression.setWhenClause( j, whereVisitor.replacement, caseExpression.getWhenClauseSelectable(j) );
                    // Reset after use so the replacement is not applied to the next WHEN clause.
                    whereVisitor.replacement = null;
                }
            }else if( !caseExpression.hasElse() ) break;

            Selectable s = !processingElse ?
                    caseExpression.getWhenClauseSelectable(j) :
                    caseExpression.getElse() ;

            // Branches with base type 266 add nothing to the result type. When the first branch is
            // such a branch, dt stays null and the next typed branch sets it directly. With WHEN
            // types T1, a 266-typed branch, then T2, dt becomes T1 and then getCompatibleType(T1,
            // T2).
            if(s.getDataType().getBaseType() != 266 ){
                hasNonNull = true;
                if(j == 0){
                    dt = s.getDataType();
                }else{
                    DataType d = s.getDataType();
                    if( dt != null ){
                        DataType temp = DataTypeComparator.getCompatibleType(dt,d);
                        // Incompatible branch types raise an error naming the branch type first,
                        // then the type accumulated so far, at the branch's position.
                        if(temp == null){
                            Object[] array = new Object[]{ParserUtil.getBestDataTypeName(d),
                                    ParserUtil.getBestDataTypeName(dt),
                                    new Integer(s.getParsedLineNumber()),
                                    new Integer(s.getParsedColumnNumber())};
                            throw new ParserRuntimeException(2902130, array);
                        }
                        dt = temp;
                    }else
                        dt = d;
                    if (processingElse)
                        break;
                }
            }else{
                if( processingElse ) break;
            }
        }
        // In guessing mode, a CASE whose branches are all 266-typed is allowed, and its type falls
        // back to JdbcDataTypes.NULL. Otherwise it raises an error at the CASE position.
        if(resolver.guessingQuestionLiteralDataTypes()) hasNonNull = true;
        if(!hasNonNull){
            int code = 2909600;
            throw new ParserRuntimeException(code, new Object[]{ Integer.valueOf(caseExpression.getParsedLineNumber()), Integer.valueOf(caseExpression.getParsedColumnNumber())});
        }
        if(resolver.guessingQuestionLiteralDataTypes() && dt == null) dt = JdbcDataTypes.NULL;
        caseExpression.setDataType(dt);

        // Second pass: a branch whose type neither equals dt nor compares with it under equals is
        // wrapped in a CastFunction. The cast target is getImplicitCastCompareType(dt), and an
        // already-created literal of that type is argument 1.
        ResolveFunctionSelectableVisitor selectableVisitor = null;
        for(int j = 0; j < size || caseExpression.hasElse(); j++){
            boolean processingElse = j >= size;
            Selectable s = null;
            if( !processingElse )
                s = caseExpression.getWhenClauseSelectable(j);
            else{
                if (!caseExpression.hasElse())
                    return;
                s = caseExpression.getElse();
            }
            if( !DataTypeComparator.equals(dt, s.getDataType()) &&
                    !DataTypeComparator.isComparableToWithEquals(dt, s.getDataType()) ){
                Function function = new CastFunction();
                function.addArgument(s);
                DataType castDataType = DataTypeComparator.getImplicitCastCompareType(dt);
                if( castDataType == null ) throw new RuntimeException("fix me");
                Literal literal = new Literal( castDataType );
                literal.createValue();
                function.addArgument(literal);

                // resolve injected cast function.
                if(selectableVisitor == null){
                    // The cast is resolved by a separate visitor created once, with default
                    // settings: aggregates allowed and no timeseries clause.
                    selectableVisitor = new ResolveFunctionSelectableVisitor( resolver );
                }
                selectableVisitor.visitFunction(function);
                if(!selectableVisitor.getStatus()){
                    this.exception = selectableVisitor.getException();
                    status = false;
                    return;
                }
                // ELSE is the last branch, so placing or skipping its cast ends the method.
                if (processingElse) {
                    caseExpression.setElse(function);
                    return;
                }
                else
                    caseExpression.setWhenSelectable(j,function);
            }else{
                if (processingElse)
                    return;
            }
        }
    }

    /**
     * Two kinds of literal need work. A declared selectable with a default expression has that
     * expression resolved, then its type must be assignable into the declared type; the error
     * names the declared type first. For a variable selectable, the index expressions are resolved
     * and replaced.
     */
    protected void visitLiteral(Literal literal){
        if(!status) return;

        if(literal instanceof DeclaredSelectable){
            DeclaredSelectable d = (DeclaredSelectable)literal;
            if(!d.hasDefaultExpression()) return;
            visit( d.getDefaultExpression() );
            DataType d1 = d.getDataType();
            DataType d2 = d.getDefaultExpression().getDataType();
            if( !DataTypeComparator.canAssignInto( d1, d2) ){
                throw new ParserRuntimeException(
                        2902130,
                        new Object[]{ParserUtil.getBestDataTypeName( d1 ),
                        ParserUtil.getBestDataTypeName( d2 ),
                        new Integer( d.getParsedLineNumber() ),
                        new Integer( d.getParsedColumnNumber())});
            }
        }else if(literal instanceof VariableSelectable) {
            VariableSelectable v = (VariableSelectable) literal;
            // Starting at position 1 leaves the first index entry untouched. Each later Selectable
            // entry is resolved, then replaced in place by a ValueExpression wrapping it; other
            // entries are skipped.
            for (ListIterator i = v.getIndexes().listIterator(1); i.hasNext();) {
                Object o = i.next();
                if (!(o instanceof Selectable)) {
                    continue;
                }
                Selectable s = (Selectable) o;
                visit(s);
                ValueExpression vs = new ValueExpression(s);
                i.set(vs);
            }
        }
    }
}
