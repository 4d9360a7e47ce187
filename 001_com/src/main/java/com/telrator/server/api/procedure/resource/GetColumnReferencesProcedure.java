/*
 * Lists, for one table or procedure, every place where the views and links that depend on it use
 * each of its columns. invokeInternal resolves the resource and its column names and checks the
 * optional column filter. It then passes each dependent through analyzeColumnReferences, which
 * fills one shared map keyed by column name, then by dependent path and type, then by Reference.
 * registerColumnReference merges references that compare equal. Finally the map is flattened into
 * a nine-column result table in the resource's field order, with a placeholder row for each column
 * that nothing references. Dependents that fail with an authorization exception are logged and
 * skipped, and any other failure aborts the whole call.
 */
package com.telrator.server.api.procedure.resource;

import com.telrator.cdms.services.parser.QueryExpression;
import com.telrator.common.format.FormatPrimitives;
import com.telrator.common.primitives.ComparisonPrimitives.CaseInsensitiveString;
import com.telrator.common.repository.Path;
import com.telrator.common.repository.PathType;
import com.telrator.data.DataType;
import com.telrator.data.DataTypeFactory;
import com.telrator.data.RecordDataType;
import com.telrator.data.TableData;
import com.telrator.data.Value;
import com.telrator.data.types.JdbcDataTypes;
import com.telrator.server.api.BuiltInProcedureInfo;
import com.telrator.server.api.core.CacheApi;
import com.telrator.server.repository.Dependent;
import com.telrator.server.repository.Link;
import com.telrator.server.repository.RepositoryConnection;
import com.telrator.server.repository.Resource;
import com.telrator.server.repository.SQLTable;
import com.telrator.server.repository.Table;
import com.telrator.server.repository.TableDecorator;
import com.telrator.server.repository.column.ColumnLineageAnalyzer;
import com.telrator.server.repository.column.ColumnLineageAnalyzer.CardinalityContext;
import com.telrator.server.repository.column.ColumnLineageAnalyzer.ColumnDependency;
import com.telrator.server.repository.column.ColumnLineageAnalyzer.Mode;
import com.telrator.server.repository.column.ColumnLineageAnalyzer.Resolver;
import com.telrator.server.repository.column.ColumnLineageAnalyzer.Resolver.ResolvedColumn;
import com.telrator.server.repository.primitives.MetadataPrimitives;
import com.telrator.server.request.Request;
import com.telrator.server.request.TransactionContext;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Pattern;

/**
 * Explicit API: getColumnReferences
 */
public class GetColumnReferencesProcedure extends ColumnAnalyzer 
{
    @Override
    public String getPath() {
        return "/lib/resource/GetColumnReferences";
    }
    
    /**
     * Written into the referentResourcePath column for a column that no dependent references; the
     * other seven columns of that row are left empty.
     */
    private static final String NO_REFERENT_VIEW = "NO REFERENT VIEW";

    /**
     * Explicit API: getColumnReferences
     */
    public GetColumnReferencesProcedure() {
    }

    @Override
    public BuiltInProcedureInfo getBuiltInProcedureInfo() {
        // The two LONGVARCHAR parameters are read from args[0] and args[1] in invokeInternal, and
        // the table-typed one is filled through outValues[0] with rows shaped by resultDataType.
        BuiltInProcedureInfo bpInfo = createInfo("GetColumnReferences", 3);
        bpInfo.addParameter("resourcePath", (byte) 1, JdbcDataTypes.LONGVARCHAR);
        bpInfo.addParameter("columnFilter", (byte) 1, JdbcDataTypes.LONGVARCHAR);
        bpInfo.addParameter("columnReferences", (byte) 4, resultDataType);
        return bpInfo;
    }

