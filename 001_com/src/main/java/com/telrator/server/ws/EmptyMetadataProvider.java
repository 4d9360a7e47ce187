package com.telrator.server.ws;

import com.telrator.common.ws.binding.rest.RestfulPortBinding;
import com.telrator.server.repository.CompositeWebService;

import java.util.ArrayList;
import java.util.List;

import javax.xml.transform.Source;

/**
 * Supplies no metadata for RESTful port bindings: getMetadata ignores its arguments and returns
 * the same shared empty list on every call, so callers must not add to it.
 */
public class EmptyMetadataProvider implements WSMetadataProvider<RestfulPortBinding> {

    @Override
    public List<Source> getMetadata(CompositeWebService service, RestfulPortBinding portBinding, String baseURI) {
        return EMPTY_SOURCE_LIST;
    }

    private static final List<Source> EMPTY_SOURCE_LIST = new ArrayList<Source>();

}
