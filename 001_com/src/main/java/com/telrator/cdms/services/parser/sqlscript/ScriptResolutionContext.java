/*
 * Holds the name-resolution state used while a SQL script procedure is parsed and checked: its
 * parameters, block-scoped variables, cursors, exceptions, labels and user-defined types, plus
 * lazily loaded members of other repository modules reached through NAMESPACE and default paths.
 * The constructor first registers paths and public types, then validates each parameter and gives
 * it a slot. Callers then invoke the enter and exit methods in strict nesting order and add
 * declarations through the add methods, which give every variable a slot numbered from
 * GLOBAL_VARIABLE_START in globalVariables. Lookups try the visible bindings first, then scope
 * labels, then other modules, whose String[] path entries in the resolved tables are replaced on
 * first use by loaded member maps. While dependency collection is on, every repository object used
 * is gathered into tablerefs, pathIds, conflict lists and a position-keyed reference map.
 */
package com.telrator.cdms.services.parser.sqlscript;

import com.telrator.cdms.services.parser.CollectionColumn;
import com.telrator.cdms.services.parser.CollectionVariableSelectable;
import com.telrator.cdms.services.parser.ParsedObject;
import com.telrator.cdms.services.parser.ParserUtil;
import com.telrator.cdms.services.parser.Resolver;
import com.telrator.cdms.services.parser.ResolverPsm;
import com.telrator.cdms.services.parser.Selectable;
import com.telrator.cdms.services.parser.StoredProcedure;
import com.telrator.cdms.services.parser.Table;
import com.telrator.cdms.services.parser.VariableException;
import com.telrator.cdms.services.parser.VariableSelectable;
import com.telrator.common.CompositeException;
import com.telrator.common.CompositeRuntimeException;
import com.telrator.common.repository.Path;
import com.telrator.common.script.ScriptException;
import com.telrator.data.ArrayDataType;
import com.telrator.data.DataType;
import com.telrator.data.DataTypeComparator;
import com.telrator.data.DataTypeFactory;
import com.telrator.data.RecordDataType;
import com.telrator.data.RecordElement;
import com.telrator.data.Value;
import com.telrator.data.ValueFactory;
import com.telrator.data.internal.AbstractDataType;
import com.telrator.data.internal.TreeValue;
import com.telrator.data.types.JdbcDataTypes;
import com.telrator.server.repository.Definition;
import com.telrator.server.repository.DefinitionSet;
import com.telrator.server.repository.Link;
import com.telrator.server.repository.Metadata;
import com.telrator.server.repository.Procedure;
import com.telrator.server.repository.RepositoryConnection;
import com.telrator.server.repository.Resource;
import com.telrator.server.script.ScriptEngine;
import com.telrator.server.script.ScriptProcedure;
import com.telrator.server.script.ScriptVariables;
import com.telrator.server.script.util.ScriptDataTypeFactory;

import java.awt.Point;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;

public class ScriptResolutionContext {
	
	/**
	 * Lower-case names that cannot be declared as parameters, variables, types or exceptions;
	 * isValidIdentifier lowercases its input first, so "FOUND" is rejected as well.
	 */
	public static Set INVALID_IDENTIFIERS = new HashSet();
	
	/**
	 * Marker stored in the resolved member tables meaning the module was looked up and exports
	 * nothing of that kind, or is the procedure being compiled; lookups that see it return null
	 * without going back to the repository.
	 */
	private static Integer NO_PUBLIC_MEMBERS = new Integer(-1);
	
	static {
		INVALID_IDENTIFIERS.add("current_exception");
		INVALID_IDENTIFIERS.add("rollback");
		INVALID_IDENTIFIERS.add("compensate");
		INVALID_IDENTIFIERS.add("found");
		INVALID_IDENTIFIERS.add("*");
	}
	
	/**
	 * Repository folders added to every context after the script's own NAMESPACE paths.
	 */
	private static String defaultPaths[][] = { { "lib", "debug" }, {"lib", "util" } }; 
	
	/**
	 * Slot number of the first global variable; a variable's position in globalVariables is its
	 * root index minus this value, so the first parameter gets exactly this value.
	 */
	public static int GLOBAL_VARIABLE_START = ScriptVariables.PARAM_BASE;

	public static final String ROLLBACK_EXCEPTION = "ROLLBACK";
	public static final String COMPENSATE_EXCEPTION = "COMPENSATE";
	
    private Resolver resolver;  
	private boolean collectDependencies;
	/**
	 * Dependencies keyed by repository id (link id when present), so repeated references to the
	 * same object keep a single entry.
	 */
	private Map tablerefs = new HashMap();
	/**
	 * Ids of the path resources registered by addPath, added only while collecting dependencies.
	 */
	private List pathIds = new ArrayList();
	/**
	 * Values of the public constants declared by this procedure, keyed by name.
	 */
	private Map publicConstants = new HashMap();
	/**
	 * When set, getScopedVariable(String) returns only public variables.
	 */
	private boolean restrictConstants;

	public Resolver getResolver() { return resolver; }
	
	/**
	 * Names declared by the declaration now being processed, with their shared type in
	 * variableDeclaredDataType; while that type is non-null, references to these names raise
	 * 1910086.
	 */
	private transient Set variablesDeclared = new HashSet();
	private DataType variableDeclaredDataType;
	
	/**
	 * Maps the "column/line" position of a reference to the repository path it resolved to; filled
	 * only while collecting dependencies.
	 */
	private Map qualifiedReferences = new HashMap();
	
	/**
	 * Order matters: paths and public types are registered before parameters, so a parameter type
	 * naming a module member or a public type can be resolved by filterDataType. When
	 * conflictingDependencies is given, every NAMESPACE path array is appended to it before
	 * anything else. Each parameter becomes a VariableSelectable with root index
	 * GLOBAL_VARIABLE_START + j, visible by name in the outermost scope and listed in
	 * parameterVariables so later declarations cannot reuse the name.
	 */
	public ScriptResolutionContext(SqlScriptProcedure proc,
	        RepositoryConnection repoConn, boolean calcDependencies, String[] path, int id, List conflictingDependencies) throws CompositeException {
		this.conflictingDependencies = conflictingDependencies;
	    if (conflictingDependencies != null) {
		    ScriptStatement st = proc.getRootStatement();
		    if (st instanceof CompoundStatement) {
		    	CompoundStatement cs = (CompoundStatement) st;
		    	if (cs.hasPaths()) {
		    		Iterator i = cs.getPaths().iterator();
		    		while(i.hasNext()) {
		    			PathStatement p = (PathStatement) i.next();
		    			Iterator pathIt = p.getPaths().iterator();
		    			while(pathIt.hasNext())
		    			    conflictingDependencies.add(pathIt.next());
		    		}
		    	}
		    }
		}
		
		
		this.path = path;
		selfId = id;
		this.proc = proc;
		this.repoConn = repoConn;
		this.collectDependencies = calcDependencies;

		// The resolver receives this context; collectTableRef, collectProcedure and collectTable
		// use it to resolve repository references.
		this.resolver = new ResolverPsm(this, repoConn);

		boolean hasParameters = proc.hasParameters();


		initializePaths(proc);
		initializePublicUDTs(proc);
		if (hasParameters) {
			Set uniqueNames = new HashSet();
			ScriptParameter[] params = proc.getParameters();
			for(int j = 0; j < params.length; j++) {
				DataType dt = params[j].getDt();
				String name = params[j].getName();

				// Duplicate detection by set size: with names {a, b} the set holds 2; adding "a"
				// again leaves 2, the size is unchanged, and 1910062 is raised.
				int namesize = uniqueNames.size();
				uniqueNames.add(name);
				if (namesize == uniqueNames.size())
					throw new ScriptException(1910062, name, new Integer(params[j].getLinenumber()), new Integer(params[j].getColumn()), proc.getName(), "");

				// Reserved names from INVALID_IDENTIFIERS, compared case-insensitively, raise
				// 1910023.
				if (!isValidIdentifier(name))
					throw new ScriptException(1910023, name, new Integer(params[j].getLinenumber()), new Integer(params[j].getColumn()), proc.getName(), "");
				
				// if this is a pipe parameter, switch out the type here.
				if (params[j].isPipe()) {
					// Pipe parameters must have direction 1 or 4; any other direction raises
					// 1910025.
					int direction = params[j].getDirection(); 
					if ((direction != 1) && (direction != 4))
						throw new ScriptException(1910025, name, new Integer(params[j].getLinenumber()), new Integer(params[j].getColumn()), proc.getName(), "");
					
					// A pipe declared with a type name is resolved first and must end up as a
					// RecordDataType; otherwise 1910083 reports the declared name and its parse
					// position.
					if (!(dt instanceof RecordDataType)) {
						DataType resolvedDt = filterDataType(dt, false);
						if (resolvedDt == null)
							throw throwUnknownUDT(params[j].getDt(), proc);
	
						if (!(resolvedDt instanceof RecordDataType)) {
							AbstractDataType adt = (AbstractDataType) params[j].getDt();
							throw new ScriptException(1910083, adt.getName(), adt.getName(), proc.getName(),
									new Integer(adt.getParsedLineNumber()),
									new Integer(adt.getParsedColumnNumber()), "");
						}
						
						// rebuild other record types as a table
						if (resolvedDt.getBaseType() != 4097) {
							// Element names and types are copied in order into a new table type
							// named after the record, each added with flag value 1.
							RecordDataType rdt = (RecordDataType) resolvedDt;
							RecordDataType out = DataTypeFactory.createTableDataType(rdt.getName());
							int size = rdt.getNumElements();
							for( int k = 0; k < size; k++) {
								RecordElement element = rdt.getElement(k);
								out.addElement(element.getName(), element.getDataType(), (byte) 1);
							}
							resolvedDt = out;
							}
						dt = resolvedDt;
						}
					// check your subelements to insure there isn't a nested collection here.
					 RecordDataType rdt = (RecordDataType) dt;
					 // Each pipe column is checked: names must be unique ignoring case (for
					 // example "Id" and "ID" clash, raising 1910055), its type must resolve as a
					 // selectable type, and the resolved type replaces the declared one in place.
					 RecordElement[] array = rdt.getElements();
					 Set set = new HashSet();
					 for( int k = 0; k < array.length; k++) {
						 int size = set.size();
						 set.add(array[k].getName().toLowerCase());
						 if (size == set.size())
							 throw new ScriptException(1910055, name, array[k].getName(), proc.getName(),
								 	new Integer(params[j].getLinenumber()), new Integer(params[j].getColumn()), "");
						DataType d = filterDataType(array[k].getDataType(), true);
						if (d == null) {
							throw throwUnknownUDT(array[k].getDataType(), proc);
						}
						// A column type that is not selectable gets a specific error for base
						// types 4098, 4097 and 4100, otherwise the generic 1910058 with the best
						// JDBC name of the type.
						if (!isDataTypeAllowed(d, true)) {
							if (d.getBaseType() == 4098) {
								AbstractDataType adt = (AbstractDataType) array[k].getDataType();
								throw new ScriptException(1910091, params[j].getName(), array[k].getName(), 
										new Integer(adt.getParsedLineNumber()),
										new Integer(adt.getParsedColumnNumber()),
										proc.getName(), "");
							}
							if (d.getBaseType() == 4097) {
								AbstractDataType adt = (AbstractDataType) array[k].getDataType();
								throw new ScriptException(1910090, params[j].getName(), array[k].getName(),
										new Integer(adt.getParsedLineNumber()),
										new Integer(adt.getParsedColumnNumber()), proc.getName(), "");
							}
							if (d.getBaseType() == 4100) {
								AbstractDataType adt = (AbstractDataType) array[k].getDataType();
								throw new ScriptException(1910098, params[j].getName(), array[k].getName(), 
										new Integer(adt.getParsedLineNumber()),
										new Integer(adt.getParsedColumnNumber()),
										proc.getName(), "");
							}
							throw new ScriptException(1910058, JdbcDataTypes.getBestJdbcDataTypeName(d), proc.getName(), 
									new Integer(params[j].getLinenumber()), new Integer(params[j].getColumn()), "");
						} else {
							array[k].setDataType(d);
						}
					}
					// do the plumbing
					params[j].setDt(rdt);
					// The parameter keeps the bare record type, while the variable visible to the
					// script gets the pipe wrapper built around it.
					dt = ScriptDataTypeFactory.createPipeDataType(name, rdt);
				} else if (dt.getBaseType() == 4097) {
					 // A parameter whose declared type already has base type 4097 is checked
					 // element by element with the same duplicate rule (here 1910054); elements
					 // resolving to 4098 or 4097 are rejected with 1910089 or 1910088, and the
					 // record is then wrapped with createCursorDataType.
					 RecordDataType rdt = (RecordDataType) dt;
					 RecordElement[] array = rdt.getElements();
					 Set set = new HashSet();
					 for( int k = 0; k < array.length; k++) {
						 int size = set.size();
						 set.add(array[k].getName().toLowerCase());
						 if (size == set.size())
							 throw new ScriptException(1910054, name, array[k].getName(), proc.getName(),
								 	new Integer(params[j].getLinenumber()), new Integer(params[j].getColumn()), "");
						 	DataType d = filterDataType(array[k].getDataType(), true);
						 	if (d == null) {
								throw throwUnknownUDT(array[k].getDataType(), proc);
						 	}
							if ((d.getBaseType() == 4098) || (d.getBaseType() == 4097)) {
							AbstractDataType adt = (AbstractDataType) array[k].getDataType();
								int error = (d.getBaseType() == 4098)?1910089:1910088;
								throw new ScriptException(error, array[k].getName(), dt.getName(),
										new Integer(adt.getParsedLineNumber()),
										new Integer(adt.getParsedColumnNumber()), proc.getName(), "");
							}
						array[k].setDataType(d);
					 }
					 dt = ScriptDataTypeFactory.createCursorDataType(name, rdt);
				 } else { 
				 	// Base type 4098 written directly is rejected before any lookup; the same
				 	// check is repeated after filtering for non-cursor parameters, so a type name
				 	// resolving to a 4098 type is rejected too.
				 	if (dt.getBaseType() == 4098)
				 		throw new ScriptException(1910069, params[j].getName(), new Integer(params[j].getLinenumber()), 
				 				new Integer(params[j].getColumn()), proc.getName(), "");
					dt = filterDataType(dt, true);
					if (dt == null)
						throw throwUnknownUDT(params[j].getDt(), proc);
			 		// A cursor parameter must resolve to base type 4098, else 1910053; its
			 		// elements are copied into a table type named after the parameter, which
			 		// becomes the parameter's type, and the variable gets a cursor wrapper around
			 		// that table.
			 		if (params[j].isCursor()) {
			 			if (dt.getBaseType() != 4098)
			 				throw new ScriptException(1910053, params[j].getName(), params[j].getDt().getName(), 
			 						proc.getName(), new Integer(params[j].getLinenumber()), new Integer(params[j].getColumn()), "");
		 				RecordDataType rdt = (RecordDataType) dt;
			 			RecordDataType out = DataTypeFactory.createTableDataType(params[j].getName());
			 			int size = rdt.getNumElements();
			 			for(int k = 0; k < size; k++) {
			 				RecordElement element = rdt.getElement(k);
			 				out.addElement(element.getName(), element.getDataType(), (byte) 1);
			 			}
			 			dt = ScriptDataTypeFactory.createCursorDataType(name, out);
			 			params[j].setDt(out);
			 		} else {
						if (dt.getBaseType() == 4098)
				 			throw new ScriptException(1910069, params[j].getName(), new Integer(params[j].getLinenumber()), 
				 				new Integer(params[j].getColumn()), proc.getName(), "");
			 			// A named type resolving to 4097 is stored on the parameter as resolved
			 			// and wrapped as a cursor for the variable; any other type is stored
			 			// unchanged.
			 			if (dt.getBaseType() == 4097) {
			 				RecordDataType rdt = (RecordDataType) dt;
			 			    params[j].setDt(dt);
			 			    dt = ScriptDataTypeFactory.createCursorDataType(params[j].getName(), rdt);
			 			} else {
			 				params[j].setDt(dt);
			 			}
			 		}
			 	}
				VariableSelectable v = new VariableSelectable(null, name, dt);
				// Direction 1 marks the variable as an input parameter.
				if (params[j].getDirection() == 1)
					v.setInParameter(true);
				v.setRootIndex((GLOBAL_VARIABLE_START + j));
				currentScopedVariables.put(v.getName(), v);
				parameterVariables.put(v.getName(), v);
				globalVariables.add(v);
			}
		}
		// Public types put into scope by initializePublicUDTs are removed once parameters are
		// resolved, so type lookups by bare name in the body no longer find them here.
		currentScopedUDT.clear();
		// The procedure's own name, if present among the module names, is reset to
		// NO_PUBLIC_MEMBERS, replacing what initializePublicUDTs stored; addUDT,
		// addExceptionDeclaration and addPublicConstant then rebuild this entry as public members
		// are declared.
		if (hasPath()) {
			if (resolvedDataTypeMap.containsKey(path[path.length - 1])) {
				resolvedDataTypeMap.put(path[path.length - 1], NO_PUBLIC_MEMBERS);
			}
		}
	}