    @Override
    public int invokeInternal(Request request, TransactionContext tcontext, Value[] args, Value[] outValues) {
        // A SQL NULL path is turned into null and rejected at once, before any repository lookup.
        String resourcePathname = args[0].isNull() ? null : args[0].toString();
        if (resourcePathname == null) {
            throw new IllegalArgumentException("resourcePath must be specified.");
        }

        // A null filter means every column of the resource is reported, as the null checks on
        // filteredColumns below show.
        String columnFilter = args[1].isNull() ? null : args[1].toString();
        // Because this is fixed at true, the cache check for published links in
        // analyzeColumnReferences can never return early, and views are always parsed with
        // ignoreCaches set.
        boolean ignoreCaches = true;
        String dependentFilter = null;
        
        // With dependentFilter fixed at null, dependentPattern is null, so the pattern test in
        // analyzeColumnReferences skips no view.
        Pattern dependentPattern =
            dependentFilter == null ? null : Pattern.compile(dependentFilter);

        Set<CaseInsensitiveString> filteredColumns = buildColumnFilter(columnFilter);

        RepositoryConnection connection = tcontext.getRepositoryConnection();

        Set<CaseInsensitiveString> resourceFieldNames = null;
        // Look the resource up as a table first, then as a procedure
        Resource resource = connection.getResource(new Path(resourcePathname), (short) 2, false, 1, -1, -1);
        if(resource != null) {
            // Output rows follow this set's order, which is the resource's projected field order;
            // for tables, repeated names collapse here without an error.
            resourceFieldNames = new LinkedHashSet<>(MetadataPrimitives.getProjectedFieldNames(resource));
        } else {
            resource = connection.getResource(new Path(resourcePathname), (short) 3, false, 1, -1, -1);
            if(resource == null) {
                throw new IllegalArgumentException("Resource " + resourcePathname
                    + " not found. Please ensure that the resource exists and is of type "
                    + "Table or Procedure.");
            } else {
                // Procedures go through populateProcedureFields, which throws if two projected
                // names collapse to one set entry.
                resourceFieldNames = populateProcedureFields(MetadataPrimitives.getProjectedFieldNames(resource),
                    resourcePathname);
            }
        }

        // An impacted resource is refused before its dependents are examined, so no partial result
        // is produced.
        if(resource.getImpactMessage() != null) {
            throw new IllegalArgumentException("Resource " + resourcePathname + " is impacted: "
                    + resource.getImpactMessage() + ". Column reference analysis cannot be performed.");
        }

        if(filteredColumns != null) {
            // Runs only when a filter was given; validateColumnFilter receives both the resource
            // and its field names.
            validateColumnFilter(filteredColumns, resource, resourceFieldNames);
        }

        try {
            int resourceId = resource.getId();

            Collection<Dependent> dependents = connection.getDependents(resourceId);

            // column name --> (referent view --> (column reference))
            // We need to handle case-sensitivity for column names.
            Map<CaseInsensitiveString, Map<PathType<?>, Map<Reference, Reference>>> columnRefs =
                new HashMap<>();

            // Every dependent writes into the same columnRefs map, so references from several
            // views to one column build up under that column's key.
            for (Dependent dependent : dependents) {
                try {
                    analyzeColumnReferences(dependent, connection, filteredColumns,
                            columnRefs, resource, ignoreCaches, dependentPattern);
                } catch (Exception e) {
                    // Only authorization failures are tolerated; any other exception leaves this
                    // loop and is wrapped by the outer catch, so one bad dependent fails the whole
                    // call.
                    if (Resolver.isAuthorizationException(e)) {
                        ColumnLineageAnalyzer.logger.warn("Skipped dependent because of authorization exception " + e);
                    } else {
                        throw e;
                    }
                }
            }

            TableData tableData = new TableData(resultDataType);
            // Iterating resourceFieldNames rather than columnRefs drops any entry in columnRefs
            // whose name is not one of the resource's columns, for example link target columns the
            // resource lacks.
            for(CaseInsensitiveString columnName: resourceFieldNames) {

                if(filteredColumns != null && !filteredColumns.contains(columnName)) {
                    continue; // The column is not in our filter.
                }

                // Using TreeMap so that the dependent resources with the same columns are adjacent
                Map<PathType<?>, Map<Reference, Reference>> columnReferencesByDependentView =
                    columnRefs.get(columnName);
                // A column that no dependent registered gets exactly one row, with
                // NO_REFERENT_VIEW and empty strings in the remaining columns.
                if(columnReferencesByDependentView == null) {
                    Value[] row = resultDataType.createValueArray();
                    row[0].setString(columnName.toString());
                    row[1].setString(NO_REFERENT_VIEW);
                    row[2].setString("");
                    row[3].setString("");
                    row[4].setString("");
                    row[5].setString("");
                    row[6].setString("");
                    row[7].setString("");
                    row[8].setString("");
                    tableData.addRow(row);
                    continue; // No column reference for this column
                }

                // Both map levels are TreeMaps, so rows come out sorted by dependent path and type
                // and then by Reference.compareTo, which keeps the output deterministic.
                for (Entry<PathType<?>, Map<Reference, Reference>> entry: columnReferencesByDependentView.entrySet()) {
                    PathType<?> dependentResourcePathtype = entry.getKey();
                    Map<Reference, Reference> columnReferenceAnnotationsByKind = entry.getValue();
                    for (Entry<Reference, Reference> entry2: columnReferenceAnnotationsByKind.entrySet()) {
                        Reference reference = entry2.getKey();
                        Value[] row = resultDataType.createValueArray();
                        row[0].setString(columnName.toString());
                        row[1].setString(dependentResourcePathtype.path.toString());
                        // Type 9 is the branch in analyzeColumnReferences that handles links;
                        // every other recorded dependent comes from the SQL view branch.
                        row[2].setString(dependentResourcePathtype.type == 9 ?
                                "Published Resource" : "Composite SQL View");
                        row[3].setString(reference.referenceContext.toString());
                        row[4].setString(reference.referentColumnName);
                        row[5].setString(reference.derivationKind.label);
                        row[6].setString(reference.cardinalityContext == null ? "" : reference.cardinalityContext.toString());
                        // Merged annotations are joined in insertion order, for example {"a", "b"}
                        // becomes "a, or b"; an empty set gives an empty string.
                        row[7].setString(reference.annotation.isEmpty() ? "" : FormatPrimitives.printDelimited(reference.annotation, ", or "));
                        // After merges this may hold several positions joined by ";".
                        row[8].setString(reference.position);
                        tableData.addRow(row);
                    }
                }
            }
            outValues[0].setTableCursorFactory(tableData);
        } catch (Exception e) {
            // Exceptions from the analysis are wrapped unchecked; the IllegalArgumentExceptions
            // thrown before the try are not wrapped.
            throw new RuntimeException(e);
        }
        return 0;
    }

