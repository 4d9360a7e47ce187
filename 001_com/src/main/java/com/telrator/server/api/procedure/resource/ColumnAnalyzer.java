/*
 * Static helpers for built-in procedures that analyze column lineage while limiting output to
 * columns the caller holds column privilege 1 on. The helpers fit together as a pipeline: the set
 * from buildColumnFilter is what validateColumnFilter checks, getAuthorizedColumns yields the set
 * that authorizeColumnDependencies filters the dependency map by, and the trimmed map is what
 * resolveColumnDependencies merges for ColumnLineageAnalyzer.Resolver. No helper keeps state
 * between calls.
 */
package com.telrator.server.api.procedure.resource;

import com.telrator.common.primitives.ComparisonPrimitives.CaseInsensitiveString;
import com.telrator.data.RecordDataType;
import com.telrator.data.RecordElement;
import com.telrator.server.api.AbstractBuiltInProcedure;
import com.telrator.server.repository.Column;
import com.telrator.server.repository.RepositoryConnection;
import com.telrator.server.repository.Resource;
import com.telrator.server.repository.Table;
import com.telrator.server.repository.column.ColumnLineageAnalyzer;
import com.telrator.server.repository.column.ColumnLineageAnalyzer.ColumnDependency;
import com.telrator.server.security.AuthorizationManager;

import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

// Analyzes column-level data usages and dependencies.
// Only uses authorized columns in the output data set.
abstract class ColumnAnalyzer
extends AbstractBuiltInProcedure {

	/**
	 * Every subclass inherits true here unless it overrides it.
	 */
	@Override
    public boolean isTransactionCached() {
		return true;
	}

	// If the given column filter is non-null and not blank, converts the comma-separated column names into a set.
	// Otherwise, returns null.
	protected static Set<CaseInsensitiveString> buildColumnFilter(final String columnFilter) {
		Set <CaseInsensitiveString> result = null;
		// A null, empty or all-whitespace filter yields null rather than an empty set, so callers
		// must null-check the result. Example: " id, Name " becomes the set {id, Name}, and the
		// LinkedHashSet keeps the order given.
		if(columnFilter != null && !columnFilter.trim().isEmpty()) {
			result = new LinkedHashSet<CaseInsensitiveString>();
			for(String column : columnFilter.split(",")) {
				result.add(new CaseInsensitiveString(column.trim()));
			}
		}
		return result;
	}

	// Validates the correctness of the given column filter.
	// @throws IllegalArgumentException -- Filter names a column the caller may not access.
	// @throws IllegalArgumentException -- Invalid column names in filter.
	protected static void validateColumnFilter(
			final Set<CaseInsensitiveString> columnFilter,
			final Resource resource,
			final Set<CaseInsensitiveString> resourceFieldNames) {

		// Only type-2 resources, which are cast to Table, get the per-column privilege check;
		// other types go straight to the name check below.
		if(resource.getType() == 2) {
			final Table table = (Table)resource;
			final Column[] columns = table.getColumns();
			final int rank = columns.length;
			// Walks resourceFieldNames in step with the table's columns, pairing the i-th name
			// with columns[i]. The set must therefore iterate in column order and hold at least as
			// many names as there are columns, or it.next() throws.
			final Iterator<CaseInsensitiveString> it = resourceFieldNames.iterator();
			for(int i=0; i < rank; ++i) {
				final CaseInsensitiveString columnName = it.next();
				if(columnFilter.contains(columnName)) {
					if (!AuthorizationManager.Provider.getInstance()
							.hasEffectiveColumnPrivilege(resource.getConnection(),
							resource.getId(), columns[i].getId(),
							1)) {
						throw new IllegalArgumentException("Access to column "+columnName+" is not authorized.");
					}
				}
			}
		}
		// The privilege loop runs first, so a filter that names both an unauthorized table column
		// and an unknown name reports the unauthorized column.
		for(CaseInsensitiveString filteredColumn : columnFilter) {
			if(!resourceFieldNames.contains(filteredColumn)) {
				throw new IllegalArgumentException("Invalid column name " + filteredColumn + " specified in column filter " + columnFilter);
			}
		}
	}

	// @throws IllegalArgumentException -- Invalid column names in filter.
	protected static void validateColumnFilter(final Set<CaseInsensitiveString> columnFilter, final RecordDataType recordDataType) {
		// Collects the record's element names first so each filter name is checked with a single
		// set lookup.
		Set <CaseInsensitiveString> columnNames = new HashSet<CaseInsensitiveString>();
		for(RecordElement recordElement : recordDataType.getElements()) {
			columnNames.add(new CaseInsensitiveString(recordElement.getName())); 
		}
		for(CaseInsensitiveString filteredColumn : columnFilter) {
			if(!columnNames.contains(filteredColumn)) {
				throw new IllegalArgumentException("Invalid column name " + filteredColumn + " specified in column filter " + columnFilter);
			}
		}
	}

	protected static Set<CaseInsensitiveString> getAuthorizedColumns(final Table table) {
		final Set<CaseInsensitiveString> result = new HashSet<CaseInsensitiveString>();
		for(Column column : table.getColumns()) {
			// Only columns that pass the privilege check with code 1 are kept, by name; a table
			// with no permitted columns gives an empty set, never null.
			if(AuthorizationManager.Provider.getInstance()
					.hasEffectiveColumnPrivilege(table.getConnection(), table.getId(), column.getId(), 1)) {
				result.add(new CaseInsensitiveString(column.getName()));
			}
		}
		return result;
	}

	// Removes column dependencies on unauthorized columns (at the current level of analysis).
	protected static Map<CaseInsensitiveString, Set<ColumnDependency<?>>> authorizeColumnDependencies(
			final Map<CaseInsensitiveString, Set<ColumnDependency<?>>> columnDependencies,
			final Set<CaseInsensitiveString> authorizedColumns) {
		// Removes entries through the key-set iterator, which edits the caller's map in place, and
		// the returned map is that same object. Null keys are always kept.
		for(final Iterator<CaseInsensitiveString> keyIt = columnDependencies.keySet().iterator(); keyIt.hasNext();) {
			final CaseInsensitiveString columnName = keyIt.next();
			if(columnName != null && !authorizedColumns.contains(columnName)) {
				keyIt.remove();
			}
		}
		return columnDependencies;
	}

	// Resolves column names.
	@SuppressWarnings({"rawtypes","unchecked"})
	protected static Map<ColumnDependency<?>, ColumnLineageAnalyzer.Resolver.ResolvedColumn> resolveColumnDependencies(
			final Map<CaseInsensitiveString, Set<ColumnLineageAnalyzer.ColumnDependency<?>>> columnDependencies,
			final RepositoryConnection connection) {
		// A TreeSet merges the groups, so a dependency shared by several columns is resolved once,
		// and the ColumnDependency values must be mutually comparable.
		final Set<ColumnDependency<?>> allColumnDependencies = new TreeSet<ColumnDependency<?>>();
		for(final Set<ColumnDependency<?>> columnDependenciesGroup : columnDependencies.values()) {
			allColumnDependencies.addAll(columnDependenciesGroup);
		}
		return ColumnLineageAnalyzer.Resolver.resolveColumnDependencies(allColumnDependencies, connection);
	}

}
