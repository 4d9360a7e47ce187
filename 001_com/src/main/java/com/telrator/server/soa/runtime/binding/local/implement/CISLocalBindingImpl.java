/*
 * Holds the attributes of a local CIS binding as plain fields: each setter stores its value as
 * given, with no checks, and each getter returns it, so a value stays null until a caller supplies
 * it.
 */
package com.telrator.server.soa.runtime.binding.local.implement;

import com.telrator.server.soa.runtime.binding.local.CISLocalBinding;

import javax.wsdl.Service;
import javax.xml.namespace.QName;

import org.apache.tuscany.sca.interfacedef.InterfaceContract;
import org.apache.tuscany.sca.interfacedef.wsdl.WSDLDefinition;

/**
 * The model of one local CIS binding, as CISLocalBindingProcessor reads it.
 */
public class CISLocalBindingImpl implements CISLocalBinding {

    private String uri;
    private String name;
    private boolean unresolved;
    /**
     * When this is left null, the service and reference providers fall back to the interface
     * contract of their own service or reference.
     */
    private InterfaceContract bindingInterfaceContract;
    private String namespace;
    /**
     * The WSDL service, kept beside its QName in serviceName; the two are set separately and
     * nothing here keeps them consistent.
     */
    private Service service;
    private QName serviceName;
    private String portName;
    /**
     * Read through getWSDLDefinition but written through setDefinition; both touch this one field.
     */
    private WSDLDefinition definition;
    private String wsdlElement;
    /**
     * Stays 0 until setType is called.
     */
    private int type;

    public String getURI() { return uri; }
    public void setURI(String uri) { this.uri = uri; }

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }

    public boolean isUnresolved() { return unresolved; }
    public void setUnresolved(boolean unresolved) { this.unresolved = unresolved; }

    public InterfaceContract getBindingInterfaceContract() { return bindingInterfaceContract; }
    public void setBindingInterfaceContract(InterfaceContract interfaceContract) { this.bindingInterfaceContract = interfaceContract; }

    public String getNamespace() { return namespace; }
    public void setNamespace(String namespace) { this.namespace = namespace; }

    public Service getService() { return service; }
    public void setService(Service service) { this.service = service; }

    public QName getServiceName() { return serviceName; }
    public void setServiceName(QName serviceName) { this.serviceName = serviceName; }

    public String getPortName() { return portName; }
    public void setPortName(String portName) { this.portName = portName; }

    public WSDLDefinition getWSDLDefinition() { return definition; }
    public void setDefinition(WSDLDefinition definition) { this.definition = definition; }

    public String getWsdlElement() { return wsdlElement; }
    public void setWsdlElement(String wsdlElement) { this.wsdlElement = wsdlElement; }

    public int getType() { return type; }
    public void setType(int type) { this.type = type; }

    /**
     * Object.clone copies field references, so a clone shares the contract, WSDL service,
     * definition and QName objects with the original rather than copying them.
     */
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
}
