/*
 * Picks the stateless scope container for each component: the reference-injecting
 * CisStatelessScopeContainer or Tuscany's plain StatelessScopeContainer. Only the component's
 * first reference is checked, and a component with no references gets the plain container.
 */
package com.telrator.server.soa.runtime.implementation.java;

import java.util.List;

import org.apache.tuscany.sca.assembly.ComponentReference;
import org.apache.tuscany.sca.assembly.Reference;
import org.apache.tuscany.sca.core.scope.ScopeContainer;
import org.apache.tuscany.sca.core.scope.StatelessScopeContainer;
import org.apache.tuscany.sca.core.scope.StatelessScopeContainerFactory;
import org.apache.tuscany.sca.interfacedef.Interface;
import org.apache.tuscany.sca.interfacedef.InterfaceContract;
import org.apache.tuscany.sca.interfacedef.java.JavaInterface;
import org.apache.tuscany.sca.runtime.RuntimeComponent;

/**
 * To distinguish between service and non-service component, we need override
 * <code>StatelessScopeContainerFactory</code>. We override
 * <code>CisStatelessScopeContainer</code> to inject reference.
 *
 */
public class CisStatelessScopeContainerFactory extends StatelessScopeContainerFactory
{

    public CisStatelessScopeContainerFactory()
    {
    }

    public ScopeContainer createScopeContainer(RuntimeComponent component)
    {
        List<ComponentReference> compRefs = component.getReferences();
        if (compRefs != null && compRefs.size() != 0)
        {
            // When the first component reference has no underlying reference model, the injecting
            // container is chosen without looking at any interface.
            Reference ref = compRefs.get(0).getReference();
            if (ref == null)
            {
                return new CisStatelessScopeContainer(component);
            }
            InterfaceContract ifsContract = ref.getInterfaceContract();
            if (ifsContract != null)
            {
                Interface interfas = ifsContract.getInterface();
                if (interfas != null && interfas instanceof JavaInterface)
                {
                    Class jazCls = ((JavaInterface)interfas).getJavaClass();
                    // The interface is matched by class name string; a Java interface of any other
                    // class, a non-Java interface or a missing contract falls through to the plain
                    // container.
                    if (jazCls != null && jazCls.getName().equals("com.telrator.server.soa.runtime.implementation.cis.CisInvoker"))
                    {
                        return new CisStatelessScopeContainer(component);
                    }
                }
            }
        }
        return new StatelessScopeContainer(component);
    }

}
