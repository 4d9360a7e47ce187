/*
 * Builds a SOAP port binding from a concrete WSDL binding in a contract definition set. After the
 * same contract lookup and parse used by the abstract factory, it finds the service named on the
 * port binding in the port binding's target namespace, then the named port, that port's binding
 * and its port type. The binding must carry a document-style SOAP 1.1 or SOAP 1.2 binding element.
 * The parsed Definition is stored in the definition field, which configureOperationBinding reads
 * to resolve header messages, so configurePortBinding has to run first on the same instance. Each
 * binding operation is reconciled with a procedure binding matched by name, including its
 * soapAction, body and header parts, header faults and faults, and leftover operation and
 * parameter bindings are deleted.
 */
package com.telrator.server.ws;

import com.telrator.common.repository.Path;
import com.telrator.common.ws.WSDLModel;
import com.telrator.common.ws.WSDLModelReader;
import com.telrator.common.ws.binding.WSBindingStyle;
import com.telrator.common.ws.binding.WSParameterDirection;
import com.telrator.common.ws.binding.WSParameterStyle;
import com.telrator.common.ws.binding.soap.SOAPBindingLocation;
import com.telrator.common.ws.binding.soap.SOAPMessageBinding;
import com.telrator.common.ws.binding.soap.SOAPOperationBinding;
import com.telrator.common.ws.binding.soap.SOAPParameterBinding;
import com.telrator.common.ws.binding.soap.SOAPPortBinding;
import com.telrator.common.ws.binding.soap.SOAPProcedureBinding;
import com.telrator.server.repository.CompositeWebService;
import com.telrator.server.repository.DefinitionSet;

import java.util.Arrays;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.wsdl.Binding;
import javax.wsdl.BindingFault;
import javax.wsdl.BindingInput;
import javax.wsdl.BindingOperation;
import javax.wsdl.BindingOutput;
import javax.wsdl.Definition;
import javax.wsdl.Fault;
import javax.wsdl.Input;
import javax.wsdl.Message;
import javax.wsdl.Operation;
import javax.wsdl.Output;
import javax.wsdl.Port;
import javax.wsdl.PortType;
import javax.wsdl.Service;
import javax.wsdl.extensions.soap.SOAPBinding;
import javax.wsdl.extensions.soap.SOAPBody;
import javax.wsdl.extensions.soap.SOAPHeader;
import javax.wsdl.extensions.soap.SOAPHeaderFault;
import javax.wsdl.extensions.soap.SOAPOperation;
import javax.wsdl.extensions.soap12.SOAP12Binding;
import javax.wsdl.extensions.soap12.SOAP12Body;
import javax.wsdl.extensions.soap12.SOAP12Header;
import javax.wsdl.extensions.soap12.SOAP12HeaderFault;
import javax.wsdl.extensions.soap12.SOAP12Operation;
import javax.xml.namespace.QName;

import org.apache.ws.commons.schema.XmlSchemaCollection;