	/**
	 * Registers each NAMESPACE path with the position where it was written, then the default
	 * folders. getPaths and getCoordinates are walked in step, so both lists need the same length;
	 * a Point's x is passed as the line and y as the column.
	 */
	private void initializePaths(SqlScriptProcedure proc) throws CompositeException {
		ScriptStatement st = proc.getRootStatement();
		if (st instanceof CompoundStatement) {
			CompoundStatement cs = (CompoundStatement) st;
			if (cs.hasPaths()) { // add NAMESPACE paths.
				Iterator i = cs.getPaths().iterator();
				while(i.hasNext()) {
					PathStatement p = (PathStatement) i.next();
					int j = 0;
					Iterator pathIt = p.getPaths().iterator();
					Iterator pointIt = p.getCoordinates().iterator();
					while(pathIt.hasNext()) {
						String[] array = (String[]) pathIt.next();
						Point point = (Point) pointIt.next();
						addPath(array, (int) point.getX(), (int) point.getY());
						j++;
					}
				}
			}
		}
		// default paths are always added, without collecting dependencies
			boolean b = isCollectDependencies();
			// The saved flag is restored afterwards, so the caller's setting applies again to
			// everything resolved later and default folders never add to pathIds or conflict
			// lists.
			setCollectDependencies(false);
			for( int j = 0; j < defaultPaths.length; j++)
				addPath(defaultPaths[j], 0, 0);
			setCollectDependencies(b);
	}

	/**
	 * Puts each public TYPE declaration of the outermost block into scope before parameters are
	 * checked, so parameter types may use them; a type that cannot be resolved raises the
	 * unknown-type error. If this procedure's own name has a non-null entry in
	 * resolvedDataTypeMap, the type is also added to that entry as a member map, replacing a path
	 * or marker entry with a fresh map, and the own path is recorded in resolvedDataTypePathMap.
	 */
	private void initializePublicUDTs(SqlScriptProcedure proc) throws CompositeException {
		ScriptStatement st = proc.getRootStatement();
		if (st instanceof CompoundStatement) {
			CompoundStatement cs = (CompoundStatement) st;
			DeclarationStatement[] declares = cs.getDeclares();
			for( int j = 0; j < declares.length; j++) {
                DeclarationStatement declare = declares[j];
                if (declare instanceof TypeDeclarationStatement) {
                    TypeDeclarationStatement type = (TypeDeclarationStatement) declare;
                    if (type.isPublic()) {
                        String name = type.getName();
                        DataType dt = filterDataType(type.getDataType(), false);
        				if (dt == null) {
        					dt = type.getDataType();
        					throw throwUnknownUDT(dt, proc);
        				}
                        VariableSelectable v = new VariableSelectable(null, name, dt);
                        currentScopedUDT.put(name, v);
                        if (hasPath()) {
                        	if(resolvedDataTypeMap.containsKey(path[path.length - 1])){
                        		Object existing = resolvedDataTypeMap.get(path[path.length - 1]);
                        		if (existing != null){
                        			Map map = null;
                        	        if (!(existing instanceof Map)) {
                        	        	map = new HashMap();
                        	        } else {
                        	        	map = (Map) existing;
                        	        }
                       	            map.put(name, dt);
                            		resolvedDataTypeMap.put(path[path.length - 1], map);
                            		 if (resolvedDataTypePathMap == null)
                                     	resolvedDataTypePathMap =  new HashMap();
                            		resolvedDataTypePathMap.put(path[path.length - 1], path);
                            	}
                        	}
                        }

                    }
			    }
			}
		}
	}

	/**
	 * Selectable contexts are checked with DataTypeComparator.isSelectable, all others with
	 * isDeclarable.
	 */
	protected boolean isDataTypeAllowed(DataType dt, boolean isSelectable) {
		if (isSelectable)
		    return DataTypeComparator.isSelectable(dt);
		return DataTypeComparator.isDeclarable(dt);
	}

	/**
	 * True once any registered path contributed at least one child; getScopedUDT only consults
	 * other modules when this holds.
	 */
	private boolean hasPaths() {
		return (!paths.isEmpty());
	}

	/**
	 * Name-to-module tables with lower-case keys. An entry's value gives its state: absent means
	 * unknown; null means the name was found in two or more places and is ambiguous; a String[] is
	 * the repository path still to be loaded; NO_PUBLIC_MEMBERS means nothing is exported or the
	 * name is this procedure; a Map holds the loaded members. The exception table holds an
	 * Object[] of {Set of names, path} once loaded.
	 */
	Map resolvedProcedureMap = new HashMap();
	/**
	 * Table and table-link names mapped to the folder path that contains them (without the name
	 * itself), or null when ambiguous.
	 */
	Map resolvedTableMap = new HashMap();
	/**
	 * Definition sets loaded so far, by lower-case name, to their path; used to find the module
	 * path of a constant when the name is not in the procedure table.
	 */
	Map resolvedDefinitionSetMap = new HashMap();
	Map resolvedDataTypeMap = new HashMap();
	Map resolvedExceptionMap = new HashMap(); 
	Map resolvedConstantsMap = new HashMap(); 
	/**
	 * Module name to path, used by resolveUnresolvedDataType for dependency bookkeeping; created
	 * on first use.
	 */
	transient Map resolvedDataTypePathMap;

	/**
	 * Path strings, as built by ParserUtil.toPath, that contributed children; addPath also uses it
	 * to skip a path registered twice.
	 */
	Set paths = new HashSet();

	/**
	 * Repository ids of objects whose short name was ambiguous, plus the NAMESPACE path arrays
	 * added by the constructor; supplied by the caller or created on the first conflict.
	 */
	private List conflictingDependencies;
	
	/**
	 * Makes a procedure or link reachable by its lower-case name. The first occurrence stores the
	 * object's own path; a second sets the entry to null and, while collecting, records the new
	 * object and, if the stored path was non-null, the object at that path under the name in
	 * conflictMap. Links are then followed to their target, and nothing more happens when there is
	 * none. Targets of subtype -115 also become module names in the three member tables.
	 */
	private void addUnqualifiedProcedure(Metadata child) {
		String[] path = ParserUtil.toPathArray(child.getPath().getParts());
		String procName = child.getName().toLowerCase();
		if (resolvedProcedureMap.containsKey(procName)) {
			if (isCollectDependencies()) {
				addConflict(procName, child);
				String[] p = (String[]) resolvedProcedureMap.get(procName);
				if (p != null) {
					addConflict(procName, p, (short) 3);
				}
			}

		    resolvedProcedureMap.put(procName, null);
			} else {
		    	resolvedProcedureMap.put(procName, path);
		    }
		if (child.getType() == 9) 
			child = ((Link) child).getTarget();
		if (child == null)
			return;
		if (child.getSubType() == -115) {
			// saveMode is set only when the target has this procedure's name and exactly its path;
			// the member tables then get NO_PUBLIC_MEMBERS, so the procedure never loads itself as
			// a module.
			boolean saveMode = false;
			if (hasPath()) {
				if (child.getName().equals(proc.getName())) {
					String[] array = ParserUtil.toPathArray(child.getPath().getParts());
					if (Arrays.equals(array, this.path))
						saveMode = true;
				}
			}
			// A name already present as a module, from another path or a definition set, becomes
			// ambiguous (null) in all three tables.
			if (resolvedDataTypeMap.containsKey(procName)) {
				resolvedDataTypeMap.put(procName, null);
				resolvedConstantsMap.put(procName, null);
				resolvedExceptionMap.put(procName, null);
			} else if (saveMode) {
				resolvedDataTypeMap.put(procName, NO_PUBLIC_MEMBERS); // selfReference
				resolvedConstantsMap.put(procName, NO_PUBLIC_MEMBERS);
				resolvedExceptionMap.put(procName,  NO_PUBLIC_MEMBERS);
			} else {
				resolvedDataTypeMap.put(procName, path);
				resolvedConstantsMap.put(procName, path);
				resolvedExceptionMap.put(procName, path);
			}
		}
	}