    /*
     * Collects the procedure's projected fields, rejecting names that collide.
     */
    private static LinkedHashSet<CaseInsensitiveString> populateProcedureFields(List<CaseInsensitiveString> fields,
            String procedurePathname) {
        LinkedHashSet<CaseInsensitiveString> result = new LinkedHashSet<>(fields);
        // A shorter set means some names were equal as CaseInsensitiveString, for example [a, b,
        // a] yields a set of 2 against a list of 3, which throws.
        if(result.size() != fields.size()) {
            throw new RuntimeException("Procedure " + procedurePathname
                    + " projects fields with colliding names: " + fields);
        }
        return result;
    }

    /**
     * Analyze the dependent and store the results in the map.
     */
    private static void analyzeColumnReferences(Dependent dependent,
                                                RepositoryConnection connection,
                                                Set<CaseInsensitiveString> filteredColumns,
                                                // column name --> (referent view --> (column reference))
                                                // We need to handle case-sensitivity for column names.
                                                Map<CaseInsensitiveString, Map<PathType<?>, Map<Reference, Reference>>> columnRefs,
                                                Resource resource,
                                                boolean ignoreCaches,
                                                Pattern dependentPattern) throws Exception {

        // A dependent that can no longer be loaded adds nothing.
        Resource dependentResource = connection.getResource(dependent.getId(), 1);
        if (dependentResource == null) {
            return;
        }

        // Type 9 dependents are treated as links: every column of the link's target is recorded as
        // a direct reference, without parsing any SQL.
        if (dependentResource.getType() == 9) {
            // ignoreCaches is always true when called from invokeInternal, so this early return is
            // not taken.
            if (!ignoreCaches && CacheApi.isCacheEnabled(resource)) {
                return;
            }

            Resource targetResource = ((Link) dependentResource).getTarget();
            DataType dataType = null;
            // Only table-like targets provide a record type; any other target leaves dataType null
            // and the instanceof test below returns.
            if (targetResource instanceof TableDecorator) {
                dataType = ((TableDecorator) targetResource).getTableDataType();
            } else if (targetResource instanceof Table) {
                dataType = ((Table)targetResource).getTableDataType();
            }
            if(!(dataType instanceof RecordDataType)) {
                return;
            }
            Path dependentResourcePath = dependentResource.getPath();
            Map<Integer, Integer> referencesMap = new HashMap<>();

            // One CardinalityContext, an empty annotation set and an empty position are shared by
            // every reference created for this link.
            final CardinalityContext cardinalityContext = new CardinalityContext();
            Set<String> annotation = Collections.<String>emptySet();
            String position = "";

            RecordDataType recordDataType = (RecordDataType)dataType;
            int numberOfElements = recordDataType.getNumElements();
            // Every target column is registered whatever the column filter says; invokeInternal
            // applies the filter when it builds rows.
            for (int i = 0; i < numberOfElements; i++) {
                CaseInsensitiveString columnRefsKey =
                    new CaseInsensitiveString(recordDataType.getElementName(i));
                Map<PathType<?>, Map<Reference, Reference>> columnRefsValue =
                    columnRefs.get(columnRefsKey);
                if (columnRefsValue == null) {
                    // A TreeMap is used here to match the layout that registerColumnReference
                    // builds.
                    columnRefsValue = new TreeMap<>();
                    columnRefs.put(columnRefsKey, columnRefsValue);
                }
                Reference reference = new Reference(
                    ColumnDependency.Kind.PO, columnRefsKey.toString(), Reference.DerivationKind.DIRECT,
                    cardinalityContext, annotation, position);
                // The reference is its own key in a one-entry map; a later put for the same link
                // path and column replaces the earlier entry.
                columnRefsValue.put(new PathType<>(dependentResourcePath, (short) 9),
                    Collections.singletonMap(reference, reference));
            }
        } else if (dependentResource.getType() == 2
                    && dependentResource.getSubType() == -121) {

            SQLTable dependentSQLTable = (SQLTable)dependentResource;
            String dependentSQLTablePathname = dependentSQLTable.getPath().toString();
            // This key uses the dependent's real type, which invokeInternal labels "Composite SQL
            // View" because it is not 9.
            PathType<?> dependentResourcePathtype =
                new PathType<>(dependentResource.getPath(), dependentResource.getType());

            // Skip dependents that do not match the pattern
            if(dependentPattern != null && !dependentPattern.matcher(dependentSQLTablePathname).matches()) {
                return;
            }

            // This exception reaches invokeInternal, which rethrows it unless Resolver classifies
            // it as an authorization failure.
            if(dependentSQLTable.getImpactMessage() != null) {
                throw new Exception("View " + dependentSQLTablePathname + " is impacted: "
                        + dependentSQLTable.getImpactMessage() + ". Column reference analysis cannot be performed.");
            }

            // The view's SQL must be parsed and resolved before ColumnLineageAnalyzer can trace
            // its columns.
            QueryExpression dependentQuery =
                Resolver.parseAndResolve(dependentSQLTable, ignoreCaches);

            // Analyze the dependent view
            ColumnLineageAnalyzer columnDependencyAnalyzer =
                ColumnLineageAnalyzer.analyze(dependentSQLTable, dependentQuery,
                                                     null, null,
                                                     Mode.ANALYZE_DEPENDENTS,
                                                     null, null, false, null);

            // Filter based on the user's permissions to examine dependencies
            Set<CaseInsensitiveString> authorizedColumns =
                getAuthorizedColumns(dependentSQLTable);

            // Only the merged dependencies are filtered by permission and then resolved; the
            // direct, indirect and non-projection loops below look each dependency up in the
            // resolved map, and registerColumnReference drops any dependency that has no entry
            // there.
            Map<CaseInsensitiveString, Set<ColumnDependency<?>>> authorizedMergedColumnDependencies =
                authorizeColumnDependencies(columnDependencyAnalyzer.getMergedColumnDependencies(),
                                            authorizedColumns);

            // Resolve the asset's column dependencies, i.e. determine
            // which column referenced by each column dependency is the
            // one from the asset
            Map<ColumnDependency<?>, ResolvedColumn> resolvedColumnDependencies =
                resolveColumnDependencies(authorizedMergedColumnDependencies, connection);

            // Each direct dependency is filed under the dependent view column that projects it,
            // with derivation DIRECT.
            for (Entry<CaseInsensitiveString, Set<ColumnDependency<?>>> columnDependenciesEntry:
                 columnDependencyAnalyzer.directColumnDependencies.entrySet()) {

                CaseInsensitiveString dependentColumnProjectionName = columnDependenciesEntry.getKey();

                for (ColumnDependency<?> columnDependency: columnDependenciesEntry.getValue()) {
                    registerColumnReference(Reference.DerivationKind.DIRECT,
                                            dependentResourcePathtype, dependentColumnProjectionName, columnDependency,
                                            resource.getId(), filteredColumns, resolvedColumnDependencies,
                                            columnRefs);
                }
            }

            // Indirect dependencies are filed the same way but marked INDIRECT.
            for (Entry<CaseInsensitiveString, Set<ColumnDependency<?>>> columnDependenciesEntry:
                 columnDependencyAnalyzer.indirectColumnDependencies.entrySet()) {

                CaseInsensitiveString columnProjectionName = columnDependenciesEntry.getKey();

                for (ColumnDependency<?> columnDependency : columnDependenciesEntry.getValue()) {
                    registerColumnReference(Reference.DerivationKind.INDIRECT,
                                            dependentResourcePathtype, columnProjectionName, columnDependency,
                                            resource.getId(), filteredColumns, resolvedColumnDependencies,
                                            columnRefs);
                }
            }

            // Dependencies that feed no projected column carry a null projection name, which
            // Reference.from turns into an empty referent name; the derivation is NONE.
            for (ColumnDependency<?> columnDependency: columnDependencyAnalyzer.nonProjectionDependencies.keySet()) {
                registerColumnReference(Reference.DerivationKind.NONE,
                                        dependentResourcePathtype, null, columnDependency, resource.getId(),
                                        filteredColumns, resolvedColumnDependencies, columnRefs);
            }
        }
    }

