/*
 * Builds a SOAP port binding from an abstract WSDL port type held in a contract definition set.
 * The contract path is resolved to a definition set, its sources are parsed with WSDLModelReader,
 * and the port type named on the port binding is looked up. The service, port and binding names
 * are generated from the web service name rather than taken from the WSDL, and both SOAP 1.1 and
 * SOAP 1.2 over HTTP are enabled. Each port type operation is matched by name to an existing
 * procedure binding or a new one and reconciled through configureOperationBinding. Operation
 * bindings and parameter bindings that are left over afterwards are deleted.
 */
package com.telrator.server.ws;

import com.telrator.common.repository.Path;
import com.telrator.common.ws.WSDLModel;
import com.telrator.common.ws.WSDLModelReader;
import com.telrator.common.ws.binding.WSBindingStyle;
import com.telrator.common.ws.binding.WSParameterDirection;
import com.telrator.common.ws.binding.WSParameterStyle;
import com.telrator.common.ws.binding.soap.SOAPBindingDefaults;
import com.telrator.common.ws.binding.soap.SOAPMessageBinding;
import com.telrator.common.ws.binding.soap.SOAPOperationBinding;
import com.telrator.common.ws.binding.soap.SOAPParameterBinding;
import com.telrator.common.ws.binding.soap.SOAPPortBinding;
import com.telrator.common.ws.binding.soap.SOAPProcedureBinding;
import com.telrator.server.repository.CompositeWebService;
import com.telrator.server.repository.DefinitionSet;

import java.util.Collection;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.wsdl.Definition;
import javax.wsdl.Fault;
import javax.wsdl.Input;
import javax.wsdl.Message;
import javax.wsdl.Operation;
import javax.wsdl.Output;
import javax.wsdl.PortType;
import javax.xml.namespace.QName;

import org.apache.ws.commons.schema.XmlSchemaCollection;

public class SOAPAbstractContractFirstBindingFactory extends SOAPContractFirstBindingFactory
{
   /**
    * Configure a port binding based on the contract definition set specified
    * for the port binding. A WSDL PortType for the port type name configured for
    * the port binding must exist in the contract definition set.
    *
    * @param webService The web service.
    * @param portBinding The port binding to configure.
    */
   @SuppressWarnings("unchecked")
   @Override
   public void configurePortBinding(CompositeWebService webService, SOAPPortBinding portBinding)
   {
      // The contract path is required because it is the only source of the WSDL this factory binds
      // against.
      Path path = portBinding.getContract();
      if (path == null)
         throw new RuntimeException("The service is configured for contract first but no contract is specified.");

      // The resource is fetched with a fixed type code and cast to DefinitionSet. The subtype
      // check below rejects any definition set whose subtype is not the single value accepted
      // here.
      DefinitionSet defSet = (DefinitionSet) webService.getConnection().getResource(path, (short) 10);
      if (defSet == null)
         throw new RuntimeException("The contract definition set '" + path.toString() + "' does not exist.");
      if (defSet.getSubType() != -124)
         throw new RuntimeException("The contract definition set '" + path.toString() + "' is not a WSDL definition set.");

      WSDLModel<XmlSchemaCollection> wsdlModel = null;
      try
      {
         // Any exception from reading or parsing the sources is replaced by a RuntimeException
         // that names the definition set path.
         wsdlModel = WSDLModelReader.read(
            defSet.getDefinitionSetSources(), XmlSchemaCollection.class);
      }
      catch (Exception ex)
      {
         throw new RuntimeException("Cannot parse contract definitions in definition set '" + path.toString() + "'.");
      }
      Definition definition = wsdlModel.getDefinition();
      if (definition == null)
         throw new RuntimeException("WSDL definition does not exist");

      if (portBinding == null)
         throw new RuntimeException("No port binding");

      // The port type name must already be set on the port binding. It is the only WSDL lookup key
      // here, because the service and port names are generated below.
      QName portTypeName = portBinding.getPortTypeName();
      if (portTypeName == null)
         throw new RuntimeException("Port type name is not set");
      PortType portType = definition.getPortType(portTypeName);
      if (portType == null)
         throw new RuntimeException("Port type " + portTypeName + " does not exist");

      // Both SOAP versions are enabled unconditionally, since an abstract port type carries no
      // SOAP binding that could restrict them.
      portBinding.setBindingStyles(EnumSet.of(WSBindingStyle.WSDL11_SOAP11_HTTP, WSBindingStyle.WSDL11_SOAP12_HTTP));

      // Configure the port binding.
      portBinding.setTargetNamespace(wsdlModel.getDefinition().getTargetNamespace());
      // If makeNCName yields "Orders", the service is "Orders", the port is "OrdersPort" and the
      // binding QName is {targetNamespace}OrdersBinding, using the namespace set just above.
      String serviceName = SOAPBindingDefaults.makeNCName(webService.getName());
      portBinding.setServiceName(serviceName);
      portBinding.setPortName(serviceName + "Port");
      portBinding.setBindingName(new QName(portBinding.getTargetNamespace(), serviceName + "Binding"));
      portBinding.setPortTypeName(portType.getQName());
      Path urlPath = makeUrlPath(webService);
      portBinding.setEndpointUrlPath(urlPath.toString());

      // Now configure the operations.
      Set<SOAPOperationBinding> bindingsToDelete = new HashSet<SOAPOperationBinding>(portBinding.getOperationBindings());
      // bindingsToDelete starts as a copy of every existing operation binding, and each binding
      // matched to a port type operation is taken out of it. For example, with existing bindings A
      // and B and port type operations A and C, A is reconfigured, C is created, and only B is
      // left to delete.
      for (Operation operation : (List<Operation>) portType.getOperations())
      {
         // The lookup is by operation name, and the cast assumes that any existing binding with
         // that name is a SOAPProcedureBinding.
         SOAPProcedureBinding procedureBinding = (SOAPProcedureBinding) portBinding.getOperationBinding(operation.getName());
         if (procedureBinding == null)
         {
            // A new binding is named and fully configured before it is added to the port binding's
            // operation bindings.
            procedureBinding = new SOAPProcedureBinding(portBinding);
            procedureBinding.setResourceName(operation.getName());
            configureOperationBinding(procedureBinding, operation);
            portBinding.getOperationBindings().add(procedureBinding);
         }
         else
            configureOperationBinding(procedureBinding, operation);
         bindingsToDelete.remove(procedureBinding);
      }

      // Drops operation bindings whose names no longer appear in the port type.
      portBinding.getOperationBindings().removeAll(bindingsToDelete);
   }

