package com.telrator.server.soa.runtime.test;

import org.osoa.sca.annotations.Reference;
import org.osoa.sca.annotations.Service;

/**
 * The client of the sample composite: it asks the referenced HelloWorldService for its greeting.
 */
@Service(HelloWorldService.class)
public class HelloWorldClientImpl implements HelloWorldService {

    @Reference
    protected HelloWorldService helloWorldService;

    public String getGreetings(String name) {
        return helloWorldService.getGreetings(name);
    }
}
