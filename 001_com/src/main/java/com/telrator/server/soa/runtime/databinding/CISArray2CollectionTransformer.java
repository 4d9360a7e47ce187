/*
 * Each element of a wrapped source input array is mediated into an element type taken from the
 * target Java method's first generic parameter. The results are collected into a new List or Set
 * that matches the target's physical type. It returns null when the source operation is not
 * input-wrapped, or when the target type is not a Collection. Any exception raised along the way,
 * such as a failed cast, surfaces as a TransformationException.
 */
package com.telrator.server.soa.runtime.databinding;

import java.lang.reflect.ParameterizedType;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.TreeSet;
import java.util.Map;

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
 * Transformer component used to turn the wrapped input array of a source operation
 * into a collection for a target operation whose first parameter is a collection.
 */
public class CISArray2CollectionTransformer extends Array2ArrayTransformer{

	/**
	 * Names the source binding this transformer converts from.
	 */
	public String getSourceDataBinding() {
		return "java:array";
	}

	/**
	 * Names the target binding this transformer produces.
	 */
	public String getTargetDataBinding() {
		return "java:complexType";
	}

	public Object transform(Object array, TransformationContext context) {
		try {
			// Source data type
			context.getSourceDataType();
			Operation sourceOp = context.getSourceOperation();
			boolean sourceWrapped = sourceOp != null && sourceOp.isInputWrapperStyle();
			WrapperHandler sourceWrapperHandler = null;
			String sourceDataBinding = getDataBinding(sourceOp);
			// A wrapped source whose data binding has no registered wrapper handler fails here,
			// before any element is converted.
			sourceWrapperHandler = getWrapperHandler(sourceDataBinding, sourceWrapped);
			// Target data type
			DataType<List<org.apache.tuscany.sca.interfacedef.DataType>> targetType = context.getTargetDataType();
			Operation targetOp = context.getTargetOperation();
			boolean targetWrapped = targetOp != null && targetOp.isInputWrapperStyle();
			WrapperHandler targetWrapperHandler = null;
			String targetDataBinding = getDataBinding(targetOp);
			targetWrapperHandler = getWrapperHandler(targetDataBinding, targetWrapped);

			// The input must be an Object[]. Any other type fails the cast and is rethrown as a
			// TransformationException.
			Object[] source = (Object[])array;

			if (!sourceWrapped ) {

				return null;
			}
			Object[] sourceWrapper = source;

			// The physical type must be a Class, such as List or Set.
			Class targetCls = (Class)targetType.getPhysical();
			Collection target = null;
			if(!Collection.class.isAssignableFrom(targetCls)){

				return null;
			}
			// List and plain Collection targets get a new ArrayList; Set targets get a matching set.
			if(List.class.isAssignableFrom(targetCls) || targetCls.isAssignableFrom(ArrayList.class)){
				// For List or Collection a new ArrayList is used. For Set, LinkedHashSet is
				// assignable, so it gets a LinkedHashSet that keeps insertion order. For
				// SortedSet, LinkedHashSet is not assignable but TreeSet is, so it gets a TreeSet
				// ordered by natural ordering.
				target = new ArrayList<Object>();
			}
			else if(targetCls.isAssignableFrom(LinkedHashSet.class)){
				target = new LinkedHashSet<Object>();
			}
			else if(targetCls.isAssignableFrom(TreeSet.class)){
				target = new TreeSet<Object>();
			}
			else if(Map.class.isAssignableFrom(targetCls)){

			}

			sourceOp.getInputWrapper().getChildElements();
            
			// Stays null when the target is not a JavaOperation.
			Class componentType = null;

            // element type of the target method's collection parameter
            if (targetOp instanceof JavaOperation) {

            	// Takes the first type argument of the first parameter. For example, m(List<Foo>
            	// items) gives Foo. The parameter must be declared with a generic type, or the
            	// cast fails.
            	componentType = (Class)((ParameterizedType)((JavaOperation)targetOp).getJavaMethod().getGenericParameterTypes()[0]).getActualTypeArguments()[0];   			

            }

    		// The element type is paired with the XML type of the target's input wrapper element,
    		// under the JAXB binding.
    		org.apache.tuscany.sca.interfacedef.DataType targetChildWrapperType = new DataTypeImpl(JAXBDataBinding.NAME, componentType, new XMLType(targetOp.getInputWrapper().getWrapperElement())); 

            Object tmpTarget = null;
            for(int i = 0; i < sourceWrapper.length; i++){
            	// Every element is converted from the same source type: the first logical input
            	// type of the source operation.
            	org.apache.tuscany.sca.interfacedef.DataType sourceChildWrapperType = sourceOp.getInputType().getLogical().get(0);
                // The mediator finds and runs the transformers that lead from the source type to
                // the target type, using the context's metadata.
                tmpTarget = mediator.mediate(sourceWrapper[i], sourceChildWrapperType, targetChildWrapperType, context.getMetadata());            	
            	target.add(tmpTarget);
            }

            return target;
        	
		} catch (Exception e) {
			throw new TransformationException(e);
		}
	}
	  
    /**
     * Looks the binding up by name in the mediator's registry. A null name, or an unknown binding,
     * yields no handler. That is allowed only when no wrapper is required; otherwise it throws.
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
