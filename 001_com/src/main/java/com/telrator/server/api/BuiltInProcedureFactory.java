/*
 * Resolves a built-in procedure path to an implementation instance, loading the class named by the
 * repository resource on first use and caching one instance per path. Stateless instances are
 * shared by all callers, while stateful ones are handed out as clones, so the cached instance
 * serves as a template.
 */
package com.telrator.server.api;

import com.telrator.common.repository.Path;
import com.telrator.server.repository.RepositoryConnection;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class BuiltInProcedureFactory
{

    /**
     * Keyed by path string; each value is the instance created on the first lookup of that path.
     */
    private static Map builtInProcedures;


    static
    {
        // cache of BuiltInProcedure instances by path
        builtInProcedures = Collections.synchronizedMap(new HashMap());
    }


    public static BuiltInProcedure getBuiltInProcedure(RepositoryConnection repoConn, String path)
    {
        if (builtInProcedures.containsKey(path))
        {
            BuiltInProcedure bip = (BuiltInProcedure) builtInProcedures.get(path);
            if (bip.isStateful())
            {
                // true clone BuiltInProcedure instances will be used for stateful ones
                return (BuiltInProcedure) bip.clone();
            }
            else
            {
                return bip;
            }
        }

        // get the Procedure resource
        com.telrator.server.repository.BuiltInProcedure proc =
                (com.telrator.server.repository.BuiltInProcedure) repoConn.getResource(new Path(path), (short) 3);
        String className = proc.getImplementationClassName();
        Class c = null;
        try
        {
            // The class is loaded by name and needs a public no-argument constructor. Any failure,
            // including a class that does not implement BuiltInProcedure, surfaces as
            // IllegalStateException carrying only the message.
            c = Class.forName(className);
            BuiltInProcedure bip = (BuiltInProcedure) c.newInstance();
            builtInProcedures.put(path, bip);
            return bip.isStateful() ? (BuiltInProcedure) bip.clone() : bip;
        }
        catch (Exception e)
        {
            throw new IllegalStateException(e.getMessage());
        }
    }
}