	/**
	 * Looks the path up first as resource type 1 and then as type 8; if neither exists, 1910072
	 * reports the path at the given line and column. A path already in paths returns early.
	 * Otherwise the children of types 3, 10, 2 and 9 are registered by lower-case name, with a
	 * name seen twice turning null. The path joins paths only when some child list is non-empty,
	 * so an empty folder is processed again if added twice.
	 */
	public void addPath(String[] path, int line, int col) throws CompositeException {
		Resource resource = repoConn.getResource(new Path(Path.ROOT, path), (short) 1, false, 1, line, col);
		if (resource == null) {
			resource = repoConn.getResource(new Path(Path.ROOT, path), (short) 8, false, 1, line, col);
			if (resource == null)
				throw new ScriptException(1910072, ParserUtil.toPath(path), new Integer(line), new Integer(col), proc.getName(), ""); 
		}
		
		// collect unique paths only
		String pathString = ParserUtil.toPath(path);
		if (paths.contains(pathString))
			return;
		
		if (isCollectDependencies()) {
			int id = resource.getId();
			// Only first registrations reach this point, so each path id is recorded once.
			pathIds.add(new Integer(id));
		}
		

		List children = resource.getChildren((short) 3);
		if (!children.isEmpty()) {
			paths.add(pathString);
		}
		Iterator i = children.iterator();
		while(i.hasNext()) {
			Resource child = (Resource) i.next();
			addUnqualifiedProcedure(child);
		}

		// Definition sets: each child name is mapped to its full path in all three member tables,
		// or to null when the name is already there.
		children = resource.getChildren((short) 10);
		if (!children.isEmpty()) {
			paths.add(pathString);
		}
		Iterator typeIt = children.iterator();
		while(typeIt.hasNext()) {
			Resource child = (Resource) typeIt.next();
			String procName = child.getName().toLowerCase();
			if (resolvedDataTypeMap.containsKey(procName)) {
				resolvedDataTypeMap.put(procName, null);
				resolvedConstantsMap.put(procName, null);
				resolvedExceptionMap.put(procName, null);
			} else {
				String[] fullPath = ParserUtil.toPathArray(child.getPath().getParts());
				resolvedDataTypeMap.put(procName,fullPath);
				resolvedConstantsMap.put(procName,fullPath);
				resolvedExceptionMap.put(procName,fullPath);
			}
		}
		// Tables store the folder path; resolveUnresolvedTable appends the table name when it
		// records a reference.
		children = resource.getChildren((short) 2);
		if (!children.isEmpty()) {
			paths.add(pathString);
		}

		Iterator tableIt = children.iterator();
		while(tableIt.hasNext()) {
			Resource child = (Resource) tableIt.next();
			String name = child.getName().toLowerCase();
			if (resolvedTableMap.containsKey(name)) {
				resolvedTableMap.put(name, null);
			} else {
				resolvedTableMap.put(name, path);
			}
		}
		children = resource.getChildren((short) 9);
		if (!children.isEmpty()) {
			paths.add(pathString);
		}

		Iterator linkIt = children.iterator();
		while(linkIt.hasNext()) {
			Link link = (Link) linkIt.next();
			String name = link.getName().toLowerCase();
			// Links are sorted by target type: 2 is handled like a table, 3 like a procedure, and
			// other target types are ignored.
			switch(link.getTargetType()) {
				case 2:
					if (resolvedTableMap.containsKey(name)) {
						resolvedTableMap.put(name, null);
					} else {
						resolvedTableMap.put(name, path);
					}
					break;
				case 3:
					addUnqualifiedProcedure(link);
					break;
			}
		}
	}

	/**
	 * Loads a definition set's members into the three tables, replacing the String[] entries under
	 * its name. Type definitions (subtypes -3908 and -3907) are copied and tagged with the set's
	 * path and their own name, constants (-3909) contribute their fixed value, and exceptions
	 * (-3910) their names. Each table ends with a map or set when that kind was found and
	 * NO_PUBLIC_MEMBERS otherwise, so later lookups never load the same set again. An absent set
	 * raises IllegalArgumentException.
	 */
	private void resolveUnresolvedDefinitionSet(Path p, String[] pathArray, ParsedObject po, DataType datatype) throws CompositeException {
		Resource resource = repoConn.getResource(p, (short) 10, false, 1, 0, 0);
		String procName = p.getName().toLowerCase();
		if (resource == null)
			throw new IllegalArgumentException();
		Set exceptions = null;
		Map dataTypeMap = null;
		Map publicConstants = null;
		Iterator i = resource.getChildren().iterator();
		// The path is recorded for dependency bookkeeping only when the set has at least one
		// child.
		if (isCollectDependencies()) {
			if (i.hasNext()) {
				if (resolvedDataTypePathMap == null)
					resolvedDataTypePathMap = new HashMap();
				resolvedDataTypePathMap.put(procName, pathArray);
			}
		}
		resolvedDefinitionSetMap.put(procName, pathArray);
		while(i.hasNext()) {
			Definition child = (Definition) i.next();
			String childName = child.getName();
			short s = child.getSubType();
			switch(s) {
				case -3908:
				case -3907:
					DataType udt = child.getDataType();
					if (dataTypeMap == null)
						dataTypeMap = new HashMap();
					udt = DataTypeFactory.createDataType(udt.getName(), udt);
					udt.setReferenceDefinitionSet(ParserUtil.toPath(pathArray));
					udt.setReferenceType(child.getName());
					dataTypeMap.put(childName, udt);
					break;
				case -3909:
					if (publicConstants == null)
						publicConstants = new HashMap();
					Value v = child.getDataType().getFixedValue();
					publicConstants.put(childName, v);
					break;
				case -3910:
					if (exceptions == null)
						exceptions = new HashSet();
					exceptions.add(childName);
					break;
			}
		}
		if (exceptions != null) {
			resolvedExceptionMap.put(procName, new Object[] { exceptions, pathArray });
		} else {
			resolvedExceptionMap.put(procName, NO_PUBLIC_MEMBERS);
		}
		if (dataTypeMap != null) {
			resolvedDataTypeMap.put(procName, dataTypeMap);
		} else {
			resolvedDataTypeMap.put(procName, NO_PUBLIC_MEMBERS);
		}
		if (publicConstants != null) {
			resolvedConstantsMap.put(procName, publicConstants);
		} else {
			resolvedConstantsMap.put(procName, NO_PUBLIC_MEMBERS);
		}
	}

	/**
	 * Loads the public members of the module named procName, using the path stored in
	 * resolvedDataTypeMap; each caller invokes it only while its own table still holds a String[],
	 * and the three tables are always set together. A path that refers to this procedure returns
	 * without changes. If no procedure of type 3 exists there, the path is treated as a definition
	 * set. Otherwise the script's public types, exceptions and constants replace the entries; the
	 * parse position of po, or else of datatype, only serves the error raised when fetching fails.
	 */
	private void resolveUnresolvedSqlScript(String procName, ParsedObject po, DataType datatype, String elementName) throws CompositeException {
		String[] path = (String[]) resolvedDataTypeMap.get(procName.toLowerCase());

		if (hasPath()) {
			if (isSelfReference(path))
				return;
		}
		Path p = new Path(Path.ROOT, path);
		Resource child = repoConn.getResource(p, (short) 3, false, 1, 0, 0);
		if (child == null) {
			resolveUnresolvedDefinitionSet(p, path, po, datatype);
			return;
		}
		ScriptProcedure script = null;


		int line, column;
		if (po != null) {
			line = po.getParsedLineNumber();
			column = po.getParsedColumnNumber();
		} else {
			AbstractDataType adt = (AbstractDataType) datatype;
			line = adt.getParsedLineNumber();
			column = adt.getParsedColumnNumber();
		}
		script = getExternalScriptProcedure((Procedure) child, elementName, line, column);

	 
		procName = procName.toLowerCase();
		if (script != null) {
			if (script.hasPublicUDT()) {
				// The public type map is copied into a new HashMap before storing; the constants
				// map below is stored as returned.
				Map map = new HashMap(script.getPublicUDT());
				resolvedDataTypeMap.put(procName, map);
				if (isCollectDependencies()) {
					if (resolvedDataTypePathMap == null)
						resolvedDataTypePathMap = new HashMap();
					resolvedDataTypePathMap.put(procName, path);
				}
			}
			else
				resolvedDataTypeMap.put(procName, NO_PUBLIC_MEMBERS);
			if (script.hasPublicExceptions()) {
				String[] array = script.getPublicExceptions();
				Set set = new HashSet(Arrays.asList(array));
				// Exceptions are stored as {name set, path} so resolveUnresolvedExceptions can
				// return where the exception is defined.
				resolvedExceptionMap.put(procName, new Object[] { set, path });
			} else {
				resolvedExceptionMap.put(procName, NO_PUBLIC_MEMBERS);
			}
			if (script.hasPublicConstants()) {
				Map map = script.getPublicConstants();
				resolvedConstantsMap.put(procName, map);
			} else {
				resolvedConstantsMap.put(procName, NO_PUBLIC_MEMBERS);
			}
		}
	}

	/**
	 * Finds type dt exported by module procName. Returns null when the module is unknown, exports
	 * no types or lacks dt; an ambiguous module name raises 1910082 at the parse position of
	 * datatype. A module not yet loaded is loaded first, with checked errors rethrown as
	 * CompositeRuntimeException. The result is a new DataType built from the stored one by
	 * DataTypeFactory.createDataType. While collecting, the module is recorded as a dependency and
	 * the reference is stored under the column/line of datatype.
	 */
	public DataType resolveUnresolvedDataType(String procName, String dt, DataType datatype) {
		Map map = null;
		Object o = resolvedDataTypeMap.get(procName.toLowerCase());
		if (o == null) {
			if (resolvedDataTypeMap.containsKey(procName.toLowerCase())) {
				AbstractDataType adt = (AbstractDataType) datatype;
				throw new ScriptException(1910082, procName, new Integer(adt.getParsedLineNumber()), new Integer(adt.getParsedColumnNumber()), proc.getName(), "");
			}
			else
				return null;
		}
		if (o.equals(NO_PUBLIC_MEMBERS))
			return null;
		if (o.getClass().isArray()){
			try {
				resolveUnresolvedSqlScript(procName, null, datatype, dt);
			} catch (CompositeException ce) {
				throw new CompositeRuntimeException(ce);
			}
			o = resolvedDataTypeMap.get(procName.toLowerCase());
			if (o.equals(NO_PUBLIC_MEMBERS))
				return null;
		}

		map = (Map) o;
		DataType data = (DataType) map.get(dt);


		if (data == null) return null;
		if (isCollectDependencies()) {
			  	// The stored path is copied into a new array before being passed on, so the
			  	// recorded reference and resolvedDataTypePathMap do not share one array.
			  	String[] array = (String[]) resolvedDataTypePathMap.get(procName.toLowerCase());
			  	String[] pathCopy = new String[array.length];
				System.arraycopy(array, 0, pathCopy, 0, array.length);
			   collectDefinitionSetOrProcedure(pathCopy);
			   AbstractDataType adt = (AbstractDataType) datatype;
			   int x = adt.getParsedColumnNumber();
			   int y = adt.getParsedLineNumber();
			   collectUnqualifiedReferences(x, y, pathCopy);
		}
		return DataTypeFactory.createDataType(data.getName(), data);
	}

	
	/**
	 * Returns the stored full path for an unqualified procedure name, or null when it is unknown
	 * or ambiguous; in the ambiguous case, while collecting, the ids gathered for that name are
	 * added to conflictingDependencies.
	 */
	public String[] resolveUnresolvedProcedure(StoredProcedure p) {
		String name = p.getName().toLowerCase();
		Object o = resolvedProcedureMap.get(name);
		if (o == null) {
		    if (isCollectDependencies())
		    	addConflict(name);
			return null;
		}
		String[] array = (String[]) o;
		if (isCollectDependencies()) {
		   int x = p.getParsedColumnNumber();
		   int y = p.getParsedLineNumber();
		   collectUnqualifiedReferences(x, y, array);
		}
		return array;
	}

