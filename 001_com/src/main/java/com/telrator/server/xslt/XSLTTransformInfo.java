/*
 * Holds a compiled stylesheet together with the Saxon configuration that compiled it, so building
 * documents and converting parameters later use that same configuration.
 */
package com.telrator.server.xslt;

import javax.xml.transform.Templates;

import net.sf.saxon.Configuration;

public class XSLTTransformInfo {
    private Configuration config;
    private Templates templates;

    public XSLTTransformInfo(Configuration config, Templates templates) {
        this.config = config;
        this.templates = templates;
    }

    public Configuration getConfig() {
        return config;
    }

    public Templates getTemplates() {
        return templates;
    }
}
