/*
 * Shared factory entry point. INSTANCE is built from CisImplementationFactoryImpl when the
 * interface is first initialized.
 */
package com.telrator.server.soa.runtime.implementation.cis;

import com.telrator.server.soa.runtime.implementation.cis.impl.CisImplementationFactoryImpl;

public interface CisImplementationFactory {
	
	CisImplementationFactory INSTANCE = new CisImplementationFactoryImpl();

	/**
     * Create a CisImplementation
     */
    CisImplementation createCisImplementation();

}
