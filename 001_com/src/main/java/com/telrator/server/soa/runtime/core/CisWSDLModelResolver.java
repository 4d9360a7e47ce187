package com.telrator.server.soa.runtime.core;

import org.apache.tuscany.sca.contribution.Contribution;
import org.apache.tuscany.sca.contribution.ModelFactoryExtensionPoint;
import org.apache.tuscany.sca.interfacedef.wsdl.xml.WSDLModelResolver;

/**
 * Resolves WSDL definitions (and what they import) within a contribution.
 */
public class CisWSDLModelResolver extends WSDLModelResolver {

    public CisWSDLModelResolver(Contribution contribution, ModelFactoryExtensionPoint modelFactories) {
        super(contribution, modelFactories);
    }
}
