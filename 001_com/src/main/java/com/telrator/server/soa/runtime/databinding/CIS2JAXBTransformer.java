/*
 * Turns an array of result objects into JAXB objects by passing each element through a fixed
 * two-step chain: a table cursor becomes a CompositeXmlStreamReader2, and that reader is bound to
 * a JAXB object. In wrapped output style, element i is paired with child element i of the output
 * wrapper. That child supplies the cursor step's namespace and the reader's header and row names.
 * The reader is advanced once before the JAXB step reads it. In the other style, the elements go
 * through the same chain with only their index set. The transformer instances are shared by all
 * elements, so each setter call stays in force until the next one.
 */
package com.telrator.server.soa.runtime.databinding;

import com.telrator.data.TableCursor;
import com.telrator.server.repository.Parameter;
import com.telrator.server.repository.Procedure;
import com.telrator.server.soa.runtime.binding.ExchangeTlv;
import com.telrator.xml.util.CompositeXmlStreamReader2;

import java.util.ArrayList;
import java.util.List;

import javax.xml.stream.XMLStreamException;

import org.apache.tuscany.sca.databinding.PullTransformer;
import org.apache.tuscany.sca.databinding.TransformationContext;
import org.apache.tuscany.sca.databinding.TransformationException;
import org.apache.tuscany.sca.databinding.Transformer;
import org.apache.tuscany.sca.databinding.WrapperHandler;
import org.apache.tuscany.sca.databinding.jaxb.JAXBWrapperHandler;
import org.apache.tuscany.sca.interfacedef.Operation;
import org.apache.tuscany.sca.interfacedef.util.ElementInfo;
import org.apache.tuscany.sca.interfacedef.util.WrapperInfo;

public class CIS2JAXBTransformer implements PullTransformer<Object[], Object[]> {

	/**
	 * Chooses the branch in transform: a null operation, or one without wrapper-style output,
	 * takes the unwrapped branch.
	 */
	private Operation targetOperation;
	/**
	 * Steps run in list order, and each step's output is the next step's input. The same instances
	 * serve every element of every call.
	 */
	private List<Transformer> transformers = new ArrayList<Transformer>();
	private Procedure sourceProcedure;

	/**
	 * The order of the steps matters: the JAXB step's preparation casts its input to the
	 * CompositeXmlStreamReader2 that the cursor step builds.
	 */
	public CIS2JAXBTransformer(TableCursor tcursor, Operation targetOperation){

		this.targetOperation = targetOperation;

		transformers.add(new CISCursor2XmlStreamReaderTransformer(tcursor));
		transformers.add(new XMLStreamReader2JAXB2());

	}

	/**
	 * Copies the local parts of the wrapper and child QNames into the reader's header and E_ROW
	 * fields, then advances the reader one event. A checked XMLStreamException is rethrown as the
	 * unchecked TransformationException, so transform need not declare it.
	 */
	private  void preFetchWrapper(CompositeXmlStreamReader2 reader, ElementInfo wrapperElement, ElementInfo childElement){

		reader.header = wrapperElement.getQName().getLocalPart();
		reader.E_ROW = childElement.getQName().getLocalPart();

		//Calling next in order to move to process the H_ROW part of the message
		try {
			reader.next();  
		} 
		catch (XMLStreamException e) {

			throw new TransformationException(e);
		}  
	}


	/**
	 * The transformation context is ignored, and each step is called with a null context.
	 */
	public Object[] transform(Object[] objects, TransformationContext transformationContext) {
		boolean targetWrapped = targetOperation != null && targetOperation.isOutputWrapperStyle();

		Object[] targetArray = null;
		if(targetWrapped){
			WrapperHandler targetWrapperHandler = new JAXBWrapperHandler();
			WrapperInfo wrapper = targetOperation.getOutputWrapper();
			ElementInfo wrapperElement = wrapper.getWrapperElement();
			List<ElementInfo> childElements = wrapper.getChildElements();
			// A fresh wrapper is created on every call. It is returned only when the wrapper has
			// no child elements.
			Object targetWrapper = targetWrapperHandler.create(targetOperation, false);
			// With no child elements the input objects are ignored entirely, and the result is a
			// single-element array holding the empty wrapper.
			if (childElements.isEmpty()) {
				return new Object[] {targetWrapper};
			}
			
			// The results are returned per element and are not set into the wrapper.
			// childElements.get(i) needs at least as many child elements as input objects.
			Object[] target = new Object[objects.length];
			for (int i = 0; i < objects.length; i++) {
				target[i] = objects[i];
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
					else if(transformer instanceof XMLStreamReader2JAXB2){
						((XMLStreamReader2JAXB2)transformer).setTargetDataTypeCls(ExchangeTlv.getOperationOutputType());
						
						// By this point target[i] holds the cursor step's reader, so the cast
						// succeeds and the names are set before the JAXB step consumes it.
						preFetchWrapper((CompositeXmlStreamReader2)target[i], wrapperElement, argElement);						
					}

					// Each step's output replaces the slot's value, so after the loop the slot
					// holds the last step's result.
					target[i] = ((PullTransformer) transformer).transform(target[i], null);
					// A null result ends the chain for this element and leaves null in its slot.
					if (target[i] == null) {
						break;
					}
				}

			}
			return target;
		}
		else {
			// Stays null unless sourceProcedure is set.
			Parameter[] outParams = null;
			if(sourceProcedure != null){
				// 0xe selects the output parameter directions
				int outParamsCount = 0;
				// Two passes over the parameters: the first counts matching directions to size the
				// array, the second fills it in declaration order. For example, four parameters of
				// which two match give a two-slot array holding them in their original order.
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

					// outParams is indexed by element position. When this applies, there must be
					// at least as many output parameters as objects.
					if(sourceProcedure != null){
						if(transformer instanceof CISValue2XmlStreamReaderTransformer){
							((CISValue2XmlStreamReaderTransformer)transformer).setNamespace(outParams[i].getDataType().getNamespace());
							((CISValue2XmlStreamReaderTransformer)transformer).setParamIdx(i);                    
						}
					}
					// Only the index is refreshed here. The cursor step keeps whatever namespace
					// an earlier call set, or null.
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
	 * No data binding names and a weight of 0 are reported. The step chain comes from the
	 * constructor instead.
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