	/**
	 * Returns the folder path holding the table; an ambiguous name raises 1910082. While
	 * collecting, the reference is stored with the name appended, e.g. folder {"lib","data"} and
	 * name "orders" are recorded as {"lib","data","orders"} under the table's column/line.
	 */
	public String[] resolveUnresolvedTable(String name, Table table ) {
		name = name.toLowerCase();
		Object o = resolvedTableMap.get(name);
		if (o == null) {
			if (resolvedTableMap.containsKey(name)) {
				throw new ScriptException(1910082, name, new Integer(table.getParsedLineNumber()), new Integer(table.getParsedColumnNumber()), proc.getName(), "");
			}
			else
				return null;
		}
		String[] array = (String[]) o;

		if (isCollectDependencies()) {
		   String[] withName = new String[array.length + 1];
		   withName[array.length] = name;
		   System.arraycopy(array, 0, withName, 0, array.length);
		   int x = table.getParsedColumnNumber();
		   int y = table.getParsedLineNumber();
		   collectUnqualifiedReferences(x, y, withName);
		}
		return array;
	}

	
	/**
	 * Resolves an exception written as label.name, where the label is a module name, and returns
	 * the path of the module defining it; null when the module is unknown, has no public
	 * exceptions or does not export this name. The exception name is matched exactly, while the
	 * module name is lower-cased.
	 */
	public String[] resolveUnresolvedExceptions(VariableException ve) throws CompositeException {
		String procName = ve.getLabel();
		String exception = ve.getName();
		Object[] array = null;
		String lname = procName.toLowerCase();
		Object o = resolvedExceptionMap.get(lname);
		if (o == null) {
			if (resolvedExceptionMap.containsKey(lname)) {
				throw new ScriptException(1910082, ve.getLabel(), new Integer(ve.getParsedLineNumber()), new Integer(ve.getParsedColumnNumber()), proc.getName(), "");
			}
			else
				return null;
		}
		if (o.equals(NO_PUBLIC_MEMBERS))
			return null;
		// Only a String[] means not yet loaded; the loaded form is an Object[] whose component
		// type is Object, so the component check tells the two array kinds apart.
		if (o.getClass().isArray() && (o.getClass().getComponentType() == String.class)){
			resolveUnresolvedSqlScript(procName, ve, null, ve.getName());
			o = resolvedExceptionMap.get(lname);
			if (o.equals(NO_PUBLIC_MEMBERS))
				return null;
		}
		array = (Object[]) o;
		Set set = (Set) array[0];
		if (!set.contains(exception)) return null;

		String[] stringArray = (String[]) array[1];
		if (isCollectDependencies()) {
		   int x = ve.getParsedColumnNumber();
		   int y = ve.getParsedLineNumber();
		   collectUnqualifiedReferences(x, y, stringArray);
		}
		return stringArray;
	}

	/**
	 * Repository path of the procedure being compiled, or null for an anonymous procedure and for
	 * copies; its last element is the procedure's own name, used as its key in the member tables.
	 */
	private final String[] path;
	/**
	 * Repository id of this procedure, compared with resource ids by isSelfReference.
	 */
	private int selfId = -1;

	/**
	 * Used by copy(); leaves path null so hasPath() is false in the copy.
	 */
	ScriptResolutionContext() { this.path = null; }


	/**
	 * Turns a declared type into the type to use, recursively. Base type 0 is an unresolved name:
	 * with neither namespace nor extended name it is looked up in the current type scope; with an
	 * extended name it is taken as a repository path; with a namespace it goes through
	 * getScopedUDT. Collections and records are checked member by member, their item or element
	 * types replaced in place. Returns null only when a name cannot be found; invalid combinations
	 * throw ScriptException.
	 */
	public DataType filterDataType(DataType dt, boolean isSelectable)
	{
		if (dt.getBaseType() == 0) {
			String prefix = dt.getNamespace();
			if (prefix == null) {
				prefix = dt.getExtendedName();
				if (prefix == null)
					return getScopedUDT(null, dt.getName(), dt);
				Path path = new Path(prefix);
				// A path naming this procedure resolves against its own type scope instead of the
				// repository; the procedure is recorded as a dependency only when the type was
				// found.
				if (hasPath()) {
					if (isSelfReference(path)) {
						DataType out = getScopedUDT(null, dt.getName(), dt);
						if (out != null)
							if (isCollectDependencies()) {
								collectProcedure(getPath());
							}
						return out;
					}
				}
				// Procedures of subtype -115 supply types from their public type map; no script or
				// no such type yields null.
				Procedure proc = (Procedure) repoConn.getResource(path, (short) 3, false);
				if ((proc != null) && (proc.getSubType() == -115)) {
					AbstractDataType adt = (AbstractDataType) dt;
					ScriptProcedure script = getExternalScriptProcedure(proc, dt.getName(), adt.getParsedLineNumber(), adt.getParsedColumnNumber());
					if (script == null)
						return null;
				 if (script.hasPublicUDT()) {
					 Map map = script.getPublicUDT();
					 DataType dataType = (DataType) map.get(dt.getName());
					 if (isCollectDependencies()) {
						 if (dataType != null)
						     collectTableRef(proc);
					 }
					 return dataType;
				 } else {
				   return null;
				 }
				}
				DefinitionSet defset = (DefinitionSet) repoConn.getResource(path, (short) 10, false);
				if (defset == null)
					return null;
				// For a name containing "{}", only the text after it is the definition name, e.g.
				// "x{}Row" gives "Row".
				String dtName = null;
				if(dt.getName().indexOf("{}")!=-1)
				 dtName=(dt.getName()).substring(dt.getName().indexOf("{}")+2);
				else dtName=dt.getName();
				// Subtype -3908 is tried before -3907; if neither definition exists the result is
				// null.
				Definition def = defset.getDefinition(dtName, (short) -3908);
				if (def == null) {
					def = defset.getDefinition(dtName, (short) -3907);
					if (def == null)
						return null;
				}
				DataType udt = def.getDataType();
				// The definition's type is copied, tagged with the set path and definition name,
				// and given the declared type's parse position so later errors point at the
				// declaration.
				udt = DataTypeFactory.createDataType(udt.getName(), udt);
				udt.setReferenceDefinitionSet(prefix);
				udt.setReferenceType(def.getName());

				if (isCollectDependencies()) {
					collectDefinitionSetOrProcedure(ParserUtil.toPathArray(path.getParts()));
				}

				AbstractDataType declaredAdt = (AbstractDataType) dt;
				AbstractDataType udtAdt = (AbstractDataType) udt;
				udtAdt.setParsedLineNumber(declaredAdt.getParsedLineNumber());
				udtAdt.setParsedColumnNumber(declaredAdt.getParsedColumnNumber());

				return udt;
			}
			dt = getScopedUDT(prefix, dt.getName(), dt);
		} else if ((dt.getBaseType() == 4098) && ((dt.getSubType() == 4225) || (dt.getSubType() == 4229))) {
			// these record types are used as they are
		 } else if (dt.getBaseType() == 4100) {
		 	// Collection item types are resolved as declarable, not selectable. An unknown item
		 	// raises 1910095; an item of base 4097 or 4100 raises 1910092 naming it "CURSOR" or
		 	// "COLLECTION"; other non-record items must pass isDeclarable, else 1910058.
		 	ArrayDataType array = (ArrayDataType) dt;
		 	DataType d = filterDataType(array.getItemType(), false);
		 	if (d == null)  {
		 	    AbstractDataType adt = (AbstractDataType) array.getItemType();
		 		throw new ScriptException(1910095, dt.getName(), array.getItemType().getName(), new Integer(adt.getParsedLineNumber()), new Integer(adt.getParsedColumnNumber()), proc.getName(), ""); 
		 	}
			if ((d.getBaseType() == 4097) ||
				(d.getBaseType() == 4100)) {
			    AbstractDataType adt = (AbstractDataType) array.getItemType();
			    String type = null;
			    switch(d.getBaseType()) {
			    	case 4097:
			    		type = "CURSOR";
			    		break;
			    	case 4100:
			    		type = "COLLECTION";
			    		break;
			    }
		 		throw new ScriptException(1910092, dt.getName(), type, new Integer(adt.getParsedLineNumber()), new Integer(adt.getParsedColumnNumber()), proc.getName(), ""); 
		 	}
		 	if ((d.getBaseType() != 4098) && (!isDataTypeAllowed(d, false))) {
				throw new ScriptException(1910058, JdbcDataTypes.getBestJdbcDataTypeName(d), proc.getName(), 
						new Integer (((AbstractDataType) dt).getParsedLineNumber()), 
						new Integer (((AbstractDataType) dt).getParsedColumnNumber()),
						"");
		 	}
		 	array.setItemType(d);
		 } else if ((dt.getBaseType() == 4098) ||
				 (dt.getBaseType() == 4097)) {
				// Records and cursors: each element is resolved as selectable; an unknown element
				// raises 1910052, and a nested record or cursor raises an error chosen by outer
				// and inner base types, e.g. a 4097 holding a 4098 gives 1910089 and a 4098
				// holding a 4098 gives 1910040.
				RecordDataType rdt = (RecordDataType) dt;
				RecordElement[] elements = rdt.getElements();
				boolean found = false;
				for( int j = 0; j < elements.length; j++) {
				  DataType d = filterDataType(elements[j].getDataType(), true);
					if (d == null) {
					    AbstractDataType adt = (AbstractDataType) elements[j].getDataType();
						throw new ScriptException(1910052, elements[j].getName(), dt.getName(), adt.getName(),  
								new Integer (adt.getParsedLineNumber()), 
								new Integer (adt.getParsedColumnNumber()),
								proc.getName(), "");
					}
					if ((d.getBaseType() == 4098) || (d.getBaseType() == 4097)) {
						AbstractDataType adt = (AbstractDataType) elements[j].getDataType();
						int error = -1;
						switch(rdt.getBaseType()) {
						case 4097:
							switch(d.getBaseType()) {
							case 4097:
								error = 1910088;
								break;
							case 4098:
								error = 1910089;
								break;
							case 4100:
							    error = 1910094;
							}
							break;
						case 4098:
							switch(d.getBaseType()) {
							case 4097:
								error = 1910087;
								break;
							case 4098:
								error = 1910040;
								break;
							case 4100:
								error = 1910093;
							}
							break;
						}
							throw new ScriptException(error, elements[j].getName(), dt.getName(),
								new Integer(adt.getParsedLineNumber()), 
								new Integer(adt.getParsedColumnNumber()), proc.getName(), "");
					}
					if (!isDataTypeAllowed(d, false))
						throw new ScriptException(1910058, JdbcDataTypes.getBestJdbcDataTypeName(d), proc.getName(), 
								new Integer ( ((AbstractDataType) dt).getParsedLineNumber()), 
								new Integer ( ((AbstractDataType) dt).getParsedColumnNumber()),
								"");
					elements[j].setDataType(d);
				}
		} else if ((dt.getBaseType() != 4098) && (dt.getBaseType() != 4097)) {
				// Any other type must pass isDataTypeAllowed with the caller's isSelectable flag.
				if (!isDataTypeAllowed(dt, isSelectable))
					throw new ScriptException(1910058, JdbcDataTypes.getBestJdbcDataTypeName(dt), proc.getName(), 
							new Integer ( ((AbstractDataType) dt).getParsedLineNumber()), 
							new Integer ( ((AbstractDataType) dt).getParsedColumnNumber()),
							"");
		}
		return dt;
	}

	/**
	 * Arrays of a different length are never this procedure and equal arrays always are;
	 * same-length arrays that differ are checked in the repository by id.
	 */
	public boolean isSelfReference(String [] array) {
		if (!hasPath()) 
			return false;
		if (array.length != path.length)
		   return false;
		if (Arrays.equals(array, path))
		    return true;
		Path path = new Path(Path.ROOT, array);
		return isSelfReference(path);
   }

   /**
    * Looks the path up as resource type 3 and compares its id with selfId; without an own path, or
    * when no resource exists there, the answer is false.
    */
   public boolean isSelfReference(Path path) {
		if (!hasPath()) 
			return false;
		Resource resource = repoConn.getResource(path, (short) 3, false);
		if (resource == null)
		   return false;
		return resource.getId() == selfId;
   }

   public int getSelfId() { return selfId; }

   private RepositoryConnection repoConn;

	/**
	 * Gets another script procedure from ScriptEngine using this context's call stack. A
	 * ScriptException is rethrown as 1910081 carrying the target's path, the element being
	 * resolved, the reference position, this procedure's name and the original message.
	 */
	public ScriptProcedure getExternalScriptProcedure(Procedure proc, String element, int line, int column) {
		ScriptProcedure script = null;
		try {
			script = ScriptEngine.getInstance().getProcedure(repoConn, proc, getCallStack());
		} catch (ScriptException se) {
			AbstractDataType adt = null;
			ScriptException e = new ScriptException("script", se, 1910081,
					new Object[] {
						ParserUtil.toPath(proc.getPath().getParts()), element,
						new Integer(line),
						new Integer(column), this.proc.getName(), se.getMessage(), "" });
			throw e;
		}
		return script;
	}

	private Map snapshots = new HashMap();

	/**
	 * Stores a copy of the current bindings under the statement, so getSnapshot returns them as
	 * they were when this was called rather than as they are later.
	 */
	public void addSnapShot(ScriptStatement st) {
		snapshots.put(st, this.copy());
	}

	public ScriptResolutionContext getSnapshot(ScriptStatement st) {
		return (ScriptResolutionContext) snapshots.get(st);
	}

	/**
	 * Case-insensitive test against INVALID_IDENTIFIERS.
	 */
	public static boolean isValidIdentifier(String name) {
		name = name.toLowerCase();
		return !INVALID_IDENTIFIERS.contains(name);
	}

