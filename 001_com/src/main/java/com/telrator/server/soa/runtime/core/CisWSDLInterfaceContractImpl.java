/*
 * An interface contract that meets the WSDL contract interface by keeping its own location string
 * and two extension lists, while it inherits interface handling from the base contract. Instances
 * come from the package's WSDL factory, since the constructor is protected.
 */
package com.telrator.server.soa.runtime.core;

import java.util.ArrayList;
import java.util.List;

import org.apache.tuscany.sca.assembly.Extension;
import org.apache.tuscany.sca.interfacedef.impl.InterfaceContractImpl;
import org.apache.tuscany.sca.interfacedef.wsdl.WSDLInterfaceContract;

public class CisWSDLInterfaceContractImpl extends InterfaceContractImpl implements WSDLInterfaceContract {

    protected CisWSDLInterfaceContractImpl() {
    }

    private String location;
    /**
     * Both lists start empty and the getters return them live, so callers add extensions by
     * modifying the returned list.
     */
    private List<Object> extensions = new ArrayList<Object>();
    private List<Extension> attributeExtensions = new ArrayList<Extension>();

    @Override
    public String getLocation() {
        return location;
    }

    @Override
    public void setLocation(String location) {
        this.location = location;
    }

    public List<Object> getExtensions() {
        return extensions;
    }

    @Override
    public List<Extension> getAttributeExtensions() {
        return attributeExtensions;
    }

    /**
     * Returns a copy made by the superclass clone, so changes made through the copy do not show
     * in this instance.
     */
    @Override
    public CisWSDLInterfaceContractImpl clone()
            throws CloneNotSupportedException {
        return (CisWSDLInterfaceContractImpl) super.clone();
    }
}
