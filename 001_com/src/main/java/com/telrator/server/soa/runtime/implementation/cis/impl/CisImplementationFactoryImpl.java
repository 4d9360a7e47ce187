/*
 * Creates CIS implementation model objects for callers that hold only the CisImplementationFactory
 * interface; each createCisImplementation call returns a new CisImplementationImpl, so no two
 * calls share a model.
 */
package com.telrator.server.soa.runtime.implementation.cis.impl;

import com.telrator.server.soa.runtime.implementation.cis.CisImplementation;
import com.telrator.server.soa.runtime.implementation.cis.CisImplementationFactory;

/**
 * CIS implementation factory.
 */
public class CisImplementationFactoryImpl implements CisImplementationFactory
{

  /**
   * Constructs a new implementation factory.
   */
  public CisImplementationFactoryImpl()
  {
  }

  /* (non-Javadoc)
   * @see com.telrator.server.soa.runtime.implementation.cis.CisImplementationFactory#createCisImplementation()
   */
  @Override
  public CisImplementation createCisImplementation()
  {
    return new CisImplementationImpl();
  }

}