    /**
     * Returns true only when the dependency was recorded. It returns false when the dependency is
     * not in the resolved map, resolves to a column of some other resource than the one analyzed,
     * or names a column outside the filter.
     */
    private static boolean registerColumnReference(Reference.DerivationKind derivationKind,
                                                   PathType<?> dependentResourcePathtype,
                                                   CaseInsensitiveString dependentColumnProjectionName,
                                                   ColumnDependency<?> columnDependency, final int tableId,
                                                   Set<CaseInsensitiveString> filteredColumns,
                                                   Map<ColumnDependency<?>, ResolvedColumn> resolvedColumnDependencies,
                                                   Map<CaseInsensitiveString, Map<PathType<?>, Map<Reference, Reference>>> columnRefs) {
        ResolvedColumn resolvedColumn = resolvedColumnDependencies.get(columnDependency);
        if (resolvedColumn == null || resolvedColumn.getResourceId() != tableId) {
            return false;
        }

        // The column name is the last element of the resolved column's path, and that is the key
        // invokeInternal looks up by field name.
        final CaseInsensitiveString resolvedColumnName =
            new CaseInsensitiveString(resolvedColumn.path.getName());

        if(filteredColumns != null && !filteredColumns.contains(resolvedColumnName)) {
            return false;
        }

        registerColumnReference(
            resolvedColumnName, derivationKind, columnDependency,
            dependentResourcePathtype, dependentColumnProjectionName, columnRefs);
        return true;
    }

