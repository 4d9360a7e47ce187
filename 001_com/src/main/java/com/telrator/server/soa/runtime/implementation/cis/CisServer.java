/*
 * Keeps one shared registry, created on the first getServer call, that maps WSDL port types to the
 * binding providers serving them. Providers are added with registerProvider and found again by
 * port type QName with lookupProvider.
 */
package com.telrator.server.soa.runtime.implementation.cis;

import com.telrator.common.logging.Logger;
import com.telrator.server.soa.runtime.binding.local.provider.CISServiceBindingProvider;

import java.util.HashMap;

import javax.xml.namespace.QName;

import org.apache.tuscany.sca.interfacedef.Interface;
import org.apache.tuscany.sca.interfacedef.wsdl.WSDLInterface;

/**
 * Registry of CISServiceBindingProviders, keyed by the QName of their WSDL port type.
 */
public class CisServer {
  private final static Logger logger = Logger.getLogger(CisServer.class);

  private static CisServer server = null;

  private HashMap<QName, CISServiceBindingProvider> services = new HashMap<QName, CISServiceBindingProvider>();

  public static void start() {
  }

  public static void stop() {
  }

  public void registerProvider(CISServiceBindingProvider cisServiceBindingProvider) {

    Interface interfaze = cisServiceBindingProvider.getService().getInterfaceContract().getInterface();

    // Providers whose service interface is not a WSDL interface are skipped without notice; a
    // second provider with the same port type QName replaces the first.
    if (interfaze instanceof WSDLInterface) {
      WSDLInterface wi = (WSDLInterface) interfaze;
      services.put(wi.getPortType().getQName(), cisServiceBindingProvider);
      if (logger.isInfo()) {
        logger.info(">> register cisServiceBindingProvider to CISServer. Key = "+wi.getPortType().getQName().toString());
      }
    }

  }

  /**
   * Look up the CISServiceBindingProvider for the given QName
   */
  public CISServiceBindingProvider lookupProvider(QName portTypeName) {
    // Returns null when no provider is registered under this QName.
    return services.get(portTypeName);
  }

  /**
   * Synchronized so that concurrent first callers all get the same instance.
   */
  public synchronized static CisServer getServer() {
    if (server == null) {
      server = new CisServer();
    }
    return server;
  }
}
