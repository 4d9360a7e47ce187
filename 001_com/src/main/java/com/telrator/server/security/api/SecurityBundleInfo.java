/*
 * Describes one security bundle as an XmlMonoid record. Its attributes (id, project root, bundle
 * name, enabled and updateable flags, and an instance count) and an optional annotation element
 * are declared once as static metadata and read or written per instance through the accessors.
 * Identity rests on the project root alone. The instance count is never kept up to date in
 * storage; it is recounted from the current login sequence whenever it is read.
 */
package com.telrator.server.security.api;

import com.telrator.server.api.ws.security.SecuritySchema;
import com.telrator.xml.monoid.Element;
import com.telrator.xml.monoid.MetaObject;
import com.telrator.xml.monoid.XmlMonoid;
import com.telrator.xml.monoid.common.BooleanAttribute;
import com.telrator.xml.monoid.common.IdAttribute;
import com.telrator.xml.monoid.common.IntegerAttribute;
import com.telrator.xml.monoid.common.StringAttribute;

/**
 * A SecurityBundleInfo instance represents some knowledge about a security bundle which one or more login
 * modules which have been contributed to the Authentication Configuration by the bundle.
 */
public class SecurityBundleInfo extends XmlMonoid
{
    /**
     * These strings are the attribute and element names used in the record's XML form.
     */
    private static final String ATTR_ID              = "id";
    private static final String ATTR_PROJECT_ROOT    = "projectRoot";
    private static final String ATTR_BUNDLE_NAME     = "bundleName";
    private static final String ATTR_IS_ENABLED      = "isEnabled";
    private static final String ATTR_IS_UPDATEABLE   = "isUpdateable";
    private static final String ATTR_INST_COUNT      = "instanceCount";
    private static final String ELEM_ANNOTATION      = "annotation";

    public static final MetaObject meta = new MetaObject(SecurityBundleInfo.class,
                                                         SecuritySchema.DEFSET_NAMESPACE);
    private static final IdAttribute id = new IdAttribute(meta, ATTR_ID);
    private static final StringAttribute projectRoot   = new StringAttribute(meta, ATTR_PROJECT_ROOT);
    private static final StringAttribute bundleName    = new StringAttribute(meta, ATTR_BUNDLE_NAME);
    private static final BooleanAttribute isEnabled    = new BooleanAttribute(meta, ATTR_IS_ENABLED);
    private static final BooleanAttribute isUpdateable = new BooleanAttribute(meta, ATTR_IS_UPDATEABLE);
    /**
     * getIntValue counts entries in the configuration's login sequence whose bundle name equals
     * this bundle's; three modules from this bundle and one from another give 3. getValue stores
     * that fresh count before formatting it, so the serialized value is current.
     */
    private static final IntegerAttribute instCount    = new IntegerAttribute(meta, ATTR_INST_COUNT)
    {
        public @Override
        String getValue(XmlMonoid inst)
        {
            setIntValue(inst, getIntValue(inst)); return super.getValue(inst);
        }

        public @Override int getIntValue(XmlMonoid inst)
        {
            int count = 0;
            // Relies on the bundle name being set, which the static block declares as required.
            String bundleName = SecurityBundleInfo.bundleName.getValue(inst);
            for(Object o : SecurityConfiguration.getInstance().getLoginSequence())
            {
                if(bundleName.equals(((LoginModuleInfo)o).getBundleName()))
                {
                    count++;
                }
            }
            return count;
        }
    };
    /**
     * Optional annotation text, allowing between zero and one occurrence.
     */
    static Element annotation =
        new Element(meta, Annotation.meta, ELEM_ANNOTATION, 0, 1);

    static
    {
        projectRoot.setReadOnly(true);
        bundleName.setReadOnly(true).setRequired();
        // New records therefore start disabled and updateable unless they are explicitly set
        // otherwise.
        isEnabled.setDefaultValue(Boolean.FALSE.toString());
        isUpdateable.setDefaultValue(Boolean.TRUE.toString());
        instCount.setReadOnly(true);
    }

    public MetaObject getMetaObject() { return meta; }

    /**
     * Empty constructor for records whose attributes are filled in afterwards.
     */
    public SecurityBundleInfo() {}

    public SecurityBundleInfo(String name, String root)
    {
        setBundleName(name);
        setProjectRoot(root);
    }

    //
    // the projectRoot is the unique property of a bundle
    //
    public @Override boolean equals(Object obj)
    {
        // Two records with the same project root are equal even if their names or flags differ;
        // hashCode uses the same root so that hashed collections agree with equals.
        if(!(obj instanceof SecurityBundleInfo)) return false;
        return getProjectRoot().equals(((SecurityBundleInfo)obj).getProjectRoot());
    }

    public @Override int hashCode()
    {
        return getProjectRoot().hashCode();
    }

    public String getId()
    {
        return id.getValue(this);
    }

    public String getBundleName()
    {
        return bundleName.getValue(this);
    }

    public boolean isEnabled()
    {
        return isEnabled.getBooleanValue(this);
    }

    public boolean isUpdateable()
    {
        return isUpdateable.getBooleanValue(this);
    }

    public String getProjectRoot()
    {
        return projectRoot.getValue(this);
    }

    public int getInstanceCount()
    {
        return instCount.getIntValue(this);
    }

    public String getAnnotation()
    {
        return annotation.getTextValue(this);
    }

    /**
     * Each setter returns this so that calls can be chained.
     */
    public SecurityBundleInfo setBundleName(String name)
    {
        bundleName.setStringValue(this, name); return this;
    }

    public SecurityBundleInfo setEnabled(boolean enabled)
    {
        isEnabled.setBooleanValue(this, enabled); return this;
    }

    public SecurityBundleInfo setUpdateable(boolean updateable)
    {
        isUpdateable.setBooleanValue(this, updateable); return this;
    }

    public SecurityBundleInfo setProjectRoot(String root)
    {
        projectRoot.setStringValue(this, root); return this;
    }

    public SecurityBundleInfo setAnnotation(String value)
    {
        annotation.setTextValue(this, value);
        return this;
    }
}
