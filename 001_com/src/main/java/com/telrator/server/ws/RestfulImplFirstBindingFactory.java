/*
 * Fills in default RESTful binding settings for a composite web service whose operations target
 * tables or procedures, and keeps those bindings in step with the service's current operations.
 * configurePortBinding is the entry point: it seeds port-level defaults once, recomputes the
 * endpoint path, then walks the operations, creating a table or procedure binding where none
 * exists and passing it to the matching configure method. Those methods mostly fill only fields
 * that are still null, so values already set on existing bindings survive repeated runs, while
 * names and type names are derived from the operation name and the port's target namespace. At
 * each level (operations, procedure parameters, cursor columns), bindings no longer matched by the
 * service are removed after the loop.
 */
package com.telrator.server.ws;

import com.telrator.common.repository.Path;
import com.telrator.common.ws.binding.HTTPAuthScheme;
import com.telrator.common.ws.binding.HTTPSecurityModel;
import com.telrator.common.ws.binding.HTTPTransportSecurity;
import com.telrator.common.ws.binding.WSBindingStyle;
import com.telrator.common.ws.binding.WSParameterDirection;
import com.telrator.common.ws.binding.WSParameterStyle;
import com.telrator.common.ws.binding.rest.HTTPMethod;
import com.telrator.common.ws.binding.rest.RestfulBindingLocation;
import com.telrator.common.ws.binding.rest.RestfulColumnBinding;
import com.telrator.common.ws.binding.rest.RestfulCursorBinding;
import com.telrator.common.ws.binding.rest.RestfulDataBinding;
import com.telrator.common.ws.binding.rest.RestfulMessageBinding;
import com.telrator.common.ws.binding.rest.RestfulOperationBinding;
import com.telrator.common.ws.binding.rest.RestfulParameterBinding;
import com.telrator.common.ws.binding.rest.RestfulPortBinding;
import com.telrator.common.ws.binding.rest.RestfulProcedureBinding;
import com.telrator.common.ws.binding.rest.RestfulTableBinding;
import com.telrator.common.ws.binding.rest.RestfulWrapper;
import com.telrator.common.ws.binding.soap.SOAPBindingDefaults;
import com.telrator.data.DataType;
import com.telrator.data.RecordDataType;
import com.telrator.data.RecordElement;
import com.telrator.data.XmlDataType;
import com.telrator.data.types.XsdDataTypes;
import com.telrator.server.repository.CompositeWebService;
import com.telrator.server.repository.Link;
import com.telrator.server.repository.Procedure;
import com.telrator.server.repository.Resource;
import com.telrator.server.repository.Table;

import java.util.EnumSet;
import java.util.HashSet;
import java.util.Set;

import javax.xml.namespace.QName;

import org.apache.ws.commons.schema.constants.Constants;

/**
 * Creates the default binding details for implementation-first RESTful web service variants.
 */
