package com.telrator.server.customproc;

import com.telrator.cdms.datasource.AbstractLightIntrospector;
import com.telrator.cdms.datasource.DataSource;
import com.telrator.cdms.datasource.DataSourceException;
import com.telrator.cdms.datasource.util.report.ReportHandler;
import com.telrator.common.logging.Logger;
import com.telrator.common.logging.LoggingChangeListener;
import com.telrator.data.DataType;
import com.telrator.extension.CustomProcedure;
import com.telrator.extension.ParameterInfo;
import com.telrator.server.customproc.cvt.ParameterInfo2RecordDataType;
import com.telrator.server.repository.Container;
import com.telrator.server.repository.Metadata;
import com.telrator.server.repository.Parameter;
import com.telrator.server.repository.Procedure;

import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Implementation of a TIBCO Data Virtualization Server data source for CustomProcedures.
 * <p>
 * Introspect the JAR file which has been embedded with the data source to get the complete
 * list of classes which can be run
 * <p>
 * After a successful JAR file introspect, the following attributes will be available:
 * <ul>
 * <li><b>className</b>: class to execute for invoking this procedure</li>
 * </ul>
 *
 */
public class CustomProcIntrospector extends AbstractLightIntrospector {
    private static Logger logger = Logger.getLogger( CustomProcIntrospector.class.getName() );

    static {
        // A failure to register the debug listener is logged and swallowed so the class still
        // loads.
        try {
            new LoggingChangeListener( "/server/config/debug/enableDebugForDataSources", //$NON-NLS-1$
                                       "com.telrator.server.customproc" ); //$NON-NLS-1$
        } catch ( final Throwable t ) {
            logger.log( "Error initializing dynamic logging", t ); //$NON-NLS-1$
        }
    }

    private Set      introspected = new HashSet();
    private ClassLoader classLoader = null;

    /**
     * Create an introspector for the custom procedure data source.
     *
     * @param datasource    the data source to be introspected
     * @param state         the introspection state
     *
     * @throws DataSourceException
     */
    public CustomProcIntrospector( DataSource datasource, int state ) throws DataSourceException {
        super( datasource, state );
    }

