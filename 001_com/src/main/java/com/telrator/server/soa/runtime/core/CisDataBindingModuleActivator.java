/*
 * Module start hook that sets up data binding for the runtime. It registers XML adapters and a
 * JAX-WS fault exception mapper, then several transformers that share one mediator. It also adds
 * two interface visitors to the Java interface factory and installs a project wire processor in
 * place of the stock DataBindingRuntimeWireProcessor. All of this happens in start; stop is empty.
 */
package com.telrator.server.soa.runtime.core;

import com.telrator.server.soa.runtime.databinding.CISArray2CollectionTransformer;
import com.telrator.server.soa.runtime.databinding.CISCollection2ArrayTransformer;
import com.telrator.server.soa.runtime.databinding.Input2InputTransformer;
import com.telrator.server.soa.runtime.databinding.Output2OutputTransformer;
import com.telrator.server.soa.runtime.databinding.wire.CisDataBindingRuntimeWireProcessor;

import java.util.ArrayList;

import org.apache.axiom.om.OMElement;
import org.apache.tuscany.sca.contribution.ModelFactoryExtensionPoint;
import org.apache.tuscany.sca.core.ExtensionPointRegistry;
import org.apache.tuscany.sca.core.ModuleActivator;
import org.apache.tuscany.sca.core.databinding.transformers.Array2ArrayTransformer;
import org.apache.tuscany.sca.core.databinding.transformers.CallableReferenceXMLAdapter;
import org.apache.tuscany.sca.core.databinding.transformers.Exception2ExceptionTransformer;
import org.apache.tuscany.sca.core.databinding.transformers.OMElementXMLAdapter;
import org.apache.tuscany.sca.core.databinding.wire.DataBindingRuntimeWireProcessor;
import org.apache.tuscany.sca.databinding.DataBindingExtensionPoint;
import org.apache.tuscany.sca.databinding.TransformerExtensionPoint;
import org.apache.tuscany.sca.databinding.impl.Group2GroupTransformer;
import org.apache.tuscany.sca.databinding.impl.MediatorImpl;
import org.apache.tuscany.sca.databinding.jaxb.XMLAdapterExtensionPoint;
import org.apache.tuscany.sca.interfacedef.FaultExceptionMapper;
import org.apache.tuscany.sca.interfacedef.java.JavaInterfaceFactory;
import org.apache.tuscany.sca.interfacedef.java.jaxws.JAXWSFaultExceptionMapper;
import org.apache.tuscany.sca.runtime.RuntimeWireProcessor;
import org.apache.tuscany.sca.runtime.RuntimeWireProcessorExtensionPoint;
import org.osoa.sca.CallableReference;

public class CisDataBindingModuleActivator implements ModuleActivator {

