package com.telrator.cdms.datasource;

import com.telrator.cdms.datasource.introspect.Introspector2;
import com.telrator.cdms.datasource.introspect.Introspector2Wrapper;
import com.telrator.cdms.datasource.util.driver.Adapter;
import com.telrator.cdms.datasource.util.driver.AdapterManager;
import com.telrator.server.repository.RepositoryConnection;

import java.lang.reflect.Constructor;
import java.lang.reflect.Modifier;

/**
 * Builds introspectors from the data source's adapter. The adapter is looked up by adapter name
 * first, and by data source type when that yields no introspector class.
 */
public class DataSourceIntrospectorFactory implements DataSourceCodes 
{
    /**
     * This version of make will locate the introspector2 class for the given datasource and
     * instantiate and initialize an Introspector2 instance.  Old-style Introspector classes
     * are wrapped in an Introspector2Wrapper.
     *
     * @param repositoryContext - repositoryContext for accessing dataSource
     * @param dataSourceId - dataSourceId
     * @return - newly created Introspector2 object to introspect datasource.  This will always
     *           be a subclass of Introspector2, not the old-style Introspector classes.
     * @throws DataSourceException
     */
    public static Introspector2 make2(final RepositoryConnection repositoryContext, final int dataSourceId) throws DataSourceException
    {
        Class   adapterIntrospectorClass = null;

        final DataSourceManager dsm = DataSourceManager.Provider.getInstance();
        final DataSource        ds  = dsm.getDataSource(dataSourceId, repositoryContext);
        String                  adapterName = ds.getAdapterName();
        String                  adapterNameLabel = adapterName;

        if( adapterName != null )
        {
            final Adapter adapter = AdapterManager.Provider.getInstance().getAdapter( adapterName );
            adapterIntrospectorClass = adapter.getIntrospectorClass();
        }

        // Reached when the data source has no adapter name or that adapter has no introspector
        // class. Error 2910013 then reports the type.
        if (adapterIntrospectorClass == null)
        {
            // Fall back to lookup by data source type
            adapterName      = ds.getType();
            adapterNameLabel = adapterName;
            final Adapter adapter = AdapterManager.Provider.getInstance().getAdapterByType(adapterName);
            adapterIntrospectorClass = adapter.getIntrospectorClass();
            if (adapterIntrospectorClass == null) {
                throw new DataSourceException(CODE_NO_INTROSPECTOR_CLASS_EXCEPTION, adapterNameLabel);
            }
        }

        Introspector2 introspector2 = null;
        // Introspector2 subclasses are built directly. Old Introspector classes get a wrapper,
        // optionally with an Introspector2 delegate for the non-relational calls. Any other class
        // is rejected with ClassCastException.
        if (Introspector2.class.isAssignableFrom(adapterIntrospectorClass))
        {
            // If class is already an Introspector2 or subclass, use it directly
            introspector2 = make2Internal(ds, adapterNameLabel, adapterIntrospectorClass);
        }
        else
        {
            // If it is an older-style Introspector, wrap it in an Introspector2Wrapper
            if (Introspector.class.isAssignableFrom(adapterIntrospectorClass))
            {
                final Introspector2Wrapper introspector2w = new Introspector2Wrapper(adapterIntrospectorClass);
                introspector2 = introspector2w;
                // See if there is an introspector2 delegate to use for the more advanced (non-relational) api calls
                final Class<? extends Introspector2> introspector2Class = findIntrospector2Class(adapterIntrospectorClass);
                if (introspector2Class != null)
                {
                    final Introspector2 introspector2delegate = make2Internal(ds, adapterNameLabel, introspector2Class);
                    // The delegate gets the data source before useIntrospector1 is called. When
                    // that returns true, the delegate is dropped and the wrapper works alone.
                    introspector2delegate.setDataSource(ds);
                    // Only use the introspector2 object if it does not ask for introspector1
                    if (!introspector2delegate.useIntrospector1())
                    {
                        introspector2w.setIntrospector2Delegate(introspector2delegate);
                    }
                }
            }
            else {
                throw new ClassCastException(adapterIntrospectorClass.getName() + " is not part of Introspector2 or Hierarchy of classes");
            }
        }

        return introspector2;
    }

