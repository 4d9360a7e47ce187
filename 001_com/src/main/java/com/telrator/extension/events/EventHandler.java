package com.telrator.extension.events;

import java.util.Map;

/**
 * A handler of the server's events that a custom jar brings. The server passes each event as a
 * map of strings: type, family, id, snmpid, parentid, severity, severityName, status, typeid,
 * description, time, userid and attributes (URL-encoded). The class needs a public constructor
 * without arguments.
 */
public interface EventHandler {

  void handleEvent(Map event) throws Exception;
}
