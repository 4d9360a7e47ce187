/*
 * Represents a web service as a container decorator whose children are ports plus an
 * implementation. Its name and namespace are held as string attributes. It sits under a
 * WsDefinitions, and its child-change overrides register or unregister port children, and only
 * those, as dependencies of that definitions object unless ImpactApi.IS_DISABLE is set.
 */
package com.telrator.server.repository;

import com.telrator.server.api.core.ImpactApi;

import java.util.List;

import javax.xml.namespace.QName;

public class WsService extends ContainerDecorator {

    public static final short TYPE = 1;
    public static final short SUBTYPE = -301;

    public static final String ATTR_OLD_NAMESPACE = "oldnamespace";

    public WsService(Metadata metadata) { super(metadata); }

    public WsPort createPort(String name) {
        // Goes through the overridden createMetadata, so the new port is already tracked by the
        // definitions before its binding profile defaults to SOAP over HTTP.
        WsPort p = (WsPort) createMetadata(name, WsPort.TYPE, WsPort.SUBTYPE);
        p.setBindingProfileType(WsPort.BINDING_PROFILE_TYPE_SOAP_HTTP);
        return p;
    }

    public WsPort getPort(String name) {
        // Matches on name and WsPort.TYPE only; since TYPE here has the same value, the subtype is
        // not checked, and the cast relies on the named child being a port.
        return (WsPort) getMetadata(name, WsPort.TYPE);
    }

    public List<WsPort> getPorts() {
        return getChildren(WsPort.TYPE, WsPort.SUBTYPE);
    }

    public WsImplementation getImplementation() {
        // Only the first child with subtype -304 is returned; null when there is none.
        List list = getChildren(TYPE, (short) -304);
        return (list == null || list.isEmpty() ? null : (WsImplementation)list.get(0));
    }


    public void acceptPort(WsPort port, String name) {
        acceptMetadata(port, name);
    }

    public void removePort(WsPort port) {
        removeMetadata(port);
    }

    @Override
    public void acceptMetadata(Metadata child, String name) {
        super.acceptMetadata(child, name);
        if (ImpactApi.IS_DISABLE)
            return;
        // Only port children are tracked here; each port tracks its own children in turn, so the
        // definitions end up depending on both levels.
        if (child.getSubType() == WsPort.SUBTYPE) {
            WsDefinitions defs = getDefinition();
            if (defs != null)
                defs.addDefinitionSetDependency(child);
        }
    }

    @Override
    public Metadata createMetadata(String name, short type, short subtype) {
        Metadata m =  super.createMetadata(name, type, subtype);
        if (ImpactApi.IS_DISABLE)
            return m;
        if (m.getSubType() == WsPort.SUBTYPE) {
            WsDefinitions defs = getDefinition();
            if (defs != null)
                defs.addDefinitionSetDependency(m);
        }
        return m;
    }

    @Override
    public void removeMetadata(Metadata child) {
        super.removeMetadata(child);
        if (ImpactApi.IS_DISABLE)
            return;
        if (child.getSubType() == WsPort.SUBTYPE) {
            WsDefinitions defs = getDefinition();
            if (defs != null)
                defs.removeDefinitionSetDependency(child);
        }
    }


    public WsDefinitions getDefinition() {
        return (WsDefinitions) getParent();
    }

    public QName getQName() {
        // Stored as the QName's string form and parsed back with QName.valueOf; null when unset.
        String qname = (String) getAttribute("qname");
        return qname == null ? null : QName.valueOf(qname);
    }

    public void setQName(QName qname) {
        // A null qname throws a NullPointerException at toString, so the attribute cannot be
        // cleared this way.
        setAttribute("qname", qname.toString());
    }

    public String getNamespace() {
        return (String) getAttribute("namespace");
    }

    public void setNamespace(String namespace) {
        setAttribute("namespace", namespace);
    }

    public void setOldNamespace(String value) {
        setAttribute(ATTR_OLD_NAMESPACE, value);
    }

    public String getOldNamespace() {
        return (String) getAttribute(ATTR_OLD_NAMESPACE);
    }
}
