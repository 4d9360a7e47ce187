/*
 * Turns Axiom elements that carry operation arguments into CIS values. Each argument passes
 * through a chain of steps: a non-caching StAX reader, an XmlReader adapter, and then a value
 * step. With a procedure, the value step builds a typed value for each parameter index; without
 * one, it builds XML values. For wrapper-style operations, the single wrapper element is first
 * split into its children. When any step returns null, the chain stops for that argument and a
 * null value of the matching parameter's type takes its place.
 */
package com.telrator.server.soa.runtime.databinding;

import com.telrator.data.Value;
import com.telrator.data.ValueFactory;
import com.telrator.server.repository.Parameter;
import com.telrator.server.repository.Procedure;

import java.util.ArrayList;
import java.util.List;

import javax.xml.stream.XMLStreamReader;

import org.apache.axiom.om.OMElement;
import org.apache.tuscany.sca.databinding.PullTransformer;
import org.apache.tuscany.sca.databinding.TransformationContext;
import org.apache.tuscany.sca.databinding.Transformer;
import org.apache.tuscany.sca.databinding.WrapperHandler;
import org.apache.tuscany.sca.databinding.axiom.OMElement2XMLStreamReader;
import org.apache.tuscany.sca.databinding.axiom.OMElementWrapperHandler;
import org.apache.tuscany.sca.interfacedef.DataType;
import org.apache.tuscany.sca.interfacedef.Operation;

public class OMElement2CISTransformer implements PullTransformer<Object[], Object[]>
{

	private Operation sourceOp;
	/**
	 * Order matters here, because each step receives the previous step's output.
	 */
	private List<Transformer> transformers = new ArrayList<Transformer>();
	private Procedure targetProcedure;

	public OMElement2CISTransformer(Operation operation, Procedure targetProcedure)
	{
		this.sourceOp = operation;
		transformers.add(new NonCachingOMElement2XMLStreamReader()); // OMElement 2 XMLStreamReader
		transformers.add(new StAXReader2XmlReaderTransformer());     // StAXReader 2 XMLReader

		// This step holds per-argument state: transform sets its parameter index before each use.
		transformers.add(new XmlReader2ValueTransformer(targetProcedure));

		this.targetProcedure = targetProcedure;
	}

    /**
     * With no operation, transform never unwraps. With no procedure, getNullValue returns
     * ValueFactory.VALUE_NULL for nil arguments.
     */
    public OMElement2CISTransformer() {
        sourceOp = null;
        transformers.add(new NonCachingOMElement2XMLStreamReader()); // OMElement 2 XMLStreamReader
        transformers.add(new StAXReader2XmlReaderTransformer());     // StAXReader 2 XMLReader
        transformers.add(new XmlReader2XmlValueTransformer());
    }

	@SuppressWarnings("unchecked")
	public Object[] transform(Object[] source, TransformationContext transformationContext)
	{

		Object[] target;

		boolean sourceWrapped =  (sourceOp != null ? sourceOp.isInputWrapperStyle() : false );
		// A new standard Axiom handler is made for each call and is used only to read the
		// wrapper's children.
		WrapperHandler sourceWrapperHandler = new OMElementWrapperHandler();

		// If the interface allows wrapped datatypes, then unwrap them.
		if (sourceWrapped)
		{

			// In wrapper style the wrapper is the first source entry, and any further entries are
			// ignored.
			Object sourceWrapper = source[0];
			sourceOp.getInputWrapper().getChildElements();
			Object[] sourceChildren = sourceWrapperHandler.getChildren(sourceWrapper, sourceOp, true).toArray();

			target = new Object[sourceChildren.length];

			for ( int i=0; i<sourceChildren.length; i++ ) {
				target[i] = sourceChildren[i];
				for (Transformer transformer : transformers)
				{
					//for wrappers, we must get the type out of the logical type
                    @SuppressWarnings("rawtypes")
					DataType childType = sourceOp.getInputWrapper().getUnwrappedInputType().getLogical().get(i);
                    // The index is set before every step, but only the value step reads it.
                    if (transformer instanceof XmlReader2ValueTransformer) {
                        ((XmlReader2ValueTransformer) transformer).setParamIdx(i);
                    }
                    // Each step is called with a null context.
                    target[i] = ((PullTransformer)transformer).transform(target[i], null);
                    if (target[i] == null) {
						// For example, a child carrying xsi:nil="true" makes the first step return
						// null, so the slot gets getNullValue(i) and the remaining steps are
						// skipped.
						target[i] = getNullValue(i);
						break;
					}
				}
			}

		} else {

			// Unwrapped, there is one result for each source entry, at the same position.
			target = new Object[source.length];

			for ( int i=0; i<source.length; i++) {

				// setup input value
				target[i] = source[i];

				// loop on transformers
				for (Transformer transformer : transformers)
				{
                    if (transformer instanceof XmlReader2ValueTransformer) {
                        ((XmlReader2ValueTransformer) transformer).setParamIdx(i);
                    }
					target[i] = ((PullTransformer)transformer).transform(target[i], null);
					if (target[i] == null) {
						target[i] = getNullValue(i);
						break;
					}
				}
			}
		}
		return target;
	}

	public String getSourceDataBinding()
	{
		return null;
	}

	public String getTargetDataBinding()
	{
		return null;
	}

	public int getWeight()
	{
		return 0;
	}

	private Value getNullValue(int index) {

        if ( targetProcedure == null )
            return ValueFactory.VALUE_NULL;

		// The argument position counts the IN and INOUT parameters only, so the index-th of these
		// is taken.
		Parameter p = null;
		// Example with directions 1, 4 and 3 and index 1: the parameter with direction 1 gives
		// n=0, which is no match; 4&3 is 0, so that parameter is skipped; the one with direction 3
		// gives n=1, which matches, so the third parameter is taken.
		for (int i = 0, n = -1; p == null && i < targetProcedure.getNumParameters(); i++)
			if ((targetProcedure.getParameter(i).getDirection() & 3) > 0 && ++n == index)
				p = targetProcedure.getParameter(i);
		// An index beyond the number of IN and INOUT parameters fails here rather than returning
		// an untyped null.
		if (p == null)
			 throw new IllegalArgumentException("Invalid param index " + index + " for procedure " + targetProcedure.getName());
		// The null is created from the parameter's own data type, so the slot still carries that
		// type.
		Value value = p.getDataType().createValue();
		value.setNull();
		return value;
	}

	/**
	 * Overrides the parent step so that a null element, or one marked nil, ends the chain with
	 * null.
	 */
	public class NonCachingOMElement2XMLStreamReader extends
			OMElement2XMLStreamReader
	{

		@Override
		public XMLStreamReader transform(OMElement source,
				TransformationContext context)
		{
			if (source == null)
			{
				return null;
			}
			// QNAME_NIL comes from the parent class, and only the exact text true counts as nil.
			if ("true".equals(source.getAttributeValue(QNAME_NIL)))
			{
				return null;
			}
			// The element's content is streamed from the parser without building it into the tree,
			// so it can be read only once.
			return source.getXMLStreamReaderWithoutCaching();
		}

	};

}
