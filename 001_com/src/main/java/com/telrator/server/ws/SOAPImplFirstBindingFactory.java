/*
 * Reconciles a SOAP port binding with a composite web service's operation links, filling in
 * defaults where settings are missing and keeping settings that already exist.
 * configurePortBinding sets port-level defaults, then walks each operation link, creating a table
 * or procedure operation binding as the link target requires and passing it to
 * configureOperationBinding. That method dispatches to the table or procedure path. Each path
 * first ensures the input and output message bindings and their wrappers exist, then configures
 * parameter bindings through configureParameterBinding, which adds cursor and column bindings for
 * cursor-typed parameters. Operation, procedure-parameter and column bindings that no longer match
 * a source element are removed at the end of their loops, so repeated calls update the
 * configuration instead of rebuilding it.
 */
package com.telrator.server.ws;

import com.telrator.common.repository.Path;
import com.telrator.common.ws.binding.WSBindingStyle;
import com.telrator.common.ws.binding.WSParameterDirection;
import com.telrator.common.ws.binding.WSParameterStyle;
import com.telrator.common.ws.binding.soap.MTOMContentType;
import com.telrator.common.ws.binding.soap.SOAPBindingDefaults;
import com.telrator.common.ws.binding.soap.SOAPBindingLocation;
import com.telrator.common.ws.binding.soap.SOAPColumnBinding;
import com.telrator.common.ws.binding.soap.SOAPCursorBinding;
import com.telrator.common.ws.binding.soap.SOAPMessageBinding;
import com.telrator.common.ws.binding.soap.SOAPOperationBinding;
import com.telrator.common.ws.binding.soap.SOAPParameterBinding;
import com.telrator.common.ws.binding.soap.SOAPPortBinding;
import com.telrator.common.ws.binding.soap.SOAPProcedureBinding;
import com.telrator.common.ws.binding.soap.SOAPTableBinding;
import com.telrator.common.ws.binding.soap.SOAPWrapper;
import com.telrator.data.DataType;
import com.telrator.data.PrimitiveDataType;
import com.telrator.data.RecordDataType;
import com.telrator.data.RecordElement;
import com.telrator.data.XmlDataType;
import com.telrator.data.internal.RecordElementImpl;
import com.telrator.server.repository.CompositeWebService;
import com.telrator.server.repository.Link;
import com.telrator.server.repository.Procedure;
import com.telrator.server.repository.Resource;
import com.telrator.server.repository.Table;

import java.util.EnumSet;
import java.util.HashSet;
import java.util.Set;

import javax.xml.namespace.QName;

/**
 * WSDL binding factory. Configures the SOAP port, operation and parameter bindings.
 */
public class SOAPImplFirstBindingFactory extends WSImplFirstBindingFactory<SOAPPortBinding> {