public class SOAPConcreteContractFirstBindingFactory extends SOAPContractFirstBindingFactory
{
   /**
    * Configure a port binding based on the contract definition set specified
    * for the port binding. The WSDL service and port configured for the port
    * binding must exist in the contract definition set, and the port must have
    * a document/literal SOAP binding.
    *
    * @param webService The web service.
    * @param portBinding The port binding to configure.
    */
   @SuppressWarnings("unchecked")
   @Override
   public void configurePortBinding(CompositeWebService webService, SOAPPortBinding portBinding)
   {
      // The contract path is required because the WSDL is read from it.
      Path path = portBinding.getContract();
      if (path == null)
         throw new RuntimeException("The service is configured for contract first but no contract is specified.");

      // The resource is fetched with a fixed type code and cast. Only the single subtype value
      // checked below is accepted as a WSDL definition set.
      DefinitionSet defSet = (DefinitionSet) webService.getConnection().getResource(path, (short) 10);
      if (defSet == null)
         throw new RuntimeException("The contract definition set '" + path.toString() + "' does not exist.");
      if (defSet.getSubType() != -124)
         throw new RuntimeException("The contract definition set '" + path.toString() + "' is not a WSDL definition set.");

      WSDLModel<XmlSchemaCollection> wsdlModel = null;
      try
      {
         // A parse failure of any kind becomes a RuntimeException that names the definition set
         // path.
         wsdlModel = WSDLModelReader.read(
            defSet.getDefinitionSetSources(), XmlSchemaCollection.class);
      }
      catch (Exception ex)
      {
         throw new RuntimeException("Cannot parse contract definitions in definition set '" + path.toString() + "'.");
      }
      // The result is kept in a field rather than a local because configureOperationBinding looks
      // up header messages through it. Each call overwrites it.
      definition = wsdlModel.getDefinition();
      if (definition == null)
         throw new RuntimeException("WSDL definition does not exist");

      if (portBinding == null)
         throw new RuntimeException("No port binding");

      // Both SOAP versions are enabled even if the WSDL binding declares only one of them.
      portBinding.setBindingStyles(EnumSet.of(WSBindingStyle.WSDL11_SOAP11_HTTP, WSBindingStyle.WSDL11_SOAP12_HTTP));

      // The endpoint path comes from the inherited makeUrlPath, not from any address in the WSDL
      // port.
      Path urlPath = makeUrlPath(webService);
      portBinding.setEndpointUrlPath(urlPath.toString());

      // Configure service.
      if (portBinding.getServiceName() == null)
         throw new RuntimeException("Service name is not set");
      // The service key combines the target namespace already on the port binding with the
      // configured service name. With namespace "urn:x" and name "Orders", the lookup is
      // {urn:x}Orders, so the configured namespace must equal the service's namespace in the WSDL.
      QName serviceName = new QName(portBinding.getTargetNamespace(), portBinding.getServiceName());
      Service service = definition.getService(serviceName);
      if (service == null)
         throw new RuntimeException("Service '" + serviceName + "'does not exist");
      String portName = portBinding.getPortName();
      if (portName == null)
         throw new RuntimeException("Port name is not set");
      // Ports are looked up by their local name within the service that was found.
      Port port = service.getPort(portName);
      if (port == null)
         throw new RuntimeException("Port " + portName + " does not exist");

      Binding binding = port.getBinding();
      if (binding == null)
         throw new RuntimeException("Port " + portName + " does not have a binding");

      PortType portType = binding.getPortType();
      if (portType == null)
         throw new RuntimeException("Binding " + binding.getQName() + " does not have a port type");

      // The flag becomes true at the first SOAP 1.1 or SOAP 1.2 binding element whose style is
      // "document" or unset. A lone soap:binding with style "rpc" leaves it false, but an rpc SOAP
      // 1.1 element next to a document SOAP 1.2 element still passes.
      boolean hasSOAPBinding = false;
      if (binding.getExtensibilityElements() != null)
      {
         for (Object ee : binding.getExtensibilityElements())
         {
            if (ee instanceof SOAPBinding)
            {
               SOAPBinding soapBinding = (SOAPBinding) ee;
               if ("document".equals(soapBinding.getStyle()) || soapBinding.getStyle() == null)
               {
                  hasSOAPBinding = true;
                  break;
               }
            }
            else if (ee instanceof SOAP12Binding)
            {
               SOAP12Binding soapBinding = (SOAP12Binding) ee;
               if ("document".equals(soapBinding.getStyle()) || soapBinding.getStyle() == null)
               {
                  hasSOAPBinding = true;
                  break;
               }
            }
         }
      }

      if (!hasSOAPBinding)
         throw new RuntimeException("Port " + portName + " does not have a Document/Literal SOAP binding");

      // Binding and port type names are copied from the WSDL. The service and port names keep
      // their configured values.
      portBinding.setBindingName(binding.getQName());
      portBinding.setPortTypeName(portType.getQName());

      // Now configure the operations.
      Set<SOAPOperationBinding> bindingsToDelete = new HashSet<SOAPOperationBinding>(portBinding.getOperationBindings());
      // Operation bindings are reconciled as in the abstract factory, but the loop runs over
      // binding operations, so abstract operations without a binding operation get no procedure
      // binding.
      for (BindingOperation bindingOperation : (Collection<BindingOperation>) binding.getBindingOperations())
      {
         // Matching is by binding operation name, and an existing binding with that name is
         // assumed to be a SOAPProcedureBinding.
         SOAPProcedureBinding procedureBinding = (SOAPProcedureBinding) portBinding.getOperationBinding(bindingOperation.getName());
         if (procedureBinding == null)
         {
            procedureBinding = new SOAPProcedureBinding(portBinding);
            procedureBinding.setResourceName(bindingOperation.getName());
            configureOperationBinding(procedureBinding, bindingOperation);
            portBinding.getOperationBindings().add(procedureBinding);
         }
         else
            configureOperationBinding(procedureBinding, bindingOperation);
         bindingsToDelete.remove(procedureBinding);
      }

      // Drops operation bindings whose names do not appear among the WSDL binding's operations.
      portBinding.getOperationBindings().removeAll(bindingsToDelete);
   }