   /**
    * Reconciles one procedure binding with an abstract WSDL operation. Both an input message and
    * an output message are required, so one-way operations are rejected. The input, output and
    * fault messages go to the inherited helpers with no part list and no binding location, and all
    * of them share one set of parameter bindings to delete.
    */
   @SuppressWarnings("unchecked")
   protected void configureOperationBinding(SOAPProcedureBinding procedureBinding, Operation operation)
   {
      // Snapshot of the current parameter bindings. Whatever the helpers leave in this set is
      // removed at the end of the method.
      Set<SOAPParameterBinding> paramBindingsToDelete =
         new HashSet<SOAPParameterBinding>(procedureBinding.getParameterBindings());

      // Now configure input message binding.
      Input input = operation.getInput();
      // A missing input is rejected before any parameter binding is touched, so a failure here
      // leaves the procedure binding's parameters unchanged.
      if (input == null)
      {
         throw new RuntimeException("No input defined for operation " + operation.getName()
                                    + ". Notification style WSDL operations are not supported.");
      }
      Message inputMessage = input.getMessage();
      if (inputMessage == null)
         throw new RuntimeException("Input message does not exist for operation " + operation.getName());

      // An existing input message binding is reused. The output message binding, by contrast, is
      // replaced on every call.
      SOAPMessageBinding inputMessageBinding = procedureBinding.getInputBinding();
      if (inputMessageBinding == null)
      {
         inputMessageBinding = new SOAPMessageBinding(procedureBinding);
         procedureBinding.setInputBinding(inputMessageBinding);
      }

      inputMessageBinding.setParameterStyle(WSParameterStyle.BARE);

      // The null part list and null location differ from the concrete factory, which passes SOAP
      // body or header parts together with a location.
      configureParameterBindings(
         null, inputMessage, WSParameterDirection.INPUT, procedureBinding, null, paramBindingsToDelete);

      // Now configure output message binding.
      Output output = operation.getOutput();
      if (output == null)
      {
         throw new RuntimeException("No output defined for operation " + operation.getName()
                                    + ". Notification style WSDL operations are not supported.");
      }
      Message outputMessage = output.getMessage();
      if (outputMessage == null)
         throw new RuntimeException("Output message does not exist for operation " + operation.getName());

      // Any previous output message binding is discarded here and replaced by a fresh one set to
      // BARE.
      SOAPMessageBinding outputMessageBinding = new SOAPMessageBinding(procedureBinding);
      procedureBinding.setOutputBinding(outputMessageBinding);

      outputMessageBinding.setParameterStyle(WSParameterStyle.BARE);

      configureParameterBindings(
         null, outputMessage, WSParameterDirection.OUTPUT, procedureBinding, null, paramBindingsToDelete);

      // Now configure fault bindings.
      for (Fault fault : (Collection<Fault>) operation.getFaults().values())
      {
         // Every declared fault must reference a message, otherwise the whole operation fails.
         Message faultMessage = fault.getMessage();
         if (faultMessage == null)
            throw new RuntimeException("Fault message does not exist for operation " + operation.getName());

         configureFaultParameterBindings(fault, procedureBinding, paramBindingsToDelete);
      }

      // Removes the parameter bindings that none of the input, output or fault configuration
      // accounted for.
      procedureBinding.getParameterBindings().removeAll(paramBindingsToDelete);
   }
}