	/**
	 * Builds a context through the package-private constructor and copies the flat bindings with
	 * putAll and addAll, so the collections are new but their values are shared with this context.
	 * The copy has no path, repository connection or resolver, no per-block maps or descoped
	 * stacks, and dependency collection is off.
	 */
	public ScriptResolutionContext copy() {
		ScriptResolutionContext context = new ScriptResolutionContext();
		context.setProc(getProc());
		context.globalVariables.addAll(globalVariables);
		context.currentLabels.addAll(currentLabels);
		context.globalLabels.addAll(globalLabels);
		context.currentScopedVariables.putAll(currentScopedVariables);
		context.scopeStringStack.addAll(scopeStringStack);
		context.currentScopedUDT.putAll(currentScopedUDT);
		context.resolvedProcedureMap.putAll(resolvedProcedureMap);
		context.resolvedTableMap.putAll(resolvedTableMap);
		context.resolvedDataTypeMap.putAll(resolvedDataTypeMap);
		context.paths.addAll(paths);
		context.resolvedDefinitionSetMap.putAll(resolvedDefinitionSetMap);
		context.resolvedConstantsMap.putAll(resolvedConstantsMap);
		return context;
	}

	/**
	 * Public exceptions declared by this procedure by name; getPublicExceptions and
	 * hasPublicException read it.
	 */
	private Map publicExceptions = new HashMap();
	private Map publicUDT = new HashMap();

	/**
	 * Returns the names in the map's key order, which HashMap does not fix.
	 */
	public String[] getPublicExceptions() {
		String[] array = new String[publicExceptions.size()];
		Set keys = publicExceptions.keySet();
		keys.toArray(array);
		return array;
	}

	public boolean hasPublicException(String name) {
		return publicExceptions.containsKey(name);
	}

	public Map getPublicUDT() {
		return publicUDT;
	}

	/**
	 * Declares a type in the innermost block. Reserved names raise 1910024, public types below the
	 * outermost block 1910036, and a name already declared in the same block 1910037. A binding of
	 * the same name from an outer block, bare or label-qualified, is moved into the block's
	 * descoped set to be restored on exit. Public types are also stored as a tagged copy, with
	 * "AnonymousProcedure" as set name when there is no path, and added to this procedure's own
	 * entry in resolvedDataTypeMap when that entry exists.
	 */
	public void addUDT(String name, DataType dt, boolean isPublic, int linenumber, int columnnumber) throws CompositeException {
		if (!isValidIdentifier(name))
			throw new ScriptException(1910024, name, new Integer(linenumber), proc.getName(), "");
		if (isPublic && (compoundStatementStack.size() > 1))
			throw new ScriptException(1910036, new Integer(linenumber), proc.getName(), "");

		String scope = getCurrentScopeLabel();

		// The innermost entry must be a CompoundStatement with its own type map, as set up by
		// enterCompoundStatement.
		CompoundStatement cs = (CompoundStatement) compoundStatementStack.getLast();
		Map map = (Map) compoundStatementUDTMap.get(cs);
		if (map.containsKey(name))
			throw new ScriptException(1910037, name, new Integer(linenumber), proc.getName(), "");
		DataType filtered = filterDataType(dt, false);
		if (filtered == null)
			throw throwUnknownUDT(dt, proc);
		dt = filtered;
	  	VariableSelectable v = new VariableSelectable (scope, name, dt);
		map.put(name, v);
		Object existing = currentScopedUDT.get(name);
		if (existing != null) {
			((Set) descopedUDT.getLast()).add(existing);
		}
		currentScopedUDT.put(name, v);
		if ((scope != null) && (!scope.equals(""))) {
			String labeledName = scope + "." + v.getName();
			existing = currentScopedUDT.get(labeledName);
			if (existing != null){
				((Set) descopedUDT.getLast()).add(existing);
			}
				currentScopedUDT.put(labeledName, v);
		}
		if (isPublic) {
			dt = DataTypeFactory.createDataType(dt.getName(), dt);
			dt.setReferenceType(name);
			String defset = (hasPath())?ParserUtil.toPath(getPath()):"AnonymousProcedure";
			dt.setReferenceDefinitionSet(defset);
			publicUDT.put(name, dt);
			if (hasPath()) {
				if(resolvedDataTypeMap.containsKey(path[path.length - 1].toLowerCase())){
					existing = resolvedDataTypeMap.get(path[path.length - 1].toLowerCase());
		    		if (existing != null){
		    			map = null;
		    	        // A path or marker entry is replaced by a fresh map; an existing map gets
		    	        // the type added.
		    	        if (!(existing instanceof Map)) {
		    	        	map = new HashMap();
		    	        } else {
		    	        	map = (Map) existing;
		    	        }
		   	            map.put(name, dt);
		        		resolvedDataTypeMap.put(path[path.length - 1].toLowerCase(), map);
		        		 if (resolvedDataTypePathMap == null)
		                 	resolvedDataTypePathMap =  new HashMap();
		        		resolvedDataTypePathMap.put(path[path.length - 1].toLowerCase(), path);
		        	}
		    	}
			}
		}
	}

	/**
	 * Internal exceptions pass checkName false, since "compensate" and "rollback" are in
	 * INVALID_IDENTIFIERS and would otherwise be rejected.
	 */
	public int addCompensateException() throws CompositeException {
		return addExceptionDeclaration(COMPENSATE_EXCEPTION, false, -1, false); // internal token
	}

	public int addRollbackException() throws CompositeException {
		return addExceptionDeclaration(ROLLBACK_EXCEPTION, false, -1, false); // internal token
	}

	/**
	 * Gives the exception a slot in globalVariables and returns its root index, then binds it in
	 * the innermost compound block with the same shadowing as variables; a repeat in the same
	 * block raises 1910011. Public exceptions, allowed only in the outermost block, are recorded
	 * in publicExceptions, tagged with this procedure's path, and added to its own entry in
	 * resolvedExceptionMap.
	 */
	public int addExceptionDeclaration(String name, boolean isPublic, int linenumber, boolean checkName) throws CompositeException {
		if (checkName && !isValidIdentifier(name))
			throw new ScriptException(1910024, name, new Integer(linenumber), proc.getName(), "");
		if (isPublic && (compoundStatementStack.size() > 1))
			throw new ScriptException(1910036, new Integer(linenumber), proc.getName(), "");

		String scope = getCurrentScopeLabel();
	    VariableException v = new VariableException(scope, name, JdbcDataTypes.CHAR);

		int index = GLOBAL_VARIABLE_START + globalVariables.size();
		v.setRootIndex(index);
		globalVariables.add(v);
		CompoundStatement cs = (CompoundStatement) compoundStatementStack.getLast();
		Map map = (Map) compoundStatementExceptionMap.get(cs);
		if (map.containsKey(name))
			throw new ScriptException(1910011, name, new Integer(linenumber), proc.getName(), ""); 
		map.put(name, v);
		Object existing = currentScopedExceptions.get(name);
		if (existing != null)
			((Set) descopedExceptions.getLast()).add(existing);
		currentScopedExceptions.put(name, v);
		if ((scope != null) && (!scope.equals(""))) {
			String labeledName = scope + "." + name;
			existing = currentScopedExceptions.get(labeledName);
			if (existing != null)
				((Set) descopedExceptions.getLast()).add(existing);
			currentScopedExceptions.put(labeledName, v);
		}

		if (isPublic) {
			v.setPublic(true);
			publicExceptions.put(name, v);
			if (hasPath())
				v.setPath(getPath());
			if (hasPath()) {
				if(resolvedExceptionMap.containsKey(path[path.length - 1].toLowerCase())){
					existing = resolvedExceptionMap.get(path[path.length - 1].toLowerCase());
					if (existing != null) {
					    Set set = null;
					    // A String[] path or NO_PUBLIC_MEMBERS entry is replaced by {new set,
					    // path}; an already loaded {set, path} entry gets the name added to its
					    // set.
					    if (existing.getClass().isArray() && (existing.getClass().getComponentType() == String.class) || existing.equals(NO_PUBLIC_MEMBERS)) {
							set = new HashSet();
							set.add(name);
							existing = new Object[] { set, path };
					        resolvedExceptionMap.put(path[path.length - 1].toLowerCase(), existing);
					    } else {
					    	set = (Set) ((Object[]) existing)[0];
					    	set.add(name);
					    }
					 }
				}
			}
		}

		return index;
	}

	public boolean hasWarnings() {
		return false;
	}
	
	/**
	 * Walks the stack from innermost outward and answers true if any enclosing compound statement
	 * is a transaction; For statements are skipped.
	 */
	public boolean currentScopeContainsIndependentTransaction() {
		ListIterator i = compoundStatementStack.listIterator(compoundStatementStack.size());
		while(i.hasPrevious()) {
			Object o = i.previous();
			if (o instanceof CompoundStatement) {
				CompoundStatement compoundSt = (CompoundStatement) o;
				if (compoundSt.isTransaction())
					return true;
			}
		}
		return false;
	}
		
	public ScriptException[] getWarnings() {
		return null;
	}


	/**
	 * Call stack handed to ScriptEngine when another script procedure is fetched; set by the
	 * caller.
	 */
	private LinkedList callStack;
 
	public  LinkedList getCallStack() {
		return callStack;
	}

	public void setCallStack(LinkedList callStack) {
		this.callStack = callStack;
	}

	/**
	 * One entry per slot in allocation order; entries are never removed, so a slot's index stays
	 * valid for the whole procedure.
	 */
	List globalVariables = new ArrayList();

	/**
	 * Labels of statements currently open, innermost last; globalLabels keeps every label ever
	 * entered, so its size gives each new label a unique index.
	 */
	LinkedList currentLabels = new LinkedList();
	List globalLabels = new ArrayList();

	/**
	 * Open compound and For statements, innermost last, with their scope labels alongside (null
	 * for unlabeled compounds; For statements push a label only when they have one).
	 */
	LinkedList compoundStatementStack = new LinkedList();
	LinkedList scopeStringStack = new LinkedList();


	// Variable Scoping 


	Map compoundStatementVariableMap = new HashMap();

	/**
	 * Everything visible now, under both bare name and "label.name"; compoundStatementVariableMap
	 * holds, per open block, the variables it declared so exit can remove them.
	 */
	Map currentScopedVariables = new HashMap();

	/**
	 * One set per open block holding the bindings hidden by that block's declarations; exit
	 * restores them.
	 */
	LinkedList descopedVariables = new LinkedList();

	/**
	 * Parameters by name; addVariable refuses these names in every block.
	 */
	Map parameterVariables = new HashMap();

	/**
	 * A label that is already open raises 1910005; the same label may be reused once its statement
	 * has ended. The index is the label's position in globalLabels, e.g. the third label entered
	 * gets 2.
	 */
	public void enterLabeledStatement(LabeledStatement st) throws CompositeException {
		if (st.hasLabel()) {
			if (currentScopedLabeledStatements.containsKey(st.getLabel()))
				 throw new ScriptException(1910005, st.getLabel(), proc.getName(), new Integer(st.getParsedLineNumber()), new Integer(st.getParsedColumnNumber()), "");

		    int i = globalLabels.size();
			st.setIndex(i);
			globalLabels.add(st.getLabel());
			currentLabels.add(st.getLabel());
			currentScopedLabeledStatements.put(st.getLabel(), st);
		}
	}

	/**
	 * Removes the innermost label; each call must pair with the enter call of the same statement.
	 */
	public void exitCurrentLabeledStatement() {
		String label = (String) currentLabels.removeLast();
		LabeledStatement st = (LabeledStatement) currentScopedLabeledStatements.remove(label);
	}

	/**
	 * Open labels mapped to their statements; getLabelIndex and getScopedLabeledStatement see only
	 * these and raise 1910006 otherwise.
	 */
	Map currentScopedLabeledStatements = new HashMap();

	public int getLabelIndex(String label, int linenumber) throws CompositeException {
		LabeledStatement st = (LabeledStatement) currentScopedLabeledStatements.get(label);
		if (st != null)
			return st.getIndex();
		throw new ScriptException(1910006, label, new Integer(linenumber), proc.getName(), ""); 
	}
	public LabeledStatement getScopedLabeledStatement(String label, int linenumber) throws CompositeException {
		LabeledStatement st = (LabeledStatement) currentScopedLabeledStatements.get(label);
		if (st != null)
			return st;
		throw new ScriptException(1910006, label, new Integer(linenumber), proc.getName(), ""); 
	}

	/**
	 * A For statement opens a variable scope only: no cursor, exception or type maps and no
	 * CURRENT_EXCEPTION slot. Its label is pushed as scope label only when present, and
	 * exitForStatement pops under the same condition.
	 */
	public void enterForStatement(ForStatement st) throws CompositeException {
		if (st.hasLabel()) {
			scopeStringStack.add(st.getLabel());
			enterLabeledStatement(st);
		}
		compoundStatementStack.add(st);
		compoundStatementVariableMap.put(st, new HashMap());
		descopedVariables.add(new HashSet());
	}