    /**
     * Creates the two inner TreeMap levels on first use, then adds the reference or folds it into
     * one that compares equal.
     */
    private static void registerColumnReference(CaseInsensitiveString resolvedColumnName,
                                                Reference.DerivationKind derivationKind,
                                                ColumnDependency<?> columnDependency,
                                                PathType<?> dependentResourcePathtype, 
                                                CaseInsensitiveString dependentColumnProjectionName,
                                                Map<CaseInsensitiveString, Map<PathType<?>, Map<Reference, Reference>>> columnRefs) {
        // Using TreeMap so that the dependent resources with the same columns are adjacent
        Map<PathType<?>, Map<Reference, Reference>> columnReferencesByDependentView =
            columnRefs.get(resolvedColumnName);
        if (columnReferencesByDependentView == null) {
            columnReferencesByDependentView = new TreeMap<PathType<?>, Map<Reference, Reference>>();
            columnRefs.put(resolvedColumnName, columnReferencesByDependentView);
        }

        Map<Reference, Reference> columnReferenceAnnotationsByKind =
            columnReferencesByDependentView.get(dependentResourcePathtype);
        if (columnReferenceAnnotationsByKind == null) {
            columnReferenceAnnotationsByKind = new TreeMap<Reference, Reference>();
            columnReferencesByDependentView.put(dependentResourcePathtype, columnReferenceAnnotationsByKind);
        }

        final Reference reference = Reference.from(dependentColumnProjectionName, derivationKind, columnDependency);
        // TreeMap lookup uses Reference.compareTo, so two references that differ only in
        // cardinality, annotation or position count as equal and are merged, not stored twice.
        Reference existingReference = columnReferenceAnnotationsByKind.get(reference);
        if (existingReference == null) {
            columnReferenceAnnotationsByKind.put(reference, reference); // reference is its own key
        } else {
            // Merging unions the annotation sets and appends the new position, so a repeated use
            // is still reported once.
            existingReference.merge(reference.annotation, reference.position);
        }
    }