    /**
     * Looks for the class named as the given one plus "2" in the same class loader, e.g.
     * a.b.FooIntrospector gives a.b.FooIntrospector2. It is returned only if it is an
     * Introspector2 declaring a public no-argument constructor. Every failure, including a missing
     * class, gives null.
     */
    private static Class<? extends Introspector2> findIntrospector2Class(final Class adapterIntrospectorClass)
    {
        // Try to find the named class in the same classloader as the supplied introspector class.
        final String introspector2ClassName = adapterIntrospectorClass.getName() + "2";
        try
        {
            final Class introspector2Class = adapterIntrospectorClass.getClassLoader().loadClass(introspector2ClassName);
            // Verify the constructor is accessible, and the class is an Introspector2
            if (!Introspector2.class.isAssignableFrom(introspector2Class)) {
                return null;
            }
            final Constructor<?> introspector2Ctor = introspector2Class.getDeclaredConstructor();
            final int mode = introspector2Ctor.getModifiers();
            if (!Modifier.isPublic(mode) || Modifier.isAbstract(introspector2Class.getModifiers())) {
                return null;
            }
            return introspector2Class;
        }
        catch (final Exception ignore) {
            // It doesn't matter why it fails to find or load the class...
            return null;
        }
    }

    /**
     * Needs a public no-argument constructor. Any Throwable, errors included, becomes error
     * 2910014 naming the data source path and typeOrClassName.
     */
    private static Introspector2 make2Internal(
            final DataSource         ds,
            final String             typeOrClassName,
            final Class<? extends Introspector2> introspector2Class
        ) throws DataSourceException
    {
        Introspector2 introspector = null;
        try {
            final Constructor<? extends Introspector2> constructor = introspector2Class.getConstructor();
            introspector = constructor.newInstance();
        }
        catch ( final Throwable ex ) {
            //Adapter has failed to create instance of introspector class - notify user
            throw new DataSourceException(CODE_INTROSPECTOR_INSTANTIATE_EXCEPTION, ex, ds.getPathStr(), typeOrClassName);
        }
        return introspector;
    }

	/**
	 * This version of make performs a lookup of the introspector class and creates an
	 * old-style Introspector object for processing.
	 * 
	 * @param ds
	 * @param introspectionLevel passed to the introspector constructor
	 * @return
	 * @throws DataSourceException
	 */
    public static Introspector make(
    		final DataSource  ds,
    		final int         introspectionLevel
        ) throws DataSourceException
    {
        Class   introspectorClass = null;
        String  adapterName      = ds.getAdapterName();
        String  adapterNameLabel = adapterName;

        if( adapterName != null )
        {
            final Adapter adapter = AdapterManager.Provider.getInstance().getAdapter( adapterName );
            introspectorClass = adapter.getIntrospectorClass();
        }
        
        if( introspectorClass == null ) 
        {
            // Fall back to lookup by data source type
            adapterName      = ds.getType();
            adapterNameLabel = adapterName;
            final Adapter adapter = AdapterManager.Provider.getInstance().getAdapterByType( adapterName );
            introspectorClass = adapter.getIntrospectorClass();
        
            if( introspectorClass == null ) 
            {
                throw new DataSourceException(CODE_NO_INTROSPECTOR_CLASS_EXCEPTION, adapterNameLabel );
            }
        }

        Introspector introspector = null;
        
        try {
            // Integer.TYPE is primitive int, so the class must declare a public (DataSource, int)
            // constructor; an Integer parameter would not match. Creation failures become error
            // 2910014.
            final Constructor<?> constructor = introspectorClass.getConstructor( DataSource.class, Integer.TYPE );
            introspector = (Introspector) constructor.newInstance( ds, Integer.valueOf( introspectionLevel ) );
        }
        catch ( final Throwable ex ) {
            //Adapter has failed to create instance of introspector class - notify user
            throw new DataSourceException(CODE_INTROSPECTOR_INSTANTIATE_EXCEPTION, ex, ds.getPathStr(), adapterNameLabel);
        }

        return introspector;
    }
    
}