    /**
     * Creates or configure WSDL binding for the <code>SOAPPort</code> configuration.
     *
     * @param webService  - the web service
     * @param portBinding - the port binding
     */
    @Override
    public void configurePortBinding(CompositeWebService webService, SOAPPortBinding portBinding) {

        // The NCName form of the service name is the base for the defaults below and for the
        // derived port type name.
        String serviceName = SOAPBindingDefaults.makeNCName(webService.getName());
        Path urlPath = makeUrlPath(webService);
        // An empty binding style set marks a binding that has never been configured. Only then are
        // styles, contract-first, enabled state, policy and implementation folder set, so a
        // binding the user has already edited keeps those values.
        if (portBinding.getBindingStyles().size() == 0) {
            portBinding.setBindingStyles(EnumSet.of(WSBindingStyle.WSDL11_SOAP11_HTTP, WSBindingStyle.WSDL11_SOAP12_HTTP));
            portBinding.setContractFirst(false);
            portBinding.setEnabled(true);
            SOAPBindingDefaults.setDefaultsFromServiceName(serviceName, portBinding);
            portBinding.setPolicyName("/policy/security/system/Http-Basic-Authentication.xml");
            portBinding.setImplementationFolder(new Path("/shared/impl/").append(urlPath));
        }
        // When no port name is set, a port type name is built from the service name with "Port"
        // and "Type" in the binding's target namespace.
        if (portBinding.getPortName() == null) {
            portBinding.setPortTypeName(new QName(portBinding.getTargetNamespace(), SOAPBindingDefaults.makeNCName(serviceName, "Port", "Type")));
        }
        // The endpoint path is reassigned on every call, not only for new bindings, so it always
        // follows the path that makeUrlPath gives for the current service.
        portBinding.setEndpointUrlPath(urlPath.toString());

        // For all the operations
        Set<SOAPOperationBinding> bindingsToDelete = new HashSet<SOAPOperationBinding>(portBinding.getOperationBindings());
        // bindingsToDelete starts as a copy of every existing operation binding, taken before any
        // new ones are added. Each binding matched by a live link is taken out of the set, so
        // whatever is left belongs to operations that were removed or whose links are broken.
        for (Link operation : webService.getOperations()) {
            // Only include existing links, ignore broken ones!
            if (operation.getTarget() == null) {
                continue;
            }
            // Bindings are matched by operation name, so an existing binding and its settings are
            // reused. A new binding is added to the port's list before it is configured.
            SOAPOperationBinding operationBinding = portBinding.getOperationBinding(operation.getName());
            if (operationBinding == null) {
                operationBinding = createOperationBinding(portBinding, operation);
                portBinding.getOperationBindings().add(operationBinding);
            }
            // Existing and new bindings are both configured, so an existing binding picks up any
            // parameters that were added or removed.
            configureOperationBinding(portBinding, operationBinding, operation);
            bindingsToDelete.remove(operationBinding);
        }
        // For example, with bindings A, B and C and live links A and C, only B is removed. A
        // broken link's binding is also removed, because the continue above skips its removal from
        // the set.
        portBinding.getOperationBindings().removeAll(bindingsToDelete);
    }

    /**
     * Chooses the binding class from the link target's type: a Table gives a table binding and a
     * Procedure gives a procedure binding. A null target or any other resource type throws
     * IllegalArgumentException. The caller must add the result to the port binding itself.
     */
    public SOAPOperationBinding createOperationBinding(SOAPPortBinding portBinding, Link operation) {
        Resource resource = operation.getTarget();
        if (resource == null) {
            throw new IllegalArgumentException("Operation '" + operation.getName() + "'not bound to resource.");
        }
        if (resource instanceof Table) {
            return new SOAPTableBinding(portBinding);
        } else if (resource instanceof Procedure) {
            return new SOAPProcedureBinding(portBinding);
        }
        throw new IllegalArgumentException("Unexpected operation target class" + resource);
    }

    /**
     * The binding's class must match the target type: the casts throw ClassCastException if, for
     * example, a binding found by name is a table binding but the target is now a Procedure.
     */
    public void configureOperationBinding(SOAPPortBinding portBinding, SOAPOperationBinding operationBinding, Link operation) {
        Resource resource = operation.getTarget();

        // Configure the operation binding
        if (resource instanceof Table) {
            configureTableBinding(portBinding, operation, (SOAPTableBinding) operationBinding, (Table) resource);
        } else if (resource instanceof Procedure) {
            configureProcedureBinding(portBinding, operation, (SOAPProcedureBinding) operationBinding, (Procedure) resource);
        } else {
            throw new IllegalArgumentException("Unexpected operation target class" + resource);
        }
    }