    /**
     * Column order here fixes the row indexes 0 to 8 used in invokeInternal; the instance
     * initializer below runs before the constructor body, so the type is complete before
     * getBuiltInProcedureInfo or invokeInternal use it.
     */
    private final RecordDataType resultDataType = DataTypeFactory.createTableDataType("ColumnReferencies");
    {
        resultDataType.addElement("columnName", JdbcDataTypes.LONGVARCHAR, 0);
        resultDataType.addElement("referentResourcePath", JdbcDataTypes.LONGVARCHAR, 0);
        resultDataType.addElement("referentResourceType", JdbcDataTypes.LONGVARCHAR, 0);
        resultDataType.addElement("referenceContext", JdbcDataTypes.LONGVARCHAR, 0);
        resultDataType.addElement("referentColumnName", JdbcDataTypes.LONGVARCHAR, 0);
        resultDataType.addElement("derivationKind", JdbcDataTypes.LONGVARCHAR, 0);
        resultDataType.addElement("cardinalityInfo", JdbcDataTypes.LONGVARCHAR, 0);
        resultDataType.addElement("reference", JdbcDataTypes.LONGVARCHAR, 0);
        resultDataType.addElement("position", JdbcDataTypes.LONGVARCHAR, 0);
    }

    /**
     * Serves as both key and value in the innermost TreeMap, so a lookup returns the stored
     * instance and merge can change it in place.
     */
    private static class Reference implements Comparable<Reference> {
        private final ColumnDependency.Kind referenceContext;
        private final String referentColumnName; // empty unless referenceContext == PO
        private final DerivationKind derivationKind; // NONE unless referenceContext == PO
        private final CardinalityContext cardinalityContext;
        private final Set<String> annotation;
        /**
         * Only position and the contents of annotation change after construction; neither takes
         * part in compareTo, so merging never moves an entry within its TreeMap.
         */
        private String position; // can merge

