/*
 * Turns an array of values or cursors into Axiom OMElements through a two-step chain. The first
 * step turns a procedure value, an xs:any value, or a table cursor into an XMLStreamReader,
 * depending on the constructor. The second step builds an OMElement from that reader. In wrapped
 * output style, each element takes its namespace and index from the matching wrapper child, and
 * all results are set as children of one wrapper element, which is returned alone. Otherwise each
 * element's own result is returned, with the namespace taken from the procedure's output
 * parameters when a procedure is known.
 */
package com.telrator.server.soa.runtime.databinding;

import com.telrator.data.TableCursor;
import com.telrator.server.repository.Parameter;
import com.telrator.server.repository.Procedure;

import java.util.ArrayList;
import java.util.List;

import org.apache.tuscany.sca.databinding.PullTransformer;
import org.apache.tuscany.sca.databinding.TransformationContext;
import org.apache.tuscany.sca.databinding.Transformer;
import org.apache.tuscany.sca.databinding.WrapperHandler;
import org.apache.tuscany.sca.databinding.axiom.OMElementWrapperHandler;
import org.apache.tuscany.sca.databinding.axiom.XMLStreamReader2OMElement;
import org.apache.tuscany.sca.interfacedef.Operation;
import org.apache.tuscany.sca.interfacedef.util.ElementInfo;
import org.apache.tuscany.sca.interfacedef.util.WrapperInfo;

public class CIS2OMElementTransformer implements PullTransformer<Object[], Object[]> {

	private Operation targetOperation;
	private List<Transformer> transformers = new ArrayList<Transformer>();
	private Procedure sourceProcedure;

	/**
	 * The procedure is kept so that the unwrapped branch can look up output parameter namespaces
	 * by position.
	 */
	public CIS2OMElementTransformer(Procedure sourceProcedure, Operation targetOperation) {
		this.targetOperation = targetOperation;
		this.sourceProcedure = sourceProcedure;
		transformers.add(new CISValue2XmlStreamReaderTransformer(sourceProcedure));
		transformers.add(new XMLStreamReader2OMElement());
	}

	/**
	 * With no operation, transform always takes the unwrapped branch. With no procedure, no
	 * namespace is ever set on the first step.
	 */
	public CIS2OMElementTransformer(){
		this.targetOperation = null;
		transformers.add(new CISXmlAnyValue2XmlStreamReaderTransformer());
		transformers.add(new XMLStreamReader2OMElement());
	}

	 /**
	  * sourceProcedure stays null here, so the unwrapped branch sets only the cursor step's index.
	  */
	 public CIS2OMElementTransformer(TableCursor tcursor, Operation targetOperation){

		    this.targetOperation = targetOperation;
	    	
	    	transformers.add(new CISCursor2XmlStreamReaderTransformer(tcursor));
	    	transformers.add(new XMLStreamReader2OMElement());
	    	
	    }
	
 @Override
public Object[] transform(Object[] objects, TransformationContext transformationContext) {
	 // False when targetOperation is null, as in the no-argument constructor.
	 boolean targetWrapped = targetOperation != null && targetOperation.isOutputWrapperStyle();

		Object[] targetArray = null;
	 if(targetWrapped){
		 WrapperHandler targetWrapperHandler = new OMElementWrapperHandler();
		 WrapperInfo wrapper = targetOperation.getOutputWrapper();
		 wrapper.getWrapperElement();
		 List<ElementInfo> childElements = wrapper.getChildElements();
		 // An empty OMElement wrapper is created for the operation's output. It is filled after
		 // all elements are transformed.
		 Object targetWrapper = targetWrapperHandler.create(targetOperation, false);
		 // With no child elements the inputs are discarded, and only the empty wrapper is
		 // returned.
		 if (childElements.isEmpty()) {
			 return new Object[] {targetWrapper};
		 }
		 Object[] target = new Object[objects.length];
		 for (int i = 0; i < objects.length; i++) {
			 target[i] = objects[i];
			 // The result is matched to the wrapper child by position. There must be at least as
			 // many children as objects.
			 ElementInfo argElement = childElements.get(i);
			 wrapper.getUnwrappedOutputType();
			 for (Transformer transformer : transformers){

				 if(transformer instanceof CISValue2XmlStreamReaderTransformer){
					 ((CISValue2XmlStreamReaderTransformer)transformer).setNamespace(argElement.getQName().getNamespaceURI());
					 ((CISValue2XmlStreamReaderTransformer)transformer).setParamIdx(i);                    
				 }
				 else if(transformer instanceof CISCursor2XmlStreamReaderTransformer){
					 ((CISCursor2XmlStreamReaderTransformer)transformer).setNamespace(argElement.getQName().getNamespaceURI());
					 ((CISCursor2XmlStreamReaderTransformer)transformer).setParamIdx(i);                    
				 }
				 
				 target[i] = ((PullTransformer) transformer).transform(target[i], null);
				 // A null result ends the chain, and the null is later passed to setChildren in
				 // its slot.
				 if (target[i] == null) {
					 break;
				 }
			 }

		 }
		 // Fills the wrapper's children from the transformed elements in input order. The caller
		 // receives one element however many objects came in.
		 targetWrapperHandler.setChildren(targetWrapper, target, targetOperation, false);
		 return new Object[] {targetWrapper};
	 }
	 else {
		 // Stays null when no procedure was given, and is read only when one was given.
		 Parameter[] outParams = null;
		 if(sourceProcedure != null){
			 // 0xe selects the output parameter directions
			 int outParamsCount = 0;
			 // The first pass sizes the array and the second copies matching parameters in
			 // declaration order, so outParams[i] is the i-th output parameter.
			 for(int i=0;i<sourceProcedure.getNumParameters(); ++i){
				 Parameter param = sourceProcedure.getParameter(i);
				 if((param.getDirection() & 0xe) > 0){
					 ++outParamsCount;

				 }
			 }
			 outParams = new Parameter[outParamsCount];
			 int j = 0;
			 for(int i=0;i<sourceProcedure.getNumParameters(); ++i){
				 Parameter param = sourceProcedure.getParameter(i);
				 if((param.getDirection() & 0xe) > 0){
					 outParams[j++] = param;

				 }
			 }


		 }

		 targetArray = new Object[objects.length];
		 for (int i = 0; i < objects.length; i++) {
			 targetArray[i] = objects[i];

			 for(Transformer transformer : transformers){

				 if(sourceProcedure != null){
					 // Element i takes the namespace of output parameter i's data type, so objects
					 // must not outnumber the output parameters.
					 if(transformer instanceof CISValue2XmlStreamReaderTransformer){
						 ((CISValue2XmlStreamReaderTransformer)transformer).setNamespace(outParams[i].getDataType().getNamespace());
						 ((CISValue2XmlStreamReaderTransformer)transformer).setParamIdx(i);                    
					 }
				 }
				 // The cursor step keeps any namespace set by an earlier wrapped-style call,
				 // because only the index is updated here.
				 if(transformer instanceof CISCursor2XmlStreamReaderTransformer){
					 ((CISCursor2XmlStreamReaderTransformer)transformer).setParamIdx(i);                    
				 }

				
				 targetArray[i] = ((PullTransformer) transformer).transform(targetArray[i], null);
				 if (targetArray[i] == null) {
					 break;
				 }
			 }

		 }
		 return targetArray;

	 }

}

	/**
	 * No binding names and a weight of 0 are reported. The chain comes from the constructor.
	 */
	@Override
	public String getSourceDataBinding() {
		return null;
	}

	@Override
	public String getTargetDataBinding() {
		return null;
	}

	@Override
	public int getWeight() {
		return 0;
	}


}
