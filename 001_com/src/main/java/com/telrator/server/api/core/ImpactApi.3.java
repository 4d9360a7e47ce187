package com.telrator.server.api.core;

import com.telrator.common.logging.Logger;
import com.telrator.common.repository.Path;
import com.telrator.common.script.ScriptException;
import com.telrator.common.security.AuthorizationConstants;
import com.telrator.data.DataType;
import com.telrator.data.DataTypeComparator;
import com.telrator.data.DataTypeFactory;
import com.telrator.data.Value;
import com.telrator.server.repository.Dependency;
import com.telrator.server.repository.Parameter;
import com.telrator.server.repository.RepositoryConnection;
import com.telrator.server.repository.SQLScriptProcedure;
import com.telrator.server.repository.listener.ImpactApiListenerNew;
import com.telrator.server.script.ScriptEngine;
import com.telrator.server.script.ScriptProcedure;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Recompiles SQL script procedures and brings their stored dependencies, parameters, references,
 * public members and impact state in line with the compile result.
 */
public class ImpactApi implements AuthorizationConstants {

	static Logger logger = Logger.getLogger( ImpactApi.class.getName() );

	public static boolean IS_DISABLE = false;

	/**
	 * Returns whether the stored state changed; reaches null at the end when the cache
	 * configuration check does not report a change.
	 */
	public static Boolean testScriptImpact_NEW( SQLScriptProcedure sp ) {
		final RepositoryConnection con = sp.getConnection();
		// This flag decides whether the compile collects dependencies and whether compiled and
		// cache dependencies get added to the procedure.
		final boolean areSortFactorDepsDirty = ImpactApiListenerNew.Util.recomputeDependencies( sp );
		// Compile procedure to see info
		ScriptProcedure proc = null;
		final List conflictDependencies = new ArrayList();
		final Map<Short, Set<Path>> deps = new HashMap<Short, Set<Path>>();
		final List<Parameter> parameters = new ArrayList<Parameter>();
		// Attempt to compile
		try {
			// When the flag is false, null is passed for the conflict and function dependency
			// collectors, so both stay empty and the error path adds nothing.
			proc = ScriptEngine.getInstance().compile( sp, con, sp.getScript(), areSortFactorDepsDirty, sp.getName(),
					areSortFactorDepsDirty ? conflictDependencies : null, areSortFactorDepsDirty ? deps : null, parameters );
		}
		catch ( Exception ex ) {
			boolean paramsChanged = false;
			// Don't modify signature for parse errors
			final boolean isSqlSyntax = ( ex instanceof ScriptException ) && ( ( (ScriptException) ex ).getCode() == 1910041 );
			// On any other failure the compiler may still have filled in parameters, and those
			// replace the stored signature when count or a direction differs.
			if ( !isSqlSyntax ) {
				// Detect a changed parameter count or changed directions.
				paramsChanged = ( sp.getNumParameters() != parameters.size() );
				if ( !paramsChanged ) {
					int index = 0;
					for ( final Parameter compiledParameter : parameters ) {
						// Counts are equal at this point, so every index read here exists on the
						// procedure.
						final Parameter param = sp.getParameter( index++ );
						if ( param.getDirection() != compiledParameter.getDirection() ) {
							paramsChanged = true;
							break;
						}
					}
				}
				if ( paramsChanged ) {
					// The count is set before copying so that each index written below exists.
					sp.setNumParameters( parameters.size() );
					int index = 0;
					for ( final Parameter compiledParameter : parameters ) {
						final Parameter param = sp.getParameter( index++ );
						param.setName( compiledParameter.getName() );
						param.setDataType( compiledParameter.getDataType() );
						param.setDirection( compiledParameter.getDirection() );
					}
				}
			}
			// Process conflict dependencies
			for ( final Iterator it = conflictDependencies.iterator(); it.hasNext(); ) {
				Dependency parsedDep = null;
				final Object o = it.next();
				// Each conflict entry is either an Integer id or a String[] of path segments; the
				// segments are resolved from the root as a tree-typed dependency of kind 1.
				if ( o instanceof Integer ) {
					final Integer integer = (Integer) o;
					parsedDep = Dependency.create( con, integer.intValue() );
				}
				else {
					final String[] s = (String[]) o;
					final Path p = new Path( Path.ROOT, s );
					parsedDep = new Dependency( (short) 1, p, DataTypeFactory.DATA_TYPE_TREE );
				}
				sp.addDependency( parsedDep );
			}
			// Process dependencies created through referenced functions
			for ( final Iterator<Map.Entry<Short, Set<Path>>> i = deps.entrySet().iterator(); i.hasNext(); ) {
				final Map.Entry<Short, Set<Path>> e = i.next();
				for ( final Path p : e.getValue() ) {
					sp.addDependency( new Dependency( e.getKey().shortValue(), p ) );
				}
			}
			// Stored references and public members are cleared on failure, so nothing from an
			// earlier successful compile survives.
			sp.setReferences( null );
			sp.setPublicConstants( null );
			sp.setPublicExceptions( null );
			sp.setPublicUserTypes( null );
			String message = ex.getMessage();
			if ( message == null ) {
				message = "Internal error: " + ex.getClass().getName();
			}
			// A failed compile is reported at impact level 2 with the exception message, or the
			// class name when the message is null.
			final boolean result = impactError( sp, 2, message );
			return result || paramsChanged;
		}
		if ( areSortFactorDepsDirty ) {
			final int[] compilationDerivedDependencies = proc.getDependencies();
			for ( int i = 0; i < compilationDerivedDependencies.length; i++ ) {
				sp.addDependency( Dependency.create( con, compilationDerivedDependencies[ i ] ) );
			}
			if ( logger.isDebug() ) {
				logger.debug( "Dependencies for " + sp.getPath() + " set to " + sp.getDependencies() );
			}
		}
		// Get references
		Map map = proc.getUnqualifiedReferences();
		// An empty reference map is stored as null, so no references have one representation.
		if ( map != null && map.isEmpty() ) {
			map = null;
		}
		sp.setReferences( map );
		// Get public constants
		if ( proc.hasPublicConstants() ) {
			final Map m = proc.getPublicConstants();
			for ( final Iterator i = m.entrySet().iterator(); i.hasNext(); ) {
				final Map.Entry e = (Map.Entry) i.next();
				// Compiled constants arrive as Value; only each constant's DataType is stored.
				e.setValue( ( (Value) e.getValue() ).getDataType() );
			}
			sp.setPublicConstants( m );
		}
		else {
			sp.clearPublicConstants();
		}
		// Set public exceptions
		if ( proc.hasPublicExceptions() ) {
			sp.setPublicExceptions( proc.getPublicExceptions() );
		}
		else {
			sp.clearPublicExceptions();
		}
		// Set public user types
		if ( proc.hasPublicUDT() ) {
			sp.setPublicUserTypes( proc.getPublicUDT() );
		}
		else {
			sp.clearPublicUserTypes();
		}
		final int oldImpact = sp.getImpactLevel();

		boolean isExplicit = false;
		// A missing attribute counts as not explicitly designed.
		final Boolean b = (Boolean) sp.getAttribute( "explicitly.designed" );
		if ( b != null ) {
			isExplicit = b.booleanValue();
		}

		final Parameter[] compiledParams = proc.getParameterInfo();
		if ( !compareParameters( sp, compiledParams, isExplicit, true ) ) {
			// Only a change of impact level is reported here, since compareParameters may have set
			// it.
			if ( isExplicit ) { // Just mark error in case of an explicitly defined script procedure
				return ( oldImpact != sp.getImpactLevel() );
			}
			// The script procedure has a new signature; take over the compiled parameters.
			sp.setNumParameters( compiledParams.length );
			for ( int index = 0; index < compiledParams.length; index++ ) {
				final Parameter param = sp.getParameter( index );
				param.setName( compiledParams[ index ].getName() );
				param.setDataType( compiledParams[ index ].getDataType() );
				param.setDirection( compiledParams[ index ].getDirection() );
			}
			logger.debug( "Parameters changed for " + sp.getPath() );
		}

		if ( areSortFactorDepsDirty ) {
			// Cache dependencies are added on top of the existing list; nothing is removed.
			final List<Dependency> cachedDeps = getCacheDependencies( con, sp );
			if ( cachedDeps != null ) {
				sp.addDependencies( cachedDeps );
				if ( logger.isDebug() ) {
					logger.debug( "Dependencies for " + sp.getPath() + " updated with cache dependencies to " + sp.getDependencies() );
				}
			}
		}

		CacheApi.checkCachePrivs( con, sp );
		// Update impact for caching
		final String oldImpactMessage = sp.getImpactMessage();
		if ( checkCacheConfig( con, sp ) ) {
			// A change counts if either the impact level or the impact message differs from before
			// the cache checks.
			return ( ( sp.getImpactLevel() != oldImpact ) || !sp.getImpactMessage().equals( oldImpactMessage ) );
		}

		return null;
	}

