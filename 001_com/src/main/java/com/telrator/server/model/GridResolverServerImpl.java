/*
 * Supplies the column and procedure projections (each name paired with its data type) that grid
 * queries need, taken either from a fixed set of dependency signatures or from live repository
 * lookups. The dependency constructor fills four path-keyed maps up front. The connection
 * constructor leaves them empty, so getColumns and getProcedureProjections fill them on a miss by
 * calling getTableMetadataId or getProcedureMetadataId. Map keys are the string form of a Path
 * built from Path.ROOT and the caller's parts. The metadata-id methods also overwrite the caller's
 * path array with the resolved resource path, and they and getProcedureInputValues rely on
 * repoConn and resolver, which only the connection constructor sets.
 */
package com.telrator.server.model;

import com.telrator.cdms.function.FunctionDef;
import com.telrator.cdms.function.FunctionEngine;
import com.telrator.cdms.function.FunctionException;
import com.telrator.cdms.services.parser.Column;
import com.telrator.cdms.services.parser.ParserUtil;
import com.telrator.cdms.services.parser.ResolverImpl;
import com.telrator.cdms.services.parser.StoredProcedure;
import com.telrator.common.CompositeException;
import com.telrator.common.CompositeRuntimeException;
import com.telrator.common.model.GridResolver;
import com.telrator.common.repository.Path;
import com.telrator.data.DataType;
import com.telrator.data.RecordDataType;
import com.telrator.data.Value;
import com.telrator.server.repository.Dependency;
import com.telrator.server.repository.Metadata;
import com.telrator.server.repository.RepositoryConnection;
import com.telrator.server.repository.RepositoryException;
import com.telrator.server.repository.Resource;
import com.telrator.server.repository.Table;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GridResolverServerImpl extends GridResolver {

	/**
	 * Column names per table path key, index-aligned with the matching tableTypes entry.
	 */
	Map<String, String[]> tableNames = new HashMap<String, String[]> ();
	Map<String, DataType[]> tableTypes = new HashMap<String, DataType[]> ();

	/**
	 * Projection names per procedure path key, index-aligned with the matching procedureTypes
	 * entry.
	 */
	Map<String, String[]> procedureNames = new HashMap<String, String[]> ();
	Map<String, DataType[]> procedureTypes = new HashMap<String, DataType[]> ();

	RepositoryConnection repoConn;
	ResolverImpl resolver;

	/**
	 * Set only by the dependency constructor; when no connection exists, lookup misses list these
	 * paths in their error message.
	 */
	Dependency[] dependencies;

	/**
	 * The maps start empty and fill on demand from the repository; a null connection is rejected
	 * at once.
	 */
	public GridResolverServerImpl (final RepositoryConnection repoConn) {
		if (repoConn == null) {
			String msg = "Repository connection is null.";
			throw new IllegalArgumentException(msg);
		}
		this.repoConn = repoConn;
		this.resolver = new ResolverImpl (repoConn);
	}

	/**
	 * Precomputes projections for each procedure or table dependency and skips other kinds.
	 * Signatures are cast to RecordDataType. repoConn stays null, so a later miss throws instead
	 * of querying.
	 */
	public GridResolverServerImpl (final Metadata metadata, final Dependency[] dependencies) {
		this.dependencies = dependencies;

		for (Dependency d : dependencies) {
			String path = d.getPath().toString();

			if (d.isProcedure()) {
				setProcedureDependency (path, (RecordDataType) d.getSignature());
			} else if (d.isTable()) {
				setTableDependency (path, (RecordDataType) d.getSignature());
			}
		}
	}

	public boolean isDisableQueryRefresh () {
		return true;
	}

	/**
	 * Flattens a procedure signature into names and types. Elements of direction 0, 2 or 4
	 * contribute and others are skipped. A direction 2 or 4 element of record type is a cursor:
	 * its fields become the whole output and it must be the only contributor. For a(0) followed by
	 * c(2, record {x, y}), c throws because outputs already holds a. With c first, a throws
	 * because isCursor is set. A non-record 2 or 4 element is added as a plain scalar.
	 */
	private void setProcedureDependency (final String path, final RecordDataType recordType) {
		List<String> outputs = new ArrayList<String> ();
		List<DataType> dataTypes = new ArrayList<DataType> ();
		boolean isCursor = false;
		for (int i = 0; i < recordType.getNumElements (); i++) {

			int direction = recordType.getElement (i).getDirection ();
			switch (direction) {
				case 0:
					if (isCursor) {
						String msg = "Dependency " + path + " must have only one cursor or only scalar outputs.";
						throw new IllegalArgumentException(msg);
					}
					outputs.add (recordType.getElementName (i));
					dataTypes.add (recordType.getElementType (i));
					break;

				case 2:
				case 4:
					if (isCursor) {
						String msg = "Dependency " + path + " must have only one cursor or only scalar outputs.";
						throw new IllegalArgumentException(msg);
					}
					//this is a cursor get out the record data type and check it in there.
					if (recordType.getElement (i).getDataType () instanceof RecordDataType) {
						if (!outputs.isEmpty ()) {
							String msg = "Dependency " + path + " must have only one cursor or only scalar outputs.";
							throw new IllegalArgumentException(msg);
						}

						RecordDataType cursorType = (RecordDataType) recordType.getElement (i).getDataType ();
						for (int j = 0; j < cursorType.getNumElements (); j++) {
							outputs.add (cursorType.getElementName (j));
							dataTypes.add (cursorType.getElementType (j));
						}
						isCursor = true;
					}
					else {
						outputs.add (recordType.getElementName (i));
						dataTypes.add (recordType.getElementType (i));
					}
					break;

				default:
					break;
			}
		}

		// An entry is stored even when empty, so getProcedureProjections later returns an empty
		// list for it without a lookup.
		String[] output = new String[outputs.size ()];
		outputs.toArray (output);
		procedureNames.put (path, output);

		DataType[] types = new DataType[dataTypes.size ()];
		dataTypes.toArray (types);
		procedureTypes.put (path, types);
	}

	/**
	 * Every element must have direction 0; any other direction throws an IllegalArgumentException
	 * with no message.
	 */
	private void setTableDependency (final String path, final RecordDataType signature) {
		List<String> outputs = new ArrayList<String> ();
		List<DataType> dataTypes = new ArrayList<DataType> ();

		for (int i = 0; i < signature.getNumElements (); i++) {
			int direction = signature.getElement (i).getDirection ();
			switch (direction) {
				case 0:
					outputs.add (signature.getElementName (i));
					dataTypes.add (signature.getElementType (i));
					break;

				default:
					throw new IllegalArgumentException ();
			}
		}
		String[] output = new String[outputs.size ()];
		outputs.toArray (output);
		tableNames.put (path, output);

		DataType[] types = new DataType[dataTypes.size ()];
		dataTypes.toArray (types);
		tableTypes.put (path, types);
	}

	/**
	 * Returns a flat list that alternates name and type. For example, columns id:INTEGER and
	 * name:VARCHAR give [id, INTEGER, name, VARCHAR].
	 */
	public List getColumns (final String[] path) {
		final Path resourcePath = new Path (Path.ROOT, path);

		String[] names = tableNames.get (resourcePath.toString ());
		DataType[] types = tableTypes.get (resourcePath.toString ());

		// On a miss with a connection, getTableMetadataId caches the columns as a side effect.
		// resourcePath is built before that call rewrites path, so the re-read uses the same key
		// the cache was stored under.
		if (names == null) {
			if (repoConn == null) {
				String msg = "The dependency for the table '" + resourcePath + "' does not exist.  Unable to determine the columns.";
				for (Dependency dep : dependencies) {
					msg += "\nDependency exists for: " + dep.getPath ();
				}
				throw new IllegalArgumentException (msg);
			}

			int id = getTableMetadataId (path);
			// Negative ids are -1 when no resource exists and -2 for repository error code
			// 1900102.
			if (id < 0)
				throw new IllegalArgumentException ("Invalid table '" + resourcePath + "'.");

			names = tableNames.get (resourcePath.toString ());
			types = tableTypes.get (resourcePath.toString ());

			if (names == null)
				throw new IllegalArgumentException ("Unable to determine projections of table " + resourcePath);
		}

		List list = new ArrayList ();
		for (int j = 0; j < names.length; j++) {
			list.add (names[j]);
			list.add (types[j]);
		}
		return list;
	}

	/**
	 * Works exactly like getColumns but over the procedure maps, filling a miss through
	 * getProcedureMetadataId.
	 */
	public List getProcedureProjections (final String[] path) {
		final Path resourcePath = new Path (Path.ROOT, path);

		String[] names = procedureNames.get (resourcePath.toString ());
		DataType[] types = procedureTypes.get (resourcePath.toString ());

		if (names == null) {
			if (repoConn == null) {
				String msg = "The dependency for the procedure '" + resourcePath + "' does not exist.  Unable to determine the projections.";
				for (Dependency dep : dependencies) {
					msg += "\nDependency exists for: " + dep.getPath ();
				}
				throw new IllegalArgumentException (msg);
			}

			int id = getProcedureMetadataId (path);
			if (id < 0)
				throw new IllegalArgumentException ("Invalid procedure '" + resourcePath + "'.");

			names = procedureNames.get (resourcePath.toString ());
			types = procedureTypes.get (resourcePath.toString ());

			if (names == null)
				throw new IllegalArgumentException ("Unable to determine projections of procedure" + resourcePath);
		}

		List list = new ArrayList ();
		for (int j = 0; j < names.length; j++) {
			list.add (names[j]);
			list.add (types[j]);
		}
		return list;
	}

	/**
	 * Asks the FunctionEngine singleton for the function matching this name and these argument
	 * types. Returns null when find throws FunctionException.
	 */
	public DataType getFunctionOutput (final String name, final DataType[] dataTypes) {
		FunctionDef def;
		try {
			def = FunctionEngine.getInstance ().find (name, dataTypes);
			return def.getOutputDataType ();
		}
		catch (FunctionException e) {
			;
		}
		return null;
	}

	/**
	 * Looks up a type-2 resource. Returns -1 when none exists and -2 on repository error code
	 * 1900102; other repository errors are rethrown. On first sight it caches the table's columns,
	 * which assumes the resource is a Table.
	 */
	public int getTableMetadataId (final String[] path) {
		Resource resource = null;
		final Path resourcePath = new Path (Path.ROOT, path);
		try {
			resource = repoConn.getResource (resourcePath, (short) 2, false);
		}
		catch (RepositoryException re) {
			if (re.getCode () == 1900102)
				return -2;
			throw re;
		}

		if (resource == null) {
			return -1;
		}

		// The key is taken before the path array is rewritten below, matching the key getColumns
		// reads with.
		String key = resourcePath.toString ();
		if (!tableNames.containsKey (key)) {
			Table t = (Table) resource;
			String[] out = new String[t.getNumColumns ()];
			DataType[] types = new DataType[t.getNumColumns ()];
			for (int j = 0; j < out.length; j++) {
				out[j] = t.getColumn (j).getName ();
				types[j] = t.getColumn (j).getDataType ();
			}
			tableNames.put (key, out);
			tableTypes.put (key, types);
		}

		// If a type-9 resource exists at the same path, its path and id are reported instead of
		// the table's.
		Resource link = repoConn.getResource (new Path (Path.ROOT, path), (short) 9, false);
		if (link != null) {
			resource = link;
		}

		// write the resolved path back into the caller's array
		String[] parts = ParserUtil.toPathArray (resource.getPath ().getParts ());
		// Only the first parts.length entries are replaced. If path is shorter, arraycopy throws;
		// if it is longer, its trailing entries keep their old values.
		System.arraycopy (parts, 0, path, 0, parts.length);

		return resource.getId ();
	}

	/**
	 * Resolves the procedure through the resolver, then types each projection by visiting a Column
	 * of that name as a parameter. The results are cached under the original path before the path
	 * is rewritten. A CompositeException gives -1 and error code 1900102 gives -2.
	 */
	public int getProcedureMetadataId (final String[] path) {
		StoredProcedure sp = new StoredProcedure (path);

		// get the metadata id and signature for procedure
		try {
			resolver.visitProcedure (sp);
			String[] names = resolver.getProcedureProjections (sp);
			DataType[] types = new DataType[names.length];
			for (int j = 0; j < names.length; j++) {
				Column c = new Column (names[j]);
				resolver.visitParameter (c, sp);
				types[j] = c.getDataType ();
			}
			Path resourcePath = new Path (Path.ROOT, path);
			String key = resourcePath.toString ();
			procedureNames.put (key, names);
			procedureTypes.put (key, types);
		}
		catch (CompositeException ce) {
			return -1;
		}
		catch (RepositoryException re) {
			if (re.getCode () == 1900102)
				return -2;
			throw re;
		}

		// The path copied back comes from a type-9 resource when one exists, otherwise from the
		// type-3 resource.
		Resource resource = repoConn.getResource (new Path (Path.ROOT, path), (short) 9, false);
		if (resource == null)
			resource = repoConn.getResource (new Path (Path.ROOT, path), (short) 3, false);

		// write the resolved path back into the caller's array
		String[] parts = ParserUtil.toPathArray (resource.getPath ().getParts ());
		System.arraycopy (parts, 0, path, 0, parts.length);

		return sp.getMetadataId ();
	}

	/**
	 * Builds one default value per input parameter of the procedure whose resource has this id,
	 * locating the procedure by that resource's path. The checked CompositeException is wrapped in
	 * CompositeRuntimeException.
	 */
	public Value[] getProcedureInputValues (final int id) {
		Resource resource = repoConn.getResource (id);
		String[] path = ParserUtil.toPathArray (resource.getPath ().getParts ());
		StoredProcedure sp = new StoredProcedure (path);
		int count = resolver.parameterInputCount (sp);
		Value[] array = new Value[count];
		for (int j = 0; j < count; j++) {
			try {
				DataType type = resolver.getParameterInputDataType (j, sp);
				array[j] = type.createDefaultValue ();
			}
			catch (CompositeException ce) {
				throw new CompositeRuntimeException (ce);
			}
		}
		return array;
	}
}
