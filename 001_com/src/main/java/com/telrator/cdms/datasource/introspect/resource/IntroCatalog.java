/*
 * Represents an introspected catalog. It adds no state and hands path, type, subtype and
 * attributes unchanged to IntroResource.
 */
package com.telrator.cdms.datasource.introspect.resource;

import com.telrator.common.api.Attribute;
import com.telrator.common.repository.Path;

import java.util.Map;

public class IntroCatalog extends IntroResource {
    public IntroCatalog(final Path path, final short type, final short subtype, final Map<String, Attribute> attributes) {
        super(path, type, subtype, attributes);
    }
}