	public void exitForStatement() {
		ForStatement forSt = (ForStatement) compoundStatementStack.removeLast();
		if (forSt.hasLabel()) {
			scopeStringStack.removeLast();
			exitCurrentLabeledStatement();
		}
		Map map = (Map) compoundStatementVariableMap.remove(forSt);
		// Names declared in the loop are removed first and the hidden ones restored afterwards; in
		// the reverse order a restored outer binding with the same name would be removed again.
		Set descopedVariables = (Set) this.descopedVariables.removeLast();
		Iterator iterator = map.values().iterator();
		while(iterator.hasNext()) {
			VariableSelectable v = (VariableSelectable) iterator.next();
			currentScopedVariables.remove(v.getName());
			if (v.hasLabel()) {
				String labeledName = v.getLabel() + "." + v.getName();
				currentScopedVariables.remove(labeledName);
			}
		}
		iterator = descopedVariables.iterator();
		while(iterator.hasNext()) {
			VariableSelectable v = (VariableSelectable) iterator.next();
			currentScopedVariables.put(v.getName(), v);
				if (v.hasLabel()) {
					String labeledName = v.getLabel() + "." + v.getName();
					currentScopedVariables.put(labeledName, v);
				}
		}
	}

	/**
	 * Pushes the scope label (null when unlabeled, so getCurrentScopeLabel yields null) and empty
	 * per-block maps and descoped sets for variables, cursors, exceptions and types. It also
	 * allocates a CURRENT_EXCEPTION slot, whose index is stored on the statement, and for
	 * transaction blocks a TRANSACTION_INDEX slot; neither slot is bound by name here.
	 */
	public void enterCompoundStatement(CompoundStatement st) throws CompositeException {
		if (st.hasLabel()) {
			scopeStringStack.add(st.getLabel());
			enterLabeledStatement(st);
		} else {
			scopeStringStack.add(null);
		}
		compoundStatementStack.add(st);
		compoundStatementVariableMap.put(st, new HashMap());
		compoundStatementCursorMap.put(st, new HashMap());
		compoundStatementExceptionMap.put(st, new HashMap());
		compoundStatementUDTMap.put(st, new HashMap());
		descopedVariables.add(new HashSet());
		descopedCursors.add(new HashSet());
		descopedExceptions.add(new HashSet());
		descopedUDT.add(new HashSet());
		VariableSelectable v = new VariableSelectable(null, "CURRENT_EXCEPTION", ScriptDataTypeFactory.DATA_TYPE_EXCEPTION);
		int index = GLOBAL_VARIABLE_START + globalVariables.size();
		globalVariables.add(v);
		v.setRootIndex(index);
		st.setCurrentExceptionIndex(index);
		if (st.isTransaction()) {
			v = new VariableSelectable(null, "TRANSACTION_INDEX", ScriptDataTypeFactory.DATA_TYPE_TRANSACTION);
			index = GLOBAL_VARIABLE_START + globalVariables.size();
			globalVariables.add(v);
			v.setRootIndex(index);
			st.setTransactionIndex(index);
		}
	}

	/**
	 * Undoes enterCompoundStatement for each of the four kinds: bindings declared in the block are
	 * removed under bare and labeled names, then the bindings they hid are put back. Must be
	 * called for the innermost open statement, which has to be a CompoundStatement.
	 */
	public void exitCurrentCompoundStatement() {
		CompoundStatement cs = (CompoundStatement) compoundStatementStack.removeLast();
		scopeStringStack.removeLast();
		if (cs.hasLabel())
			exitCurrentLabeledStatement();
		Map map = (Map) compoundStatementVariableMap.remove(cs);
		Set descopedVariables = (Set) this.descopedVariables.removeLast();
		Iterator iterator = map.values().iterator();
		while(iterator.hasNext()) {
			VariableSelectable v = (VariableSelectable) iterator.next();
			currentScopedVariables.remove(v.getName());
			if (v.hasLabel()) {
				String labeledName = v.getLabel() + "." + v.getName();
				currentScopedVariables.remove(labeledName);
			}
		}
		iterator = descopedVariables.iterator();
		while(iterator.hasNext()) {
			VariableSelectable v = (VariableSelectable) iterator.next();
			currentScopedVariables.put(v.getName(), v);
				if (v.hasLabel()) {
					String labeledName = v.getLabel() + "." + v.getName();
					currentScopedVariables.put(labeledName, v);
				}
		}
		map = (Map) compoundStatementCursorMap.remove(cs);
		Set descopedCursors = (Set) this.descopedCursors.removeLast();
		iterator = map.values().iterator();
		while(iterator.hasNext()) {
			VariableSelectable v = (VariableSelectable) iterator.next();
			currentScopedCursors.remove(v.getName());
			if (v.hasLabel()) {
				String labeledName = v.getLabel() + "." + v.getName();
				currentScopedCursors.remove(labeledName);
			}
		}
		iterator = descopedCursors.iterator();
		while(iterator.hasNext()) {
			VariableSelectable v = (VariableSelectable) iterator.next();
			currentScopedCursors.put(v.getName(), v);
			if (v.hasLabel()) {
				String labeledName = v.getLabel() + "." + v.getName();
				currentScopedCursors.put(labeledName, v);
			}
		}
		map = (Map) compoundStatementExceptionMap.remove(cs);
		Set descopedExceptions = (Set) this.descopedExceptions.removeLast();
		iterator = map.values().iterator();
		while(iterator.hasNext()) {
			VariableSelectable v = (VariableSelectable) iterator.next();
			currentScopedExceptions.remove(v.getName());
			if (v.hasLabel()) {
				String labeledName = v.getLabel() + "." + v.getName();
				currentScopedExceptions.remove(labeledName);
			}
		}
		iterator = descopedExceptions.iterator();
		while(iterator.hasNext()) {
			VariableException v = (VariableException) iterator.next();
			currentScopedExceptions.put(v.getName(), v);
			if (v.hasLabel()) {
				String labeledName = v.getLabel() + "." + v.getName();
				currentScopedExceptions.put(labeledName, v);
			}
		}
		map = (Map) compoundStatementUDTMap.remove(cs);
		Set descopedUDT = (Set) this.descopedUDT.removeLast();
		iterator = map.values().iterator();
		while(iterator.hasNext()) {
			VariableSelectable v = (VariableSelectable) iterator.next();
			currentScopedUDT.remove(v.getName());
			if (v.hasLabel()) {
				String labeledName = v.getLabel() + "." + v.getName();
				currentScopedUDT.remove(labeledName);
			}
		}
		iterator = descopedUDT.iterator();
		while(iterator.hasNext()) {
			VariableSelectable v = (VariableSelectable) iterator.next();
			currentScopedUDT.put(v.getName(), v);
			if (v.hasLabel()) {
				String labeledName = v.getLabel() + "." + v.getName();
				currentScopedUDT.put(labeledName, v);
			}
		}
	}

	/**
	 * Per-block cursor maps, visible cursors and hidden-cursor sets, kept in the same way as the
	 * variable tables and unwound by exitCurrentCompoundStatement.
	 */
	Map compoundStatementCursorMap = new HashMap();

	Map currentScopedCursors = new HashMap();

	LinkedList descopedCursors = new LinkedList();

	/**
	 * Exceptions scoped like variables; getScopedException reads currentScopedExceptions.
	 */
	Map compoundStatementExceptionMap = new HashMap();
	LinkedList descopedExceptions = new LinkedList();
	Map currentScopedExceptions = new HashMap();

	/**
	 * Types scoped like variables; getScopedUDT and filterDataType read currentScopedUDT.
	 */
	Map compoundStatementUDTMap = new HashMap();
	LinkedList descopedUDT = new LinkedList();
	Map currentScopedUDT = new HashMap();

	/**
	 * Outside any block the cursor is just a variable and its static flag is not set. Inside a
	 * block, a reserved name raises 1910024 and a name already declared in the innermost block
	 * 1910011; addVariable then allocates the slot.
	 */
	public int addCursor(String name, RecordDataType dt, int linenumber, boolean isStatic, int columnnumber) throws CompositeException {

		if (name != null) {
			if (!isValidIdentifier(name))
				throw new ScriptException(1910024, name, new Integer(linenumber), proc.getName(), "");
		}
	    if (compoundStatementStack.size() == 0)
		    return addVariable(name, dt, linenumber, columnnumber);

		Object statement = compoundStatementStack.getLast();

		getCurrentScopeLabel();
		if (name != null) {
			Map map = (Map) compoundStatementVariableMap.get(statement);
			if (map.containsKey(name))
				throw new ScriptException(1910011, name, new Integer(linenumber), proc.getName(), ""); 
		}
		int index = addVariable(name, dt, linenumber, columnnumber);
		// Subtracting GLOBAL_VARIABLE_START maps the returned slot back to its position in
		// globalVariables, so the new entry can be marked static or not.
		int variableIndex = index - GLOBAL_VARIABLE_START;
		VariableSelectable v = (VariableSelectable) globalVariables.get(variableIndex);
		v.setStaticCursor(isStatic);
		return index;
	}

	/**
	 * A cursor is a visible variable whose type has base 4098 and subtype 4225; any other match
	 * yields null.
	 */
	public VariableSelectable getScopedCursor(String label, String name, ParsedObject p) throws CompositeException {
		VariableSelectable v = getScopedVariable(label, name, p);
		if (v != null) {
			if (v.getDataType().getBaseType() == 4098) {
				if (v.getDataType().getSubType() == 4225)
					return v;
			}
		}
		return null;
	}

	/**
	 * Unlabeled names use the current bindings; a label that is not an open scope label yields
	 * null, with no lookup in other modules.
	 */
	public VariableException getScopedException(String label, String name) {
		if ((label == null) || (label.equals(""))) 
		    return (VariableException) currentScopedExceptions.get(name);
		if (!scopeStringStack.contains(label))
			return null;
		return (VariableException) currentScopedExceptions.get(label + "." + name);
	}

	public VariableException getLocalPublicException(String name) {
		return (VariableException) publicExceptions.get(name);
	}

	/**
	 * Unlabeled names use the current type bindings. A label that is an open scope label selects
	 * "label.name"; any other label is taken as a module name and resolved from the repository,
	 * but only when some registered path contributed children.
	 */
	public DataType getScopedUDT(String label, String name, DataType data) {
		if ((label == null) || (label.equals(""))) {
			VariableSelectable s = (VariableSelectable) currentScopedUDT.get(name);
			return (s == null) ? null : s.getDataType();
		}
		if (!scopeStringStack.contains(label)) {
			if (hasPaths()) // if this wasn't a fully pathed file, don't bother
			    return resolveUnresolvedDataType(label, name, data);
			return null;
		}
		VariableSelectable v = (VariableSelectable) currentScopedUDT.get(label + "." + name);
		return (v == null) ? null : v.getDataType();
	}

	/**
	 * Slot rules are those of addVariable; the constant flag is set afterwards on the allocated
	 * entry.
	 */
	public int addConstant(String name, DataType dt, int line, int col) throws CompositeException {
		int index = addVariable(name, dt, line, col);
		VariableSelectable v = (VariableSelectable) globalVariables.get(index - GLOBAL_VARIABLE_START);
		v.setConstant(true);
		return index;
	}

	public boolean hasPublicConstants() {
		return !publicConstants.isEmpty();
	}

	public Map getPublicConstants() {
		return publicConstants;
	}
	
    /**
     * Returns ValueFactory.copyValue of the stored value, or null for an unknown name.
     */
    public Value getPublicConstantValue(String name) {
        Value v = (Value) publicConstants.get(name);
        if (v == null)
            return null;
        return ValueFactory.copyValue(v);
    }

	/**
	 * Declares a constant, marks it public and stores its value under the variable's name; an
	 * unnamed, writable value type takes the constant's name. When this procedure's own name has a
	 * non-null entry in resolvedConstantsMap, the value is added to that map, replacing a path or
	 * marker entry with a new map.
	 */
	public int addPublicConstant(String name, DataType dt, int linenumber, int columnnumber, Value value) throws CompositeException {
		int index = addConstant(name, dt, linenumber, columnnumber);
		VariableSelectable v = (VariableSelectable) globalVariables.get(index - GLOBAL_VARIABLE_START);
		v.setPublic(true);

		if (value.getDataType().getName() == null)
		    if (!value.getDataType().isReadOnly())
				value.getDataType().setName(name);
		publicConstants.put(v.getName(), value);
		if (hasPath()) {
			if (resolvedConstantsMap.containsKey(path[path.length - 1].toLowerCase())){
				Object existing = resolvedConstantsMap.get(path[path.length - 1].toLowerCase());
    			if (existing != null) {
    				Map map = null;
    		        if (!(existing instanceof Map)) {
    		        	map = new HashMap();
    		        } else {
    		        	map = (Map) existing;
    		        }
   	                map.put(name, value);
        		    resolvedConstantsMap.put(path[path.length - 1].toLowerCase(), map);
        		}
    		}
    	}
		return index;
	}

