package com.telrator.server.soa.runtime.binding.local;

import javax.wsdl.Service;
import javax.xml.namespace.QName;

import org.apache.tuscany.sca.assembly.Binding;
import org.apache.tuscany.sca.interfacedef.InterfaceContract;
import org.apache.tuscany.sca.interfacedef.wsdl.WSDLDefinition;

/**
 * SCA binding model for local CIS calls. The WSDL fields are filled by CISLocalBindingProcessor
 * from the wsdlElement attribute and the resolved WSDL.
 */
public interface CISLocalBinding extends Binding
{
    /**
     * Values passed to setType: CISLocalBindingProcessor sets 1 for resource type 2 and 2 for
     * resource type 3.
     */
    final static int TYPE_VIEW = 1;
    final static int TYPE_PROC = 2;

    public InterfaceContract getBindingInterfaceContract();

    public void setBindingInterfaceContract(InterfaceContract interfaceContract);

    /**
     * Returns the WSDL namespace of the Web service interface.
     * 
     * @return the WSDL namespace of the binding
     */
    String getNamespace();

    public void setNamespace(String namespace);

    /**
     * Returns the WSDL service model for this binding.
     * 
     * @return the WSDL service model for this binding
     */
    Service getService();

    void setService(Service service);

    /**
     * Returns the service QName configured on the binding.
     * 
     * @return the service QName configured on the binding
     */
    QName getServiceName();

    void setServiceName(QName serviceName);

    /**
     * Returns the port name configured on the binding.
     * 
     * @return the port name configured on the binding
     */
    String getPortName();

    void setPortName(String portName);

    /**
     * Set through setDefinition; the processor stores the definition that declares the named
     * service.
     */
    WSDLDefinition getWSDLDefinition();

    void setDefinition(WSDLDefinition definition);

    /**
     * Raw attribute text, in the form "namespace#wsdl.port(service/port)".
     */
    public String getWsdlElement();

    void setWsdlElement(String wsdlElement);

    public void setType(int impl_type);

    public int getType();
}
