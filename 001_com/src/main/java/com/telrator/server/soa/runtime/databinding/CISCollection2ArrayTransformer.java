/*
 * The collection returned by a source operation is turned into an Object[] for a target operation
 * with wrapped output. Each element is mediated from the source method's generic return element
 * type to the target's unwrapped output type. It returns null for input that is not a Collection,
 * and for a target without wrapper-style output. Exceptions surface as TransformationException.
 */
package com.telrator.server.soa.runtime.databinding;

import java.lang.reflect.ParameterizedType;
import java.util.Collection;
import java.util.List;

import org.apache.tuscany.sca.core.databinding.transformers.Array2ArrayTransformer;
import org.apache.tuscany.sca.databinding.DataBinding;
import org.apache.tuscany.sca.databinding.TransformationContext;
import org.apache.tuscany.sca.databinding.TransformationException;
import org.apache.tuscany.sca.databinding.WrapperHandler;
import org.apache.tuscany.sca.databinding.jaxb.JAXBDataBinding;
import org.apache.tuscany.sca.interfacedef.DataType;
import org.apache.tuscany.sca.interfacedef.Operation;
import org.apache.tuscany.sca.interfacedef.impl.DataTypeImpl;
import org.apache.tuscany.sca.interfacedef.java.JavaOperation;
import org.apache.tuscany.sca.interfacedef.util.XMLType;

/**
 * Transformer component used to transform the result of a source operation from a java collection
 * to a java array for a target operation with a wrapped output.
 */
public class CISCollection2ArrayTransformer extends Array2ArrayTransformer{

	/**
	 * Names the array binding this transformer produces.
	 */
	public String getTargetDataBinding() {
		return "java:array";
	}

	/**
	 * Names the complex-type binding this transformer consumes.
	 */
	public String getSourceDataBinding() {
		return "java:complexType";
	}

	@SuppressWarnings("unchecked")
	public Object transform(Object list, TransformationContext context) {

            try {
                // Source data type
                context.getSourceDataType();
                Operation sourceOp = context.getSourceOperation();
                boolean sourceWrapped = sourceOp != null && sourceOp.isOutputWrapperStyle();
                WrapperHandler sourceWrapperHandler = null;
                String sourceDataBinding = getDataBinding(sourceOp);                
                // If the source output is wrapped but its binding has no wrapper handler, this
                // throws before the input is examined.
                sourceWrapperHandler = getWrapperHandler(sourceDataBinding, sourceWrapped);
                // Target data type
                context.getTargetDataType();
                Operation targetOp = context.getTargetOperation();
                boolean targetWrapped = targetOp != null && targetOp.isOutputWrapperStyle();
                WrapperHandler targetWrapperHandler = null;
                String targetDataBinding = getDataBinding(targetOp);
                // The same check applies to the target, so a wrapped target needs a registered
                // handler.
                targetWrapperHandler = getWrapperHandler(targetDataBinding, targetWrapped);

				List source = null;
				if(list instanceof java.util.Collection){
					// A List is used as is; any other Collection is copied into a List in its
					// iteration order.
					source = (list instanceof List) ? (List)list : new java.util.ArrayList((Collection)list);
				}
				else{
					// Input that is not a Collection is not converted, and null is returned to the
					// caller.
					return null;
				}
				
                if (!targetWrapped) {
                    //Nothing to do unless the target operation has an output wrapper
					return null;
                }

                Object[] target = null;
                
                // element type of the source method's collection return type
                Class type = null;
                if (sourceOp instanceof JavaOperation) {
                    // Takes the first type argument of the source method's return type. For
                    // example, List<Foo> find() gives Foo. The return type must be generic, or the
                    // cast fails.
                    type = (Class)((ParameterizedType)((JavaOperation)sourceOp).getJavaMethod().getGenericReturnType()).getActualTypeArguments()[0];
                }
                
                // Built once for all elements, from the element class and the source's logical
                // output type, which must be an XMLType.
                org.apache.tuscany.sca.interfacedef.DataType sourceUnwrapperChildType = new DataTypeImpl(JAXBDataBinding.NAME, type, (XMLType)sourceOp.getOutputType().getLogical());                
				
				// The result has one slot per source element, in the list's order. An empty
				// collection gives an empty array.
				target = new Object[source.size()];
    		  for(int i = 0; i < source.size(); i++) {
      			// Each element's target type is the logical type of the target wrapper's unwrapped
      			// output.
      			DataType targetUnwrapperChildType = (DataType)targetOp.getOutputWrapper().getUnwrappedOutputType().getLogical();
                // The mediator converts each element along the chain between the two types, using
                // the context's metadata.
                target[i] = mediator.mediate(source.get(i), sourceUnwrapperChildType, targetUnwrapperChildType, context.getMetadata());
              
            }
            return target;
            } catch (Exception e) {
                throw new TransformationException(e);
            }


	}

    /**
     * A null binding name, or a name with no registered binding, yields no handler. That is an
     * error only when a wrapper is required.
     */
    private WrapperHandler getWrapperHandler(String dataBindingId, boolean required) {

        WrapperHandler wrapperHandler = null;
        if (dataBindingId != null) {
            DataBinding dataBinding = mediator.getDataBindings().getDataBinding(dataBindingId);
            wrapperHandler = dataBinding == null ? null : dataBinding.getWrapperHandler();
        }
        if (wrapperHandler == null && required) {
            throw new TransformationException("No wrapper handler is provided for databinding: " + dataBindingId);
        }

        return wrapperHandler;
    }

    /**
     * Returns the data binding name declared on the operation.
     */
    private String getDataBinding(Operation operation) {
        return operation.getDataBinding();
    }
}
