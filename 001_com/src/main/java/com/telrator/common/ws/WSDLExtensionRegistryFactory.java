package com.telrator.common.ws;

import com.ibm.wsdl.extensions.PopulatedExtensionRegistry;

import javax.wsdl.Binding;
import javax.wsdl.BindingInput;
import javax.wsdl.BindingOperation;
import javax.wsdl.BindingOutput;
import javax.wsdl.extensions.ExtensionRegistry;

/**
 * Creates the WSDL4J extension registries of this server: the standard SOAP, HTTP, MIME and schema
 * extensions, plus policy references on bindings, operations, inputs and outputs.
 */
public class WSDLExtensionRegistryFactory {

  private WSDLExtensionRegistryFactory() {
  }

  public static ExtensionRegistry newExtensionRegistry() {
    ExtensionRegistry registry = new PopulatedExtensionRegistry();
    WSPolicyReference.Serializer serializer = new WSPolicyReference.Serializer();
    for (Class parent : new Class[] {Binding.class, BindingOperation.class, BindingInput.class, BindingOutput.class}) {
      registry.registerSerializer(parent, WSPolicyConstants.QNAME_POLICY_REFERENCE, serializer);
      registry.registerDeserializer(parent, WSPolicyConstants.QNAME_POLICY_REFERENCE, serializer);
      registry.mapExtensionTypes(parent, WSPolicyConstants.QNAME_POLICY_REFERENCE, WSPolicyReference.class);
    }
    return registry;
  }
}
