/*
 * A Saxon node data binding that returns a new NodeInfoWrapperHandler on each call, in place of
 * the default wrapper handler.
 */
package com.telrator.server.soa.runtime.databinding;

import org.apache.tuscany.sca.databinding.WrapperHandler;
import org.apache.tuscany.sca.databinding.saxon.SaxonNodeDataBinding;

public class CisSaxonNodeDataBinding  extends SaxonNodeDataBinding {

    @Override
    public WrapperHandler getWrapperHandler() {
        return new NodeInfoWrapperHandler();
    }
}
