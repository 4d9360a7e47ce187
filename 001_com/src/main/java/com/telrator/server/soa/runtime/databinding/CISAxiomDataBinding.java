/*
 * Axiom data binding whose getWrapperHandler returns a new CISOMElementWrapperHandler on every
 * call, in place of the inherited handler.
 */
package com.telrator.server.soa.runtime.databinding;

import org.apache.tuscany.sca.databinding.WrapperHandler;
import org.apache.tuscany.sca.databinding.axiom.AxiomDataBinding;

public class CISAxiomDataBinding extends AxiomDataBinding {

    public WrapperHandler getWrapperHandler() {
        return new CISOMElementWrapperHandler();
    }
}
