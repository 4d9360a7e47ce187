/*
 * Merges an introspected tree of light metadata nodes into the repository's Metadata objects.
 * merge gives a LightNodeMerger a fresh children list and id set and runs it. When the merger asks
 * for it, merge then calls introspectDeletedMetadata with the children that existed before the
 * merge. The mergeX helpers walk the light children of one kind. Each name that isChildNew reports
 * is created, and each one isChildSelected reports is updated, and both are recorded through
 * handleNewMetadata or handleExistingMetadata into the shared list and set. State 4098 changes the
 * behaviour: no id set is kept, columns and parameters are overwritten as new, and schemas or
 * catalogs that already exist are skipped. Parameter merging keeps changes flagged in the
 * "Customized" attribute, gives unnamed parameters and record elements generated names, and
 * removes surplus parameters.
 */
package com.telrator.cdms.datasource;

import com.telrator.cdms.datasource.meta.LightCatalog;
import com.telrator.cdms.datasource.meta.LightColumn;
import com.telrator.cdms.datasource.meta.LightContainer;
import com.telrator.cdms.datasource.meta.LightDatasource;
import com.telrator.cdms.datasource.meta.LightIndex;
import com.telrator.cdms.datasource.meta.LightNodeMerger;
import com.telrator.cdms.datasource.meta.LightParameter;
import com.telrator.cdms.datasource.meta.LightProcedure;
import com.telrator.cdms.datasource.meta.LightRelational;
import com.telrator.cdms.datasource.meta.LightSchema;
import com.telrator.cdms.datasource.meta.LightSignature;
import com.telrator.cdms.datasource.meta.LightTable;
import com.telrator.data.DataTypeComparator;
import com.telrator.data.DataTypeFactory;
import com.telrator.data.RecordDataType;
import com.telrator.server.repository.Catalog;
import com.telrator.server.repository.Column;
import com.telrator.server.repository.Container;
import com.telrator.server.repository.Index;
import com.telrator.server.repository.Metadata;
import com.telrator.server.repository.NativeFunction;
import com.telrator.server.repository.Parameter;
import com.telrator.server.repository.Procedure;
import com.telrator.server.repository.Relational;
import com.telrator.server.repository.Schema;
import com.telrator.server.repository.Table;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public abstract class AbstractLightIntrospector extends AbstractIntrospector {
    /**
     * Base name for the return parameter when it is renamed to avoid a clash, as in RETURN,
     * RETURN0, RETURN1.
     */
    public static final String DEFAULT_RETURN_PARAM_NAME = "RETURN";

    /**
     * Root of the light tree, created in the constructor with the data source's name.
     */
    public LightDatasource simpleDatasource;

    public void merge(final LightNodeMerger merger) throws DataSourceException {
        // The old children are read before merge() runs, so deletion detection compares against
        // the list as it was before this pass.
        List allOldChildren = merger.getMetadata().getChildren();
        List newIntrospectedChildren = new ArrayList();
        // In state 4098 no introspected ids are collected, and null is passed on instead of a set.
        Set introspectedIds = state != 4098 ? new HashSet() : null;

        merger.setChildren(newIntrospectedChildren);
        merger.setIntrospectedIds(introspectedIds);
        
        merger.merge();
        
        if (merger.needDeletionDetection())
	{
	        // An interruption during deletion detection is ignored, and the children merged above
	        // stay in place.
	        try {
                    introspectDeletedMetadata(merger.getMetadata(), 
	            (Metadata[])allOldChildren.toArray(new Metadata[allOldChildren.size()]), 
	            newIntrospectedChildren, 
	            introspectedIds);
	        } catch (InterruptedException e) {
	            //ignore
	        }
	}
    }    


    public AbstractLightIntrospector(DataSource datasource, int state) throws DataSourceException {
        super(datasource, state);
        simpleDatasource = new LightDatasource(datasource.getName());
    }

    /**
     * Columns are equal only when the name, the comparator's type check, the type names and
     * nullability all match. The description is ignored.
     */
    public boolean equalColumn(final Column col, final LightColumn simpleColumn) {
        if  ( ! simpleColumn.name.equals(col.getName())) return false;
        if  ( ! DataTypeComparator.equals( col.getDataType(), simpleColumn.dataType)) return false;
        // Type names are also compared, so types the comparator accepts but that are named
        // differently count as changed. A null light type always counts as different at this step.
        if (simpleColumn.dataType == null || ! simpleColumn.dataType.getName().equals(col.getDataType().getName())) return false;
        if  ( simpleColumn.nullable != col.getNullable() ) return false;
        // ignore description
        return true;
    }

    /**
     * Copies the name, type and nullability, then lets the light column push its remaining
     * attributes onto the column.
     */
    public void setColumn(final Column column, final LightColumn simpleColumn) {
        column.setName(simpleColumn.name);
        column.setDataType(simpleColumn.dataType);
        column.setNullable(simpleColumn.nullable);
        simpleColumn.assignAttributesTo(column);
    }

    /**
     * Marks the index unique whatever the light index says. It then sizes its column list and
     * copies each column name and sort sequence by position.
     */
    public void setIndex(final Index index, final LightIndex simpleIndex) {
        index.setIndexType(simpleIndex.indexType);
        index.setUnique(true);
        List<LightIndex.LightIndexColumn> columns = simpleIndex.getChildren(LightIndex.LightIndexColumn.class);

        index.setNumColumns(columns.size());

        for (int i = 0; i < columns.size(); i++) {
            index.setColumnName(i, columns.get(i).columnName);
            index.setColumnSortSequence(i, columns.get(i).columnSortSequence);
        }
    }

    /**
     * Tables use kind code 2. A new table is created with code -120. An existing table is only
     * refreshed when it is selected, and any other table is left untouched.
     */
    public void mergeTables(final Container container, final LightContainer simpleContainer, final List children,
                            final Set introspectedIds)
		    throws DataSourceException {
        Table table;
        for (LightTable simpleTable : (List<LightTable>) simpleContainer.getChildren(LightTable.class)) {
            // Check if imported table is new in CDS
            if (isChildNew(container, simpleTable.name, (short) 2)) {
            	// Create new table object
                Metadata newTable = container.createMetadata(simpleTable.name, (short) 2, (short) -120);

                handleNewMetadata(container, newTable, children, introspectedIds);
            } else if ( isChildSelected( container, simpleTable.name, (short) 2 ) ) {
                table = (Table) container.getMetadata(simpleTable.name, (short) 2);
                handleExistingMetadata(container, table, children, introspectedIds);
            }
        }
    }

    /**
     * Columns are matched by position, not by name.
     */
    public void mergeTableColumns(final Table table, final LightTable simpleTable, final List children, final Set introspectedIds) throws DataSourceException {
        List oldChildren = table.getChildren();
        List<LightColumn> simpleChildren = simpleTable.getChildren(LightColumn.class);
        // Sizes the table's columns to the light count, so getColumn(j) is valid for every light
        // column.
        table.ensureNumColumns(simpleChildren.size());
        for (int j = 0; j < simpleChildren.size(); j++) {
            Column col = table.getColumn(j);
            // A position beyond the old column count, or any position in state 4098, is treated as
            // new. With 3 old columns and 5 light columns, positions 0 to 2 are compared and
            // updated if they differ, and positions 3 and 4 are set and recorded as new.
            if (state != 4098 && j < oldChildren.size()) {
	                if (!equalColumn(col, simpleChildren.get(j))) {
	                    logUpdatedMetaData(table, "Column at pos " + j  + " changed: " + col.getName( ) + " -> " + simpleChildren.get(j).name);
	                    setColumn(col, simpleChildren.get(j));
	                }
			handleExistingMetadata( table, col, children, introspectedIds );
            } else {
	                setColumn(col, simpleChildren.get(j));
                	handleNewMetadata(table, col, children, introspectedIds);
            }
        }
    }

    /**
     * Indexes are matched by name. A new index is created, filled and logged but not passed to
     * handleNewMetadata. An existing index is overwritten and recorded as existing.
     */
    public void mergeTableIndexes(final Table table, final LightTable simpleTable, final List children, final Set introspectedIds) throws DataSourceException {
        List<LightIndex> simpleChildren = simpleTable.getChildren(LightIndex.class);
        for (int j = 0; j < simpleChildren.size(); j++) {
            Index pkIndex = table.getIndex(simpleChildren.get(j).name);
            if (pkIndex == null) {
                pkIndex = table.createIndex(simpleChildren.get(j).name);
                setIndex(pkIndex, simpleChildren.get(j));
                logNewMetaData(pkIndex);
            } else {
            	setIndex(pkIndex, simpleChildren.get(j));
            	handleExistingMetadata(table, pkIndex, children, introspectedIds);
            }
        }
    }

    /**
     * Procedures use kind code 3 and are created with code -110. Light attributes are assigned
     * both on creation and on update of a selected procedure.
     */
    public void mergeProcedures(final Container container, final LightContainer simpleContainer, final List children, final Set introspectedIds) throws DataSourceException {
        Procedure procedure;

        for (LightProcedure simpleProcedure : (List<LightProcedure>) simpleContainer.getChildren(LightProcedure.class)) {
            // Check if imported procedure is new in CDS
            if (isChildNew(container, simpleProcedure.name, (short) 3)) {
                // Construct new procedure object
                procedure = (Procedure) container.createMetadata(simpleProcedure.name, (short) 3, (short) -110);
                simpleProcedure.assignAttributesTo(procedure);

                handleNewMetadata(container, procedure, children, introspectedIds);
            } else if ( isChildSelected( container, simpleProcedure.name, (short) 3 ) ) {
                procedure = (Procedure) container.getMetadata(simpleProcedure.name, (short) 3);
                simpleProcedure.assignAttributesTo(procedure);
                handleExistingMetadata(container, procedure, children, introspectedIds);
            }
        }
    }

    /**
     * Works like mergeProcedures, but it reads the same LightProcedure children and creates them
     * with code -130.
     */
    public void mergeNativeFunctions(final Container container, final LightContainer simpleContainer, final List children, final Set introspectedIds) throws DataSourceException {
        Procedure procedure;
        for (LightProcedure simpleNativeFunction : (List<LightProcedure>) simpleContainer.getChildren(LightProcedure.class)) {
            if (isChildNew(container, simpleNativeFunction.name, (short) 3)) {
                procedure = (Procedure) container.createMetadata(simpleNativeFunction.name, (short) 3, (short) -130);
                simpleNativeFunction.assignAttributesTo(procedure);

                handleNewMetadata(container, procedure, children, introspectedIds);
            } else if ( isChildSelected( container, simpleNativeFunction.name, (short) 3 ) ) {
                procedure = (Procedure) container.getMetadata(simpleNativeFunction.name, (short) 3);
                simpleNativeFunction.assignAttributesTo(procedure);
                handleExistingMetadata(container, procedure, children, introspectedIds);
            }
        }
    }

    /**
     * Schemas use kind code 1. The light container's type decides the owner: a LightRelational
     * means the container is a Relational, and anything else means it is a Catalog.
     */
    public void mergeSchemas(final Container container, final LightContainer simpleContainer, final List children, final Set introspectedIds) throws DataSourceException {

        Schema schema;
        for (LightSchema simpleSchema : (List<LightSchema>) simpleContainer.getChildren(LightSchema.class)) {
            // Check if imported schema is new in CDS
            schema = null;
            if (isChildNew(container, simpleSchema.name, (short) 1)) {
                // When generating a model, skip schemas that already exist
                if (state == 4098 && (container).getChild(simpleSchema.name, (short) 1) != null)
                    continue;    // Duplicate schema - don't create another
                // Construct new schema
                if (simpleContainer instanceof LightRelational)
                    schema = ((Relational) container).createSchema(simpleSchema.name);
                else
                    schema = ((Catalog) container).createSchema(simpleSchema.name);
                handleNewMetadata(container, schema, children, introspectedIds);
            } else if ( isChildSelected( container, simpleSchema.name, (short) 1 ) ) {
                if (simpleContainer instanceof LightRelational)
                    schema = ((Relational) container).getSchema(simpleSchema.name);
                else
                    schema = ((Catalog) container).getSchema(simpleSchema.name);
                handleExistingMetadata(container, schema, children, introspectedIds);
            }
        }
    }
    /**
     * Catalogs also use kind code 1, and the container must be a Relational both for creation and
     * for lookup.
     */
    public void mergeCatalogs(final Container container, final LightContainer simpleContainer, final List children, final Set introspectedIds) throws DataSourceException {
        Catalog catalog;
        for (LightCatalog simpleCatalog : (List<LightCatalog>) simpleContainer.getChildren(LightCatalog.class)) {
            // Check if imported catalog is new in CDS
            catalog = null;
            if (isChildNew(container, simpleCatalog.name, (short) 1)) {
                // When generating a model, skip catalogs that already exist
                if (state == 4098 && (container).getChild(simpleCatalog.name, (short) 1) != null)
                    continue;    // Duplicate catalog - don't create another

                // Construct new catalog
                catalog = ((Relational) container).createCatalog(simpleCatalog.name);
                handleNewMetadata(container, catalog, children, introspectedIds);
            } else if ( isChildSelected( container, simpleCatalog.name, (short) 1 ) ) {
                catalog = ((Relational) container).getCatalog(simpleCatalog.name);
                handleExistingMetadata(container, catalog, children, introspectedIds);
            }
        }
    }

    /**
     * Parameters are merged by position. Existing parameters keep any user customizations, new
     * positions are overwritten, and parameters beyond the light count are removed unless a user
     * added them.
     */
    public void mergeProcedureParameters(final Procedure procedure, final LightProcedure simpleProcedure) throws DataSourceException {
        List<LightParameter> simpleChildren = simpleProcedure.getChildren(LightParameter.class);
        procedure.ensureNumParameters(simpleChildren.size());
        boolean hasReturn = false;
        int curColPos = 0;
        int j;
        for (j = 0; j < simpleChildren.size(); j++) {
            Parameter parameter = procedure.getParameter(j);

            LightParameter simpleParam = simpleChildren.get(j);
            // A parameter the user deleted is skipped. Its slot at position j is left as it was,
            // and j still advances.
            if (isUserDeleted(procedure, simpleParam.name, (short) 7)) {
        	logCustomizedMetaData(procedure, "Parameter '" + simpleParam.name + "' is deleted by user.");
                continue;
            }
            // Only a named parameter outside state 4098 is compared field by field. Otherwise the
            // else branch overwrites it completely.
            if (state != 4098 && parameter.getName() != null) {
                String customizedAttr = (String) parameter.getAttribute("Customized");
                if (!parameter.getName().equals(simpleParam.name)) {
                    // Customizations are detected as substrings of the "Customized" attribute,
                    // such as name.changed, datatype.changed, direction.changed and
                    // metadata.added.
                    if (customizedAttr != null && customizedAttr.indexOf("name.changed") >= 0) {
                        logCustomizedMetaData(procedure, "Parameter at position " + (j + 1) + " is renamed by user.");
                    } else {
                        logUpdatedMetaData(procedure, "Parameter at position " + (j + 1) + " changed: " + parameter.getName() + " -> " + simpleParam.name);
                        parameter.setName(simpleParam.name);
                    }
                }
                if (customizedAttr != null && customizedAttr.indexOf("datatype.changed") >= 0) {
                     logCustomizedMetaData(procedure, "Parameter at position " + (j + 1) + " has customized data type.");
                } else if (simpleParam.dataType.getName() != null && !simpleParam.dataType.getName().equals(parameter.getDataType().getName())) {
                    logUpdatedMetaData(procedure, "Data type of parameter at position " + (j + 1) + " changed: " + parameter.getDataType().getName() + " -> " + simpleParam.dataType.getName());
                    parameter.setDataType(simpleParam.dataType);
                }
                if (customizedAttr != null && customizedAttr.indexOf("direction.changed") >= 0) {
                    logCustomizedMetaData(procedure, "Parameter at position " + (j + 1) + " has customized direction.");
                } else if (parameter.getDirection() != simpleParam.direction) {
                    logUpdatedMetaData(procedure, "Direction of parameter at position " + (j + 1) + " changed: "
                            + getParameterTypeDescription(parameter.getDirection()) + " -> " + getParameterTypeDescription(simpleParam.direction));
                    parameter.setDirection(simpleParam.direction);
                }
                // Nullability is always synced, with no customization check.
                if (simpleParam.nullable != parameter.getNullable()) {
                    byte old = parameter.getNullable();
                    parameter.setNullable(simpleParam.nullable);
                    logUpdatedMetaData(parameter, "Nullable change: " + convertNullable(old) + " -> " + convertNullable(simpleParam.nullable));
                }
                // ignore Description, SortSequence, ScaleValue, BaseType
            } else {
                parameter.setName(simpleParam.name);
                parameter.setDataType(simpleParam.dataType);
                parameter.setDirection(simpleParam.direction);
                parameter.setNullable(simpleParam.nullable);
                logNewMetaData(parameter, "Found new parameter '" + simpleParam.name + "' at position " + (j + 1));
            }
        }

        // handles parameter names that are null
        handleNullParameterName(procedure);

        // Deletion keeps j in place because later parameters move down into the slot. With 2 light
        // parameters and 4 stored ones, none of them user-added, the parameter at index 2 is
        // deleted twice over and the loop ends when the count reaches 2.
        for (; j < procedure.getNumParameters(); j++) {
            Parameter oldParameter = procedure.getParameter(j);
            String customizedAttr = (String) oldParameter.getAttribute("Customized");
            if (customizedAttr != null && customizedAttr.indexOf("metadata.added") >= 0) {
                logCustomizedMetaData(oldParameter, "Parameter at position " + (j + 1) + " is created by user.");
                continue;
            }
            logUpdatedMetaData(procedure, "Parameter '" + oldParameter.getName() + "' is deleted at position " + (j + 1));
            oldParameter.delete();
            // the later parameters move down into this slot
            j--;
        }
        handleNameConflict(procedure, hasReturn);
    }

    /**
     * Drops all existing signatures and adds one procedure data type per light signature. Every
     * parameter is added with direction code 2, which getParameterTypeDescription reports as
     * INOUT.
     */
    public void mergeNativeFunctionParameters(final Procedure procedure, final LightProcedure simpleProcedure) throws DataSourceException {
        // replace the signatures of the function with the introspected ones
        NativeFunction nativeFunction = new NativeFunction(procedure);
        nativeFunction.setSignatureCount(0);

        RecordDataType rdt;
        List<LightSignature> simpleChildren = simpleProcedure.getChildren(LightSignature.class);
        List<LightParameter> childOfChildren = null;
        for(LightSignature sig : simpleChildren){
        	rdt = DataTypeFactory.createProcedureDataType(simpleProcedure.name);
        	childOfChildren = sig.getChildren(LightParameter.class);
            for (LightParameter param : childOfChildren) {
            	rdt.addElement(param.name, param.dataType, (byte) 2);
            }
            nativeFunction.addProcDataType(rdt);
        }
    }

    /**
     * Finds the first parameter with direction 8 and bumps its name while another non-return
     * parameter holds it. For example, RETURN becomes RETURN0 when a parameter named RETURN
     * exists, and becomes RETURN1 when RETURN0 is also taken.
     */
    protected void handleNameConflict(final Procedure proc, final boolean hasReturn) throws DataSourceException {
        if (!hasReturn) return;
        int paramCnt = proc.getNumParameters();
        Parameter returnParam = null;
        String returnParamName = null;
        int returnParamNdx = 0;
        for (int ndx = 0; ndx < paramCnt; ndx++) {
            Parameter param = proc.getParameter(ndx);
            if (param.getDirection() == 8) {
                returnParam = param;
                returnParamName = param.getName();
                returnParamNdx = ndx;
                break;
            }
        }

        while (hasNameConflict(proc, returnParamName, returnParamNdx)) {
            if ( DEFAULT_RETURN_PARAM_NAME.equals(returnParamName) ) {
                returnParamName = DEFAULT_RETURN_PARAM_NAME + '0';
            } else {
                String counter = returnParamName.substring(DEFAULT_RETURN_PARAM_NAME.length(), returnParamName.length());
                returnParamName = DEFAULT_RETURN_PARAM_NAME + (Integer.parseInt(counter) + 1);
            }
        }
        // The return parameter is renamed and logged only if its name actually changed.
        if (!returnParam.getName().equals(returnParamName)) {
            logUpdatedMetaData(returnParam, "Return parameter has name change due to name conflic: " + returnParam.getName()
              + "->" + returnParamName);
            returnParam.setName(returnParamName);
        }
    }

    /**
     * The first pass collects the existing names and fixes unnamed elements of record-typed
     * parameters, which have base type 4097. The second pass assigns unnamedParamN, skipping names
     * already taken. A single null-named parameter beside an existing unnamedParam0 becomes
     * unnamedParam1.
     */
    protected void handleNullParameterName(final Procedure procedure) throws DataSourceException {
        Set paramNames = new HashSet();
        int noNameCnt = 0;
        int size = procedure.getNumParameters();
        String name;
        for (int ndx = 0; ndx < size; ndx++) {
            Parameter parameter = procedure.getParameter(ndx);
            if ( parameter.getName() != null ) {
                paramNames.add(parameter.getName());
            }
            if (parameter.getDataType().getBaseType() == 4097) {
                RecordDataType rdt = (RecordDataType) parameter.getDataType();
                handleNullRecordElementName(procedure, parameter, ndx + 1, rdt);
            }
        }

        for (int ndx = 0; ndx < size; ndx++) {
            Parameter parameter = procedure.getParameter(ndx);
            if ( parameter.getName() != null ) continue;
            name = "unnamedParam" + noNameCnt;
            while ( paramNames.contains(name) ) {
                noNameCnt++;
                name = "unnamedParam" + noNameCnt;
            }
            logUpdatedMetaData(procedure, "Parameter " + parameter.getName() + "' at position '" + (ndx + 1) + " has name changed: " + parameter.getName() + "->" + name);
            parameter.setName(name);
        }
    }

    /**
     * Maps direction codes 1, 2 and 4 to IN, INOUT and OUT. Any other code, including the return
     * code 8, gives UNKNOWN.
     */
    protected String getParameterTypeDescription(final byte type) {
        switch (type) {
            case 1:
                return "IN";
            case 2:
                return "INOUT";
            case 4:
                return "OUT";
        }
        return "UNKNOWN";
    }

    /**
     * 0 maps to unknown and 1 to true. Any other value is reported as NULLABLE_FALSE.
     */
    protected String convertNullable(final byte value) {
        if (value == 0) return "NULLABLE_UNKNOWN";
        if (value == 1) return "NULLABLE_TRUE";
        return "NULLABLE_FALSE";
    }
    /**
     * Uses the same scheme as handleNullParameterName for record elements. Existing element names
     * are collected first, and each null name gets the first unnamedColumnN not among them.
     */
    public void handleNullRecordElementName(final Procedure procedure, final Parameter parameter, final int paramPos,
                                            final RecordDataType rdt) throws DataSourceException {
        Set columnNames = new HashSet();
        int noNameCnt = 0;
        int size = rdt.getNumElements();
        String name;
        for (int ndx = 0; ndx < size; ndx++) {
            if ( rdt.getElement(ndx).getName( ) != null ) {
                columnNames.add(rdt.getElement(ndx).getName());
            }
        }
        for (int ndx = 0; ndx < size; ndx++) {
            if (rdt.getElement(ndx).getName() == null) {
                name = "unnamedColumn" + noNameCnt;
                while (columnNames.contains(name)) {
                    noNameCnt++;
                    name = "unnamedColumn" + noNameCnt;
                }
                logUpdatedMetaData(procedure, "Cursor parameter '" + parameter.getName() + "' at position '" + paramPos
                        + "' found column name changed: " + rdt.getElement(ndx).getName() + "->" + name);
                rdt.getElement(ndx).setName(name);
            }
        }
    }

    /**
     * Reports a conflict when any parameter other than the one at paramNdx, and not itself a
     * return parameter, has exactly paramName.
     */
    public boolean hasNameConflict(final Procedure proc, final String paramName, final int paramNdx ) {
        int paramCnt = proc.getNumParameters();
        for (int ndx=0; ndx < paramCnt; ndx++ ) {
            if ( ndx!=paramNdx && proc.getParameter( ndx ).getName( ).equals( paramName ) && proc.getParameter( ndx ).getDirection( )!=8 ) {
                return true;
            }
        }
        return false;
    }

    /**
     * If one array is null, the other is returned as is, and two nulls give null. Otherwise a new
     * array holds the first array's entries followed by the second's, so 2 and 3 entries give 5 in
     * that order.
     */
    public static Metadata[] mergeMetadataList(final Metadata[] first, final Metadata[] second) {
        if (first == null) return second;
        if (second == null )  return first;
        int cnt =0;
        Metadata[] merged = new Metadata[ first.length + second.length];
        for ( int ndx=0; ndx<first.length; ndx++ ) {
            merged[cnt] = first[ndx];
            cnt++;
        }
        for ( int ndx=0; ndx<second.length; ndx++ ) {
            merged[cnt] = second[ndx];
            cnt++;
        }
        return merged;
    }
    
}
