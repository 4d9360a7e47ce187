/*
 * Names the SOAP 1.1 Server fault code and two fault detail element names, for runtime and
 * internal errors, in the composite namespace with the cis prefix.
 */
package com.telrator.server.soa.runtime.faults;

import javax.xml.namespace.QName;

public interface FaultConstants {
    
    public static final String COMPOSITE_SCA_NS             = "http://www.telrator.com/xmlns/sca/1.0";

    public static final QName FAULT_CODE_SERVER             = new QName("http://schemas.xmlsoap.org/soap/envelope/", "Server");
    
    public static final QName FAULT_DETAIL_RUNTIME_ERROR    = new QName(COMPOSITE_SCA_NS, "runtimeError", "cis");
    public static final QName FAULT_DETAIL_INTERNAL_ERROR   = new QName(COMPOSITE_SCA_NS, "internalError", "cis");

}
