/*
 * Declares the single factory method that creates CIS local binding model objects.
 */
package com.telrator.server.soa.runtime.binding.local;

public interface CISLocalBindingFactory 
{ 
   CISLocalBinding createCISLocalBinding();   
}
