package com.telrator.cdms.datasource.util;

import com.telrator.cdms.datasource.DataSource;
import com.telrator.cdms.datasource.DataSourceCodes;
import com.telrator.cdms.datasource.DataSourceException;
import com.telrator.common.logging.Logger;

import java.beans.BeanInfo;
import java.beans.IndexedPropertyDescriptor;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/**
 * This utility class is to convert a DataSource into a Map of properties
 */
public class CswDataSource2Map
implements DataSourceCodes
{

	private static Logger logger = Logger.getLogger("com.telrator.cdms.datasource.util.CswDataSource2Map");

	/**
	 * convert a DataSource into a Map of only primitive type properties
	 * @param ds the data source to convert
	 * @return map of property names to values
	 * @throws DataSourceException
	 */
	public static Map convertDataSource(DataSource ds) throws DataSourceException {

		Map map = new HashMap();

	    Class  objClass;
	    objClass = ds.getClass();
	    PropertyDescriptor[] properties = getPropertyDescriptors(objClass);

	    //convert properties to a java.util.Map.  Instrospection popualtes a
	    //property descriptor array with all the setter and getter methods for the
	    //fields.
	    for(int ndx = 0; ndx < properties.length; ndx++){
	    	// Only simple-valued properties are copied: String, Integer, Long, Boolean and
	    	// primitive int, long and boolean. The bean "class" property, indexed properties and
	    	// the four named properties are always left out, with names compared ignoring case.
	    	if(!properties[ndx].getName().equals("class") &&
	    		! ( properties[ndx] instanceof IndexedPropertyDescriptor ) &&
	    		(properties[ndx].getPropertyType() == String.class ||
	    		 properties[ndx].getPropertyType() == Integer.class	 ||
	    		 properties[ndx].getPropertyType() == Long.class	 ||
	    		 properties[ndx].getPropertyType() == Boolean.class	 ||
	    		 properties[ndx].getPropertyType().getName() == "int" ||
	    		 properties[ndx].getPropertyType().getName() == "long" ||
	    		 properties[ndx].getPropertyType().getName() == "boolean"
	    		) &&
				!properties[ndx].getName().equalsIgnoreCase("introspecting") &&
				!properties[ndx].getName().equalsIgnoreCase("userId") &&
				!properties[ndx].getName().equalsIgnoreCase("annotation") &&
				!properties[ndx].getName().equalsIgnoreCase("uniqueName")
				){
	    			// A getter that throws leaves its property out of the map instead of failing
	    			// the conversion.
	    			try {
	    				Method readMethod = properties[ndx].getReadMethod();
	    				// Write-only properties have no getter and are skipped.
	    				if(readMethod != null) {
		    				map.put(properties[ndx].getName(),readMethod.invoke(ds));
		    			}
		    		}
		    		catch (IllegalAccessException access) {
		    			throw new DataSourceException(3941500,
		    				new Object[] {properties[ndx].getName(), objClass}, access);
		    		}
		    		catch (InvocationTargetException iEx) {
		    		}
	    	}
	    }

	    //add the adapter name as the driver name
	    map.put("driverName",ds.getAdapterName());
		// "driverName" is written after the bean properties, so it replaces any bean property of
		// that name.
		return map;
	}

	/**
	 * An introspection failure, a null BeanInfo and a null descriptor array each raise their own
	 * error code.
	 */
	private static PropertyDescriptor[] getPropertyDescriptors(Class objClass) throws DataSourceException
	{
		BeanInfo        beanInfo = null;
		PropertyDescriptor[] properties;
		try {
			beanInfo = Introspector.getBeanInfo(objClass);
		} catch(IntrospectionException e) {
			throw new DataSourceException(3941010, new Object[] {objClass}, e);
		}
		if (beanInfo == null) {
			throw new DataSourceException(3941015, new Object[] {objClass});
		}
		properties = beanInfo.getPropertyDescriptors();
		if (properties == null) {
			throw new DataSourceException(3941020, new Object[] {objClass});
		}
		return properties;
	}

}