public class RestfulImplFirstBindingFactory
extends WSImplFirstBindingFactory<RestfulPortBinding>
{

	/**
	 * Can be run again on the same port binding; each run reconciles the binding's operation list
	 * with webService.getOperations() and resets the endpoint path, while the port-level defaults
	 * are applied only on the first run.
	 */
	@Override
    public void configurePortBinding(CompositeWebService webService, RestfulPortBinding portBinding)
	{
        // initialize port defaults only when no binding styles have been set yet
        String serviceName = null;
		// An empty style set marks a port that was never configured; once styles are set, the
		// namespace, security model and names below are left as they are on later runs.
		if (portBinding.getBindingStyles().size() == 0) {
			portBinding.setBindingStyles(EnumSet.of(WSBindingStyle.REST_XML, WSBindingStyle.REST_JSON));
			portBinding.setEnabled(true);

	        // The target namespace is set before the operation loop because every wrapper,
	        // parameter and type QName built later takes portBinding.getTargetNamespace() as its
	        // namespace.
	        portBinding.setTargetNamespace("http://tempuri.org/");

	        // The default security model allows only HTTP Basic authentication, with transport
	        // security enabled.
	        HTTPSecurityModel securityModel = new HTTPSecurityModel();
		    EnumSet<HTTPAuthScheme> authSchemes = EnumSet.noneOf(HTTPAuthScheme.class);
		    authSchemes.add(HTTPAuthScheme.BASIC);
		    securityModel.setAuthSchemes(authSchemes);
		    securityModel.setTransportSecurity(EnumSet.of(HTTPTransportSecurity.ENABLED));
	        portBinding.setHttpSecurityModel(securityModel);

            // The service name is the web service name passed through
            // SOAPBindingDefaults.makeNCName, and the same value becomes the JSON package name.
            serviceName  = SOAPBindingDefaults.makeNCName(webService.getName());
	        portBinding.setServiceName(serviceName);
            portBinding.setJsonPackageName(serviceName);
	    }
		
		// always reset the path
		Path urlPath = makeUrlPath(webService);
		portBinding.setEndpointUrlPath(urlPath.toString());

		// compute delta explicitly: bindings not matched below are removed
		Set<RestfulOperationBinding> bindingsToDelete = new HashSet<RestfulOperationBinding>(portBinding.getOperationBindings());
		// The set starts with every binding present before this run, and each operation matched
		// below is taken out of it. Example: with bindings for a and b and operations a and c,
		// binding a is reused, c is created, and b stays in the set and is removed at the end.
		for (Link operation : webService.getOperations()) {
		    // skip invalid operations (resource == null)
		    if (operation.getTarget() == null) {
		        // A skipped operation is never taken out of bindingsToDelete, so an existing
		        // binding for an operation whose target is null is dropped at the end.
		        continue;
		    }
		    // lookup or create operation binding
	        RestfulOperationBinding operationBinding =
                portBinding.getOperationBinding(operation.getName());
            // Lookup is by operation name; a new binding is added to the port's list before it is
            // configured.
            if (operationBinding == null) {
                operationBinding = createResourceBinding(portBinding, operation);
                portBinding.getOperationBindings().add(operationBinding);
            }
            // Reused bindings are configured as well, so changes in the target's parameters or
            // columns reach them.
            configureOperationBinding(portBinding, operationBinding, operation);
            bindingsToDelete.remove(operationBinding);
		}
        portBinding.getOperationBindings().removeAll(bindingsToDelete);
	}

    /**
     * Chooses the binding class from the runtime class of the operation's target: a Table gives a
     * RestfulTableBinding, a Procedure gives a RestfulProcedureBinding, and any other target,
     * including null, raises IllegalArgumentException.
     */
    public RestfulOperationBinding createResourceBinding(RestfulPortBinding portBinding, Link operation)
    {
        Resource resource = operation.getTarget();
        if (resource instanceof Table) {
            return new RestfulTableBinding(portBinding);
        } else if (resource instanceof Procedure) {
            return new RestfulProcedureBinding(portBinding);
        } else {
            throw new IllegalArgumentException("Unexpected operation target class" + resource);
        }
    }

    /**
     * Dispatches on the target's class just as createResourceBinding does and casts the binding to
     * match, so operationBinding must be of the class createResourceBinding gives for the same
     * target, or the cast throws ClassCastException.
     */
    public void configureOperationBinding(RestfulPortBinding portBinding, RestfulOperationBinding operationBinding, Link operation)
    {
        Resource resource = operation.getTarget();
        if (resource instanceof Table) {
            configureTableBinding(portBinding, operation, (RestfulTableBinding)operationBinding, (Table)resource);
        } else if (resource instanceof Procedure) {
            configureProcedureBinding(portBinding, operation, (RestfulProcedureBinding)operationBinding, (Procedure)resource);
        } else {
            throw new IllegalArgumentException("Unexpected operation target class" + resource);
        }
    }

    /**
     * Table operations get a fixed shape: wrapped input and output messages, one parameter named
     * "input" and one named "output", both carried in the entity by default, and a cursor on the
     * output parameter whose columns follow the table's data type. Each default is applied only
     * where the field is still null.
     */
    private void configureTableBinding(RestfulPortBinding portBinding,
	                                 Link operation,
	                                 RestfulTableBinding tableBinding,
	                                 Table resource)
    {
	    // The default is always a read-operation
		if (tableBinding.getResourceName() == null) {
		    // A null resource name marks an unconfigured binding. Example: operation "orders" gets
		    // resource name orders, path template "/orders" and method GET.
		    tableBinding.setResourceName(operation.getName());
		    tableBinding.setOperationPathTemplate('/'+operation.getName());
		    tableBinding.setHTTPMethod(HTTPMethod.GET);
		}

		// configure input message
		RestfulMessageBinding inputBinding = tableBinding.getInputBinding();
		if (inputBinding == null) {
		    inputBinding = new RestfulMessageBinding(tableBinding);
		    inputBinding.setParameterStyle(WSParameterStyle.WRAPPED);
		    tableBinding.setInputBinding(inputBinding);
		}
		RestfulWrapper inputWrapper = inputBinding.getWrapper();
		// The input wrapper element is named from the operation name alone, and its type from the
		// operation name with the suffix "Type", both through makeNCName in the port namespace.
		if (inputWrapper == null) {
            inputWrapper = new RestfulWrapper();
            inputWrapper.setElementName(new QName(portBinding.getTargetNamespace(), SOAPBindingDefaults.makeNCName(operation.getName())));
            inputWrapper.setElementTypeName(new QName(portBinding.getTargetNamespace(), SOAPBindingDefaults.makeNCName(operation.getName(), "Type")));
            inputBinding.setWrapper(inputWrapper);
		}

		// configure output message
        RestfulMessageBinding outputBinding = tableBinding.getOutputBinding();
        if (outputBinding == null) {
            outputBinding = new RestfulMessageBinding(tableBinding);
            outputBinding.setParameterStyle(WSParameterStyle.WRAPPED);
            tableBinding.setOutputBinding(outputBinding);
        }
        RestfulWrapper outputWrapper = outputBinding.getWrapper();
        // The output wrapper uses the suffix "Response" for its element and "Response" then "Type"
        // for its type, so it never shares a name with the input wrapper.
        if (outputWrapper == null) {
            outputWrapper = new RestfulWrapper();
            outputWrapper.setElementName(new QName(portBinding.getTargetNamespace(), SOAPBindingDefaults.makeNCName(operation.getName(), "Response")));
            outputWrapper.setElementTypeName(new QName(portBinding.getTargetNamespace(), SOAPBindingDefaults.makeNCName(operation.getName(), "Response", "Type")));
            outputBinding.setWrapper(outputWrapper);
        }

		// configure input parameter binding
		RestfulParameterBinding parameterBinding =
		    tableBinding.getParameterBinding("input", WSParameterDirection.INPUT);
        // Lookup is by both name and direction; the "input" parameter is created only once, and
        // later runs fill just its null fields.
        if (parameterBinding == null) {
            parameterBinding = new RestfulParameterBinding(tableBinding);
            parameterBinding.setName("input");
            parameterBinding.setDirection(WSParameterDirection.INPUT);
            tableBinding.getParameterBindings().add(parameterBinding);
        }
        if (parameterBinding.getBindingLocation() == null) {
            parameterBinding.setBindingLocation(RestfulBindingLocation.ENTITY);
        }
        if (parameterBinding.getTypeName() == null) {
            // Type and element names use the suffixes "Input" and "Input", "Type", keeping them
            // apart from the wrapper names built above.
            parameterBinding.setTypeName(new QName(portBinding.getTargetNamespace(), SOAPBindingDefaults.makeNCName(operation.getName(), "Input", "Type")));
        }
	    if (parameterBinding.getElementName() == null) {
            parameterBinding.setElementName(new QName(portBinding.getTargetNamespace(), SOAPBindingDefaults.makeNCName(operation.getName(), "Input")));
	    }

		// configure output parameter binding
        parameterBinding = tableBinding.getParameterBinding("output", WSParameterDirection.OUTPUT);
        // The output parameter is found or created the same way, keyed by "output" and the OUTPUT
        // direction.
        if (parameterBinding == null) {
            parameterBinding = new RestfulParameterBinding(tableBinding);
            parameterBinding.setName("output");
            parameterBinding.setDirection(WSParameterDirection.OUTPUT);
            tableBinding.getParameterBindings().add(parameterBinding);
        }

        if (parameterBinding.getBindingLocation() == null) {
            parameterBinding.setBindingLocation(RestfulBindingLocation.ENTITY);
        }
        if (parameterBinding.getTypeName() == null) {
            // The suffixes "Output" and "Output", "Type" mirror the naming used for the input
            // parameter.
            parameterBinding.setTypeName(new QName(portBinding.getTargetNamespace(), SOAPBindingDefaults.makeNCName(operation.getName(), "Output", "Type")));
        }
        if (parameterBinding.getElementName() == null) {
            parameterBinding.setElementName(new QName(portBinding.getTargetNamespace(), SOAPBindingDefaults.makeNCName(operation.getName(), "Output")));
        }

        // The cursor binding is created on the first run and reused afterwards; its columns are
        // refreshed on every call from resource.getTableDataType(), so changes to the table's
        // columns reach the binding.
        RestfulCursorBinding cursorBinding = parameterBinding.getCursorBinding();
        if (cursorBinding == null) {
            cursorBinding = new RestfulCursorBinding(parameterBinding);
            parameterBinding.setCursorBinding(cursorBinding);
        }
        configureCursorBinding(cursorBinding, portBinding, tableBinding, parameterBinding, resource.getTableDataType());
    }

    /**
     * Applies the same resource name, path, method and wrapper defaults as table bindings, but
     * here the parameter bindings mirror the procedure signature: one binding for each input
     * element and one for each output element, keyed by name and direction.
     */
    private void configureProcedureBinding(RestfulPortBinding portBinding,
                                         Link operation,
                                         RestfulProcedureBinding procedureBinding,
                                         Procedure resource)
    {
        // The default is always a read-operation
        if (procedureBinding.getResourceName() == null) {
            // The GET set here can later be replaced by POST in configureInputParameterBinding,
            // which runs after this block when a new input parameter has base type 4097.
            procedureBinding.setResourceName(operation.getName());
            procedureBinding.setOperationPathTemplate('/'+operation.getName());
            procedureBinding.setHTTPMethod(HTTPMethod.GET);
        }

        // configure input message
        RestfulMessageBinding inputBinding = procedureBinding.getInputBinding();
        if (inputBinding == null) {
            inputBinding = new RestfulMessageBinding(procedureBinding);
            inputBinding.setParameterStyle(WSParameterStyle.WRAPPED);
            procedureBinding.setInputBinding(inputBinding);
        }
        RestfulWrapper inputWrapper = inputBinding.getWrapper();
        if (inputWrapper == null) {
            inputWrapper = new RestfulWrapper();
            inputWrapper.setElementName(new QName(portBinding.getTargetNamespace(), SOAPBindingDefaults.makeNCName(operation.getName())));
            inputWrapper.setElementTypeName(new QName(portBinding.getTargetNamespace(), SOAPBindingDefaults.makeNCName(operation.getName(), "Type")));
            inputBinding.setWrapper(inputWrapper);
        }

        // configure output message
        RestfulMessageBinding outputBinding = procedureBinding.getOutputBinding();
        if (outputBinding == null) {
            outputBinding = new RestfulMessageBinding(procedureBinding);
            outputBinding.setParameterStyle(WSParameterStyle.WRAPPED);
            procedureBinding.setOutputBinding(outputBinding);
        }
        RestfulWrapper outputWrapper = outputBinding.getWrapper();
        if (outputWrapper == null) {
            outputWrapper = new RestfulWrapper();
            outputWrapper.setElementName(new QName(portBinding.getTargetNamespace(), SOAPBindingDefaults.makeNCName(operation.getName(), "Response")));
            outputWrapper.setElementTypeName(new QName(portBinding.getTargetNamespace(), SOAPBindingDefaults.makeNCName(operation.getName(), "Response", "Type")));
            outputBinding.setWrapper(outputWrapper);
        }

        // bindings not matched below are removed
        Set<RestfulParameterBinding> bindingsToDelete = new HashSet<RestfulParameterBinding>(procedureBinding.getParameterBindings());

        // configure input parameters
        for (RecordElement parameterElement: resource.getSignatureDataType().getInputType()) {
            // Lookup uses the name together with INPUT, so an input and an output with the same
            // name get separate bindings. A new binding has a null name, which
            // configureInputParameterBinding treats as the signal to fill its defaults.
            RestfulParameterBinding parameterBinding = procedureBinding.getParameterBinding(parameterElement.getName(), WSParameterDirection.INPUT);
            if (parameterBinding == null) {
                parameterBinding = new RestfulParameterBinding(procedureBinding);
                procedureBinding.getParameterBindings().add(parameterBinding);
            }
            configureInputParameterBinding(portBinding, procedureBinding, parameterBinding, parameterElement);
            bindingsToDelete.remove(parameterBinding);
        }

        // configure output parameters
        for (RecordElement parameterElement: resource.getSignatureDataType().getOutputType()) {
            // Outputs are matched with the OUTPUT direction and configured by
            // configureOutputParameterBinding.
            RestfulParameterBinding parameterBinding = procedureBinding.getParameterBinding(parameterElement.getName(), WSParameterDirection.OUTPUT);
            if (parameterBinding == null) {
                parameterBinding = new RestfulParameterBinding(procedureBinding);
                procedureBinding.getParameterBindings().add(parameterBinding);
            }
            configureOutputParameterBinding(portBinding, procedureBinding, parameterBinding, parameterElement);
            bindingsToDelete.remove(parameterBinding);
        }

        // Removal waits until both loops have run, so a binding is removed only when neither the
        // input loop nor the output loop matched it.
        procedureBinding.getParameterBindings().removeAll(bindingsToDelete);
    }

    /**
     * The defaults in the first block run only for a binding whose name is null, that is, one just
     * created here; the cursor details and the type name after it are recomputed on every call, so
     * changes to the parameter's data type reach an existing binding.
     */
    private void configureInputParameterBinding(RestfulPortBinding portBinding,
                                           RestfulProcedureBinding procedureBinding,
                                           RestfulParameterBinding parameterBinding,
                                           RecordElement parameterElement)
    {
        // Assign any unassigned input parameters.
        if (parameterBinding.getName() == null) {
            parameterBinding.setName(parameterElement.getName());
            parameterBinding.setDirection(WSParameterDirection.INPUT);

            // check to see if this is a cursor (these are assigned to the entity)
            if (parameterElement.getDataType().getBaseType() == 4097) {
                // For base type 4097 the parameter is carried in the request entity and the
                // procedure's HTTP method is set to POST, overriding the GET default; this happens
                // only when the binding is first created.
                parameterBinding.setBindingLocation(RestfulBindingLocation.ENTITY);

                // force the resource HTTP method to POST if a cursor parameter is present
                procedureBinding.setHTTPMethod(HTTPMethod.POST);
            } else {
                // Other inputs become nullable query parameters named after the element. Example:
                // element id is read from the query name id.
                parameterBinding.setBindingLocation(RestfulBindingLocation.QUERY);
                parameterBinding.setNULLable(true); // non-cursor query parameters default to nullable
                parameterBinding.setQueryName(parameterElement.getName());
            }
            if (parameterBinding.getElementName() == null) {
                // The resource name was set before the parameter loops, so this element name
                // combines it with the parameter name, e.g. orders and id.
                parameterBinding.setElementName(new QName(portBinding.getTargetNamespace(),
                    SOAPBindingDefaults.makeNCName(procedureBinding.getResourceName(), parameterElement.getName())));
            }
        }

        // cursor type
        if (parameterElement.getDataType().getBaseType() == 4097) {
            // assign cursor parameter details
            RestfulCursorBinding cursorBinding = parameterBinding.getCursorBinding();
            // The cursor binding is reused across runs; the cast below requires that a data type
            // with base type 4097 is a RecordDataType.
            if (cursorBinding == null) {
                cursorBinding = new RestfulCursorBinding(parameterBinding);
                parameterBinding.setCursorBinding(cursorBinding);
            }
            // Otherwise the cursor binding is dropped, so a parameter whose type no longer has
            // base type 4097 loses its columns. The type name is assigned last because, for base
            // type 4097, getParameterTypeName reads the cursor type name that
            // configureCursorBinding has just set.
            configureCursorBinding(cursorBinding, portBinding, procedureBinding, parameterBinding, (RecordDataType) parameterElement.getDataType());
        } else {
            // clear any stale bindings
            parameterBinding.setCursorBinding(null);
        }

        // Assign the document type
        parameterBinding.setTypeName(getParameterTypeName(parameterBinding, parameterElement.getDataType()));
    }

    /**
     * Unlike the input method, the element name and binding location default on their own and not
     * only for new bindings, and an output parameter never changes the HTTP method.
     */
    private void configureOutputParameterBinding(RestfulPortBinding portBinding,
                                            RestfulProcedureBinding procedureBinding,
                                            RestfulParameterBinding parameterBinding,
                                            RecordElement parameterElement)
    {
        // Assign any unassigned output parameters.
        if (parameterBinding.getName() == null) {
            parameterBinding.setName(parameterElement.getName());
            parameterBinding.setDirection(WSParameterDirection.OUTPUT);
        }
        if (parameterBinding.getElementName() == null) {
            // The element name combines the resource name and the parameter name, as it does for
            // inputs.
            parameterBinding.setElementName(new QName(portBinding.getTargetNamespace(),
                                                      SOAPBindingDefaults.makeNCName(procedureBinding.getResourceName(),
                                                                            parameterElement.getName())));
        }

        // set the default value for the output parameter binding location
        if (parameterBinding.getBindingLocation() == null) {
            // Outputs default to the entity; a location that has already been chosen is kept.
            parameterBinding.setBindingLocation(RestfulBindingLocation.ENTITY);
        }

        // assign cursor parameter details - only applies to output cursors and XML types
        if (parameterElement.getDataType().getBaseType() == 4097) {
            // Cursor outputs keep their cursor binding across runs and have their columns
            // refreshed on every call.
            RestfulCursorBinding cursorBinding = parameterBinding.getCursorBinding();
            if (cursorBinding == null) {
                cursorBinding = new RestfulCursorBinding(parameterBinding);
                parameterBinding.setCursorBinding(cursorBinding);
            }
            // In the other branch the cursor is cleared, and base type 269 turns on the XML flag;
            // the type name is then set after the cursor configuration for the same reason as for
            // inputs.
            configureCursorBinding(cursorBinding, portBinding, procedureBinding, parameterBinding, (RecordDataType) parameterElement.getDataType());
        } else {
            // clear any stale bindings
            parameterBinding.setCursorBinding(null);

            // assign xml switch if this parameter is an XML type
            if (parameterElement.getDataType().getBaseType() == 269) {
                parameterBinding.setXML(true);
            }
        }

        // Assign the document type
        parameterBinding.setTypeName(getParameterTypeName(parameterBinding, parameterElement.getDataType()));
    }

    /**
     * Shared by table and procedure bindings. The row element name and row type name default only
     * when null, while the cursor type name and the column list are recomputed on every call from
     * the record type, and columns no longer in the record are removed.
     */
    private void configureCursorBinding(RestfulCursorBinding cursorBinding,
                                     RestfulPortBinding portBinding,
                                     RestfulOperationBinding resourceBinding,
                                     RestfulParameterBinding parameterBinding,
                                     RecordDataType dataType)
    {
        if (cursorBinding.getRowElementName() == null) {
            // The row element name defaults to the plain string row and is not a QName.
            cursorBinding.setRowElementName("row");
        }
        if (cursorBinding.getRowElementTypeName() == null) {
            // The row type name is built from the resource name, the parameter name and the
            // suffixes "Row" and "Type", e.g. orders, output, Row, Type for a table operation
            // named orders.
            cursorBinding.setRowElementTypeName(new QName(portBinding.getTargetNamespace(),
                                                              SOAPBindingDefaults.makeNCName(resourceBinding.getResourceName(),
                                                                                    parameterBinding.getName(), "Row", "Type")));
        }
        String definitionSetName = dataType.getReferenceDefinitionSet();
        // Unlike the row names, the cursor type name is overwritten on every call, so a change
        // between a referenced and an inline record type is reflected.
        if (definitionSetName != null) {
            // A referenced record type is named in the namespace that makeNamespaceURI derives
            // from the definition set's path, using the referenced type's name.
            cursorBinding.setCursorTypeName(new QName(SOAPBindingDefaults.makeNamespaceURI(new Path(definitionSetName)),
                                                      SOAPBindingDefaults.makeNCName(dataType.getReferenceType())));
        } else {
            // An inline record type gets a name in the port namespace built from the resource
            // name, the parameter name and the suffixes "Cursor" and "Type".
            cursorBinding.setCursorTypeName(new QName(portBinding.getTargetNamespace(),
                                                      SOAPBindingDefaults.makeNCName(resourceBinding.getResourceName(),
                                                                            parameterBinding.getName(), "Cursor", "Type")));
        }

        // bindings not matched below are removed
        Set<RestfulColumnBinding> bindingsToDelete = new HashSet<RestfulColumnBinding>(cursorBinding.getColumnBindings());

        // Computed dependent bindings
        for (RecordElement cursorElement: dataType) {
            // Columns are matched by element name; a new column binding is added to the cursor and
            // takes the element's name.
            RestfulColumnBinding columnBinding = cursorBinding.getColumnBinding(cursorElement.getName());
            if (columnBinding == null) {
                columnBinding = new RestfulColumnBinding(cursorBinding);
                cursorBinding.getColumnBindings().add(columnBinding);
                columnBinding.setName(cursorElement.getName());
            }

            if (columnBinding.getElementName() == null) {
                // The one-argument QName constructor gives the column element no namespace, unlike
                // the type names, which are namespace-qualified.
                columnBinding.setElementName(new QName(SOAPBindingDefaults.makeNCName(cursorElement.getName())));
            }

            // assign xml switch on parameter if this column is a embedded instance of an XML type
            if (cursorElement.getDataType().getBaseType() == 269) {
                // For a column with base type 269 the code walks up from column to cursor to
                // parameter and sets the XML flag on the parameter; the casts require that the
                // cursor's parent is a RestfulParameterBinding, as it is for every cursor created
                // in this class.
                RestfulCursorBinding parentCursorBinding = (RestfulCursorBinding) columnBinding.getParent();
                RestfulParameterBinding outerParameterBinding = (RestfulParameterBinding) parentCursorBinding.getParent();
                outerParameterBinding.setXML(true);
            }

            // Assign the column type
            columnBinding.setTypeName(getTypeName(columnBinding, cursorElement.getDataType()));

            // The column type is recomputed on every call before the column is counted as matched,
            // so the type changes when the column's data type changes.
            bindingsToDelete.remove(columnBinding);
        }

        // Column bindings whose elements have left the record type are removed here, as the
        // parameter and operation bindings are at their own levels.
        cursorBinding.getColumnBindings().removeAll(bindingsToDelete);
    }

    /**
     * For base type 4097 the result comes from the parameter's cursor binding, so the cursor
     * binding must be set and configured before this call; any other type goes through
     * getTypeName.
     */
    private static QName getParameterTypeName(RestfulParameterBinding dataBinding, DataType dataType)
    {
        // cursor type
        if (dataType.getBaseType() == 4097) {
            return dataBinding.getCursorBinding().getCursorTypeName();
        } else {
            return getTypeName(dataBinding, dataType);
        }
    }

	/**
	 * For base type 269 the data type is cast to XmlDataType and its component name is used,
	 * falling back to Constants.XSD_ANY when that name is null; every other type is mapped through
	 * XsdDataTypes.getXsdType.
	 */
	private static QName getTypeName(RestfulDataBinding dataBinding, DataType dataType)
    {
        // XML type
        if (dataType.getBaseType() == 269) {
            QName componentName = ((XmlDataType) dataType).getComponentName();
            return (componentName == null) ?
                    Constants.XSD_ANY : componentName;
        } else {
            return XsdDataTypes.getXsdType(dataType);
        }
    }

}
