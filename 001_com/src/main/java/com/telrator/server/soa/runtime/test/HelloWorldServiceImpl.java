/*
 * Greets by prefixing "Hello " to the name; a null name gives "Hello null".
 */
package com.telrator.server.soa.runtime.test;

import org.osoa.sca.annotations.Service;

/**
 * Greets the given name.
 */
@Service(HelloWorldService.class)
public class HelloWorldServiceImpl implements HelloWorldService {

    public String getGreetings(String name) {
        return "Hello " + name;
    }
}
