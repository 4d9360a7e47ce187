package com.telrator.server.soa.runtime.core;

import org.apache.tuscany.sca.core.invocation.DefaultProxyFactoryExtensionPoint;
import org.apache.tuscany.sca.interfacedef.InterfaceContractMapper;
import org.apache.tuscany.sca.invocation.MessageFactory;

/**
 * The proxy factories of the SOA runtime: JDK proxies for interfaces and CisCglibProxyFactory for
 * classes.
 */
public class CisProxyFactoryExtensionPoint extends DefaultProxyFactoryExtensionPoint {

    public CisProxyFactoryExtensionPoint(MessageFactory messageFactory, InterfaceContractMapper mapper) {
        super(messageFactory, mapper);
        setClassProxyFactory(new CisCglibProxyFactory(messageFactory, mapper));
    }
}
