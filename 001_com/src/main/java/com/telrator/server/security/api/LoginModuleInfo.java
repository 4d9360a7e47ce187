package com.telrator.server.security.api;

import com.telrator.xml.XmlWriter;
import com.telrator.xml.monoid.Attribute;
import com.telrator.xml.monoid.Element;
import com.telrator.xml.monoid.MetaObject;
import com.telrator.xml.monoid.XmlMonoid;
import com.telrator.xml.monoid.common.BooleanAttribute;
import com.telrator.xml.monoid.common.IdAttribute;
import com.telrator.xml.monoid.common.StringAttribute;

import java.util.Properties;

import javax.security.auth.spi.LoginModule;

/**
 * Container class for login module data that can be persisted<br>
 * 
 */
public class LoginModuleInfo extends XmlMonoid
{
	private static final String	ATTR_ID				= "id";
	private static final String	ATTR_NAME			= "name";
	private static final String	ATTR_BUNDLE_NAME	= "bundleName";
	private static final String	ATTR_GROUP			= "group";
	private static final String	ATTR_ENABLED		= "enabled";
	private static final String	ATTR_BUNDLE_ENABLED	= "bundleEnabled";

	private static final String	ELEM_PROPERTIES		= "property";
	private static final String	ELEM_NOTES			= "annotation";

	public static final MetaObject meta = new MetaObject(LoginModuleInfo.class, "http://www.telrator.com/services/system/util/security");

	private static Attribute		id				= new IdAttribute(meta, ATTR_ID);
	private static StringAttribute	name			= new StringAttribute(meta, ATTR_NAME);
	private static StringAttribute	bundleName		= new StringAttribute(meta, ATTR_BUNDLE_NAME);
	private static StringAttribute	group			= new StringAttribute(meta, ATTR_GROUP);
	private static BooleanAttribute	enabled			= new BooleanAttribute(meta, ATTR_ENABLED);
	// derived from the enabled state of the owning security bundle
	private static BooleanAttribute	bundleEnabled	= new BooleanAttribute(meta, ATTR_BUNDLE_ENABLED) {
	@Override
	public boolean getBooleanValue(XmlMonoid xm)
	{
		// The bundle is looked up on every read, so the value follows the bundle's current state.
		// A bundle that is not found counts as disabled.
		String bName = bundleName.getValue(xm);
		SecurityBundleInfo sbi = SecurityConfiguration.getInstance().getBundleByName(bName);
		return ((sbi == null) ? false : sbi.isEnabled());
	}

	@Override
	public String getValue(XmlMonoid xm)
	{
		// Overridden so the text form comes from the lookup and not from any stored attribute
		// value.
		return String.valueOf(getBooleanValue(xm));
	}
};

	private static Element			propList		= new Element(meta, Property.meta, ELEM_PROPERTIES);
	/**
	 * At most one annotation element is allowed (0..1).
	 */
	private static Element			annotation		= new Element(meta, Annotation.meta, ELEM_NOTES, 0, 1);

	static {
		// The name is derived from the bundle and module class and must be present. Both are
		// marked read-only.
		name.setRequired().setReadOnly(true);
		bundleName.setRequired().setReadOnly(true);
		group.setDefaultValue("");
		enabled.setDefaultValue(Boolean.FALSE.toString());
		bundleEnabled.setReadOnly(true);
	}

	/**
	 * The class is not declared on meta, so it is neither written nor read back. After loading
	 * from XML it is null until setClazz is called.
	 */
	private Class<? extends LoginModule>	clazz; // never persisted

	@Override
	public MetaObject getMetaObject()
	{
		return meta;
	}

	/**
	 * java bean support
	 */
	public LoginModuleInfo() {}