    /**
     * Tables get two synthetic parameters, "input" and "output". Only the output one carries the
     * table's data type, so only it can lead to a cursor binding.
     */
    private void configureTableBinding(SOAPPortBinding portBinding, Link operation, SOAPTableBinding tableBinding, Table table) {

        // A null resource name marks a new operation binding. It then takes the operation's name,
        // and its policy is cleared. Existing bindings keep their values.
        if (tableBinding.getResourceName() == null) {
            tableBinding.setResourceName(operation.getName());
            tableBinding.setPolicyName(null);
        }

        // If no input binding exists, create a default one.
        SOAPMessageBinding inputBinding = tableBinding.getInputBinding();
        if (inputBinding == null) {
            inputBinding = new SOAPMessageBinding(tableBinding);
            inputBinding.setParameterStyle(WSParameterStyle.WRAPPED);
            tableBinding.setInputBinding(inputBinding);
        }

        // If no input wrapper exists, create a default one.
        SOAPWrapper inputWrapper = inputBinding.getWrapper();
        // Every default wrapper name is derived from the operation name in the port's target
        // namespace: the message gets an "Input" suffix, the element gets none, and the element
        // type gets "Type".
        if (inputWrapper == null) {
            inputWrapper = new SOAPWrapper();
            inputWrapper.setMessageName(new QName(portBinding.getTargetNamespace(), SOAPBindingDefaults.makeNCName(operation.getName(), "Input")));
            inputWrapper.setPartName("parameters");
            inputWrapper.setElementName(new QName(portBinding.getTargetNamespace(), SOAPBindingDefaults.makeNCName(operation.getName())));
            inputWrapper.setElementTypeName(new QName(portBinding.getTargetNamespace(), SOAPBindingDefaults.makeNCName(operation.getName(), "Type")));
            inputBinding.setWrapper(inputWrapper);
        }

        // If no output binding exists, create a default one.
        SOAPMessageBinding outputBinding = tableBinding.getOutputBinding();
        if (outputBinding == null) {
            outputBinding = new SOAPMessageBinding(tableBinding);
            outputBinding.setParameterStyle(WSParameterStyle.WRAPPED);
            tableBinding.setOutputBinding(outputBinding);
        }

        // If no output wrapper exists, create a default one.
        SOAPWrapper outputWrapper = outputBinding.getWrapper();
        // Output wrapper names mirror the input ones, with "Output" for the message and "Response"
        // on the element and element type names.
        if (outputWrapper == null) {
            outputWrapper = new SOAPWrapper();
            outputWrapper.setMessageName(new QName(portBinding.getTargetNamespace(), SOAPBindingDefaults.makeNCName(operation.getName(), "Output")));
            outputWrapper.setPartName("parameters");
            outputWrapper.setElementName(new QName(portBinding.getTargetNamespace(), SOAPBindingDefaults.makeNCName(operation.getName(), "Response")));
            outputWrapper.setElementTypeName(new QName(portBinding.getTargetNamespace(), SOAPBindingDefaults.makeNCName(operation.getName(), "Response", "Type")));
            outputBinding.setWrapper(outputWrapper);
        }

        // 'input', Input only parameter binding
        RecordElement inputElement = new RecordElementImpl();
        // The element is created fresh on each call and is not part of the table. The direction
        // value is passed through as written.
        inputElement.setName("input");
        inputElement.setDirection(1);

        // If no parameter bindings exist, create default ones.
        SOAPParameterBinding parameterBinding = tableBinding.getParameterBinding(inputElement.getName(), WSParameterDirection.INPUT);
        // The lookup uses both name and direction, so the "input" and "output" bindings never
        // match each other. Table parameter bindings are only added here, never pruned.
        if (parameterBinding == null) {
            parameterBinding = new SOAPParameterBinding(tableBinding);
            tableBinding.getParameterBindings().add(parameterBinding);
        }

        // Configure the parameter binding
        configureParameterBinding(portBinding, tableBinding, parameterBinding, inputElement, WSParameterDirection.INPUT, false);

        // 'output', Output only parameter
        RecordElement outputElement = new RecordElementImpl();
        outputElement.setName("output");
        outputElement.setDirection(4);
        // The table's data type decides in configureParameterBinding whether this output gets a
        // cursor binding.
        outputElement.setDataType(table.getTableDataType());

        // If no parameter bindings exist, create default ones.
        parameterBinding = tableBinding.getParameterBinding(outputElement.getName(), WSParameterDirection.OUTPUT);
        if (parameterBinding == null) {
            parameterBinding = new SOAPParameterBinding(tableBinding);
            tableBinding.getParameterBindings().add(parameterBinding);
        }

        // Configure the parameter binding
        configureParameterBinding(portBinding, tableBinding, parameterBinding, outputElement, WSParameterDirection.OUTPUT, false);
    }

