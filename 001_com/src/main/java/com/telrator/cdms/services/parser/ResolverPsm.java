/*
 * Resolves the names in SQL statements inside a SQL script procedure by extending ResolverImpl
 * with lookups through a shared ScriptResolutionContext. Columns, tables, cursors and procedures
 * are first matched against script variables, cursors, public constants and definition-set
 * constants, and the lookup falls back to the superclass and repository otherwise. When the
 * procedure being resolved has the same path as the script itself, parameter counts, directions
 * and types come from the script's declared parameters instead of stored metadata, mostly only
 * when the repository is not read-only. While the context is collecting dependencies, visited
 * tables, procedures, custom functions and constants are recorded in it. Cursors used directly in
 * FROM clauses are tracked in a list that postProcessing clears, so it must run between
 * resolutions.
 */
package com.telrator.cdms.services.parser;

import com.telrator.cdms.function.FunctionDef;
import com.telrator.cdms.function.FunctionDefImpl;
import com.telrator.cdms.function.FunctionException;
import com.telrator.cdms.services.parser.sqlscript.ScriptParameter;
import com.telrator.cdms.services.parser.sqlscript.ScriptResolutionContext;
import com.telrator.cdms.services.parser.sqlscript.SqlScriptProcedure;
import com.telrator.common.CompositeException;
import com.telrator.common.namespace.NamespaceConstants;
import com.telrator.common.repository.Path;
import com.telrator.common.script.ScriptException;
import com.telrator.data.DataType;
import com.telrator.data.RecordDataType;
import com.telrator.data.RecordElement;
import com.telrator.data.Value;
import com.telrator.server.api.core.ImpactApi;
import com.telrator.server.repository.Definition;
import com.telrator.server.repository.DefinitionSet;
import com.telrator.server.repository.Metadata;
import com.telrator.server.repository.Procedure;
import com.telrator.server.repository.RepositoryConnection;
import com.telrator.server.script.ScriptProcedure;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ResolverPsm extends ResolverImpl
{
    /**
     * Script state consulted by nearly every override; set once in the constructor and never
     * replaced.
     */
    private ScriptResolutionContext context;

    @Override
    FunctionDef getFunctionDefinition(String name, DataType[] argDataTypes, ParsedObject po) throws FunctionException
    {
        // Resolution itself is left to the superclass; this override only adds dependency
        // recording on top of its result.
        FunctionDef f = super.getFunctionDefinition(name, argDataTypes, po);

        // For custom functions under dependency collection, both the custom identifier and, when a
        // metadata resource of kind 3 exists at the custom-functions path plus the function name,
        // a StoredProcedure reference carrying that resource's id are recorded.
        if(context.isCollectDependencies() && f.getCatagory().equals("Custom")){
            int id = ((FunctionDefImpl)f).getCustomIdentifier();
            context.collectMetadata(id);
            Path path = new Path(NamespaceConstants.PATH_SYSTEM_CUSTOM_FUNCTIONS).append(f.getName());
            Metadata metadata = repoConn.getResource(path, (short) 3);
            if(metadata != null){
                StoredProcedure p = new StoredProcedure(path.toStringArray());
                // The metadata id is read by repeating the same repository lookup used for the
                // null check.
                p.setMetadataId(repoConn.getResource(path, (short) 3).getId());
                context.collectTableRef(p);
            }
            
        }

        return f;
    }

    //Need to keep track of cursors defined directly in the FROM clause so that
    //the same cursor isn't used more than once.
    private List cursorFromClauseReferences = new ArrayList(){
        // ArrayList.contains is defined through indexOf, so this override decides how checkTable
        // detects a cursor already used in a FROM clause; it calls equals on the probe for each
        // stored element and returns -1 when none match, making contains false.
        public int indexOf(Object elem){
            int size = size();

            VariableSelectable v = (VariableSelectable)elem;
            for(int i = 0; i < size; i++){
                if(v.equals((Literal)get(i))){
                    return i;
                }
            }

            return -1;
        }
    };

    public ResolverPsm(ScriptResolutionContext context, RepositoryConnection repoConn)
    {
        super(repoConn);
        this.context = context;
    }

    private CompositeException createNoSuchColumnException(Column column)
    {
        // The name, line and column fill the message arguments so the error points at the
        // offending column in the script source; callers throw the result.
        Object[] array = new Object[] {
            column.getName(),
            new Integer(column.getParsedLineNumber()),
            new Integer(column.getParsedColumnNumber())
        };
        return new ParserException(2900650, array);
    }

    protected void checkProcedureImpact(StoredProcedure p)
    {
        // The superclass check is skipped in only one case: impact is enabled and the context is
        // collecting dependencies.
        if (!ImpactApi.IS_DISABLE)
        {
            // Impact is not checked while dependencies are being collected.
            if (!context.isCollectDependencies())
                super.checkProcedureImpact(p);
        } else
        {
            super.checkProcedureImpact(p);
        }
    }

    protected Selectable[] resolveColumn2(Column column, TableRef[] tablerefs)
        throws CompositeException
    {
        // Three cases: a slashed name becomes a constant Literal, an unqualified or table-only
        // column becomes a scoped script variable, and a schema-qualified column becomes a scoped
        // variable looked up with its schema; every failure throws the no-such-column error and
        // each success returns a one-element array.
        if(column.hasSlashedName()){
            //First try a public procedure constant, then a constant in a
            //definition set.

            Value value = null;
            // A slashed name pointing back at the script being resolved takes its constant from
            // the context, with no repository lookup.
            if(context.isSelfReference(column.getSlashedName())){
                value = context.getPublicConstantValue(column.getName());

                //Add the proc to the drilldown
                if(context.isCollectDependencies()){
                    context.collectProcedure(context.getPath());
                }
            }
            else{
                // Any other slashed name is made absolute from the root and looked up as a
                // procedure first.
                Path path = new Path(Path.ROOT, column.getSlashedName());
                Procedure proc = (Procedure)repoConn.getResource(path, (short) 3, false);

                if(proc == null){
                    //It may still be a constant in a definition set
                    DefinitionSet defset = (DefinitionSet)
                        repoConn.getResource(path, (short) 10, false);

                    // Only a definition set with subtype -122 holding a definition of kind -3909
                    // named after the column qualifies; the constant is the fixed value of that
                    // definition's data type.
                    if(defset == null || defset.getSubType() != -122){
                        throw createNoSuchColumnException(column);
                    }

                    Definition def = defset.getDefinition(column.getName(), (short) -3909);
                    if(def == null){
                        throw createNoSuchColumnException(column);
                    }
                    value = def.getDataType().getFixedValue();

                    //Add the definitionset to the drilldown
                    if(context.isCollectDependencies()){
                        context.collectDefinitionSetOrProcedure(column.getSlashedName());
                    }
                }
                else{
                    // For an external procedure, the constant must come from its script, and that
                    // script must declare public constants.
                    ScriptProcedure script = context.getExternalScriptProcedure(proc, column.getName(), column.getParsedLineNumber(), column.getParsedColumnNumber());
                    if(script == null){
                        throw createNoSuchColumnException(column);
                    }
                    if(!script.hasPublicConstants()){
                        throw createNoSuchColumnException(column);
                    }

                    value = script.getPublicConstant(column.getName());

                    //Add the proc to the drilldown
                    if(context.isCollectDependencies()){
                        context.collectDefinitionSetOrProcedure(column.getSlashedName());
                    }
                }
            }

            // Every branch above can leave value null, for example when the named constant is
            // absent, so one check covers them all.
            if(value == null){
                throw createNoSuchColumnException(column);
            }

            // Copying the source position and alias onto the literal keeps later errors and output
            // column names tied to the original reference.
            Literal literal = new Literal(value);
            literal.setParsedColumnNumber(column.getParsedColumnNumber());
            literal.setParsedLineNumber(column.getParsedLineNumber());
            if(column.hasAlias())
                literal.setAlias(column.getAlias());
            return new Selectable[]{literal};
        }
        else if(!(column.hasCatalogString() ||
                  column.hasDatasourceString() ||
                  column.hasSchemaString())){

        	VariableSelectable scoped = context.getScopedVariable(column.getTable(), column.getName(), column);
            if(scoped == null){
                throw createNoSuchColumnException(column);
            }
            
            Selectable selectable = null;
            // Only a constant with a value is replaced by a literal; other scoped variables are
            // returned as they are.
            if(scoped.isConstant() && scoped.getIafValue() != null){
            	Literal iafLiteral = new Literal(scoped.getIafValue());
            	selectable = iafLiteral;
            } else {
            	selectable = scoped;
            }
            
            selectable.setParsedColumnNumber(column.getParsedColumnNumber());
            selectable.setParsedLineNumber(column.getParsedLineNumber());
            if(column.hasAlias())
            	selectable.setAlias(column.getAlias());
            return new Selectable[]{selectable};
        } else {
            //First look in the context for a matching scoped variable.
            VariableSelectable variable = context.getScopedVariable(column.getSchema(), column.getTable(), column.getName(), column);
            Selectable outgoing = null;

            if(variable == null){
                throw createNoSuchColumnException(column);
            }
            else{
                // Unlike the unqualified branch, this substitutes a literal whenever the variable
                // has a value, without checking isConstant.
                if(variable.getIafValue() != null) {
                    outgoing = new Literal(variable.getIafValue());
                }
                else {
                    outgoing = variable;
                }
            }

            outgoing.setParsedColumnNumber(column.getParsedColumnNumber());
            outgoing.setParsedLineNumber(column.getParsedLineNumber());

            if(column.hasAlias()) {
                outgoing.setAlias(column.getAlias());
            }

            return new Selectable[]{outgoing};
        }
    }

    void resolve(Command command) throws CompositeException {
        super.resolve(command);
    }

    //Data types are filtered through the script context.
    public DataType filterDataType(DataType dt, int i, int j)
    {
        // The two index arguments are ignored; every type goes through the context with the flag
        // set to true.
        return context.filterDataType(dt, true);
    }

    public void visitProcedure(StoredProcedure p)
        throws CompositeException
    {
        // Dependencies are recorded after the superclass visit, so a visit that throws records
        // nothing.
        super.visitProcedure(p);

        if(context.isCollectDependencies()){
            context.collectTableRef(p);
        }

        // The impact message is cleared only when the called procedure has the same path as the
        // script being resolved and the repository is writable, so a script calling itself is not
        // reported as impacted by its own change.
        if(!ImpactApi.IS_DISABLE)
        {
            // Disable impact caused by itself
            if (p.hasImpactMessage() && !super.getRepository().isReadOnly() && context.hasPath() && Arrays.equals(context.getPath(), p.getSlashedName()))
            {
                p.setImpactMessage(null);
            }
        }
    }

    protected RecordDataType getCurrentParameterCursorType()
    {
        // The first parameter whose direction is not 1 is taken as the cursor; for directions [1,
        // 1, 4] the third parameter's type is returned, cast to RecordDataType. Null is returned
        // when every direction is 1.
        SqlScriptProcedure script = context.getProc();
        ScriptParameter[] params = script.getParameters();

        for(int j = 0; j < params.length; j++){
            if(params[j].getDirection() != 1){
                return (RecordDataType)params[j].getDt();
            }
        }

        return null;
    }

    protected RecordDataType getParameterCursorType(Procedure proc)
    {
        // Same rule as getCurrentParameterCursorType, applied only when the procedure's path
        // equals the script's path; other procedures go to the superclass.
        if(context.hasPath() && Arrays.equals(context.getPath(), ParserUtil.toPathArray(proc.getPath().getParts()))){
            SqlScriptProcedure script = context.getProc();
            ScriptParameter[] params = script.getParameters();

            for(int j = 0; j < params.length; j++){
                if(params[j].getDirection() != 1){
                    return (RecordDataType)params[j].getDt();
                }
            }

            return null;
        }

        return super.getParameterCursorType(proc);
    }

    public int[] getProcedureParameterDirections(StoredProcedure proc)
    {
        // Directions are copied in declared order, so [IN, OUT] parameters give a two-element
        // array; a null parameter array gives an empty one.
        if(context.hasPath() && !super.getRepository().isReadOnly() && Arrays.equals(context.getPath(), proc.getSlashedName())){
            SqlScriptProcedure script = context.getProc();
            ScriptParameter[] params = script.getParameters();

            int[] directions = new int[params != null ? params.length : 0];
            for(int j = 0; j < directions.length; j++){
                directions[j] = params[j].getDirection();
            }

            return directions;
        }

        return super.getProcedureParameterDirections(proc);
    }


    public DataType[] getParameterDataTypes(StoredProcedure proc)
        throws CompositeException
    {
        // For the script itself, types are taken in declared order for every direction; a script
        // without parameters gives an empty array, never null.
        if(!super.getRepository().isReadOnly() && context.hasPath() && Arrays.equals(context.getPath(), proc.getSlashedName())){
            SqlScriptProcedure script = context.getProc();
            if(!script.hasParameters()){
                return new DataType[0];
            }
            ScriptParameter[] params = script.getParameters();
            DataType[] types = new DataType[params.length];
            for(int j = 0; j < types.length; j++){
                types[j] = params[j].getDt();
            }

            return types;
        }

        return super.getParameterDataTypes(proc);
    }

    protected int getParameterCursorId(Procedure proc)
    {
        // The script being resolved has no stored cursor id, so -1 is returned for it and other
        // procedures use the superclass id.
        if(!super.getRepository().isReadOnly() && context.hasPath() && Arrays.equals(context.getPath(), ParserUtil.toPathArray(proc.getPath().getParts()))){
            //No parameter cursor id for the script being resolved.
            return -1;
        }

        return super.getParameterCursorId(proc);
    }

    protected DataType[] getProcedureParameterDataTypes(StoredProcedure p)
    {
        // For any procedure other than the script itself this returns null rather than delegating,
        // so callers must handle null.
        if(!super.getRepository().isReadOnly() && context.hasPath() && p.hasSlashedName() && Arrays.equals(context.getPath(), p.getSlashedName())){
            SqlScriptProcedure proc = context.getProc();
            if(!proc.hasParameters()){
                return new DataType[0];
            }
            ScriptParameter[] parameters = proc.getParameters();
            List dtList = new ArrayList();
            for(int j = 0; j < parameters.length; j++){
                // The mask keeps parameters with any of the bits 2, 4 or 8 set: direction 1 gives
                // 1 & 0xe = 0 and is dropped, while direction 2 gives 2 and is kept.
                if((parameters[j].getDirection() & 0xe) != 0)
                    dtList.add(parameters[j].getDt());
            }
            DataType[] types = new DataType[dtList.size()];
            dtList.toArray(types);

            return types;
        }

        return null;
    }

    protected void checkTable(Table t)
        throws CompositeException
    {
        // Qualified tables go to the superclass, except that a schema-only name may still be a
        // cursor; unqualified names are tried as WITH expressions, then through the context, then
        // as cursors, and finally by the superclass.
        if(t.hasSlashedName() || t.hasSchemaString()){
            if(!t.hasSlashedName() && t.hasSchemaString() && !t.hasCatalogString()){
                //There is an ambiguity here with the no-catalog project
                //form <schema>.<variableorcursorname> and the possibility of
                //having an external table named <schema>.<table>.
                //In this case a matching cursor takes precedence.
                if(t.isSelectParent() || t.isUnionParent()){
                    //First try and resolve a cursor
                    VariableSelectable v = context.getScopedCursor(t.getSchema(), t.getName(), t);
                    // Resolving to a cursor returns early without the superclass check; cursor
                    // tables are later skipped by visitTable2 and answered from the cursor's
                    // record type.
                    if(v != null){
                        //Turns out it's a cursor
                        if(cursorFromClauseReferences.contains(v)){
                            // Using the same cursor twice in FROM clauses of one resolution raises
                            // this error; the list is emptied only by postProcessing.
                            throw new ScriptException(1910084,
                                    t.getName(),
                                    new Integer(t.getParsedLineNumber()),
                                    new Integer(t.getParsedColumnNumber()),
                                    context.getProc().getName(),
                                    "");
                        }
                        else{
                            t.setCursor(v);
                            cursorFromClauseReferences.add(v);
                            return;
                        }
                    }
                }
            }

            super.checkTable(t);
        }
        else if(checkWithExpression(t)){
            return;
        }
        else{
            // The context may map an unqualified table name to a container path in the script's
            // scope.
            String[] resolved = context.resolveUnresolvedTable(t.getName(), t);

            if(resolved != null){
                // A name the context resolves that also matches a scoped cursor is ambiguous
                // inside a SELECT and is rejected instead of silently picking one.
                if(t.isSelectParent()){
                    VariableSelectable v = context.getScopedCursor(null, t.getName(), t);
                    if(v != null){
                        throw new ScriptException(1910079,
                                t.getName(),
                                new Integer(t.getParsedLineNumber()),
                                new Integer(t.getParsedColumnNumber()),
                                context.getProc().getName(),
                                "");
                    }
                }

                // The resolved path gets the table name appended: ["a", "b"] with name "t" becomes
                // ["a", "b", "t"].
                String[] extended = new String[resolved.length + 1];
                extended[resolved.length] = t.getName();
                System.arraycopy(resolved, 0, extended, 0, resolved.length);
                t.setSlashedName(extended);
            }
            else{
                // Cursor matching is tried only for tables under a SELECT or UNION; otherwise the
                // superclass resolves the name.
                if(t.isSelectParent() || t.isUnionParent()){
                    //First try and resolve a cursor
                    VariableSelectable v = context.getScopedCursor(null, t.getName(), t);
                    if(v != null){
                        //Turns out it's a cursor
                        if(cursorFromClauseReferences.contains(v)){
                            throw new ScriptException(1910084,
                                    t.getName(),
                                    new Integer(t.getParsedLineNumber()),
                                    new Integer(t.getParsedColumnNumber()),
                                    context.getProc().getName(),
                                    "");
                        }
                        else{
                            t.setCursor(v);
                            cursorFromClauseReferences.add(v);
                            return;
                        }
                    }
                }

                super.checkTable(t);
            }
        }
    }

    public void visitTable(Table t)
            throws CompositeException
    {
        super.visitTable(t);

        // Recording happens only after a successful superclass visit.
        if(context.isCollectDependencies()){
            context.collectTableRef(t);
        }
    }
    protected void visitTable2(Table t) throws CompositeException {
        // Cursor tables are not passed to the superclass; their columns come from the cursor's
        // record type instead.
        if(!t.isCursor()){
            super.visitTable2(t);
        }
    }

    protected void checkProcedure(StoredProcedure p)
        throws CompositeException
    {
        if(p.hasSlashedName() || p.hasSchemaString()){
            super.checkProcedure(p);
        }
        else{
            // Only procedures with neither slashed name nor schema are offered to the context; if
            // the context finds nothing, the superclass reports or resolves them.
            String[] resolved = context.resolveUnresolvedProcedure(p);

            if(resolved != null){

                // The slashed name is set to a fresh copy, separate from the array the context
                // returned.
                String[] copy = new String[resolved.length];
                System.arraycopy(resolved, 0, copy, 0, resolved.length);
                p.setSlashedName(copy);
            }
            else{
                super.checkProcedure(p);
            }
        }

    }

    public boolean columnExists(String column, Table table)
    {
        // For a cursor, the record type's element type obtained with argument 3 gives the row
        // whose element names are the columns; matching ignores case.
        if(!table.isCursor()){
            return super.columnExists(column, table);
        }

        VariableSelectable v = table.getCursor();
        RecordDataType rdt = (RecordDataType)v.getDataType();
        rdt = (RecordDataType)rdt.getElementType(3);
        RecordElement[] elements = rdt.getElements();

        boolean found = false;
        for(int j = 0; j < elements.length; j++){
            if(elements[j].getName().equalsIgnoreCase(column)){
                return true;
            }
        }

        return false;
    }

    public boolean columnExists(String c_table, String c_column, Table table)
    {
        // Catalog- or table-qualified column references never match a cursor table.
        return table.isCursor() ? false : super.columnExists(c_table, c_column, table);
    }

    public boolean tablesEqual(String tableString, Table t)
    {
        if(t.isCursor()){
            // A cursor table matches only its exact, case-sensitive name.
            return t.getName().equals(tableString);
        }
        else{
            return super.tablesEqual(tableString, t);
        }
    }

    public boolean tablesEqual(Table table, String[] path)
    {
        // Path-based comparisons never match a cursor table.
        return table.isCursor() ? false : super.tablesEqual(table, path);
    }

    public boolean tablesEqual(Table table, String catalog, String schema, String tableString)
    {
        // Catalog, schema and table comparisons never match a cursor table.
        return table.isCursor() ? false : super.tablesEqual(table, catalog, schema, tableString);
    }

    public void visitColumn(Column c, Table t)
        throws CompositeException
    {
        // Cursor columns are resolved from the cursor's row record, the same element type used by
        // columnExists and getColumns.
        if(!t.isCursor()){
            super.visitColumn(c, t);
            return;
        }

        VariableSelectable v = t.getCursor();
        RecordDataType rdt = (RecordDataType)v.getDataType();
        rdt = (RecordDataType)rdt.getElementType(3);
        RecordElement[] elements = rdt.getElements();

        boolean found = false;
        for(int j = 0; j < elements.length; j++){
        	
        	//IAF should always give a column name, this is just in case
        	//it doesn't
        	if(elements[j].getName() == null) {
                // A null element name is reported only if it is reached before a matching element,
                // so it stops the search with a script error.
                throw new ScriptException(1910109,
                        t.getName(),
                        Integer.valueOf(t.getParsedLineNumber()),
                        Integer.valueOf(t.getParsedColumnNumber()),
                        context.getProc().getName(),
                        "");        		
        	}
        	
            if(elements[j].getName().equalsIgnoreCase(c.getName())){
                c.setDataType(elements[j].getDataType());
                c.setAuthorized(true);
                // The resolved name takes the cursor's own spelling, so a reference written in
                // another case is normalised.
                c.setResolvedName(elements[j].getName());
                return;
            }
        }

        //The column is expected to be found among the cursor's columns.
        throw new IllegalStateException();
    }

    public void visitParameter(Column column, StoredProcedure sp)
        throws CompositeException
    {
        // Parameters of the script being resolved are matched against the script's declarations
        // when the repository is writable; all other cases go to the superclass.
        if(!super.getRepository().isReadOnly() && context.hasPath() && Arrays.equals(context.getPath(), sp.getSlashedName())){

            if(sp.isOnlyHasOneTableCursorOutput()){
                // With a single table-cursor output, the column is matched by name against the
                // cursor's record elements; the loop does not stop at a match, so a later
                // duplicate name overwrites an earlier one, and no error is raised when nothing
                // matches.
                RecordDataType rdt = getCurrentParameterCursorType();
                boolean found = false;
                RecordElement[] elements = rdt.getElements();
                for(int j = 0; j < elements.length; j++){
                    RecordElement element = elements[j];
                    if(element.getName().equalsIgnoreCase(column.getName())){
                        column.setMetadataIndex(j);
                        column.setResolvedName(element.getName());
                        column.setDataType(element.getDataType());
                        column.setRepositoryPhysical(false);
                        column.setDatasourceId(0);
                    }
                }
            } else{
            	// A script with no parameters cannot contain the referenced one, so this raises
            	// the same error as an unmatched name.
            	if (! context.getProc().hasParameters())
            	{
                    Object[] args = new Object[] {
                    		column.getName(),
                    		sp.getName(),
                    		sp.toString()
                    		};
                    throw new ParserException(2906548, args);
            	}
                ScriptParameter[] parameters = context.getProc().getParameters();
                for (int z = 0; z < parameters.length; z++)
                {
            		// Names are compared in lower case, and the resolved name keeps the declared
            		// spelling; metadata id -1 marks it as having no repository metadata.
            		String paramName = parameters[z].getName().toLowerCase();
                	if (column.getName().toLowerCase().equals(paramName))
                	{
                        column.setMetadataId(-1);
                        column.setResolvedName(parameters[z].getName());
                        column.setDataType(parameters[z].getDt());
                        column.setRepositoryPhysical(false);
                        column.setDatasourceId(0);
                        return;
                	}
                }
                Object[] args = new Object[] {
                		column.getName(),
                		sp.getName(),
                		sp.toString()
                		};
                throw new ParserException(2906548, args);

            }

            return;
        }

        super.visitParameter(column, sp);
    }

    public int parameterInputCount(StoredProcedure p)
    {
        // Only directions 1 and 2 count as inputs: directions [1, 2, 4] give 2.
        if(!super.getRepository().isReadOnly() && context.hasPath() && Arrays.equals(context.getPath(), p.getSlashedName())){
            SqlScriptProcedure script = context.getProc();
            ScriptParameter[] params = script.getParameters();
            int length = 0;
            for(int j = 0; j < params.length; j++){
                int dir = params[j].getDirection();
                if(dir == 1 || dir == 2){
                    length++;
                }
            }

            return length;
        }

        return super.parameterInputCount(p);
    }

    public DataType getParameterInputDataType(int position, StoredProcedure p)
        throws CompositeException
    {
        if(!super.getRepository().isReadOnly() && context.hasPath() && Arrays.equals(context.getPath(), p.getSlashedName())){
            SqlScriptProcedure script = context.getProc();
            ScriptParameter[] params = script.getParameters();

            // The position counts only input parameters: for directions [1, 4, 2], position 1
            // selects the third parameter. A position past the last input falls through to the
            // superclass even for the script itself.
            int count = 0;
            for(int j = 0; j < params.length; j++){
                int dir = params[j].getDirection();
                if(dir == 1 || dir == 2){
                    if(count == position){
                        return params[j].getDt();
                    }
                    else{
                        count++;
                    }
                }
            }
        }

        return super.getParameterInputDataType(position, p);
    }

    protected boolean isParmeterDirectionAnyOut(String[] path, String parameter)
    {
        if(!super.getRepository().isReadOnly() && context.hasPath() && Arrays.equals(context.getPath(), path)){
            SqlScriptProcedure script = context.getProc();
            ScriptParameter[] parameters = script.getParameters();

            for(int j = 0; j < parameters.length; j++){
                if(parameters[j].getName().equalsIgnoreCase(parameter)){
                    // Any direction other than 1 counts as an out direction; an unknown parameter
                    // name gives false.
                    return parameters[j].getDirection() != 1;
                }
            }

            return false;
        }

        return super.isParmeterDirectionAnyOut(path, parameter);
    }

    public boolean parameterExists(String sp_procedure, String sp_parameter, StoredProcedure proc)
    {
        if(!super.getRepository().isReadOnly() && context.hasPath() && Arrays.equals(context.getPath(), proc.getSlashedName())){
            SqlScriptProcedure script = context.getProc();
            // Even when the paths match, the procedure name must equal the script's name exactly
            // before parameters are searched case-insensitively.
            if(!script.getName().equals(proc.getName())){
                return false;
            }

            ScriptParameter[] parameters = script.getParameters();

            for(int j = 0; j < parameters.length; j++){
                if(parameters[j].getName().equalsIgnoreCase(sp_parameter)){
                    return true;
                }
            }

            return false;
        }

        return super.parameterExists(sp_procedure, sp_parameter, proc);
    }

    protected boolean parameterExists(Procedure proc, String parameter)
    {
        // Same case-insensitive search, keyed on a Procedure's repository path converted to a
        // string array.
        if(!super.getRepository().isReadOnly() && context.hasPath() && Arrays.equals(context.getPath(), ParserUtil.toPathArray(proc.getPath().getParts()))){
            SqlScriptProcedure script = context.getProc();
            ScriptParameter[] parameters = script.getParameters();

            for(int j = 0; j < parameters.length; j++){
                if(parameters[j].getName().equalsIgnoreCase(parameter)){
                    return true;
                }
            }

            return false;
        }

        return super.parameterExists(proc, parameter);
    }

    void postProcessing()
    {
        // Clearing the list lets the next resolution use the same cursors again in its FROM
        // clauses.
        cursorFromClauseReferences.clear();
    }

    Selectable[] resolveSelectable(CollectionColumn c, TableRef[] tablerefs, int expandViewSetting)
            throws CompositeException
    {
        //Index starting at 1 because we don't need to resolve the name part,
        //that should definitely be a column.
        Object[] parts = c.getParts();
        // Each Selectable part after the first is resolved and its first result is written back
        // into the array returned by getParts.
        for(int j = 1; j < parts.length; j++){
            if(parts[j] instanceof Selectable){
                Selectable s = (Selectable)parts[j];
                Selectable[] resolved = resolve(s, tablerefs, expandViewSetting);
                parts[j] = resolved[0];
            }
        }

        Selectable s = null;

       	//If its a slash name 
       	//	resolve to a literal
       	//	set the literal's value to the VariableSelectable
        if(c.hasSlashedName())
        {
        	// A slashed collection name is resolved as a column through resolveColumn2's constant
        	// branch, so the result is cast to Literal; its type and value then form a constant
        	// VariableSelectable for the context.
        	Column column = new Column(c.getSlashedName(), c.getName());
            c.cloneSelectable(column);
            Selectable[] resolved = resolve(column, new TableRef[0], expandViewSetting);
            Literal literal = (Literal)resolved[0];
            VariableSelectable v = new VariableSelectable(c.getName(), literal.getDataType());
            v.setConstant(true);
            v.setValue(literal.getIafValue());
            s = context.getScopedCollectionVariable(v, c);
        } else {
            s = context.getScopedCollectionVariable(c);
        }

        return new Selectable[]{s};
    }

    public String[] getColumns(Table tab)
    {
        // For a cursor table the column names come from the cursor's row record in element order;
        // other tables use the superclass.
        if(tab.isCursor()){
            VariableSelectable v = tab.getCursor();
            RecordDataType rdt = (RecordDataType)v.getDataType();
            rdt = (RecordDataType)rdt.getElementType(3);
            RecordElement[] elements = rdt.getElements();
            String[] columns = new String[elements.length];

            boolean found = false;
            for(int j = 0; j < elements.length; j++){
                columns[j] = elements[j].getName();
            }

            return columns;
        }

        return super.getColumns(tab);
    }

}
