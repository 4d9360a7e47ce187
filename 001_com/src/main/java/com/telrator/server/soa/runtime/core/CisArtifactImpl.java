/*
 * Holds an artifact's URI, location, model and unresolved flag in plain mutable fields; equals,
 * hashCode and toString depend on the URI alone.
 */
package com.telrator.server.soa.runtime.core;

import org.apache.tuscany.sca.contribution.Artifact;

/**
 * An artifact of a contribution: its URI, its location and the model read from it.
 */
public class CisArtifactImpl implements Artifact {

    private String uri;
    private String location;
    private Object model;
    private boolean unresolved;

    public String getURI() { return uri; }
    public void setURI(String uri) { this.uri = uri; }

    public String getLocation() { return location; }
    public void setLocation(String location) { this.location = location; }

    public Object getModel() { return model; }
    public void setModel(Object model) { this.model = model; }

    public boolean isUnresolved() { return unresolved; }
    public void setUnresolved(boolean unresolved) { this.unresolved = unresolved; }

    @Override
    public boolean equals(Object obj) {
        // Equal to any Artifact, of this class or not, that has the same non-null URI; with a null
        // URI it equals nothing, not even itself.
        return obj instanceof Artifact && uri != null && uri.equals(((Artifact) obj).getURI());
    }

    @Override
    public int hashCode() {
        // A null URI hashes to 0, and hashing the URI alone keeps hashCode consistent with equals.
        return uri == null ? 0 : uri.hashCode();
    }

    @Override
    public String toString() {
        return uri;
    }
}