    /**
     * Follows the same defaulting pattern as the table path, but builds parameters from the
     * procedure signature and prunes stale ones. A new binding also has its SOAP action cleared.
     * It returns the same procedure binding it was given.
     */
    private SOAPProcedureBinding configureProcedureBinding(SOAPPortBinding portBinding, Link operation, SOAPProcedureBinding procedureBinding, Procedure resource) {

        if (procedureBinding.getResourceName() == null) {
            procedureBinding.setResourceName(operation.getName());
            procedureBinding.setSoapAction(null);
            procedureBinding.setPolicyName(null);
        }

        // If no input binding exists, create a default one.
        SOAPMessageBinding inputBinding = procedureBinding.getInputBinding();
        if (inputBinding == null) {
            inputBinding = new SOAPMessageBinding(procedureBinding);
            inputBinding.setParameterStyle(WSParameterStyle.WRAPPED);
            procedureBinding.setInputBinding(inputBinding);
        }

        // If no input wrapper exists, create a default one.
        SOAPWrapper inputWrapper = inputBinding.getWrapper();
        if (inputWrapper == null) {
            inputWrapper = new SOAPWrapper();
            inputWrapper.setMessageName(new QName(portBinding.getTargetNamespace(), SOAPBindingDefaults.makeNCName(operation.getName(), "Input")));
            inputWrapper.setPartName("parameters");
            // Unlike the table defaults, procedure wrapper element and type names are prefixed
            // with "Wrappered". The message names use the same suffixes as for tables.
            inputWrapper.setElementName(new QName(portBinding.getTargetNamespace(), SOAPBindingDefaults.makeNCName("Wrappered", operation.getName())));
            inputWrapper.setElementTypeName(new QName(portBinding.getTargetNamespace(), SOAPBindingDefaults.makeNCName("Wrappered", operation.getName(), "Type")));
            inputBinding.setWrapper(inputWrapper);
        }

        // If no output binding exists, create a default one.
        SOAPMessageBinding outputBinding = procedureBinding.getOutputBinding();
        if (outputBinding == null) {
            outputBinding = new SOAPMessageBinding(procedureBinding);
            outputBinding.setParameterStyle(WSParameterStyle.WRAPPED);
            procedureBinding.setOutputBinding(outputBinding);
        }

        // If no output wrapper exists, create a default one.
        SOAPWrapper outputWrapper = outputBinding.getWrapper();
        if (outputWrapper == null) {
            outputWrapper = new SOAPWrapper();
            outputWrapper.setMessageName(new QName(portBinding.getTargetNamespace(), SOAPBindingDefaults.makeNCName(operation.getName(), "Output")));
            outputWrapper.setPartName("parameters");
            outputWrapper.setElementName(new QName(portBinding.getTargetNamespace(), SOAPBindingDefaults.makeNCName("Wrappered", operation.getName(), "Response")));
            outputWrapper.setElementTypeName(new QName(portBinding.getTargetNamespace(), SOAPBindingDefaults.makeNCName("Wrappered", operation.getName(), "Response", "Type")));
            outputBinding.setWrapper(outputWrapper);
        }

        // For all signature elements, including INPUT, OUTPUT, INOUT and RETURN
        Set<SOAPParameterBinding> bindingsToDelete = new HashSet<SOAPParameterBinding>(procedureBinding.getParameterBindings());
        // An element can be both input and output (INOUT). It then yields two parameter bindings,
        // one found by the INPUT direction and one by the OUTPUT direction.
        for (RecordElement parameterElement : resource.getSignatureDataType()) {

            // If parameter is NOT Output only
            if (parameterElement.isInput()) {

                // If no parameter bindings exist, create default ones.
                SOAPParameterBinding parameterBinding = procedureBinding.getParameterBinding(parameterElement.getName(), WSParameterDirection.INPUT);
                if (parameterBinding == null) {
                    parameterBinding = new SOAPParameterBinding(procedureBinding);
                    procedureBinding.getParameterBindings().add(parameterBinding);
                }

                // Configure the parameter binding
                configureParameterBinding(portBinding, procedureBinding, parameterBinding, parameterElement, WSParameterDirection.INPUT, false);
                // Removing the binding from bindingsToDelete keeps it through the pruning after
                // the loop.
                bindingsToDelete.remove(parameterBinding);
            }

            // If parameter is NOT Input only
            if (parameterElement.isOutput()) {

                // If no parameter bindings exist, create default ones.
                SOAPParameterBinding parameterBinding = procedureBinding.getParameterBinding(parameterElement.getName(), WSParameterDirection.OUTPUT);
                if (parameterBinding == null) {
                    parameterBinding = new SOAPParameterBinding(procedureBinding);
                    procedureBinding.getParameterBindings().add(parameterBinding);
                }

                // Configure the parameter binding
                if (parameterElement.isInput()) {
                    configureParameterBinding(portBinding, procedureBinding, parameterBinding, parameterElement, WSParameterDirection.OUTPUT, true);
                } else {
                    configureParameterBinding(portBinding, procedureBinding, parameterBinding, parameterElement, WSParameterDirection.OUTPUT, false);
                }
                bindingsToDelete.remove(parameterBinding);
            }
        }
        // For example, a parameter that changes from INOUT to IN loses its OUTPUT binding here,
        // and a parameter dropped from the signature loses both of its bindings.
        procedureBinding.getParameterBindings().removeAll(bindingsToDelete);
        return procedureBinding;
    }

