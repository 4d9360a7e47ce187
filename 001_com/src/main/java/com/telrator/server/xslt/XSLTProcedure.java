package com.telrator.server.xslt;

import com.telrator.server.repository.Parameter;

import java.util.List;

/**
 * The signature that compiling an XSLT procedure gives: its parameters, in call order, and the
 * ids of the resources it depends on (null when none were found).
 */
public class XSLTProcedure {

    private final String name;
    private final List<Parameter> parameters;
    private final int[] dependencies;

    public XSLTProcedure(String name, List<Parameter> parameters, int[] dependencies) {
        this.name = name;
        this.parameters = parameters;
        this.dependencies = dependencies;
    }

    public List<Parameter> getParameters() {
        return parameters;
    }

    public int[] getDependencies() {
        return dependencies;
    }
}
