/*
 * Builds a "jms:/" URI from a binding's destination, connection factory JNDI name, initial context
 * factory and provider URL. The query keys are the same strings as the WSIF_ADDRESS_PROPERTY
 * constants in IJMSBinding.
 */
package com.telrator.server.soa.model.jms;

import com.telrator.server.soa.runtime.binding.jms.impl.JMSBinding;

public class URLUtils {

    public static String getJMSURI(JMSBinding binding) {
        StringBuilder sb=new StringBuilder();
        sb.append("jms:/");
        // The values are appended exactly as the binding returns them, so destination "Q1" yields
        // "jms:/Q1?transport.jms.ConnectionFactoryJNDIName=...".
        sb.append(binding.getDestinationName());
        sb.append("?transport.jms.ConnectionFactoryJNDIName=");
        sb.append(binding.getConnectionFactoryName());
        sb.append("&java.naming.factory.initial=");
        sb.append(binding.getInitialContextFactoryName());
        sb.append("&java.naming.provider.url=");
        sb.append(binding.getJndiURL());
        return sb.toString();
    }
}
