package com.telrator.common.ws.binding;

/**
 * Maps the locations of imported WSDL and schema documents.
 */
public interface LocationMapper {
}
