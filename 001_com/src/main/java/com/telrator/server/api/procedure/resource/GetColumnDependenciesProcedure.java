/*
 * Built-in procedure that reports what each selected column of a resource depends on, returned as
 * an eleven-column table in its single output parameter. invokeInternal reads the arguments and
 * first looks the path up as a link. If recursion is off, or the link's target is not of subtype
 * -121, reportLinkColumnDependencies writes one direct row per selected column, pointing at the
 * target. Otherwise the target, or a table found at the path when no link exists, must be of
 * subtype -121. It is parsed and analyzed by ColumnLineageAnalyzer, and analyzeColumnDependencies
 * turns the direct and indirect dependency maps into rows.
 */
package com.telrator.server.api.procedure.resource;

import com.telrator.cdms.services.parser.Column;
import com.telrator.cdms.services.parser.DeclaredSelectable;
import com.telrator.cdms.services.parser.QueryExpression;
import com.telrator.common.primitives.ComparisonPrimitives.CaseInsensitiveString;
import com.telrator.common.repository.Path;
import com.telrator.data.DataType;
import com.telrator.data.DataTypeFactory;
import com.telrator.data.RecordDataType;
import com.telrator.data.RecordElement;
import com.telrator.data.TableCursorFactory;
import com.telrator.data.TableData;
import com.telrator.data.Value;
import com.telrator.data.types.JdbcDataTypes;
import com.telrator.server.api.BuiltInProcedureInfo;
import com.telrator.server.api.core.CacheApi;
import com.telrator.server.repository.Link;
import com.telrator.server.repository.RepositoryConnection;
import com.telrator.server.repository.Resource;
import com.telrator.server.repository.SQLTable;
import com.telrator.server.repository.Table;
import com.telrator.server.repository.TableDecorator;
import com.telrator.server.repository.column.ColumnLineageAnalyzer;
import com.telrator.server.repository.column.ColumnLineageAnalyzer.ColumnDependency;
import com.telrator.server.repository.primitives.MetadataPrimitives;
import com.telrator.server.request.Request;
import com.telrator.server.request.TransactionContext;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Relies on the superclass for createInfo, buildColumnFilter, both validateColumnFilter forms,
 * getAuthorizedColumns and resolveColumnDependencies.
 */
public class GetColumnDependenciesProcedure extends ColumnAnalyzer {

	@Override
	public String getPath() {
		return "/lib/resource/GetColumnDependencies";
	}

	/**
	 * Values of the dependencyKind column; resolveValueType chooses among them, with LITERAL as
	 * the fallback.
	 */
	private static final String     COLUMN       = "column";
	private static final String     LITERAL      = "literal";
	private static final String     PARAMETER    = "parameter";
	private static final String     INACCESSIBLE = "inaccessible";

	/**
	 * Built once in the constructor and shared by the procedure info and both report methods, so
	 * every row array has the same layout.
	 */
	private final RecordDataType    resultDataType;

	public GetColumnDependenciesProcedure() {
		super();
		this.resultDataType = DataTypeFactory.createTableDataType("ColumnDependencies");

		// The order of these addElement calls fixes the row indexes used below: columnName is
		// row[0] and position is row[10]. reportLinkColumnDependencies sets only indexes 0 to 9,
		// so a link row keeps whatever position value createValueArray starts with.
		this.resultDataType.addElement("columnName", JdbcDataTypes.LONGVARCHAR, 0);
		this.resultDataType.addElement("dependencyDatasourcePath", JdbcDataTypes.LONGVARCHAR, 0);
		this.resultDataType.addElement("dependencyDatasourceType", JdbcDataTypes.LONGVARCHAR, 0);
		this.resultDataType.addElement("dependencyResourcePath", JdbcDataTypes.LONGVARCHAR, 0);
		this.resultDataType.addElement("dependencyResourceType", JdbcDataTypes.LONGVARCHAR, 0);
		this.resultDataType.addElement("dependencyIdentifier", JdbcDataTypes.LONGVARCHAR, 0);
		this.resultDataType.addElement("dependencyKind", JdbcDataTypes.LONGVARCHAR, 0); // column|literal|parameter|inaccessible
		this.resultDataType.addElement("derivationKind", JdbcDataTypes.LONGVARCHAR, 0); // direct/indirect
		this.resultDataType.addElement("cardinalityInfo", JdbcDataTypes.LONGVARCHAR, 0);
		this.resultDataType.addElement("derivations", JdbcDataTypes.LONGVARCHAR, 0); // serialized derivation annotation
		this.resultDataType.addElement("position", JdbcDataTypes.LONGVARCHAR, 0);
	}