    /**
     * Defaults are applied only when the binding has no name yet, meaning it is new. Direction and
     * the cursor binding are updated on every call.
     */
    private void configureParameterBinding(
            SOAPPortBinding portBinding,
            SOAPOperationBinding operationBinding,
            SOAPParameterBinding parameterBinding,
            RecordElement parameterElement,
            WSParameterDirection direction,
            boolean isINOUT) {

        // paramType can be null. Both instanceof checks then fail, and the cursor block at the end
        // is skipped, leaving any existing cursor binding as it is.
        DataType paramType = parameterElement.getDataType();

        // If no name specified, default a name
        if (parameterBinding.getName() == null) {
            parameterBinding.setName(parameterElement.getName());

            // An XmlDataType whose component type is 0 uses its own component QName as the element
            // name. All other cases build the name from the resource and parameter names in the
            // target namespace.
            if (paramType instanceof XmlDataType && ((XmlDataType) paramType).getComponentType() == 0) {
                parameterBinding.setElementName(((XmlDataType) paramType).getComponentName());
            } else if (isINOUT) {
                parameterBinding.setElementName(new QName(portBinding.getTargetNamespace(), SOAPBindingDefaults.makeNCName(operationBinding.getResourceName(), parameterElement.getName(), direction.name())));
            } else {
                parameterBinding.setElementName(new QName(portBinding.getTargetNamespace(), SOAPBindingDefaults.makeNCName(operationBinding.getResourceName(), parameterElement.getName())));
            }
            parameterBinding.setLocation(SOAPBindingLocation.BODY);
            // The message name is read from the operation's wrapper. Both callers create the
            // wrappers before configuring parameters, and without them this line would throw
            // NullPointerException.
            if (WSParameterDirection.INPUT.equals(direction)) {
                parameterBinding.setMessageName(operationBinding.getInputBinding().getWrapper().getMessageName());
            } else {
                parameterBinding.setMessageName(operationBinding.getOutputBinding().getWrapper().getMessageName());
            }
            // The part name and fault name are both the NCName of the parameter name.
            parameterBinding.setPartName(SOAPBindingDefaults.makeNCName(parameterElement.getName()));
            parameterBinding.setFaultName(SOAPBindingDefaults.makeNCName(parameterElement.getName()));

            if (paramType instanceof PrimitiveDataType) {
                // Binary-like base types are sent with MTOM
                if (paramType.getBaseType() == 258 || (paramType.getBaseType() == 257) || (paramType.getBaseType() == 260)) {
                    parameterBinding.setMimeContentType(MTOMContentType.APPLICATION_OCTET_STREAM);
                    if (WSParameterDirection.INPUT.equals(direction)) {
                        // The MIME element type name gets an "In" or "Out" suffix according to
                        // direction. This keeps the two sides of an INOUT binary parameter apart.
                        parameterBinding.setMimeElementTypeName(new QName(portBinding.getTargetNamespace(), SOAPBindingDefaults.makeNCName(operationBinding.getResourceName(), parameterElement.getName(), "In")));
                    } else {
                        parameterBinding.setMimeElementTypeName(new QName(portBinding.getTargetNamespace(), SOAPBindingDefaults.makeNCName(operationBinding.getResourceName(), parameterElement.getName(), "Out")));
                    }
                }
            }
        }
        // Direction is reassigned even for existing bindings, so the binding always matches the
        // direction it was looked up under.
        parameterBinding.setDirection(direction);

        // Cursor parameters get a cursor binding, all others have none
        if (paramType != null) {
            // This base type needs the element's data type to be a RecordDataType; otherwise the
            // cast on the configureCursorBinding call throws ClassCastException. An existing
            // cursor binding is reused so its column settings are kept.
            if (paramType.getBaseType() == 4097) {

                SOAPCursorBinding cursorBinding = parameterBinding.getCursorBinding();
                if (cursorBinding == null) {
                    cursorBinding = new SOAPCursorBinding(parameterBinding);
                    parameterBinding.setCursorBinding(cursorBinding);
                }
                configureCursorBinding(cursorBinding, portBinding, operationBinding, parameterBinding, (RecordDataType) parameterElement.getDataType());
            } else {
                // A parameter whose type is no longer a cursor has its previous cursor binding
                // dropped.
                parameterBinding.setCursorBinding(null);
            }
        }
    }

