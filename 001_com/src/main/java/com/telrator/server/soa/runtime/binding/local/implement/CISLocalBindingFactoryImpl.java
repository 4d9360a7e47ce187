/*
 * Makes binding model objects for the processor; each call to createCISLocalBinding returns a new
 * CISLocalBindingImpl, never a shared one.
 */
package com.telrator.server.soa.runtime.binding.local.implement;

import com.telrator.server.soa.runtime.binding.local.CISLocalBinding;
import com.telrator.server.soa.runtime.binding.local.CISLocalBindingFactory;

public class CISLocalBindingFactoryImpl implements CISLocalBindingFactory {

	@Override
	public CISLocalBinding createCISLocalBinding()
	{
		return new CISLocalBindingImpl();
	}

}
