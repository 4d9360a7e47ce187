package com.telrator.server.soa.runtime.binding.http;

import org.apache.tuscany.sca.assembly.Binding;

/**
 * A binding.http of a SOA service: plain HTTP at the binding's URI.
 */
public interface HTTPBinding extends Binding {

    /** The model that HTTPBindingFactory.Default creates. */
    class Impl implements HTTPBinding {
        private String uri;
        private String name;
        private boolean unresolved;

        public String getURI() { return uri; }
        public void setURI(String uri) { this.uri = uri; }
        public String getName() { return name; }
        public void setName(String name) { this.name = name; }
        public boolean isUnresolved() { return unresolved; }
        public void setUnresolved(boolean unresolved) { this.unresolved = unresolved; }

        public Object clone() throws CloneNotSupportedException {
            return super.clone();
        }
    }
}
