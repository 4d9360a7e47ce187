package com.telrator.server.xslt;

import com.telrator.server.repository.Parameter;
import com.telrator.server.xquery.XQueryProcedure;

import java.util.List;

/**
 * The signature that compiling an XSLT procedure gives; it holds the same as an XQuery procedure's.
 */
public class XSLTProcedure extends XQueryProcedure {

    public XSLTProcedure(String name, List<Parameter> parameters, int[] dependencies) {
        super(name, parameters, dependencies);
    }
}
