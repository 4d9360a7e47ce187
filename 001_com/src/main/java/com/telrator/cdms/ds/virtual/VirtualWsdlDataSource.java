/*
 * Configures a non-physical VirtualWsdl data source that cannot open connections and ignores
 * metadata deletion. It holds the namespace URI mode and static text as plain fields, and it
 * reports request and response validation from server configuration. Its property definitions are
 * the inherited list with driverName hidden, plus hidden namespaceURIType, namespaceURIStaticText
 * and authMethods entries and a visible keystore entry. getProperties resolves each definition to
 * its metadata attribute or, failing that, to its default.
 */
package com.telrator.cdms.ds.virtual;

import com.telrator.cdms.datasource.AbstractDataSource;
import com.telrator.cdms.datasource.DataSourceCodes;
import com.telrator.cdms.datasource.DataSourceConnection;
import com.telrator.cdms.datasource.DataSourceException;
import com.telrator.common.config.NewConfig;
import com.telrator.common.ds.DsPropertyDef;
import com.telrator.server.repository.Metadata;
import com.telrator.server.request.TransactionContext;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class VirtualWsdlDataSource extends AbstractDataSource implements DataSourceCodes
{
    /**
     * getPropertyDefs offers none, dynamic and static for the matching property, with dynamic as
     * the default. This field, however, starts null and is not filled from the metadata in this
     * class.
     */
    String namespaceURIType;

    /**
     * Starts null; nothing in this class reads or fills it apart from its accessors.
     */
    String namespaceURIStaticText;

    public VirtualWsdlDataSource()
    {
        this.type = "VirtualWsdl";
        this.isPhysical = false;
    }

    @Override
	protected DataSourceConnection createIafConnection(TransactionContext tcontext) throws DataSourceException
    {
        throw new DataSourceException(CODE_NOT_SUPPORTED_EXCEPTION,
        		new Object[] { "getIafConnection()" });
    }

    @Override
	public void deleteMetadata(Metadata parent, Metadata meta) throws DataSourceException
    {
    }

    public short getMetadataSubType()
    {
        return -300;
    }

    public Map getProperties()
    {
        Map props = new HashMap();

        List defs = getPropertyDefs(getType(), getAdapterName());

        Iterator it = defs.iterator();
        while (it.hasNext()) {
            DsPropertyDef def = (DsPropertyDef) it.next();
            // Because namespaceURIType has a default, the map holds "dynamic" for it when the
            // metadata lacks that attribute. The other added definitions appear only when the
            // attribute is set.
            Object value = getMetadata().getAttribute(def.getName());
            if (value != null) {
                props.put(def.getName(), value);
            } else if (def.getDefaultValue() != null) {
                props.put(def.getName(), def.getDefaultValue());
            }
        }

        return props;
    }

    protected boolean validateProperties(
            Map<? super String,Object> currProperties,
            Map<? super String,Object> newProperties) throws DataSourceException
    {
        super.validateProperties(currProperties, newProperties);
        return true;
    }

    public String getNamespaceURIType()
    {
        return namespaceURIType;
    }

    public void setNamespaceURIType(final String namespaceURIType)
    {
        this.namespaceURIType = namespaceURIType;
    }

    public String getNamespaceURIStaticText()
    {
        return namespaceURIStaticText;
    }

    public void setNamespaceURIStaticText(final String namespaceURIStaticText)
    {
        this.namespaceURIStaticText = namespaceURIStaticText;
    }

    public boolean isValidateRequest()
    {
        // Read from the configuration key on each call, so the value is server-wide and not stored
        // per data source.
        return NewConfig.getBoolean("/server/webservices/validation/validateRequests");
    }

    /**
     * Has no effect, because validation comes from configuration rather than from this object.
     */
    public void setValidateRequest(boolean validateRequest)
    {
    }

    public boolean isValidateResponse()
    {
        return NewConfig.getBoolean("/server/webservices/validation/validateResponses");
    }

    /**
     * Likewise has no effect; see isValidateResponse.
     */
    public void setValidateResponse(boolean validateResponse)
    {
    }

    public List<DsPropertyDef> getPropertyDefs(final String dataSourceType, final String adapterName)
    {
        // Call the super first.
        List<DsPropertyDef> defs = super.getPropertyDefs(dataSourceType, adapterName);

        // The user may not change the driver name, so hide it.
        Iterator<DsPropertyDef> it = defs.iterator();
        while (it.hasNext()) {
            DsPropertyDef def = it.next();
            if ("driverName".equals(def.getName())) {
                def.setVisible(false);
            }
        }

        // namespaceURIType
        DsPropertyDef def = new DsPropertyDef("namespaceURIType", false, 4, (byte) 9);
        // getProperties uses this default when the metadata lacks this attribute.
        def.setDefaultValue("dynamic");
        def.setAllowableValues(new Object[] { "none", "dynamic", "static" });
        def.setVisible(false);
        defs.add(def);

        // namespaceURIStaticText
        def = new DsPropertyDef("namespaceURIStaticText", false, 1, (byte) 9);
        def.setVisible(false);
        defs.add(def);

        // authMethods
        def = new DsPropertyDef("authMethods", "Authentication Methods", false, 1, (byte) 6);
        def.setVisible(false);
        defs.add(def);

        // Add the certificates field.
        def = new DsPropertyDef("keystore", "Certificates", false, 17, (byte) 32);
        defs.add(def);

        return defs;
    }
}
