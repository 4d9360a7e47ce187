package com.telrator.server.soa.runtime.implementation.xquery;

import com.telrator.server.soa.runtime.implementation.xquery.xml.CisComponentType;

import java.util.HashMap;
import java.util.Map;

import net.sf.saxon.query.XQueryExpression;
import net.sf.saxon.trans.DynamicLoader;

import org.apache.tuscany.sca.assembly.impl.ImplementationImpl;

/**
 * The model of an XQuery implementation: the script at its location, the component type its
 * annotations declare, and one compiled expression for each service operation.
 */
public class XQueryImplementation extends ImplementationImpl {

    private final String location;
    private final String locationURL;
    private final DynamicLoader dynamicLoader = new DynamicLoader();
    private final Map<String, XQueryExpression> compiledExpressionsCache = new HashMap<String, XQueryExpression>();
    private String xqExpression;
    private CisComponentType cisComponentType;

    /**
     * @param location the script's location within its contribution
     * @param locationURL the URL the script is read from
     */
    public XQueryImplementation(String location, String locationURL) {
        this.location = location;
        this.locationURL = locationURL;
    }

    public String getLocation() {
        return location;
    }

    public String getLocationURL() {
        return locationURL;
    }

    /** The script's prolog, to which each operation's call is appended. */
    public String getXqExpression() {
        return xqExpression;
    }

    public void setXqExpression(String xqExpression) {
        this.xqExpression = xqExpression;
    }

    public CisComponentType getCisComponentType() {
        return cisComponentType;
    }

    public void setCisComponentType(CisComponentType cisComponentType) {
        this.cisComponentType = cisComponentType;
    }

    /** Loads the Java classes that the script calls. */
    public DynamicLoader getDynamicLoader() {
        return dynamicLoader;
    }

    /** The compiled expression of each operation, by service and operation name ("service:operation"). */
    public Map<String, XQueryExpression> getCompiledExpressionsCache() {
        return compiledExpressionsCache;
    }
}