    @Override
    @SuppressWarnings({ "unchecked", "unused", "rawtypes" })
    public Container reintrospectDataSource( ReportHandler report )
    throws DataSourceException, InterruptedException {
        this.report = report;
        // Walk the tree before invalidating the class loader, so the next use loads the jar
        // afresh; cancellation is checked only after the work is done.
        introspectAllDescendents( ds.getMetadata() );
        ( (CustomProcDataSource)ds ).invalidateClassLoader();
        assertNotCancel();

        return ds.getMetadata();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected Metadata[] introspectNode( Metadata metadata )
    throws DataSourceException {
        // If we haven't introspected this node yet, run the introspection on this node if it
        // is a "jar" container
        if( !introspected.contains( new Integer( metadata.getId() ) )
            && (metadata.getType() == 8) ) {
            // Only type 8 nodes, the "jar" containers, are introspected; other nodes just return
            // their children.
            introspectJar( (Container) metadata );
        }

        return metadata.getChildrenAsArray();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected boolean isNodeContainer( Metadata metadata ) {
        // Types 1 and 8 are descended into; every other node is a leaf.
        return metadata.getType() == 1 || metadata.getType() == 8;
    }

    /**
     * Add custom procedures in the jar file if the jar file changed or set attributes based
     * on the success of introspection.
     *
     * @param jarContainer the jar container
     *
     * @throws DataSourceException
     */
    protected void introspectJar( Container jarContainer )
    throws DataSourceException {
        // Children of the container
        ArrayList children = new ArrayList();

        // List of Objects that have been introspected
        Set introspectedids = ( state != 4098 )? new HashSet() : null;

        // All the previous children of the parent container
        Metadata[] sisters = jarContainer.getChildrenAsArray();

        // All of the classNames contained in the jar file
        ArrayList jarClassNames = ( (CustomProcDataSource)ds ).getJarClassNames();
        ClassLoader classLoader =( (CustomProcDataSource)ds ).getClassLoader();

        HashMap objNameToCustomPro = new HashMap();
        for( final Iterator it = jarClassNames.iterator(); it.hasNext(); ) {
            final String className = (String) it.next();

            if( logger.isDebug() ) {
                logger.debug( "Found class " + className ); //$NON-NLS-1$
            }

            Class cls = null;
            try {
               cls = classLoader.loadClass( className );
            } catch( final ClassNotFoundException ex ) {
                // A class listed in the jar that cannot be loaded fails the whole jar.
                throw new DataSourceException( 3990003, new Object[]{ className }, ex );
            }

            // check that the class implements the appropriate interface
            final int modifiers = cls.getModifiers();
            // Abstract, interface, non-public or non-CustomProcedure classes are skipped with only
            // a debug message, so helper classes in the jar do not fail introspection.
            if( Modifier.isAbstract( modifiers ) || Modifier.isInterface( modifiers )
                 || !Modifier.isPublic( modifiers ) || !CustomProcedure.class.isAssignableFrom( cls ) ) {
                if( logger.isDebug() ) {
                    logger.debug( "Skipping class " + className + " due to missing modifiers" ); //$NON-NLS-1$ //$NON-NLS-2$
                }
                continue;
            }

            // instantiate the class into a CustomProcedure
            ClassLoader lastContextClassLoader = Thread.currentThread().getContextClassLoader();
            // Load-time and constructor code in the procedure may look up classes through the
            // context loader, so it is pointed at the jar's loader while the instance is created;
            // the finally block restores the caller's loader even when construction fails.
            Thread.currentThread().setContextClassLoader( classLoader );
            CustomProcedure customPro = null;
            try {
                // Exceptions and Errors thrown by user construction code are wrapped so they
                // surface as data source errors.
                customPro = (CustomProcedure)cls.newInstance();
            } catch( final InstantiationException ex ) {
                throw new DataSourceException( 3990004, new Object[]{ className }, ex );
            } catch( final IllegalAccessException ex ) {
                throw new DataSourceException( -1, ex );
            } catch( final java.lang.RuntimeException ex ) {
                throw new DataSourceException( -1, ex );
            } catch( final java.lang.Error ex ) {
                throw new DataSourceException( -1, ex );
            } finally {
                Thread.currentThread().setContextClassLoader( lastContextClassLoader );
            }
            // Every stored procedure is wrapped here; the "className" attribute below casts back
            // to the decorator and unwraps it, so the recorded name is the user's class, not the
            // wrapper.
            customPro = new CustomProcCCLDecorator( customPro );

            // Procedures with an illegal name are rejected.
            //
            // A name containing '/', '"' or '%' is not accepted; '/' for instance would be
            // interpreted as part of the path.
            String customProName = null;
            try {
                // getName runs user code, so its failures are wrapped the same way.
                customProName = customPro.getName();
            } catch( final java.lang.RuntimeException ex ) {
                throw new DataSourceException( -1, ex );
            } catch( final java.lang.Error ex ) {
                throw new DataSourceException( -1, ex );
            }
            // check for problem-characters
            final char[] probChars = new char[] { '/', '"', '%' };
            // The first offending character found is the one reported.
            for( int k = 0; k < probChars.length; k++ ) {
                if( customProName.indexOf( probChars[ k ] ) != -1 ) {
                    throw new DataSourceException( 3990005,
                                                   new Object[]{ customProName, new Character( probChars[ k ] ),
                                                                 "'/' '\"' '%'" } ); //$NON-NLS-1$
                }
            }
            // Duplicate names abort the whole jar. All classes are loaded, checked and named
            // before the second loop touches any metadata, so a rejected jar leaves the container
            // unchanged.
            if( objNameToCustomPro.containsKey( customProName ) ) {
                // duplicate procedure names reject the jar file
                throw new DataSourceException( 3990006, new Object[]{ customProName } );
            }
            objNameToCustomPro.put(customProName, customPro);
        }
        // HashMap order is unspecified, so procedures are created or updated in no fixed order.
        Iterator it = objNameToCustomPro.entrySet().iterator();
        while( it.hasNext() ) {
            Map.Entry pairs = (Map.Entry)it.next();
            final String customProName = (String) pairs.getKey();
            CustomProcedure customProcedure = (CustomProcedure)pairs.getValue();

            Metadata cm = null;
            boolean newObject = isChildNew( jarContainer, customProName, (short) 3 );
            if( newObject ){
                // new user defined Procedure
                if( logger.isDebug() ) {
                    logger.debug( "Load custom procedure \"" + customProName + "\" for datasource=\"" + ds.getName() + "\"" ); //$NON-NLS-1$
                }

                cm = jarContainer.createMetadata( customProName, (short) 3, (short) -114 );
                updateProcParams( customProcedure, (Procedure) cm );

                handleNewMetadata( jarContainer, cm, children, introspectedids );
            } else {
                // An existing procedure is refreshed only when it is selected; otherwise cm stays
                // null and its parameters and "className" are left as they were.
                boolean needToBeUpdate = isChildSelected( jarContainer, customProName, (short) 3 );
                if( needToBeUpdate ) {
                    cm = jarContainer.getMetadata( customProName, (short) 3 );
                    updateProcParams( customProcedure, (Procedure) cm );
                    handleExistingMetadata( jarContainer, cm, children, introspectedids );
                }
            }

            if ( cm != null ) {
                cm.setAttribute( "className", //$NON-NLS-1$
                             ( (CustomProcCCLDecorator)customProcedure ).getDelegate().getClass().getName() );
            }
        }
        try {
            // The deletion pass compares against the children captured before this pass created
            // anything; an interrupt here is swallowed, so the jar still counts as introspected.
            introspectDeletedMetadata( jarContainer, sisters, children, introspectedids );
        } catch( final InterruptedException e ) {
            // Ignored
        }
    }

    /**
     * Update the parameters of the procedure from the custom procedure.
     *
     * @param customPro     a CustomProcedure object for use by the introspection
     * @param proc          the procedure
     *
     * @throws DataSourceException
     */
    private void updateProcParams( CustomProcedure customPro, Procedure proc )
    throws DataSourceException{
        new ArrayList();
        // List of Objects that have been introspected
        Set introspectedids = ( state != 4098 )? new HashSet() : null;

        Metadata[] sisters = proc.getChildrenAsArray();

        // update parameters (deleted parameters are logged)
        ParameterInfo[] params;
        try {
            params = customPro.getParameterInfo();
        } catch( final java.lang.RuntimeException ex ) {
            throw new DataSourceException( -1, ex );
        } catch( final java.lang.Error ex ) {
            throw new DataSourceException( -1, ex );
        }

        int i;
        // Parameters past the new count are logged as deleted before the next line truncates them;
        // with 5 old and 3 new parameters, indexes 3 and 4 are logged.
        for( i = params.length; i < proc.getNumParameters(); i++ ) {
            logDeletedMetaData( proc.getParameter( i ) );
        }
        proc.setNumParameters( params.length );

        for( i = 0; i < params.length; i++ ) {
            Parameter col = proc.getParameter( i );
            final String old_name = col.getName();
            final DataType old_dtype = col.getDataType();
            final byte old_pos = col.getDirection();

            // A parameter whose name is still null has never been filled in, so it is reported as
            // new rather than as changed.
            boolean newObject = old_name == null;

            col.setName( params[ i ].getName() );
            col.setDataType( ParameterInfo2RecordDataType.convertJdbcType( params[ i ] ) );
            col.setDirection( (byte) params[ i ].getDirection() );
            // Every parameter is marked nullable, whatever it was before.
            col.setNullable( (byte) 1 );

            if( newObject ) {
                // Positions in log messages are one-based.
                logNewMetaData( proc, "Found new parameter '"+col.getName()+"' at position "+(i+1) );
                continue;
            }

            // Log changes in parameters
            boolean parmUpdated = false;
            if( !old_name.equals( col.getName() )
                    || col.getDirection() != old_pos ) {
                parmUpdated = true;
            }
            // A type change is reported only when both the old and new types and their names are
            // non-null; a type that appears or disappears is not logged as a change.
            if( col.getDataType() != null
                    && col.getDataType().getName() != null
                    && old_dtype != null
                    && !col.getDataType().getName().equals( old_dtype.getName() ) ) {
                parmUpdated = true;
            }
            if( parmUpdated ) {
                logUpdatedMetaData( proc, "Parameter at position "+(i+1)+" changed: "+old_name+" -> "+col.getName() );
            }
        }
    }
}
