/*
 * Extends the library WSDL factory so that the interface contracts and definitions it creates are
 * the CIS classes of this package, while the methods it does not override keep their inherited
 * behavior.
 */
package com.telrator.server.soa.runtime.core;

import org.apache.tuscany.sca.contribution.ModelFactoryExtensionPoint;
import org.apache.tuscany.sca.interfacedef.wsdl.WSDLDefinition;
import org.apache.tuscany.sca.interfacedef.wsdl.WSDLFactory;
import org.apache.tuscany.sca.interfacedef.wsdl.WSDLInterfaceContract;
import org.apache.tuscany.sca.interfacedef.wsdl.impl.WSDLFactoryImpl;

/** 
 * CIS specific implementation of the {@link WSDLFactory} interface with
 * "CIS" instance of {@link WSDLInterfaceContract}
 *
 */
public class CisWSDLFactoryImpl extends WSDLFactoryImpl implements WSDLFactory {

    /**
     * ctor.
     *
     * @param modelFactories
     */
    public CisWSDLFactoryImpl(ModelFactoryExtensionPoint modelFactories) {
        super(modelFactories);
    }

    /**
     * Callers that create contracts through this factory receive CisWSDLInterfaceContractImpl,
     * whose constructor is protected and so can be reached from here within the package.
     */
    @Override
    public WSDLInterfaceContract createWSDLInterfaceContract() {
        return new CisWSDLInterfaceContractImpl();
    }

    @Override
    public WSDLDefinition createWSDLDefinition() {
        return new CisWSDLDefinitionImpl();
    }


}