	/**
	 * Returns true when anything a caller depends on changed: impact state, parameters, public
	 * constants, exceptions, user types or cache privileges.
	 */
	public static boolean testScriptImpact( final RepositoryConnection con, final SQLScriptProcedure sp ) {
		// With the switch on, nothing is compiled and no change is reported.
		if ( IS_DISABLE ) {
			return false;
		}
		final String script = sp.getScript();
		final int oldImpact = sp.getImpactLevel();
		boolean isExplicit = false;
		final Boolean b = (Boolean) sp.getAttribute( "explicitly.designed" );
		if ( b != null ) {
			isExplicit = b.booleanValue();
		}
		// Compile procedure to see info
		ScriptProcedure proc = null;
		final List conflictDependencies = new ArrayList();
		final Map<Short, Set<Path>> deps = new HashMap<Short, Set<Path>>();
		final List<Parameter> parameters = new ArrayList<Parameter>();
		// Attempt to compile
		try {
			proc = ScriptEngine.getInstance().compile( sp, con, script, true, sp.getName(), conflictDependencies, deps, parameters );
		}
		catch ( Exception ex ) {
			boolean paramsChanged = false;
			// Don't modify signature for parse errors
			final boolean isSqlSyntax = ( ex instanceof ScriptException ) && ( ( (ScriptException) ex ).getCode() == 1910041 );
			if ( !isSqlSyntax ) {
				// Detect a changed parameter count, changed names or changed directions.
				paramsChanged = ( sp.getNumParameters() != parameters.size() );
				if ( !paramsChanged ) {
					int index = 0;
					for ( final Parameter compiledParameter : parameters ) {
						final Parameter param = sp.getParameter( index++ );
						if ( !param.getName().equals( compiledParameter.getName() ) || ( param.getDirection() != compiledParameter.getDirection() ) ) {
							paramsChanged = true;
							break;
						}
					}
				}
				if ( paramsChanged ) {
					sp.setNumParameters( parameters.size() );
					int index = 0;
					for ( final Parameter compiledParameter : parameters ) {
						final Parameter param = sp.getParameter( index++ );
						param.setName( compiledParameter.getName() );
						param.setDataType( compiledParameter.getDataType() );
						param.setDirection( compiledParameter.getDirection() );
					}
				}
			}
			// Add conflict dependencies that are not stored yet
			final List storedDeps = sp.getDependencies();
			for ( final Iterator it = conflictDependencies.iterator(); it.hasNext(); ) {
				Dependency parsedDep = null;
				final Object o = it.next();
				if ( o instanceof Integer ) {
					final Integer integer = (Integer) o;
					parsedDep = Dependency.create( con, integer.intValue() );
				}
				else {
					final String[] s = (String[]) o;
					final Path p = new Path( Path.ROOT, s );
					parsedDep = new Dependency( (short) 1, p, DataTypeFactory.DATA_TYPE_TREE );
				}
				boolean found = false;
				for ( int i = 0; i < storedDeps.size(); i++ ) {
					final Dependency stored = (Dependency) storedDeps.get( i );
					if ( stored.equals( parsedDep ) ) {
						found = true;
						break;
					}
				}
				if ( !found ) {
					sp.addDependency( parsedDep );
				}
			}
			// Process dependencies created through referenced functions
			for ( final Iterator<Map.Entry<Short, Set<Path>>> i = deps.entrySet().iterator(); i.hasNext(); ) {
				final Map.Entry<Short, Set<Path>> e = i.next();
				for ( final Path p : e.getValue() ) {
					sp.addDependency( new Dependency( e.getKey().shortValue(), p, DataTypeFactory.DATA_TYPE_TREE ) );
				}
			}
			sp.setReferences( null );
			sp.setPublicConstants( null );
			sp.setPublicExceptions( null );
			sp.setPublicUserTypes( null );
			String msg = ex.getMessage();
			if ( msg == null ) {
				msg = "Internal error: " + ex.getClass().getName();
			}
			// The error is written and reported only when the level or message differs; a repeat
			// of the same error returns just whether the parameters changed.
			if ( ( oldImpact != 2 ) || !msg.equals( sp.getImpactMessage() ) ) {
				sp.setImpactLevel( 2 );
				sp.setImpactMessage( msg );
				if ( logger.isDebug() ) {
					logger.debug( "Compile error on script '" + sp.getPath() + "'" );
					logger.debug( msg );
				}
				return true;
			}
			return paramsChanged;
		}
		// Get references
		Map map = proc.getUnqualifiedReferences();
		if ( map != null && map.isEmpty() ) {
			map = null;
		}
		sp.setReferences( map );
		final boolean isDirty = sp.isDirty();
		// Set the new dependencies
		if ( isDirty ) {
			final int[] dependencies = proc.getDependencies();
			// A set collapses duplicate ids from the compile and the cache before comparing.
			final Set newDeps = new HashSet();
			for ( int i = 0; i < dependencies.length; i++ ) {
				newDeps.add( Dependency.create( con, dependencies[ i ] ) );
			}
			final List<Dependency> cachedDeps = getCacheDependencies( con, sp );
			if ( cachedDeps != null ) {
				newDeps.addAll( cachedDeps );
			}
			final List currentDeps = sp.getDependencies();
			boolean depChanged = false;
			// Compare the newly found dependencies with the previous list
			if ( newDeps.size() != currentDeps.size() ) {
				depChanged = true;
			}
			if ( !depChanged ) {
				for ( final Iterator ii = newDeps.iterator(); ii.hasNext(); ) {
					boolean found = false;
					final Dependency parsedDep = (Dependency) ii.next();
					for ( int j = 0; j < currentDeps.size(); j++ ) {
						final Dependency dep = (Dependency) currentDeps.get( j );
						if ( dep.equals( parsedDep ) ) {
							found = true;
							break;
						}
					}
					if ( !found ) {
						depChanged = true;
						break;
					}
				}
			}
			if ( depChanged ) {
				// The whole list is replaced rather than patched, so dependencies no longer
				// referenced are dropped.
				sp.removeDependencies();
				for ( final Iterator ii = newDeps.iterator(); ii.hasNext(); ) {
					final Dependency dep = (Dependency) ii.next();
					sp.addDependency( dep );
				}
				logger.debug( "Dependencies changed" );
			}
		}
		boolean paramsChanged = false;
		final Parameter[] compiledParams = proc.getParameterInfo();
		// The fourth argument is passed as true here and in the other method.
		if ( !compareParameters( sp, compiledParams, isExplicit, true ) ) {
			if ( isExplicit ) { // Just mark error in case of an explicitly defined script procedure
				if ( logger.isDebug() ) {
					logger.debug( "Design mismatch for " + sp.getPath().toString() );
				}
				return ( oldImpact != sp.getImpactLevel() );
			}
			// The script procedure has a new signature; take over the compiled parameters.
			paramsChanged = true;
			sp.setNumParameters( compiledParams.length );
			for ( int index = 0; index < compiledParams.length; index++ ) {
				final Parameter param = sp.getParameter( index );
				param.setName( compiledParams[ index ].getName() );
				param.setDataType( compiledParams[ index ].getDataType() );
				param.setDirection( compiledParams[ index ].getDirection() );
			}
			logger.debug( "Parameters changed" );
		}
		// Explicit procedures keep their designed names and directions, but data types are always
		// refreshed from the compile.
		if ( isExplicit ) {
			for ( int index = 0; index < compiledParams.length; index++ ) {
				final Parameter param = sp.getParameter( index );
				param.setDataType( compiledParams[ index ].getDataType() );
			}
		}
		if ( proc.hasPublicConstants() ) {
			// Once a change is already known the comparison is skipped; the new constants are
			// stored either way.
			if ( !paramsChanged ) {
				if ( !sp.hasPublicConstants() ) {
					paramsChanged = true;
				}
				else {
					final Map oldConstants = sp.getDecodedPublicConstants();
					final Map currentConstants = proc.getPublicConstants();
					// A constant is changed when it is missing from the compiled set or its type
					// is not exactly equal, for example INTEGER versus BIGINT.
					if ( oldConstants.size() == currentConstants.size() ) {
						for ( final Iterator i = oldConstants.entrySet().iterator(); i.hasNext(); ) {
							final Map.Entry e = (Map.Entry) i.next();
							final Object key = e.getKey();
							final DataType value1 = (DataType) e.getValue();
							final Value v = (Value) currentConstants.get( key );
							paramsChanged = ( v == null ) || !DataTypeComparator.exactlyEquals( value1, v.getDataType() );
							if ( paramsChanged ) {
								break;
							}
						}
					}
					else {
						paramsChanged = true;
					}
				}
			}
			// The comparison above reads compiled constants as Value; the stored form keeps only
			// each DataType.
			final Map m = proc.getPublicConstants();
			for ( final Iterator i = m.entrySet().iterator(); i.hasNext(); ) {
				final Map.Entry e = (Map.Entry) i.next();
				e.setValue( ( (Value) e.getValue() ).getDataType() );
			}
			sp.setPublicConstants( m );
		}
		else {
			if ( !paramsChanged && sp.hasPublicConstants() ) {
				paramsChanged = true;
			}
			sp.clearPublicConstants();
		}
		// Set public exceptions
		if ( proc.hasPublicExceptions() ) {
			if ( !paramsChanged ) {
				if ( !sp.hasPublicExceptions() ) {
					paramsChanged = true;
				}
				else {
					final String[] oldExceptions = sp.getPublicExceptions();
					final String[] currentExceptions = proc.getPublicExceptions();
					if ( oldExceptions.length != currentExceptions.length ) {
						paramsChanged = true;
					}
					else {
						// Sorting makes the comparison ignore declaration order, so {B, A} and {A,
						// B} are equal.
						Arrays.sort( oldExceptions );
						Arrays.sort( currentExceptions );
						paramsChanged = !Arrays.equals( oldExceptions, currentExceptions );
					}
				}
			}
			sp.setPublicExceptions( proc.getPublicExceptions() );
		}
		else {
			if ( !paramsChanged && sp.hasPublicExceptions() ) {
				paramsChanged = true;
			}
			sp.clearPublicExceptions();
		}
		// Set public user types
		if ( proc.hasPublicUDT() ) {
			if ( !paramsChanged ) {
				if ( !sp.hasPublicUserTypes() ) {
					paramsChanged = true;
				}
				else {
					final Map oldTypes = sp.getDecodedPublicUserTypes();
					final Map currentTypes = proc.getPublicUDT();
					if ( oldTypes.size() == currentTypes.size() ) {
						for ( final Iterator i = oldTypes.entrySet().iterator(); i.hasNext(); ) {
							final Map.Entry e = (Map.Entry) i.next();
							final Object key = e.getKey();
							final DataType value1 = (DataType) e.getValue();
							final DataType value2 = (DataType) currentTypes.get( key );
							paramsChanged = ( value2 == null ) || !DataTypeComparator.exactlyEquals( value1, value2 );
							if ( paramsChanged ) {
								break;
							}
						}
					}
					else {
						paramsChanged = true;
					}
				}
			}
			sp.setPublicUserTypes( proc.getPublicUDT() );
		}
		else {
			if ( !paramsChanged && sp.hasPublicUserTypes() ) {
				paramsChanged = true;
			}
			sp.clearPublicUserTypes();
		}
		// Check cache privileges
		final String oldImpactMessage = sp.getImpactMessage();

		// A change in cache privileges is reported like a signature change.
		final boolean changedCachePrivs = CacheApi.checkCachePrivs( con, sp );

		if ( changedCachePrivs ) {
			paramsChanged = true;
		}

		// Caching - Update impact for caching
		if ( checkCacheConfig( con, sp ) ) {
			// When the cache check reports a change, a previous message that differs from the new
			// one yields paramsChanged; otherwise true.
			if ( ( oldImpactMessage != null ) && !oldImpactMessage.equals( sp.getImpactMessage() ) ) {
				return paramsChanged;
			}
			return true;
		}

		// Clear a previous impact after a successful compile
		if ( oldImpact != 0 ) {
			sp.setImpactLevel( 0 );
			sp.setImpactMessage( null );
			paramsChanged = true;
		}
		return paramsChanged;
	}

}