    /**
     * Defaults the row element name to "row" and derives the row type name only when they are
     * unset. It then reconciles column bindings against the record's elements.
     */
    private void configureCursorBinding(SOAPCursorBinding cursorBinding, SOAPPortBinding portBinding, SOAPOperationBinding operationBinding, SOAPParameterBinding parameterBinding, RecordDataType dataType) {

        if (cursorBinding.getRowElementName() == null) {
            cursorBinding.setRowElementName("row");
        }
        if (cursorBinding.getRowElementTypeName() == null) {
            cursorBinding.setRowElementTypeName(new QName(portBinding.getTargetNamespace(), SOAPBindingDefaults.makeNCName(operationBinding.getResourceName(), parameterBinding.getName(), "Row", "Type")));
        }

        // When the record type references a definition set, the cursor type name is always
        // overwritten with the referenced type, in a namespace built from that set's path.
        // Otherwise a stored name is kept, and a default is derived only if none exists.
        String definitionSetName = dataType.getReferenceDefinitionSet();
        if (definitionSetName != null) {
            cursorBinding.setCursorTypeName(new QName(SOAPBindingDefaults.makeNamespaceURI(new Path(definitionSetName)), SOAPBindingDefaults.makeNCName(dataType.getReferenceType())));
        } else if (cursorBinding.getCursorTypeName() == null) {
            cursorBinding.setCursorTypeName(new QName(portBinding.getTargetNamespace(), SOAPBindingDefaults.makeNCName(operationBinding.getResourceName(), parameterBinding.getName(), "Cursor", "Type")));
        }

        Set<SOAPColumnBinding> bindingsToDelete = new HashSet<SOAPColumnBinding>(cursorBinding.getColumnBindings());
        for (RecordElement cursorElement : dataType) {
            // Columns are matched by name. A new column binding takes the element's name, and only
            // new ones are named here.
            SOAPColumnBinding columnBinding = cursorBinding.getColumnBinding(cursorElement.getName());
            if (columnBinding == null) {
                columnBinding = new SOAPColumnBinding(cursorBinding);
                cursorBinding.getColumnBindings().add(columnBinding);

                columnBinding.setName(cursorElement.getName());
            }
            if (columnBinding.getElementName() == null) {
                // The column element QName has no namespace, unlike the other names in this class,
                // which use the port's target namespace.
                columnBinding.setElementName(new QName(SOAPBindingDefaults.makeNCName(cursorElement.getName())));
            }
            bindingsToDelete.remove(columnBinding);
        }
        // Columns whose names no longer appear in the record are removed, the same pruning used
        // for operations and procedure parameters.
        cursorBinding.getColumnBindings().removeAll(bindingsToDelete);
    }


}
