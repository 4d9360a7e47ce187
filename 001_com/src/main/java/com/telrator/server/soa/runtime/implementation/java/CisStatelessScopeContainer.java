/*
 * Stateless scope container that creates one component instance on first request and returns that
 * same wrapper for every later context id, so all calls share one instance. When the component has
 * a Java implementation, the new instance receives CisReferenceProxy objects through its public
 * setters and public fields marked with CISReference, each matched by the annotation's name to one
 * of the component's references. Setter injection fails when no reference has that name; field
 * injection just leaves the field as it was.
 */
package com.telrator.server.soa.runtime.implementation.java;

import com.telrator.common.logging.Logger;
import com.telrator.common.soa.annotation.CISReference;
import com.telrator.server.soa.runtime.implementation.cis.CisReferenceProxy;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;

import org.apache.tuscany.sca.assembly.ComponentReference;
import org.apache.tuscany.sca.core.context.InstanceWrapper;
import org.apache.tuscany.sca.core.scope.StatelessScopeContainer;
import org.apache.tuscany.sca.core.scope.TargetResolutionException;
import org.apache.tuscany.sca.implementation.java.JavaImplementation;
import org.apache.tuscany.sca.runtime.RuntimeComponent;
import org.apache.tuscany.sca.runtime.RuntimeComponentReference;

/**
 * Override tuscany <code>StatelessScopeContainer</code> to inject CISReference.
 *
 */
public class CisStatelessScopeContainer<KEY> extends StatelessScopeContainer<KEY>
{

    private static Logger logger = Logger.getLogger(CisStatelessScopeContainer.class);
    /**
     * Cached across calls; all access goes through the synchronized getWrapper, so concurrent
     * first requests create only one instance.
     */
    private InstanceWrapper instanceWrapper = null;

    public CisStatelessScopeContainer(RuntimeComponent component)
    {
        super(component);

    }

    @Override
    public synchronized InstanceWrapper getWrapper(KEY contextId) throws TargetResolutionException
    {
        if (instanceWrapper == null)
        {
            instanceWrapper = createInstanceWrapper();
            instanceWrapper.start();
            // Injection runs after instanceWrapper.start() and once per container, so work done
            // during start sees the references still unset.
            if (component.getImplementation() instanceof JavaImplementation)
            {
                initJavaInstanceProxy(instanceWrapper.getInstance());
            }
        }
        return instanceWrapper;
    }

    private void initJavaInstanceProxy(Object instance) throws TargetResolutionException
    {
        List<ComponentReference> references = component.getReferences();
        // Don't init if the component has no reference
        if (references == null || references.size() == 0)
        {
            return;
        }
        // initialize the serviceReference instance, which was tagged
        // with @CISReference annotation
        Class clazz = instance.getClass();

        // setter injection.
        Method[] methods = clazz.getMethods();
        // getMethods and getFields return only public members, inherited ones included, so private
        // or protected annotated members are never injected.
        for (Method method : methods)
        {
            visitMethod(method, instance, references);
        }
        // field injection.
        Field[] fields = clazz.getFields();
        for (Field field : fields)
        {
            visitField(field, instance, references);
        }
    }

    private void visitMethod(Method method, Object instance, List<ComponentReference> references) throws TargetResolutionException
    {
        // setter injection.
        CISReference annotation = method.getAnnotation(CISReference.class);
        if (annotation == null)
        {
            return;
        }

        // A setter here is a void method with exactly one parameter whose name starts with "set";
        // void setOrders(Object o) passes, while a method that returns a value fails here.
        if (void.class != method.getReturnType() || method.getParameterTypes().length != 1)
        {
            throw new TargetResolutionException("Annotated method is not a setter: " + method);
        }

        String methodName = method.getName();
        if (!methodName.startsWith("set"))
        {
            throw new TargetResolutionException("Annotated method is not a setter: " +  method);
        }

        try
        {
            boolean setted = false;
            // Only the first reference with the annotation's name is used; the loop stops after
            // one injection.
            for (ComponentReference reference : references)
            {
                if (!annotation.name().equals(reference.getName()))
                {
                    continue;
                }

                CisReferenceProxy proxy = new CisReferenceProxy();
                // Each component reference is cast to RuntimeComponentReference for the proxy; a
                // reference of another type becomes a ClassCastException wrapped below.
                proxy.setReference((RuntimeComponentReference)reference);

                Object[] args = new Object[]
                { proxy };
                method.invoke(instance, args);
                setted = true;
                break;
            }
            // no reference with the annotated name was found
            if (!setted)
            {
                throw new TargetResolutionException("No proxy instance injected to " + method
                    + ". please double check SCDL file, does it declare reference named \""
                    + annotation.name() + "\"?");
            }
        } catch (Exception e)
        {
            // Wraps everything, including the TargetResolutionException thrown just above and
            // reflective invocation failures, so callers get a TargetResolutionException whose
            // cause is the original.
            throw new TargetResolutionException(e);
        }

    }

    private void visitField(Field field, Object instance, List<ComponentReference> references) throws TargetResolutionException
    {
        // field injection.
        CISReference annotation = field.getAnnotation(CISReference.class);
        if (annotation == null)
        {
            return;
        }

        try
        {
            // Unlike visitMethod, a name with no matching reference is not reported here; the
            // field keeps its current value.
            for (ComponentReference reference : references)
            {
                if (!annotation.name().equals(reference.getName()))
                {
                    continue;
                }

                CisReferenceProxy proxy = new CisReferenceProxy();
                proxy.setReference((RuntimeComponentReference)reference);

                // A final field makes set throw IllegalAccessException, which is wrapped below.
                field.set(instance, proxy);
                break;
            }

        } catch (Exception e)
        {
            throw new TargetResolutionException(e);
        }

    }

}