	/**
	 * Allocates the next slot and returns it, e.g. with three entries in globalVariables the
	 * variable gets GLOBAL_VARIABLE_START + 3. A null name gives an anonymous slot with no name
	 * checks and no binding. For named variables, reserved names raise 1910023, parameter names
	 * 1910009, and a repeat in the innermost block 1910010; the type must resolve through
	 * filterDataType.
	 */
	public int addVariable(String name, DataType dt, int linenumber, int columnnumber) throws CompositeException {
		if (name != null) {
			if (!isValidIdentifier(name))
				throw new ScriptException(1910023, name, new Integer(linenumber),  new Integer(columnnumber), proc.getName(), "");

			if (parameterVariables.containsKey(name))
				throw new ScriptException(1910009, name, new Integer(linenumber), new Integer(columnnumber), proc.getName(), "");
		}
		DataType filtered = filterDataType(dt, false);
		if (filtered == null)
			throw throwUnknownUDT(dt, proc);
		dt = filtered;

		String scope = getCurrentScopeLabel();


		VariableSelectable v = new VariableSelectable(scope, name, dt);
		int index = GLOBAL_VARIABLE_START + globalVariables.size();
		v.setRootIndex(index);
		globalVariables.add(v);
		if (name != null) {
			if (compoundStatementStack.size() > 0) {
				Object cs = compoundStatementStack.getLast();
				Map map = (Map) compoundStatementVariableMap.get(cs);
				if (map.containsKey(v.getName()))
					throw new ScriptException(1910010, v.getName(), new Integer(linenumber), proc.getName(), "");
				map.put(v.getName(), v);
			}
			Object o = currentScopedVariables.get(v.getName());
			if (o != null)
				((Set) descopedVariables.getLast()).add(o);
			currentScopedVariables.put(v.getName(), v);

			// Inside a labeled block the variable is also reachable as "label.name", with the same
			// shadowing bookkeeping.
			if ((scope != null) && (!scope.equals(""))) {
				String labeledName = scope + "." + v.getName();
				o = currentScopedVariables.get(labeledName);
				if (o != null)
					((Set) descopedVariables.getLast()).add(o);
				currentScopedVariables.put(labeledName, v);
			}
		}
		return index;
	}
	
	/**
	 * Hidden cursors get an anonymous slot in the current scope and are listed under the innermost
	 * compound statement for getHiddenCursorIndexes.
	 */
	public int addHiddenCursor() {
		DataType dt = ScriptDataTypeFactory.createCursorDataType(null, null);
		return addHiddenCursor(dt);
	}
	
	public int addHiddenCursor(DataType dt) {
		String scope = getCurrentScopeLabel();
		VariableSelectable v = new VariableSelectable(scope, null, dt);
		int index = GLOBAL_VARIABLE_START + globalVariables.size();
		v.setRootIndex(index);
		globalVariables.add(v);
		addHiddenCursorIndex(index);
		return index;
	}
	
	/**
	 * An anonymous slot holding a procedure request type; it is not bound by name.
	 */
	public int addHiddenProcedureRequestVariable() {
		String scope = getCurrentScopeLabel();
		DataType dt = ScriptDataTypeFactory.createProcRequestDataType(null);
		VariableSelectable v = new VariableSelectable(scope, null, dt);
		int index = GLOBAL_VARIABLE_START + globalVariables.size();
		v.setRootIndex(index);
		globalVariables.add(v);
		return index;
	}

	public void restrictConstants(boolean b) {
		restrictConstants = b;
	}

	public boolean getRestrictConstants() {
		return restrictConstants;
	}

	/**
	 * Plain lookup in the visible bindings, by bare or "label.name" key; with restrictConstants
	 * on, non-public variables yield null.
	 */
	private VariableSelectable getScopedVariable(String name) {
		Object o = currentScopedVariables.get(name);
		if (o == null) return null;
		VariableSelectable v = (VariableSelectable) o;
		if (getRestrictConstants())
			if (!v.isPublic()) return null;
		return v;
	}

	/**
	 * Resolves module.row.field: the constant row must have base type 4098, the field is matched
	 * by exact name to its element position k, and the value at k is taken from the TreeValue. An
	 * unknown constant, a non-record type or an unknown field yields null.
	 */
	private Value getExternalPublicConstant(String unqualified, String row, String field, ParsedObject p) throws CompositeException {
		Value value = getExternalPublicConstant(unqualified, row, p);
		if (value == null) return null;
		DataType datatype = value.getDataType();
		if (datatype.getBaseType() != 4098)
			return null;
		RecordDataType rdt = (RecordDataType) datatype;
		RecordElement[] elements = rdt.getElements();
		int k = -1;
		for(int j = 0; j < elements.length; j++) {
			if (elements[j].getName().equals(field)) {
				k = j;
				break;
			}
		}
		if (k == -1) return null;
		TreeValue tree = (TreeValue) value;
		return tree.getValue(k);
	}


	/**
	 * Looks up constant name exported by module label, loading the module on first use; an
	 * ambiguous module name raises 1910082 at p's position. While collecting, the module path
	 * comes from the procedure table, or from the definition-set table when the procedure table
	 * gives null, and is recorded both as a dependency and as the reference at p's column/line.
	 */
	private Value getExternalPublicConstant(String label, String name, ParsedObject p) throws CompositeException {
		Map map = null;
		Object o = resolvedConstantsMap.get(label.toLowerCase());
		if (o == null) {
			if (resolvedConstantsMap.containsKey(label.toLowerCase())) {
				throw new ScriptException(1910082, label, new Integer(p.getParsedLineNumber()), new Integer(p.getParsedColumnNumber()), proc.getName(), "");
			}
			else
				return null;
		}
		if (o.equals(NO_PUBLIC_MEMBERS))
			return null;
		if (o.getClass().isArray()){
			resolveUnresolvedSqlScript(label, p, null, name);
			o = resolvedConstantsMap.get(label.toLowerCase());
			if (o.equals(NO_PUBLIC_MEMBERS))
				return null;
		}

		map = (Map) o;

		if (map != null) {
			Value value = (Value) map.get(name);
			if (value == null) return null;
			if (isCollectDependencies()) {
				   String[] array = (String[]) resolvedProcedureMap.get(label.toLowerCase());
				   if (array == null)
					   array = (String[]) resolvedDefinitionSetMap.get(label.toLowerCase());
				   String[] pathCopy = new String[array.length];
					System.arraycopy(array, 0, pathCopy, 0, array.length);
				   int x = p.getParsedColumnNumber();
				   int y = p.getParsedLineNumber();
				   collectUnqualifiedReferences(x, y, pathCopy);
				   collectDefinitionSetOrProcedure(pathCopy);
			}

			return value;
		}
		return null;
	}

	/**
	 * partsIsString gives how many leading parts name the variable: 1 for name, 2 for label.name,
	 * 3 for label.name.field. Any other count, or no such variable, raises 1910099. The variable
	 * is switched to array form before the remaining parts are applied.
	 */
	public VariableSelectable getScopedCollectionVariable(CollectionColumn c) throws CompositeException {
		Object[] parts = c.getParts();
		VariableSelectable v = null;
		int i = c.partsIsString();
		switch(i) {
			case 1:
				v = getScopedVariable(null, (String) parts[0], c);
				break;
			case 2:
				v = getScopedVariable((String) parts[0], (String) parts[1], c);
				break;
			case 3:
				v = getScopedVariable((String) parts[0], (String) parts[1], (String) parts[2], c);
				break;
		}
		if (v == null)
			throw new ScriptException(1910099, c.toString(), new Integer(c.getParsedLineNumber()), new Integer(c.getParsedColumnNumber()), proc.getName(), "");

		v.setArray();
		return getScopedCollectionVariable(v, c);
	}

	/**
	 * Walks the parts after the variable name, starting from the first entry of the variable's
	 * index list, taken as its type. A Selectable part indexes a collection (base 4100 required,
	 * else 1910100) and moves to the item type; a string part selects a record field (base 4098
	 * required, else 1910101) by case-insensitive name and adds its position, e.g. for a[i].x, i
	 * and then x's position are appended. An unknown field raises 1910102.
	 */
	public VariableSelectable getScopedCollectionVariable(VariableSelectable v, CollectionColumn c) throws CompositeException {
		int i = c.partsIsString();
		Object[] parts = c.getParts();
		List indexes = new ArrayList(v.getIndexes());
		DataType dt = (DataType) indexes.remove(0);
		String name = v.getName();
		for( int j = i; j < parts.length; j++) {
			if (parts[j] instanceof Selectable) {
				Selectable selectable = (Selectable) parts[j];
			    if (dt.getBaseType() != 4100)
				  throw new ScriptException(1910100, name, new Integer(selectable.getParsedLineNumber()), new Integer(selectable.getParsedColumnNumber()), proc.getName(), "");
				indexes.add(selectable);
				dt = ((ArrayDataType) dt).getItemType();
			} else {
			    if (dt.getBaseType() != 4098)
				  throw new ScriptException(1910101, parts[j], c.toString(j), new Integer(c.getParsedLineNumber()), new Integer(c.getParsedColumnNumber()), proc.getName(), "");
			  	name = (String) parts[j];
			  	RecordDataType rdt = (RecordDataType) dt; 
			  	RecordElement[] elements = rdt.getElements();
			  	VariableSelectable var = null;
			  	boolean found = false;
			  	for ( int p = 0; p < elements.length; p++) {
			  		if (elements[p].getName().equalsIgnoreCase(name)) {
			  		  // Two elements matching case-insensitively make the field ambiguous.
			  		  if (found)
					  	throw new IllegalArgumentException();
					  found = true;
					  indexes.add(new Integer(p));
					  dt = elements[p].getDataType();
			  		}
			  	}
			    if (!found)
				  throw new ScriptException(1910102, parts[j], c.toString(j), new Integer(c.getParsedLineNumber()), new Integer(c.getParsedColumnNumber()), proc.getName(), "");
			}
		}
		VariableSelectable s = new CollectionVariableSelectable(name, dt);
		s.setConstant(v.isConstant());
		s.setArray();
		Iterator it = indexes.iterator();
		while(it.hasNext()) {
			Object o = it.next();
			s.addIndex(o);
		}
		return s;
	}

	private static void checkCollectionVariable(VariableSelectable v) throws CompositeException {
		if (v.getDataType().getBaseType() != 4100)
			return;
	}

	/**
	 * First checks that the name is not one being declared right now. Unlabeled names return a
	 * clone of the visible variable. With a label it tries in order: label as a record variable
	 * and name as its field (base 4098 with subtype 0, 4225 or 4226, case-insensitive, a duplicate
	 * match raising 1910033); label as an open scope label; label as a module exporting a public
	 * constant, returned as a constant variable carrying the value.
	 */
	public VariableSelectable getScopedVariable(String label, String name, ParsedObject p) throws CompositeException {
		checkVariableDeclared(label, name, p);
		if ((label == null) || (label.equals(""))) {
			VariableSelectable v = getScopedVariable(name);
			return (v == null) ? null : (VariableSelectable) v.cloneSelectable();
		} 
		VariableSelectable v = getScopedVariable(label);
		if (v != null) {
			int baseType = v.getDataType().getBaseType();
			int subType = v.getDataType().getSubType();
			if ((baseType == 4098) && ((subType == 0) ||
				(subType == 4225)  || (subType == 4226))) {
				RecordDataType rdt = (RecordDataType) v.getDataType();
				RecordElement[] elements = rdt.getElements();
				VariableSelectable var = null;
				boolean found = false;
				for( int j = 0; j < elements.length; j++) {
					if (elements[j].getName().equalsIgnoreCase(name)) {
						if (found) {
							int code = 1910033;
								throw new ScriptException(code, name, "");
						}
						found = true;
					// The field reference keeps the record's root index and adds element j as its
					// index; constant and public flags are copied from the record.
					int mainIndex = v.getRootIndex();
					var = new VariableSelectable(label, name, elements[j].getDataType());
					var.setRootIndex(mainIndex);
					var.addIndex(j);
				    var.setRowField(true);
					var.setConstant(v.isConstant());
					var.setPublic(v.isPublic());
					}
				}
				if (found)
					return var;
			}
		}
		if (scopeStringStack.contains(label)) {
			v = getScopedVariable(label + "." + name);
			if (v != null)
				return (VariableSelectable) v.cloneSelectable();
		}
		Value value = getExternalPublicConstant(label, name, p);
		if (value == null) return null;
		VariableSelectable var = new VariableSelectable(name, value.getDataType());
		var.setConstant(true);
		var.setValue(value);
		return var;
	}

