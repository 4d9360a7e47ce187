package com.telrator.server.soa.runtime.core;

import org.apache.tuscany.sca.contribution.Contribution;
import org.apache.tuscany.sca.contribution.ModelFactoryExtensionPoint;
import org.apache.tuscany.sca.xsd.xml.XSDModelResolver;

/**
 * Resolves XML schema definitions within a contribution.
 */
public class CisXSDModelResolver extends XSDModelResolver {

    public CisXSDModelResolver(Contribution contribution, ModelFactoryExtensionPoint modelFactories) {
        super(contribution, modelFactories);
    }
}