    @Override
    public void start(ExtensionPointRegistry registry) {

        DataBindingExtensionPoint dataBindings = registry.getExtensionPoint(DataBindingExtensionPoint.class);
        TransformerExtensionPoint transformers= registry.getExtensionPoint(TransformerExtensionPoint.class);
        XMLAdapterExtensionPoint xmlAdapterExtensionPoint = registry.getExtensionPoint(XMLAdapterExtensionPoint.class);
        
        // register XML adapters
        xmlAdapterExtensionPoint.addAdapter(CallableReference.class, CallableReferenceXMLAdapter.class);
        xmlAdapterExtensionPoint.addAdapter(OMElement.class, OMElementXMLAdapter.class);
        FaultExceptionMapper faultExceptionMapper = new JAXWSFaultExceptionMapper(dataBindings, xmlAdapterExtensionPoint);
        // The mapper is also published as an extension point on the registry. The same instance
        // goes to the exception transformer, the JAX-WS interface processor and the wire
        // processor.
        registry.addExtensionPoint(faultExceptionMapper);
        // A single mediator, built on the whole registry, is shared by every transformer below and
        // by the new wire processor.
        MediatorImpl mediator = new MediatorImpl(registry);

        Input2InputTransformer input2InputTransformer = new Input2InputTransformer();
        input2InputTransformer.setMediator(mediator);
        transformers.addTransformer(input2InputTransformer, true);

        Output2OutputTransformer output2OutputTransformer = new Output2OutputTransformer();
        output2OutputTransformer.setMediator(mediator);
        transformers.addTransformer(output2OutputTransformer, true);

        Exception2ExceptionTransformer exception2ExceptionTransformer = new Exception2ExceptionTransformer(mediator, faultExceptionMapper);
        // This is the only transformer added with false, and it takes the mediator through its
        // constructor instead of a setter.
        transformers.addTransformer(exception2ExceptionTransformer, false);

        Array2ArrayTransformer array2ArrayTransformer = new Array2ArrayTransformer();
        array2ArrayTransformer.setMediator(mediator);
        transformers.addTransformer(array2ArrayTransformer, true);
        
        // The project's collection-to-array and array-to-collection transformers are registered
        // next to the stock array-to-array one, all with true.
        CISCollection2ArrayTransformer collection2ArrayTransformer2 = new CISCollection2ArrayTransformer();
        collection2ArrayTransformer2.setMediator(mediator);
        transformers.addTransformer(collection2ArrayTransformer2, true);
        
        CISArray2CollectionTransformer array2ArrayTransformer3 = new CISArray2CollectionTransformer();
        array2ArrayTransformer3.setMediator(mediator);
        transformers.addTransformer(array2ArrayTransformer3, true);
        
        Group2GroupTransformer group2GroupTransformer = new Group2GroupTransformer();
        group2GroupTransformer.setMediator(mediator);
        transformers.addTransformer(group2GroupTransformer, true);

        // add the interface introspection extensions
        ModelFactoryExtensionPoint modelFactories = registry.getExtensionPoint(ModelFactoryExtensionPoint.class);
        // The two visitors are added to the same JavaInterfaceFactory that the model factory point
        // hands to other code, such as CisContribution. The JAX-WS visitor gets the fault mapper
        // and the XML adapters registered above.
        JavaInterfaceFactory javaFactory = modelFactories.getFactory(JavaInterfaceFactory.class);
        
        javaFactory.addInterfaceVisitor(new CisJAXWSJavaInterfaceProcessor(dataBindings, faultExceptionMapper, xmlAdapterExtensionPoint));
        javaFactory.addInterfaceVisitor(new CisDataBindingJavaInterfaceProcessor(dataBindings));

        // register Runtime Wire processor
        RuntimeWireProcessorExtensionPoint wireProcessorExtensionPoint = registry.getExtensionPoint(RuntimeWireProcessorExtensionPoint.class);
        // When the registry has no wire processor extension point, this step is skipped and no
        // wire processor is added.
        if (wireProcessorExtensionPoint != null) {
            // this one takes the place of Tuscany's own (started before it, see META-INF/services):
            // two would transform each message twice
            for (RuntimeWireProcessor processor : new ArrayList<RuntimeWireProcessor>(wireProcessorExtensionPoint.getWireProcessors())) {
                // The test is an exact class match, so only instances of
                // DataBindingRuntimeWireProcessor itself are removed, not instances of any
                // subclass.
                if (processor.getClass() == DataBindingRuntimeWireProcessor.class) {
                    // The loop runs over a copy of the processor list, so removing entries from
                    // the live list does not disturb the iteration.
                    wireProcessorExtensionPoint.removeWireProcessor(processor);
                }
            }
            // Added after the removal loop, so the loop can never remove it.
            wireProcessorExtensionPoint.addWireProcessor(new CisDataBindingRuntimeWireProcessor(mediator, dataBindings, faultExceptionMapper));
        }
    }

    @Override
    public void stop(ExtensionPointRegistry registry) {
    }
    
}
