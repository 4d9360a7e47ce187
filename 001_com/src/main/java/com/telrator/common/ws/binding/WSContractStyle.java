package com.telrator.common.ws.binding;

/**
 * How a contract-first port takes its WSDL: abstract (port types only) or concrete (with bindings).
 */
public enum WSContractStyle {
  ABSTRACT, CONCRETE
}