   /**
    * Parsed WSDL from the most recent configurePortBinding call on this instance. It is null until
    * that call runs, and the header and header fault lookups in configureOperationBinding
    * dereference it.
    */
   Definition definition;

   /**
    * Reconciles a procedure binding with one WSDL binding operation and the abstract operation
    * behind it. The soapAction is taken from the SOAP operation element. Existing input and output
    * message bindings are reused and set to BARE. Body and header parts, each required to have
    * literal or unset use, become parameter bindings with a BODY, HEADER or HEADERFAULT location,
    * and faults go to the inherited fault helper, all sharing one deletion set.
    */
   @SuppressWarnings("unchecked")
   protected void configureOperationBinding(SOAPProcedureBinding procedureBinding, BindingOperation bindingOperation)
   {
      // Snapshot of the existing parameter bindings. What the helpers leave in this set is deleted
      // at the end.
      Set<SOAPParameterBinding> paramBindingsToDelete =
         new HashSet<SOAPParameterBinding>(procedureBinding.getParameterBindings());

      // The abstract operation supplies the input and output messages, while the binding operation
      // decides which parts go to the body and which to headers.
      Operation operation = bindingOperation.getOperation();

      // If both a SOAP 1.1 and a SOAP 1.2 operation element are present, the later one in the list
      // sets the soapAction. If neither is present, the previous soapAction stays unchanged.
      for (Object ee : bindingOperation.getExtensibilityElements())
      {
         if (ee instanceof SOAPOperation)
         {
            SOAPOperation soapOperation = (SOAPOperation) ee;
            procedureBinding.setSoapAction(soapOperation.getSoapActionURI());
         }
         else if (ee instanceof SOAP12Operation)
         {
            SOAP12Operation soapOperation = (SOAP12Operation) ee;
            procedureBinding.setSoapAction(soapOperation.getSoapActionURI());
         }
      }

      // Now configure input message binding.
      Input input = operation.getInput();
      if (input == null)
      {
         throw new RuntimeException("No input defined for operation " + operation.getName()
                                    + ". Notification style WSDL operations are not supported.");
      }

      // An existing input message binding is reused so that its state survives reconfiguration.
      // Only its parameter style is forced to BARE.
      SOAPMessageBinding inputMessageBinding = procedureBinding.getInputBinding();
      if (inputMessageBinding == null)
      {
         inputMessageBinding = new SOAPMessageBinding(procedureBinding);
         procedureBinding.setInputBinding(inputMessageBinding);
      }

      inputMessageBinding.setParameterStyle(WSParameterStyle.BARE);

      // The binding input is checked before the abstract input message. When both are missing,
      // this message is the one reported.
      BindingInput bindingInput = bindingOperation.getBindingInput();
      if (bindingInput == null)
         throw new RuntimeException("No binding input defined for binding operation " + operation.getName() + ".");
      Message inputMessage = input.getMessage();
      if (inputMessage == null)
         throw new RuntimeException("Input message does not exist for operation " + operation.getName());
      // Each extensibility element of the binding input is dispatched by type, and elements of any
      // other type are ignored. Body elements pass their own parts list along with the operation's
      // input message.
      for (Object ee : bindingInput.getExtensibilityElements())
      {
         if (ee instanceof SOAPBody)
         {
            SOAPBody soapBody = (SOAPBody) ee;
            // An unset use is accepted and the comparison ignores case, so "Literal" passes while
            // "encoded" throws.
            if (soapBody.getUse() != null && !"literal".equalsIgnoreCase(soapBody.getUse()))
               throw new RuntimeException("Binding operation for operation " + operation.getName() + " must have use='literal'.");

            configureParameterBindings(
               soapBody.getParts(), inputMessage, WSParameterDirection.INPUT, procedureBinding, SOAPBindingLocation.BODY, paramBindingsToDelete);
         }
         else if (ee instanceof SOAP12Body)
         {
            SOAP12Body soapBody = (SOAP12Body) ee;
            if (soapBody.getUse() != null && !"literal".equalsIgnoreCase(soapBody.getUse()))
               throw new RuntimeException("Binding operation for operation " + operation.getName() + " must have use='literal'.");

            configureParameterBindings(
               soapBody.getParts(), inputMessage, WSParameterDirection.INPUT, procedureBinding, SOAPBindingLocation.BODY, paramBindingsToDelete);
         }
         else if (ee instanceof SOAPHeader)
         {
            SOAPHeader soapHeader = (SOAPHeader) ee;
            if (soapHeader.getUse() != null && !"literal".equalsIgnoreCase(soapHeader.getUse()))
               throw new RuntimeException("Header binding for operation " + operation.getName() + " must have use='literal'.");

            // The header's message is resolved through the stored definition instead of the input
            // message, because a header may name any message. Its single part is wrapped in a
            // one-element list for the shared helper.
            Message message = definition.getMessage(soapHeader.getMessage());
            if (message == null)
               throw new RuntimeException("Message " + soapHeader.getMessage() + " does not exist.");

            configureParameterBindings(Arrays.asList(soapHeader.getPart()),
                                       message, WSParameterDirection.INPUT, procedureBinding, SOAPBindingLocation.HEADER, paramBindingsToDelete);

            // Header faults declared on an input header are bound in the OUTPUT direction at the
            // HEADERFAULT location, each resolved through the definition in the same way as the
            // header.
            List<SOAPHeaderFault> headerFaults = soapHeader.getSOAPHeaderFaults();
            if (headerFaults != null)
            {
               for (SOAPHeaderFault headerFault : headerFaults)
               {
                  message = definition.getMessage(headerFault.getMessage());
                  if (message == null)
                     throw new RuntimeException("Message " + headerFault.getMessage() + " does not exist.");

                  configureParameterBindings(Arrays.asList(headerFault.getPart()),
                                             message, WSParameterDirection.OUTPUT, procedureBinding, SOAPBindingLocation.HEADERFAULT, paramBindingsToDelete);
               }
            }
         }
         else if (ee instanceof SOAP12Header)
         {
            // The SOAP 1.2 header follows the same steps as the SOAP 1.1 header above, including
            // its header faults.
            SOAP12Header soapHeader = (SOAP12Header) ee;
            if (soapHeader.getUse() != null && !"literal".equalsIgnoreCase(soapHeader.getUse()))
               throw new RuntimeException("Header binding for operation " + operation.getName() + " must have use='literal'.");

            Message message = definition.getMessage(soapHeader.getMessage());
            if (message == null)
               throw new RuntimeException("Message " + soapHeader.getMessage() + " does not exist.");

            configureParameterBindings(Arrays.asList(soapHeader.getPart()),
                                       message, WSParameterDirection.INPUT, procedureBinding, SOAPBindingLocation.HEADER, paramBindingsToDelete);

            List<SOAP12HeaderFault> headerFaults = soapHeader.getSOAP12HeaderFaults();
            if (headerFaults != null)
            {
               for (SOAP12HeaderFault headerFault : headerFaults)
               {
                  message = definition.getMessage(headerFault.getMessage());
                  if (message == null)
                     throw new RuntimeException("Message " + headerFault.getMessage() + " does not exist.");

                  configureParameterBindings(Arrays.asList(headerFault.getPart()),
                                             message, WSParameterDirection.OUTPUT, procedureBinding, SOAPBindingLocation.HEADERFAULT, paramBindingsToDelete);
               }
            }
         }
      }

      // Now configure output message binding.
      SOAPMessageBinding outputMessageBinding = procedureBinding.getOutputBinding();
      // The output message binding is reused when present, just like the input binding.
      if (outputMessageBinding == null)
      {
         outputMessageBinding = new SOAPMessageBinding(procedureBinding);
         procedureBinding.setOutputBinding(outputMessageBinding);
      }

      outputMessageBinding.setParameterStyle(WSParameterStyle.BARE);

      // The binding output is checked before the abstract output, which decides which error is
      // reported when both are absent.
      BindingOutput bindingOutput = bindingOperation.getBindingOutput();
      if (bindingOutput == null)
         throw new RuntimeException("No binding output defined for binding operation " + operation.getName() + ".");
      Output output = operation.getOutput();
      if (output == null)
      {
         throw new RuntimeException("No output defined for operation " + operation.getName()
                                    + ". Notification style WSDL operations are not supported.");
      }
      Message outputMessage = output.getMessage();
      if (outputMessage == null)
         throw new RuntimeException("Output message does not exist for operation " + operation.getName());
      // On the output side, bodies and headers are mapped in the OUTPUT direction. Header faults
      // of output headers are not read here.
      for (Object ee : bindingOutput.getExtensibilityElements())
      {
         if (ee instanceof SOAPBody)
         {
            SOAPBody soapBody = (SOAPBody) ee;
            if (soapBody.getUse() != null && !"literal".equalsIgnoreCase(soapBody.getUse()))
               throw new RuntimeException("Binding operation for operation " + operation.getName() + " must have use='literal'.");

            configureParameterBindings(
               soapBody.getParts(), outputMessage, WSParameterDirection.OUTPUT, procedureBinding, SOAPBindingLocation.BODY, paramBindingsToDelete);
         }
         else if (ee instanceof SOAP12Body)
         {
            SOAP12Body soapBody = (SOAP12Body) ee;
            if (soapBody.getUse() != null && !"literal".equalsIgnoreCase(soapBody.getUse()))
               throw new RuntimeException("Binding operation for operation " + operation.getName() + " must have use='literal'.");

            configureParameterBindings(
               soapBody.getParts(), outputMessage, WSParameterDirection.OUTPUT, procedureBinding, SOAPBindingLocation.BODY, paramBindingsToDelete);
         }
         else if (ee instanceof SOAPHeader)
         {
            // An output header's message is resolved through the stored definition, and its single
            // part is bound at the HEADER location.
            SOAPHeader soapHeader = (SOAPHeader) ee;
            if (soapHeader.getUse() != null && !"literal".equalsIgnoreCase(soapHeader.getUse()))
               throw new RuntimeException("Header binding for operation " + operation.getName() + " must have use='literal'.");

            Message message = definition.getMessage(soapHeader.getMessage());
            if (message == null)
               throw new RuntimeException("Message " + soapHeader.getMessage() + " does not exist.");

            configureParameterBindings(Arrays.asList(soapHeader.getPart()),
                                       message, WSParameterDirection.OUTPUT, procedureBinding, SOAPBindingLocation.HEADER, paramBindingsToDelete);
         }
         else if (ee instanceof SOAP12Header)
         {
            // The SOAP 1.2 output header is handled the same way as the SOAP 1.1 one.
            SOAP12Header soapHeader = (SOAP12Header) ee;
            if (soapHeader.getUse() != null && !"literal".equalsIgnoreCase(soapHeader.getUse()))
               throw new RuntimeException("Header binding for operation " + operation.getName() + " must have use='literal'.");

            Message message = definition.getMessage(soapHeader.getMessage());
            if (message == null)
               throw new RuntimeException("Message " + soapHeader.getMessage() + " does not exist.");

            configureParameterBindings(Arrays.asList(soapHeader.getPart()),
                                       message, WSParameterDirection.OUTPUT, procedureBinding, SOAPBindingLocation.HEADER, paramBindingsToDelete);
         }
      }

      // Now configure fault bindings.
      for (BindingFault bindingFault : (Collection<BindingFault>) bindingOperation.getBindingFaults().values())
      {
         // The abstract fault is looked up by the binding fault's name and passed to the inherited
         // fault helper as it is.
         Fault fault = operation.getFault(bindingFault.getName());

         Message faultMessage = output.getMessage();
         if (faultMessage == null)
            throw new RuntimeException("Output message does not exist for operation " + operation.getName());

         configureFaultParameterBindings(fault, procedureBinding, paramBindingsToDelete);
      }

      // Deletes the parameter bindings that the body, header and fault configuration left in the
      // snapshot set.
      procedureBinding.getParameterBindings().removeAll(paramBindingsToDelete);
   }
}
