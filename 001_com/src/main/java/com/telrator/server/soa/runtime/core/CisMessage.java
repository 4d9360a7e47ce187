package com.telrator.server.soa.runtime.core;

import org.apache.tuscany.sca.core.invocation.MessageImpl;

/**
 * A message of the CIS SOA runtime: when a request arrives as one, the binding it came through is
 * recorded for the exchange before it is invoked.
 */
public class CisMessage extends MessageImpl {
}