	/**
	 * @param bundleName
	 *            the name of the security bundle
	 * @param moduleClass
	 *            the login module itself
	 * @param props
	 *            the properties for the module
	 */
	public LoginModuleInfo(String bundleName, Class<? extends LoginModule> moduleClass, Properties props)
	{
		LoginModuleInfo.bundleName.setStringValue(this, bundleName);
		setProperties(props);
		// The name is the bundle name, a backslash, then the class name. Bundle "b1" and class a.B
		// give "b1\a.B". moduleClass must not be null.
		name.setStringValue(this, bundleName + "\\" + moduleClass.getName());
		clazz = moduleClass;
	}

	//---getters

	public String getId()
	{
		return id.getValue(this);
	}

	public String getName()
	{
		return name.getValue(this);
	}

	public void setName(String value)
	{
		name.setStringValue(this, value);
	}

	public String getBundleName()
	{
		return bundleName.getValue(this);
	}

	public void setBundleName(String value)
	{
		bundleName.setStringValue(this, value);
	}

	public String getGroup()
	{
		return group.getValue(this);
	}


	public String getAnnotation()
	{
		return annotation.getTextValue(this);
	}

	public void setAnnotation(String value)
	{
		annotation.setTextValue(this, value);
	}

	public Class<? extends LoginModule> getClazz()
	{
		return clazz;
	}

	public boolean isEffective()
	{
		// Effective only when both this module's own flag and its bundle are enabled.
		return isEnabled() && isBundleEnabled();
	}

	public boolean isEnabled()
	{
		return enabled.getBooleanValue(this);
	}

	public void setIsEnabled(boolean value)
	{
		enabled.setBooleanValue(this, value);
	}

	public boolean isBundleEnabled()
	{
		return bundleEnabled.getBooleanValue(this);
	}

	public Properties getProperties()
	{
		// Builds a fresh copy on every call, so changes to the result are not written back.
		// Entries with a null name or null text are skipped.
		Properties props = new Properties();
		for (Object o : propList.getValueList(this)) {
			if (o != null) {
				Property cfg = (Property) o;
				String key = cfg.getName();
				String value = cfg.getTextValue();
				if (key != null && value != null) {
					props.put(key, value);
				}
			}
		}
		return props;
	}

	//---must-be setters

	public LoginModuleInfo clearId()
	{
		id.clearValue(this);
		return this;
	}

	//---optional setters

	public LoginModuleInfo setProperties(Properties props)
	{
		// Replaces all existing entries. A null argument leaves the list empty. Only keys and
		// values that are both Strings are copied, including any defaults.
		propList.clear(this);
		if (props != null) {
			for (String s : props.stringPropertyNames()) {
				propList.add(this, new Property(s, props.getProperty(s)));
			}
		}
		return this;
	}

	/**
	 * Convenience method.<br>
	 * Streams out the properties to the writer instead of returning a properties list.<br>
	 * 
	 * @param writer
	 * @throws Exception
	 */
	public void writeProperties(XmlWriter writer) throws Exception
	{
		for (XmlMonoid x : propList.getValueList(this)) {
			x.write(writer);
		}
	}

    /**
     * Used to set the "group" attribute to a string value.
     * 
     * @param group
     *            new group whose string value is to be set.
     * @return <code>this</code> object instance.
     */
    public LoginModuleInfo setGroup(String group)
    {
        LoginModuleInfo.group.setStringValue(this, group);
        return this;
    }

	/**
	 * Used to set the class value for this LoginModuleInfo
	 * 
	 * @param clazz
	 *            the class value to set.
	 * @return <code>this</code> object instance.
	 */
	public LoginModuleInfo setClazz(Class<? extends LoginModule> clazz)
	{
		this.clazz = clazz;
		return this;
	}

	@Override
	public boolean equals(Object lmi)
	{
		// Equality depends only on the name, so id, group and properties are ignored. The name
		// must be set or this throws NullPointerException.
		return lmi != null && lmi instanceof LoginModuleInfo && ((LoginModuleInfo) lmi).getName().equals(getName());
	}

	@Override
	public int hashCode()
	{
		// Must stay consistent with equals, so it also uses only the name.
		return getName().hashCode();
	}
}
