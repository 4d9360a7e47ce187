/*
 * Represents an introspected schema. It adds no state and hands path, type, subtype and attributes
 * unchanged to IntroResource.
 */
package com.telrator.cdms.datasource.introspect.resource;

import com.telrator.common.api.Attribute;
import com.telrator.common.repository.Path;

import java.util.Map;

public class IntroSchema extends IntroResource {
    public IntroSchema(final Path schemaPath, final short type, final short subtype, Map<String, Attribute> attributes) {
        super(schemaPath, type, subtype, attributes);
    }
}
