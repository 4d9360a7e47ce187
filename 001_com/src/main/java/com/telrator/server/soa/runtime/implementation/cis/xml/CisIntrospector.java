package com.telrator.server.soa.runtime.implementation.cis.xml;

import com.telrator.common.repository.Path;
import com.telrator.server.repository.DefinitionSet;
import com.telrator.server.repository.RepositoryConnection;
import com.telrator.server.repository.RepositoryManager;
import com.telrator.server.repository.WsPort;
import com.telrator.server.repository.WsService;
import com.telrator.server.soa.runtime.implementation.cis.CisImplementation;
import com.telrator.server.soa.runtime.implementation.cis.ResourceLink;
import com.telrator.server.soa.runtime.test.WSBindingHelper;

import java.util.List;

import org.apache.axiom.om.OMElement;
import org.apache.tuscany.sca.assembly.AssemblyFactory;
import org.apache.tuscany.sca.assembly.Service;
import org.apache.tuscany.sca.core.ExtensionPointRegistry;
import org.apache.tuscany.sca.interfacedef.InterfaceContract;
import org.apache.tuscany.sca.interfacedef.Operation;
import org.apache.tuscany.sca.interfacedef.wsdl.WSDLFactory;
import org.apache.tuscany.sca.interfacedef.wsdl.WSDLInterface;

/**
 * Checks an implementation.cis model after it is read: it needs a location, and each operation it
 * dispatches must name a resource path. The location is the repository path of a web service: its
 * first port gives the WSDL port type, which becomes the interface of the implementation's one
 * service (named as the web service), and every operation dispatches to that port.
 */
public class CisIntrospector {

    private final AssemblyFactory assemblyFactory;
    private final WSDLFactory wsdlFactory;
    private final ExtensionPointRegistry registry;

    public CisIntrospector(AssemblyFactory assemblyFactory, WSDLFactory wsdlFactory, ExtensionPointRegistry registry) {
        this.assemblyFactory = assemblyFactory;
        this.wsdlFactory = wsdlFactory;
        this.registry = registry;
    }

    /** @return true when the model can be used */
    public boolean introspect(CisImplementation implementation) throws Exception {
        if (implementation.getLocation() == null || implementation.getLocation().trim().length() == 0) {
            return false;
        }
        RepositoryConnection conn = RepositoryManager.Provider.getInstance().getReadOnlyConnection();
        try {
            Object resource = conn.getResource(new Path(implementation.getLocation()), (short) 1);
            List<WsPort> ports = resource instanceof WsService ? ((WsService) resource).getPorts() : null;
            if (ports == null || ports.isEmpty()) {
                return false;
            }
            WsService wsService = (WsService) resource;
            WsPort port = ports.get(0);
            DefinitionSet defset = (DefinitionSet) wsService.getDefinition().getChild("Definitions", (short) 10);
            WSBindingHelper wsBindingHelper = new WSBindingHelper(registry, defset.getPath().toUrlString(), defset.getTargetNamespace());
            String portType = wsBindingHelper.getPort(wsService.getName(), port.getName()).getBinding().getPortType().getQName().getLocalPart();

            WSDLInterface wsdlInterface = wsBindingHelper.getWSDLInterface(portType);
            // a web service binding builds its WSDL document from the interface's definition
            wsdlInterface.setWsdlDefinition(wsBindingHelper.getDefinition());
            InterfaceContract scaInterface = wsdlFactory.createWSDLInterfaceContract();
            scaInterface.setInterface(wsdlInterface);
            Service service = assemblyFactory.createService();
            service.setName(wsService.getName());
            service.setInterfaceContract(scaInterface);
            implementation.getServices().add(service);
            implementation.setMessageType(OMElement.class);

            for (Operation operation : wsdlInterface.getOperations()) {
                ResourceLink link = new ResourceLink();
                link.setName(operation.getName());
                link.setPath(port.getPath().toUrlString());
                link.setType(WsPort.TYPE);
                implementation.addDispathMap(operation.getName(), link);
            }
        } finally {
            conn.close(false);
        }
        for (ResourceLink link : implementation.getDispatchMap().values()) {
            if (link.getPath() == null || link.getPath().length() == 0) {
                return false;
            }
        }
        return true;
    }
}
