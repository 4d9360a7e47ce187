package com.telrator.server.soa.runtime.core;

import org.apache.tuscany.sca.core.invocation.CglibProxyFactory;
import org.apache.tuscany.sca.interfacedef.InterfaceContractMapper;
import org.apache.tuscany.sca.invocation.MessageFactory;

/**
 * The class proxy factory of the SOA runtime, creating CGLIB proxies for references typed by a
 * class rather than an interface.
 */
public class CisCglibProxyFactory extends CglibProxyFactory {

    public CisCglibProxyFactory(MessageFactory messageFactory, InterfaceContractMapper mapper) {
        super(messageFactory, mapper);
    }
}
