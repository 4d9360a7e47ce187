package com.telrator.common.ws.binding;

/**
 * Gives the new location of an imported WSDL or schema document.
 */
public interface LocationMapper {

  String getMappedLocation(String oldLocation) throws Exception;
}
