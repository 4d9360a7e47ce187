/*
 * Represents a login module's configuration as name/value pairs, each held in a nested
 * LoginModuleProperty under a repeated child called property. Callers fill it from a
 * java.util.Properties through the second constructor, or call addProperty for each pair. They
 * read it back by index through getPropertyCount, getPropertyName and getPropertyValue, or all at
 * once with getAsProperties. Every accessor reaches the pairs through property.getValueList(this)
 * on each call; nothing is cached.
 */
package com.telrator.server.api.ws.security.pam.data;

import com.telrator.server.api.ws.security.SecuritySchema;
import com.telrator.xml.monoid.Element;
import com.telrator.xml.monoid.MetaObject;
import com.telrator.xml.monoid.XmlMonoid;
import com.telrator.xml.monoid.common.TextElement;

import java.util.Map;
import java.util.Properties;

public class LoginModuleProperties extends XmlMonoid {

	@Override
	public MetaObject getMetaObject() {return meta;}
	public static final MetaObject meta = new MetaObject(LoginModuleProperties.class, SecuritySchema.DEFSET_NAMESPACE);
	
	/*************************************************************************************************************
	 *                                          Constructors
	 *************************************************************************************************************/
	public LoginModuleProperties() {}
	public LoginModuleProperties(Properties props) {
		// Properties is a Hashtable, so entries are added in hash order, not file order. A key or
		// value that is not a String makes the cast throw ClassCastException.
		for(Map.Entry<Object, Object> entry : props.entrySet()) {
			addProperty((String)entry.getKey(), (String) entry.getValue());
		}
	}
	
	/*************************************************************************************************************
	 *                                         Meta Elements
	 *************************************************************************************************************/
	
	public static Element property = new Element(meta, LoginModuleProperty.meta, "property");
	
	/*************************************************************************************************************
	 *                                       	Public Methods
	 *************************************************************************************************************/
	
	public Properties getAsProperties() {
		Properties props = new Properties();
	
		// getPropertyCount is evaluated again on each pass, and each index makes fresh
		// getValueList calls for the name and for the value.
		for(int i = 0 ; i < getPropertyCount(); i++) {
			// Duplicate names collapse: given the pairs (debug, true) then (debug, false), the
			// second setProperty overwrites the first, and the result holds debug=false.
			props.setProperty(getPropertyName(i), getPropertyValue(i));
		}
		
		return props;
	}
	
	public int getPropertyCount() { return property.getValueList(this).size(); }
	public String getPropertyName(int index) { return ((LoginModuleProperty)property.getValueList(this).get(index)).getName(); }
	public String getPropertyValue(int index) { 
	    String val = ( (LoginModuleProperty)property.getValueList(this).get(index) ).getValue();
		// A missing value becomes an empty string, so Properties.setProperty, which throws on a
		// null value, never receives one from getAsProperties.
		return (val != null) ? val : "";
	}
	
	/**
	 * Empties the list returned by getValueList for this object and returns this, so it can be
	 * chained with addProperty.
	 */
	public LoginModuleProperties clearProperties() { property.getValueList(this).clear(); return this; }
	public LoginModuleProperties addProperty(String name, String value) {
		// The object returned by property.add(this) is cast to LoginModuleProperty, the type the
		// descriptor was declared with. The name and then the value are set on it.
		LoginModuleProperty lmProp = (LoginModuleProperty)property.add(this);
		lmProp.setName(name);
		lmProp.setValue(value);
		return this;
	}
	
	public static class LoginModuleProperty extends XmlMonoid {
		@Override
		public MetaObject getMetaObject() {return meta;}
		public static final MetaObject meta = new MetaObject(LoginModuleProperty.class, SecuritySchema.DEFSET_NAMESPACE);
		
		/*************************************************************************************************************
		 *                                         Meta Elements
		 *************************************************************************************************************/
		private static final String ELEM_NAME = "name";
		private static final String ELEM_VALUE = "value";
		/**
		 * name and value pass 1, 1 as extra Element arguments, the same pair the single-id request
		 * classes use for id.
		 */
		private static Element name = new Element(meta, TextElement.meta, ELEM_NAME, 1, 1);
		private static Element value = new Element(meta, TextElement.meta, ELEM_VALUE, 1, 1);
		
		/*************************************************************************************************************
		 *                                       	Public Methods
		 *************************************************************************************************************/
		public String getName() { return name.getTextValue(this); }
		public String getValue() { return value.getTextValue(this); }
		
		/**
		 * The parameter shadows the static name field, so the descriptor is reached through the
		 * class name; setValue below does the same for value.
		 */
		public LoginModuleProperty setName(String name) { LoginModuleProperty.name.setTextValue(this, name); return this; }
		public LoginModuleProperty setValue(String value) { LoginModuleProperty.value.setTextValue(this, value); return this; }
	}
}
