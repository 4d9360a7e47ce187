/*
 * Represents an introspected definition set: an IntroResource that also carries a list of
 * definition set sources, set after construction.
 */
package com.telrator.cdms.datasource.introspect.resource;

import com.telrator.common.api.Attribute;
import com.telrator.common.repository.DefinitionSetSource;
import com.telrator.common.repository.Path;

import java.util.List;
import java.util.Map;

public class IntroDefinitionSet extends IntroResource {

    /**
     * Null until setDefSources is called; the list is stored and returned as the same reference.
     */
    List<DefinitionSetSource> defSources;

    public IntroDefinitionSet(final Path drsPath, final short type, final short subtype, final Map<String, Attribute> attributes) {
        super(drsPath, type, subtype, attributes);
    }

    public List<DefinitionSetSource> getDefSources() {
        return defSources;
    }

    public void setDefSources(List<DefinitionSetSource> defSources) {
        this.defSources = defSources;
    }

}
