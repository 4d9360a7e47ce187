package com.telrator.cdms.datasource.util;

import com.telrator.cdms.datasource.DataSource;
import com.telrator.cdms.datasource.DataSourceCodes;
import com.telrator.cdms.datasource.DataSourceException;
import com.telrator.cdms.datasource.UnknownDataSource;
import com.telrator.common.ds.DsPropertyDef;
import com.telrator.common.logging.Logger;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Map2CswDataSource()
 * 
 * 
 * Utility class that can convert from a Map of DataSource properties into
 * one of the CSW DataSource classes by looking for get/set methods that match
 * the Map keys.
 * 
 * @see DataSource
 * 
 */
public class Map2CswDataSource
    implements DataSourceCodes
    {
    /** the logger instance */
    private static Logger logger = Logger.getLogger("com.telrator.cdms.datasource.util.Map2CswDataSource");

    /**
     * Utility to convert a Map of DataSource properties into the CSW DataSource class.
     * This uses reflection to find out from the new class interface, by looking for get/set methods
     * that match the Map keys.
     * 
     * @return returns the CSW dataSource for the input dataSource Map.
     * @throws DataSourceException 
     */
    @SuppressWarnings("unchecked")
    public static DataSource convertMap( Class objClass, Map map )
    throws DataSourceException
        {        
        DataSource ds = null;
        
        // create a new instance
        try 
            {
            if( objClass == null )
                objClass = UnknownDataSource.class;
            ds = (DataSource) objClass.newInstance();
            } 
        catch( IllegalAccessException e ) 
            {
            throw new DataSourceException( 2941005, new Object[] { objClass.getName(), objClass.getName() }, e );
            } 
        catch( InstantiationException e ) 
            {
            throw new DataSourceException( 2941005, new Object[] { objClass.getName(), objClass.getName() }, e );
            }

        ds = convertMap( ds, map );
        
        return ds;
        }

    
    /**
     * Utility to convert a Map of DataSource properties into the CSW DataSource class.
     * This uses reflection to find out from the new class interface, by looking for get/set methods
     * that match the Map keys.
     * 
     * @return returns the CSW dataSource for the input dataSource Map.
     * @throws DataSourceException 
     */
    @SuppressWarnings("unchecked")
    public static DataSource convertMap( DataSource ds, Map map )
    throws DataSourceException
        {
        String propertyName = null;
        Object paramValRaw  = null;

        Class objClass = ds.getClass();
        
        // build the map so we ensure we have all the mandatory values.
        Map fixedMap = new HashMap();
        String driverName = (String) map.get("driverName");
        
        List defs = ds.getPropertyDefs( ds.getType(), driverName );
        if( defs != null )
        	{
        	// take the map and turn into Map again, as value or default value, instead of name or default value.
        	defTree2Map( (DsPropertyDef[])defs.toArray( new DsPropertyDef[0] ), map, fixedMap );
        	}
        
        // transfer isEnabled value as well as enabled
        if( map.get("isEnabled") != null )
        	fixedMap.put("enabled", map.get("isEnabled"));
       
        // get the list of properties for this class
        PropertyDescriptor[] properties = getPropertyDescriptors( objClass );

        // iterate over entries
        Iterator keys = fixedMap.keySet().iterator();
        while( keys.hasNext() )
            {
            propertyName = (String) keys.next();
            if(    propertyName.equalsIgnoreCase(    "type"   ) 
                || propertyName.equalsIgnoreCase( "poolName"  )
                || propertyName.equalsIgnoreCase(    "selectionState"    )
                || propertyName.equalsIgnoreCase(    "annotation"    )
                || propertyName.equalsIgnoreCase(    "annotation"    )
                || propertyName.equalsIgnoreCase(    "isDataCaseSensitive" )
                || propertyName.equalsIgnoreCase(    "reintrospectable" )
                || propertyName.equalsIgnoreCase(    "userDeletedSet" )
                || propertyName.equalsIgnoreCase(    "caseSensitivity" )
                || propertyName.equalsIgnoreCase(    "trailingSpaces" ) 
                )
                continue;

            
            Method  writeMethod = getWriteMethod(  propertyName, properties, objClass.getName()  );
            
            paramValRaw = fixedMap.get( propertyName );   
            try
                {
                if( paramValRaw != null && writeMethod != null )
                    {
                    Class paramClass = null;
                    Class[] paramClasses = writeMethod.getParameterTypes();
                    if( paramClasses != null && paramClasses.length == 1 )
                        paramClass = paramClasses[0];
                    // call the write method for the converted value
                    writeMethod.invoke( ds, object2parameter(paramValRaw, paramClass) );
                    }
                }
            catch( IllegalArgumentException e )
            	{
            	logger.warn( "Skip setting "+propertyName+" for "+driverName );
            	}
            catch( Exception e )
                {
                logger.warn( "Failed to set "+propertyName, e );
                }
            }
        
        return ds;
        }

    /**
     * Object to Parameter Conversion. Cast/Parse the parameter value into the
     * Object type matching the primitive/String target class (if it is not already
     * the correct type) so that it can be passed to the write method.
     * 
     * @param value
     * @param targetClass
     * @return - the converted/cast object value
     */
	static Object object2parameter(Object value, Class targetClass) 
		{
		// if either is null then return null
		if( value == null || targetClass == null )
			return null;

		String name = targetClass.getName();
		
		if( name.equalsIgnoreCase( "long"  ) )
			{
			return Long.valueOf( value.toString().trim() );
			}
		else if( name.equalsIgnoreCase( "double"  ) )
			{
			return Double.valueOf( value.toString().trim() );
			}
		else if( name.equalsIgnoreCase( "integer"  ) 
			  || name.equalsIgnoreCase( "int"  ) 
			  )
			{
			return Integer.valueOf( value.toString().trim() );
			}
		else if( name.equalsIgnoreCase( "boolean"  ) )
			{
			return Boolean.valueOf( value.toString().trim() );
			}
		else if( name.equals( String.class.getName() ) )
			{
			return value.toString();
			}
		
		// no conversion required
		return value;
		}


	/**
	 * Build a Map based on the DsPropertyDef so we ensure we have correct defaults and not get
	 * a null value when there is a default value.
	 */
	private static void defTree2Map(DsPropertyDef[] defs, Map oldMap, Map newMap)
		{
		if( defs == null )
			return;

		for( int i = 0; i < defs.length; i++ )
			{
			DsPropertyDef def = defs[i];
			Object value = oldMap.get( def.getName() );
			if( value == null )
				value = def.getDefaultValue();
			newMap.put( def.getName(), value );
			DsPropertyDef[] subprops = def.getSubProps();
			if( subprops != null )
				defTree2Map( subprops, oldMap, newMap );
			}
		}

	/**
	 * Return the list of classes public properties as PropertyDescriptors
	 * @throws DataSourceException 
	 */
	private static PropertyDescriptor[] getPropertyDescriptors( Class objClass )
	throws DataSourceException
	    {
	    BeanInfo beanInfo = null;
	    
	    // get the BeanInfo
	    try
	        {
	        beanInfo = Introspector.getBeanInfo( objClass );
	        } 
	    catch( IntrospectionException e1 )
	        {
	        throw new DataSourceException( 3941010, new Object[] { objClass }, e1 );
	        }
	    if( beanInfo == null )
	        {
	        throw new DataSourceException( 3941015, new Object[] { objClass } );
	        }
	    
	    // get the list of PropertyDescriptors
	    PropertyDescriptor[] properties = beanInfo.getPropertyDescriptors();
	    if( properties == null )
	        {
	        throw new DataSourceException( 3941020, new Object[] { objClass } );
	        }
	    
	    return properties;
	    }


	/**
	 * Return the WriteMethod for this propertyName by looking through the properties list. 
	 */
	private static Method getWriteMethod( String propertyName, PropertyDescriptor[] properties, String javaType )
	throws DataSourceException
	    {
	    Method method = null;

	    for( int ndx = 0; ndx < properties.length; ndx++ )
	        {
	        if( propertyName.equalsIgnoreCase( properties[ndx].getName() )  )
	            {
	            
	            // got a match, got properties[ndx] as the matching property.
	            method = properties[ndx].getWriteMethod();
	            break;
	            }
	        }
	    return method;
	    }

	}
