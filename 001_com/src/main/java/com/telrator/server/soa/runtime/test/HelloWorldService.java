package com.telrator.server.soa.runtime.test;

import org.osoa.sca.annotations.Remotable;

/**
 * The service of the sample composite that checks the web service binding.
 */
@Remotable
public interface HelloWorldService {

    String getGreetings(String name);
}
