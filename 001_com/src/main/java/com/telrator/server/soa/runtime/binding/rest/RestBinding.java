package com.telrator.server.soa.runtime.binding.rest;

import java.util.ArrayList;
import java.util.List;

import javax.ws.rs.core.MediaType;

import org.apache.tuscany.sca.assembly.Binding;

/**
 * A binding.rest of a SOA service: each operation answers an HTTP method on a URI template below
 * the binding's URI, in the media types it lists, with optional row limit and filter query
 * parameters.
 */
public class RestBinding implements Binding {

    private String uri;
    private String name;
    private boolean unresolved;
    private final List<Operation> operations = new ArrayList<Operation>();

    public String getURI() { return uri; }
    public void setURI(String uri) { this.uri = uri; }

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }

    public boolean isUnresolved() { return unresolved; }
    public void setUnresolved(boolean unresolved) { this.unresolved = unresolved; }

    public List<Operation> getOperations() { return operations; }

    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    /** One operation of the binding. */
    public static class Operation {
        private String operationName;
        private String uri;
        private String method = "GET";
        private int rowLimit;
        private String rowLimitQueryParameter;
        private String whereFilterQueryParameter;
        private final List<MediaType> mime = new ArrayList<MediaType>();

        /** The name of the service's operation it calls. */
        public String getOperationName() { return operationName; }
        public void setOperationName(String operationName) { this.operationName = operationName; }

        /** The URI template, relative to the binding's URI. */
        public String getUri() { return uri; }
        public void setUri(String uri) { this.uri = uri; }

        /** The HTTP method, in upper case. */
        public String getMethod() { return method; }
        public void setMethod(String method) { this.method = method; }

        /** The most rows answered; 0 for no limit. */
        public int getRowLimit() { return rowLimit; }
        public void setRowLimit(int rowLimit) { this.rowLimit = rowLimit; }

        public String getRowLimitQueryParameter() { return rowLimitQueryParameter; }
        public void setRowLimitQueryParameter(String name) { this.rowLimitQueryParameter = name; }

        public String getWhereFilterQueryParameter() { return whereFilterQueryParameter; }
        public void setWhereFilterQueryParameter(String name) { this.whereFilterQueryParameter = name; }

        /** The media types it answers in, in order of preference. */
        public List<MediaType> getMime() { return mime; }
    }
}