	@Override
	public BuiltInProcedureInfo getBuiltInProcedureInfo() {
		// The four parameters added with 1 are read in order as args[0] to args[3], and the one
		// added with 4 is the table written to outValues[0].
		BuiltInProcedureInfo bpInfo = createInfo("GetColumnDependencies", 3);
		bpInfo.addParameter("resourcePath", (byte)1, JdbcDataTypes.LONGVARCHAR);
		bpInfo.addParameter("columnFilter", (byte)1, JdbcDataTypes.LONGVARCHAR);
		bpInfo.addParameter("ignoreCaches", (byte)1, JdbcDataTypes.BOOLEAN);
		bpInfo.addParameter("recursively", (byte)1, JdbcDataTypes.BOOLEAN);
		bpInfo.addParameter("columnDependencies", (byte)4, this.resultDataType);
		return bpInfo;
	}

	@Override
	public int invokeInternal(Request request, TransactionContext tcontext, Value[] args, Value[] outValues)
	{

		String resourcePathname = args[0].isNull() ? null : args[0].toString();
		// A null path is rejected before any lookup; the message calls it viewPath even when the
		// path is a link.
		if (resourcePathname == null) throw new IllegalArgumentException("viewPath must be specified.");

		String columnFilter = args[1].isNull() ? null : args[1].toString();
		// A null boolean argument counts as false, so by default caches are honored and analysis
		// is not recursive.
		boolean ignoreCaches = args[2].isNull() ? false : args[2].getBoolean();
		boolean recursively = args[3].isNull() ? false : args[3].getBoolean();
		// A null result means no filter was given; the column set is then replaced by
		// getAuthorizedColumns once the resource is known.
		Set<CaseInsensitiveString> filteredColumns = buildColumnFilter(columnFilter);

		RepositoryConnection connection = tcontext.getRepositoryConnection();

		Link link; Table table = null;
		// A null result means there is no link at this path, and the code skips straight to the
		// table lookup further down.
		link = (Link) connection.getResource(new Path(resourcePathname), (short) 9, false, 1, -1, -1);
		if (link != null) {
			// Impact is checked on the link here and on its target further down, so either one
			// being impacted stops the analysis.
			if (link.getImpactMessage() != null) {
				throw new IllegalArgumentException("Resource " + resourcePathname + " is impacted: "
				        + link.getImpactMessage() + ". Column dependency analysis cannot be performed.");
			}
			Resource targetResource = link.getTarget();
			if ( ! (targetResource instanceof TableDecorator) ){
				throw new IllegalArgumentException("Resource " + targetResource.getPath() + " is not a table.");
			}
			DataType dataType = ((TableDecorator)targetResource).getTableDataType();
			if ( ! (dataType instanceof RecordDataType) ){
				throw new IllegalArgumentException("Published Resource " + resourcePathname + " does not have a tabular data type.");
			}
			RecordDataType recordDataType = (RecordDataType) dataType;

			// The filter is checked against the link's published record type, before any swap to a
			// cache storage resource.
			if (filteredColumns != null) {
				validateColumnFilter(filteredColumns, recordDataType);
			}

			if (targetResource.getImpactMessage() != null) {
				throw new IllegalArgumentException("Resource " + resourcePathname + " is impacted: "
				        + targetResource.getImpactMessage() + ". Column dependency analysis cannot be performed.");
			}

			// Unless caches are ignored, a cached target is replaced by its storage resource, so
			// the authorized columns, the subtype test and the reported paths all refer to the
			// storage resource from here on.
			if ( ! ignoreCaches ) {
				if ( CacheApi.isCacheEnabled(targetResource) ) {
					// perform the check on the underlying storage table
					targetResource =  CacheApi.getStorageResource(targetResource);
				}
			}

			if (filteredColumns == null) {
				// The cast requires the target, or its storage resource, to be a Table.
				filteredColumns = getAuthorizedColumns((Table) targetResource);
			}

			// Example: with recursively false and a link exposing columns A and B, a filter of "A"
			// yields one row for A whose dependency is column A of the target, with kind column
			// and derivation direct. The method returns here and never reaches the view analysis.
			if ( ! recursively || targetResource.getSubType() != -121 ) {
				TableCursorFactory tableData = reportLinkColumnDependencies(
				                                                            recordDataType.getElements(),
				                                                            filteredColumns,
				                                                            targetResource,
				                                                            this.resultDataType);
				outValues[0].setTableCursorFactory(tableData);
				return 0;
			}

			// A recursive request on a link whose target has subtype -121 continues to the view
			// analysis with that target in place of a path lookup.
			table = (Table) targetResource;
		}

		// table is null here only when no link was found, so the lookup below runs for a plain
		// table path. A recursive link whose target has subtype -121 falls through with its target
		// as the table.
		if (table == null) {
			// Looks up the same path with a different type code. The analysis path is reached this
			// way only when no link was found.
			table = (Table) connection.getResource(new Path(resourcePathname), (short) 2, false, 1, -1, -1);
		}
		// Anything that is missing or not of subtype -121 is rejected, including an ordinary table
		// found at the path.
		if (table == null || table.getSubType() != -121) {
			throw new IllegalArgumentException("Resource " + resourcePathname + " not found. "
			        + "Please ensure that the resource exists and is of type Composite SQL View or Published Resource.");
		}
		if (table.getImpactMessage() != null) {
			throw new IllegalArgumentException("View " + resourcePathname + " is impacted: "
			        + table.getImpactMessage() + ". Column dependency analysis cannot be performed.");
		}

		// A LinkedHashSet keeps the projection order while giving case-insensitive membership
		// tests.
		Set<CaseInsensitiveString> tableColumnNames = new LinkedHashSet<CaseInsensitiveString>(MetadataPrimitives.getProjectedFieldNames(table));

		if (filteredColumns != null) {
			// For a recursive link, the filter gets validated a second time, here against the
			// view's own projected columns.
			validateColumnFilter(filteredColumns, table, tableColumnNames);
		}
		else {
			filteredColumns = getAuthorizedColumns(table);
		}

		// The cast assumes every subtype -121 table is an SQLTable.
		SQLTable view = (SQLTable) table;
		try {
			// Checked exceptions from parsing or analysis reach the caller wrapped in a
			// RuntimeException.
			QueryExpression query = ColumnLineageAnalyzer.Resolver.parseAndResolve(view, ignoreCaches);

			TableCursorFactory tableData = analyzeColumnDependencies(
			                                                         view,
			                                                         query,
			                                                         filteredColumns,
			                                                         ignoreCaches,
			                                                         recursively,
			                                                         this.resultDataType);
			outValues[0].setTableCursorFactory(tableData);
			return 0;
		}
		catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Emits one row for each element whose name is in the filter, matched case-insensitively; a
	 * null filter accepts every element. Each column is reported as depending on the same-named
	 * column of the target resource.
	 */
	private static TableCursorFactory reportLinkColumnDependencies(RecordElement[] columns,
	                                                               Set<CaseInsensitiveString> filteredColumns,
	                                                               Resource targetResource,
	                                                               RecordDataType resultDataType)
	{
		TableData result = new TableData(resultDataType);

		// The parent data source is looked up once and shared by every row's ResolvedColumn.
		Resource dataSource = MetadataPrimitives.getParentDataSource(targetResource);
		for (RecordElement column : columns) {
			String columnName = column.getName();
			if (filteredColumns == null || filteredColumns.contains(new CaseInsensitiveString(columnName))) {
				Value[] row = resultDataType.createValueArray();

				row[0].setString(columnName); // columnName

				ColumnLineageAnalyzer.Resolver.ResolvedColumn resolvedColumn = new ColumnLineageAnalyzer.Resolver.ResolvedColumn(
				                                                                                                                 new Path(targetResource.getPath(),
				                                                                                                                          columnName),
				                                                                                                                 targetResource,
				                                                                                                                 dataSource);

				row[1].setString(resolvedColumn.getDataSourcePath()); // dependencyDatasourcePath
				row[2].setString(resolvedColumn.getDataSourceType()); // dependencyDatasourceType
				row[3].setString(resolvedColumn.getResourcePath()); // dependencyResourcePath
				row[4].setString(resolvedColumn.getResourceType()); // dependencyResourceType
				row[5].setString(columnName); // dependencyIdentifier
				row[6].setString(COLUMN); // dependencyKind
				row[7].setString(DerivationKind.direct.toString()); // derivationKind
				// Link rows carry no cardinality or derivation data, so both fields are empty
				// strings.
				row[8].setString(""); // cardinalityInfo
				row[9].setString(""); // derivations

				result.addRow(row);
			}
		}
		return result;
	}

	private static TableCursorFactory analyzeColumnDependencies(SQLTable view,
	                                                            QueryExpression query,
	                                                            Set<CaseInsensitiveString> columnFilter,
	                                                            Boolean ignoreCaches,
	                                                            boolean recursively,
	                                                            RecordDataType resultDataType) throws Exception
	{
		TableData result = new TableData(resultDataType);

		// Runs the lineage analysis for the filtered columns only, in dependency mode; recursion
		// and cache handling are passed through from the procedure arguments.
		ColumnLineageAnalyzer columnDependencyAnalyzer = ColumnLineageAnalyzer.analyze(
		                                                                               view,
		                                                                               query,
		                                                                               columnFilter,
		                                                                               null,
		                                                                               ColumnLineageAnalyzer.Mode.ANALYZE_DEPENDENCIES,
		                                                                               null,
		                                                                               ignoreCaches,
		                                                                               recursively,
		                                                                               null);

		// All merged dependencies are resolved in one pass into a map keyed by dependency. A
		// missing entry leaves the path and type fields empty, and the identifier falls back to
		// the dependency value's toString.
		Map<ColumnDependency<?>, ColumnLineageAnalyzer.Resolver.ResolvedColumn> resolvedColumnDependencies =
		ColumnAnalyzer.resolveColumnDependencies(columnDependencyAnalyzer.getMergedColumnDependencies(), view.getConnection());

		// For each analyzed column, all direct dependencies are written first, then only the
		// indirect ones of kind PO.
		for (Map.Entry<CaseInsensitiveString, Set<ColumnDependency<?>>> entry : columnDependencyAnalyzer.directColumnDependencies.entrySet()) {
			for (ColumnDependency<?> columnDependency : entry.getValue()) {
				Value[] row = resultDataType.createValueArray();

				row[0].setString(entry.getKey().toString()); // columnName

				ColumnLineageAnalyzer.Resolver.ResolvedColumn resolvedColumn = resolvedColumnDependencies.get(columnDependency);
				row[1].setString(resolvedColumn != null ? resolvedColumn.getDataSourcePath() : "");
				row[2].setString(resolvedColumn != null ? resolvedColumn.getDataSourceType() : "");
				row[3].setString(resolvedColumn != null ? resolvedColumn.getResourcePath()  : "");
				row[4].setString(resolvedColumn != null ? resolvedColumn.getResourceType()  : "");
				row[5].setString(resolvedColumn != null ? resolvedColumn.getColumnName()    : columnDependency.value.toString());
				// The dependency kind is derived from the class of the dependency value, not from
				// the resolved column.
				row[6].setString(resolveValueType(columnDependency.value.getClass().getSimpleName()));
                row[7].setString(DerivationKind.direct.toString());
				row[8].setString(columnDependency.getCardinalityContext().toString());

				columnDependency.getAnnotation();
				String serializedAnnotation = columnDependency.serializeAnnotation();
				row[9].setString(serializedAnnotation);
                row[10].setString(columnDependency.getPosition());

				result.addRow(row);
			}

			// Requires the indirect map to hold an entry for every column key of the direct map.
			for (ColumnDependency<?> columnDependency : columnDependencyAnalyzer.indirectColumnDependencies.get(entry.getKey())) {
				// Indirect dependencies of any other kind are skipped and produce no row.
				if (columnDependency.kind != ColumnDependency.Kind.PO) continue;

				Value[] row = resultDataType.createValueArray();

				row[0].setString(entry.getKey().toString()); // columnName

				ColumnLineageAnalyzer.Resolver.ResolvedColumn resolvedColumn = resolvedColumnDependencies.get(columnDependency);
				row[1].setString(resolvedColumn != null ? resolvedColumn.getDataSourcePath() : "");
				row[2].setString(resolvedColumn != null ? resolvedColumn.getDataSourceType() : "");
				row[3].setString(resolvedColumn != null ? resolvedColumn.getResourcePath()  : "");
				row[4].setString(resolvedColumn != null ? resolvedColumn.getResourceType()  : "");
				row[5].setString(resolvedColumn != null ? resolvedColumn.getColumnName()    : columnDependency.value.toString());
				row[6].setString(resolveValueType(columnDependency.value.getClass().getSimpleName()));
				// Indirect rows differ from direct rows only in this derivationKind value.
				row[7].setString(DerivationKind.indirect.toString());
				row[8].setString(columnDependency.getCardinalityContext().toString());

				columnDependency.getAnnotation();
				String serializedAnnotation = columnDependency.serializeAnnotation();
				row[9].setString(serializedAnnotation);
				row[10].setString(columnDependency.getPosition());

				result.addRow(row);
			}
		}

		return result;
	}

	/**
	 * Only simple class names are compared. For example, a Column value gives "column",
	 * DeclaredSelectable gives "parameter", InAccessible gives "inaccessible", and any other
	 * class, such as a literal node, gives "literal".
	 */
	private static String resolveValueType(String simpleClassName) {
		return Column.class.getSimpleName().equals(simpleClassName) ? COLUMN :
		       DeclaredSelectable.class.getSimpleName().equals(simpleClassName) ? PARAMETER :
		       ColumnDependency.InAccessible.class.getSimpleName().equals(simpleClassName) ? INACCESSIBLE :
		       LITERAL;
	}

	/**
	 * Constant names are written directly via toString as the derivationKind strings "direct" and
	 * "indirect", so renaming a constant changes the output.
	 */
	private enum DerivationKind {
		direct,
		indirect;
	}
}
