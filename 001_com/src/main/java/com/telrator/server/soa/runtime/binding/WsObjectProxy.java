/*
 * Serves as a dynamic proxy handler that snapshots an object at construction and answers later
 * calls from that snapshot instead of from the object. The constructor calls every public
 * no-argument method of the interface whose name starts with get. HashMap and TreeMap results are
 * kept as shallow clones, primitive, String and QName results are kept as returned, and everything
 * else is skipped. invoke then looks values up by method name and uses identity for equals and
 * hashCode.
 */
package com.telrator.server.soa.runtime.binding;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import javax.xml.namespace.QName;

public class WsObjectProxy<T> implements InvocationHandler
{
    /**
     * Keyed by getter name and filled only in the constructor.
     */
    protected Map properties = new HashMap();
    protected Class iface;

    public WsObjectProxy(T object, Class iface)
    {
        this(object, iface, false);
    }
    public Class getInterface() {
        return iface;
    }
    /**
     *
     * @param object        Object to proxy
     * @param iface         Interface that we are exposing
     * @param nested        True if a nested proxy
     */
    protected WsObjectProxy(T object, Class iface, boolean nested)
    {

        this.iface = iface;

        try
        {
            for (Method m : iface.getMethods())
            {
                // find methods that are getters with
                // primitive, String or QName return values or
                // maps (HashMap, TreeMap), which are cloned
                if (m.getName().startsWith("get"))
                {
                    // Getters with parameters are never cached, so calls to them return null from
                    // invoke.
                    if (m.getParameterTypes().length == 0)
                    {
                        System.out.println("--Proxing " + object.getClass().getName() + "." + m.getName());
                        Object result = m.invoke(object);
                        // Checked against the declared return type, so a getter declared as Map is
                        // skipped even if it returns a HashMap.
                        if (result != null && HashMap.class.isAssignableFrom(m.getReturnType()))
                        {
                            properties.put(m.getName(), ((HashMap) result).clone());
                        }
                        else if (result != null && TreeMap.class.isAssignableFrom(m.getReturnType()))
                        {
                            properties.put(m.getName(), ((TreeMap) result).clone());
                        }
                        else if (result != null && m.getReturnType().isPrimitive()
                            || m.getReturnType() == String.class
                            ||  m.getReturnType() == QName.class)
                        {
                            // String and QName getters are stored even when they return null;
                            // primitive results are never null after boxing.
                            properties.put(m.getName(), result);
                        }
                        else
                        {
                            System.out.println("--Ignoring " + object.getClass().getName() + "." + m.getName());
                        }
                    }
                }
            }


        }
        catch (Exception excp)
        {
            // Any reflection failure, or an exception thrown by a getter, aborts construction.
            throw new RuntimeException("WsObjectProxy caching error ", excp);
        }
    }


    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        // Proxies hash and compare by identity, so two proxies over equal snapshots are not equal.
        if (method.getName().equals("hashCode") && method.getParameterTypes().length == 0)
            return System.identityHashCode(proxy);
        if (method.getName().equals("equals") && method.getParameterTypes().length == 1)
            return proxy == args[0];
        // Lookup is by name only, so arguments are ignored; any uncached method, toString
        // included, returns null.
        return properties.get(method.getName());
    }
}