        /**
         * A null projection name becomes an empty string. The annotation is read from the
         * dependency's annotation with a null key when it has one, and otherwise is null, which
         * the constructor turns into an empty set.
         */
        private static Reference from(CaseInsensitiveString referentColumnName,
                Reference.DerivationKind derivationKind, ColumnDependency<?> columnDependency) {
            return new GetColumnReferencesProcedure.Reference(
                    columnDependency.kind,
                    referentColumnName != null ? referentColumnName.toString() : "",
                    derivationKind,
                    columnDependency.getCardinalityContext(),
                    columnDependency.getAnnotation() != null
                    ? columnDependency.getAnnotation().get(null) : null,
                    columnDependency.getPosition());
        }

        private Reference(ColumnDependency.Kind referenceContext, String referentColumnName, Reference.DerivationKind derivationKind,
                CardinalityContext cardinalityContext, Set<String> annotation, String position) {
            this.referenceContext = referenceContext;
            // For any kind other than PO, the name and derivation are forced to "" and NONE, so
            // all references of that kind compare equal and merge.
            this.referentColumnName = (referenceContext == ColumnDependency.Kind.PO) ? referentColumnName : "";
            this.derivationKind = (referenceContext == ColumnDependency.Kind.PO) ? derivationKind : Reference.DerivationKind.NONE;
            this.cardinalityContext = cardinalityContext;
            // The annotation is always copied into a new mutable set, because callers may pass an
            // immutable set, such as the empty set from the link branch, and merge adds to it.
            this.annotation = new LinkedHashSet<String>();
            if (annotation != null) {
                this.annotation.addAll(annotation);
            }
            this.position = position;
        }

        /**
         * Orders first by kind. Within PO it orders by referent name, then by derivation in enum
         * order, DIRECT before INDIRECT before NONE; for example PO "a" DIRECT sorts before PO "a"
         * INDIRECT, which sorts before PO "b" DIRECT.
         */
        @Override
        public int compareTo(Reference other) {
            // This method matters because the column references within the same analysed column
            // need to be output in deterministic order

            int comparison = referenceContext.compareTo(other.referenceContext);
            if (comparison != 0) {
                return comparison;
            }

            if (referenceContext != ColumnDependency.Kind.PO) {
                return 0;
            }

            // A plain String comparison, so referent names that differ only by case remain
            // separate entries.
            comparison = referentColumnName.compareTo(other.referentColumnName);
            if (comparison != 0) {
                return comparison;
            }

            comparison = derivationKind.compareTo(other.derivationKind);
            return comparison;
        }

        private void merge(Set<String> annotation, String position) {
            this.annotation.addAll(annotation);
            // Positions are joined with ";": "" merged with "p1" gives "p1", and "p1" merged with
            // "p2" gives "p1;p2".
            this.position = this.position.equals("") ? position : this.position + ";" + position;
        }

        /**
         * The label goes into the derivationKind column, so NONE shows as an empty string.
         */
        private enum DerivationKind {
            DIRECT("direct"),
            INDIRECT("indirect"),
            NONE("");

            private final String label;
            private DerivationKind(String label) { this.label = label; }
        }
    }
}