	/**
	 * The label must be an open scope label and "label.name" a record of base 4098 with subtype 0
	 * or 4225 holding an exactly named field; otherwise the triple is tried as
	 * module.constant.field.
	 */
	public VariableSelectable getScopedVariable(String label, String name, String field, ParsedObject p) throws CompositeException {
		if (scopeStringStack.contains(label)) {
			checkVariableDeclared(label, name, field, p);
			VariableSelectable v = getScopedVariable(label + "." + name);
			if (v != null) {
				int baseType = v.getDataType().getBaseType();
				int subType = v.getDataType().getSubType();
				if ((baseType == 4098) && ((subType == 0) || (subType == 4225))) {
					RecordDataType rdt = (RecordDataType) v.getDataType();
					RecordElement[] elements = rdt.getElements();
					for( int j = 0; j < elements.length; j++) {
						if (elements[j].getName().equals(field)) {
							int mainIndex = v.getRootIndex();
							VariableSelectable var = new VariableSelectable(name, field, elements[j].getDataType());
							var.setRootIndex(mainIndex);
							var.addIndex(j);
							var.setRowField(true);
							var.setConstant(v.isConstant());
							var.setPublic(v.isPublic());
							return var;
						}
					}
				}
			}
		}
		Value value = getExternalPublicConstant(label, name, field, p);
		if (value == null)
			return null;
		VariableSelectable var = new VariableSelectable(name, value.getDataType());
		var.setConstant(true);
		var.setValue(value);
		return var;
	}

	/**
	 * Builds the runtime layout: two fixed elements first, then one element per slot in allocation
	 * order, named after the variable.
	 */
	public RecordDataType getGlobalVariables() {
		RecordDataType rdt = DataTypeFactory.createTreeDataType(null);
		rdt.addElement("unhandled_excepitons", ScriptDataTypeFactory.DATA_TYPE_EXCEPTION, (byte) 1);
		rdt.addElement("rows_affected", JdbcDataTypes.INTEGER, (byte) 1);
		Iterator iterator = globalVariables.iterator();
		while(iterator.hasNext()) {
			VariableSelectable v = (VariableSelectable) iterator.next();
			rdt.addElement(v.getName(), v.getDataType(), (byte) 1);
		}
		return rdt;
	}

	/**
	 * Top of scopeStringStack, which is null for an unlabeled compound statement and when no scope
	 * is open.
	 */
	public String getCurrentScopeLabel() {
		if (scopeStringStack.size() > 0) {
			return (String) scopeStringStack.get(scopeStringStack.size() - 1);
		}
		return null;
	}

	/**
	 * Innermost open CompoundStatement, skipping For statements; null when none is open.
	 */
	public CompoundStatement getScopedCompoundStatement() {
		ListIterator it = compoundStatementStack.listIterator(compoundStatementStack.size());
		while(it.hasPrevious()) {
			Object o = it.previous();
			if (o instanceof CompoundStatement)
				return (CompoundStatement) o;
		}
		return null;
	}

	/**
	 * Compound statements whose exception handler is being processed, innermost last.
	 */
	private LinkedList compoundStatementExceptionStack = new LinkedList();

	/**
	 * Makes CURRENT_EXCEPTION visible: the slot allocated on entry is added to the block's
	 * variable map so it is removed when the block exits, and any visible CURRENT_EXCEPTION is
	 * saved in the innermost descoped set to be restored then.
	 */
	public void enterCompoundStatementExceptionBlock(CompoundStatement compound) {
		compoundStatementExceptionStack.add(compound);
		VariableSelectable v = (VariableSelectable) globalVariables.get(compound.getCurrentExceptionIndex() - GLOBAL_VARIABLE_START);
		Map map = (Map) compoundStatementVariableMap.get(compound);
		map.put("CURRENT_EXCEPTION", v);
		Object existing = currentScopedVariables.get("CURRENT_EXCEPTION");
		if (existing != null) {
			((Set) descopedVariables.getLast()).add(existing);
		}
		currentScopedVariables.put(v.getName(), v);
	}

	public void exitCompoundStatementExceptionBlock() {
		compoundStatementExceptionStack.removeLast();
	}

	public CompoundStatement getLastCompoundStatementExceptionBlock() {
		if (compoundStatementExceptionStack.size() == 0)
			return null;
		return (CompoundStatement) compoundStatementExceptionStack.getLast();
	}

	public RepositoryConnection getRepoConn() {
		return repoConn;
	}

	public boolean isCollectDependencies() { return collectDependencies; }

	public void setCollectDependencies(boolean b) {
		this.collectDependencies = b;
	}

	/**
	 * Visits a StoredProcedure built from the procedure's path through the resolver and stores it
	 * under the metadata id it holds afterwards; checked errors are rethrown as
	 * CompositeRuntimeException.
	 */
	public void collectTableRef(Procedure p) throws CompositeRuntimeException {
		Path path = p.getPath();
		List list = path.getParts();
		String[] array = new String[list.size()];
		list.toArray(array);
		StoredProcedure sp = new StoredProcedure(array);
		try {
			resolver.visitProcedure(sp);
			tablerefs.put(new Integer(sp.getMetadataId()), sp);
		} catch (CompositeException c) {
			throw new CompositeRuntimeException(c);
		}
    }

	/**
	 * Keyed by link id when the reference came through a link, else by metadata id.
	 */
	public void collectTableRef(StoredProcedure ref) {
		tablerefs.put(new Integer(ref.hasLinkId() ? ref.getLinkId() : ref.getMetadataId()), ref);
	}

	public void collectTableRef(Table ref) {
		// References flagged as cursors or with-expressions are not recorded.
		if (ref.isCursor()) return;
		if (ref.isWithExpression()) return;
		tablerefs.put(new Integer(ref.hasLinkId() ? ref.getLinkId() : ref.getMetadataId()), ref);
	}

	public void collectMetadata(Metadata ref) {
		tablerefs.put(new Integer(ref.getId()), ref);
	}

	public Collection getTableRefs() {
		return tablerefs.values();
	}

	public List getPathIds() {
		return pathIds;
	}

	/**
	 * Visits a procedure by path through the resolver; checked errors are rethrown as
	 * CompositeRuntimeException.
	 */
	public void collectProcedure(String[] array) {
		StoredProcedure p = new StoredProcedure(array);
        try {
			getResolver().visitProcedure(p);
		} catch (CompositeException ce) {
			throw new CompositeRuntimeException(ce);
		}
	}

	public void collectMetadata(int id) {
		collectMetadata(repoConn.getResource(id));
	}

	/**
	 * Records the object at the path as a dependency, trying resource types 9, 10 and 3 in that
	 * order; if none exists, IllegalArgumentException is thrown.
	 */
	public void collectDefinitionSetOrProcedure(String[] array) {
	  Path path = new Path(Path.ROOT, array);

	  Resource resource = repoConn.getResource(path, (short) 9, false);
		if (resource != null) {
			collectMetadata(resource);
			return;
		}

	  resource = repoConn.getResource(path, (short) 10, false);
			if (resource != null){
				collectMetadata(resource);
				return;
			}

			resource = repoConn.getResource(path, (short) 3, false);
			if (resource == null)
				throw new IllegalArgumentException();
		
		collectMetadata(resource);
	}

	private void collectUnqualifiedReferences(int x, int y, String[] reference) {
		String key = x + "/" + y;
		qualifiedReferences.put(key, reference);
	}

	public Map getUnqualifiedReferences() { return qualifiedReferences; }

	public void collectTable(String[] table) {
		Table t = new Table(table);
		try {
			getResolver().visitTable(t);
		} catch (CompositeException ce) {
			throw new CompositeRuntimeException(ce);
		}
	}

	private SqlScriptProcedure proc;

	public SqlScriptProcedure getProc() {
		return proc;
	}

	void setProc(SqlScriptProcedure proc) {
		this.proc = proc;
	}

	/**
	 * Builds, but does not throw, the 1910038 error for a type name that could not be found;
	 * callers write throw throwUnknownUDT(...).
	 */
	public static ScriptException throwUnknownUDT(DataType dt, SqlScriptProcedure proc) throws ScriptException 	{
		AbstractDataType adt = (AbstractDataType) dt;
		return new ScriptException(1910038, adt.getName(),
				  new Integer(adt.getParsedLineNumber()), new Integer(adt.getParsedColumnNumber()), proc.getName(), "");
	}

	
	public String[] getPath() { return path; }

	public boolean hasPath() { return path != null; }

	void emptyVariableDeclared() {
		variablesDeclared.clear();
		variableDeclaredDataType = null;
	}

	void setVariablesDeclared(String[] variableNames, DataType dt) {
		for( int j = 0; j < variableNames.length; j++)
			variablesDeclared.add(variableNames[j]);
		variableDeclaredDataType = dt;
	}

	/**
	 * Active only during a declaration, and only when label is the innermost scope label and the
	 * declared type has base 4098; then naming a variable being declared as label.name.field
	 * raises 1910086.
	 */
	private void checkVariableDeclared(String label, String name, String field, ParsedObject po) {
		if (variableDeclaredDataType == null) return;
		if (scopeStringStack.isEmpty() || (!label.equals(scopeStringStack.getLast())))
			return;
		boolean error = false;
		if (variableDeclaredDataType.getBaseType() == 4098)
		{
			error = variablesDeclared.contains(name);
			if (error) {
				int line = po.getParsedLineNumber();
				int col = po.getParsedColumnNumber();
				throw new ScriptException(1910086, name, new Integer(line), new Integer(col), proc.getName(), "");
			}
		}
	}

	/**
	 * An unlabeled reference to a name being declared raises 1910086. With a label: if the
	 * declared type has base 4098, the label itself must not be one of the names; otherwise, when
	 * the label is the innermost scope label, the name must not be.
	 */
	private void checkVariableDeclared(String label, String name, ParsedObject po) {
		if (variableDeclaredDataType == null) return;
		String v = null;
		boolean error = false;
		if ((label == null) || (label.equals(""))) {
			if (!variablesDeclared.contains(name))
				return;
			v = name;
			error = true;
		} else {
			if (variableDeclaredDataType.getBaseType() == 4098) {
			 	error = variablesDeclared.contains(label);
			 	v = label;
			} else {
				if (scopeStringStack.isEmpty() || (!label.equals(scopeStringStack.getLast())))
					return;
				error = variablesDeclared.contains(name);
				v = name;
			}
		}
		if (error) {
			int line = po.getParsedLineNumber();
			int col = po.getParsedColumnNumber();
			throw new ScriptException(1910086, v, new Integer(line), new Integer(col), proc.getName(), "");
		}
	}

	public void setRepoConn(RepositoryConnection repoConn) {
		this.repoConn = repoConn;
	}
	
	/**
	 * Hidden cursor slots are grouped by innermost compound statement; before any is open they go
	 * under the null key, which setRootCompoundStatement later moves.
	 */
	public void addHiddenCursorIndex(int index) {
		ScriptStatement s = getScopedCompoundStatement();
		Set set = (Set) hiddenCursors.get(s);
		if (set == null) {
			set = new HashSet();
			hiddenCursors.put(s, set);
		}
		set.add(new Integer(index));
	}
	
	
	public Set getHiddenCursorIndexes(ScriptStatement s) {
		return (Set) hiddenCursors.get(s);
	}
	
	Map hiddenCursors = new HashMap();
	
	/**
	 * Moves hidden cursors registered under the null key to the given root statement, so
	 * getHiddenCursorIndexes(cs) finds them.
	 */
	public void setRootCompoundStatement(CompoundStatement cs) {
		Set set = (Set) hiddenCursors.get(null);
		if (set != null) {
			hiddenCursors.put(cs, set);
			hiddenCursors.remove(null);
		}
	}

	public void setResolver(Resolver resolver) {
		this.resolver = resolver;
	}
	
	/**
	 * Only names already in conflictMap, that is names claimed by two objects while collecting,
	 * contribute; all their ids are appended to conflictingDependencies, which is created if the
	 * caller passed none.
	 */
	private void addConflict(String name) {
		if (!isCollectDependencies())
			return;
		if (conflictMap == null)
			return;
		List list = (List) conflictMap.get(name);
		if (list != null) {
			if (conflictingDependencies == null)
				conflictingDependencies = new ArrayList();
			conflictingDependencies.addAll(list); 
		}
	}
	
	/**
	 * Looks up the object at the path with the given resource type and records its id under the
	 * name.
	 */
	public void addConflict(String name, String[] path, short type) {
		if (!isCollectDependencies())
			return;
		
		Path p = new Path(Path.ROOT, path);
		Metadata m = repoConn.getResource(p, type);
		addConflict(name, m);
	}
	
	/**
	 * Lower-case short name to repository ids of the objects that claimed it; null until the first
	 * conflict recorded while collecting.
	 */
	private Map conflictMap;
	
	/**
	 * Adds meta's id to the list kept for the name, creating map and list on first use; does
	 * nothing when not collecting.
	 */
	public void addConflict(String name, Metadata meta) {
		if (!isCollectDependencies())
			return;
		if (conflictMap == null)
			conflictMap = new HashMap();
		List list = (List) conflictMap.get(name);
		if (list == null) {
			list = new ArrayList();
			conflictMap.put(name, list);
		}
		list.add(new Integer(meta.getId()));
	}
}
