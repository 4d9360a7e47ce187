/*
 * Two shared string keys, for JMS publish properties and JMS context.
 */
package com.telrator.server.api.runtime.util;

public interface JMSProcedureConstants
{
    String JMS_PUBLISH_PROPERTIES_KEY = "JMS.PROPERTIES";
    String JMS_CONTEXT_KEY = "JMS.CONTEXT";
}
