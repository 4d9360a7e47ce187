/*
 * Implements the Tuscany ModelResolver contract with no behaviour: addModel stores nothing, and
 * removeModel and resolveModel both return null whatever they are given.
 */
package com.telrator.server.soa.runtime.implementation.cis.impl;

import org.apache.tuscany.sca.contribution.resolver.ModelResolver;

/**
 * A model resolver for CIS types.
 *
 */
public class CisModelResolver implements ModelResolver
{

  public CisModelResolver()
  {
  }

  /* (non-Javadoc)
   * @see org.apache.tuscany.sca.contribution.resolver.ModelResolver#addModel(java.lang.Object)
   */
  @Override
  public void addModel(Object resolved)
  {
  }

  public Object removeModel(Object resolved)
  {
    return null;
  }

  /* (non-Javadoc)
   * @see org.apache.tuscany.sca.contribution.resolver.ModelResolver#resolveModel(java.lang.Class, java.lang.Object)
   */
  @Override
  public <T> T resolveModel(Class<T> modelClass, T unresolved)
  {
    // Returns null rather than echoing the unresolved argument, so a caller gets no model back and
    // must handle null itself.
    return null;
  }

}
