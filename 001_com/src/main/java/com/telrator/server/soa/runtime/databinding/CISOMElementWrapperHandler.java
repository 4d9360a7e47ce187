/*
 * Extends the Axiom wrapper handler. After the parent class adds a child, the wrapper is pointed
 * at the child's builder and marked complete. For a many-valued child this is done for each array
 * entry in turn, so the builder of the last entry is the one kept.
 */
package com.telrator.server.soa.runtime.databinding;

import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.impl.llom.OMNodeImpl;
import org.apache.tuscany.sca.databinding.axiom.OMElementWrapperHandler;
import org.apache.tuscany.sca.interfacedef.util.ElementInfo;

public class CISOMElementWrapperHandler extends OMElementWrapperHandler
{
	public void setChild(OMElement wrapper, int index, ElementInfo childElement, Object value)
	{
		super.setChild(wrapper, index, childElement, value);
		if (childElement.isMany())
		{
			Object[] elements = (Object[])value;
			// A null value casts to a null array and is skipped here, after the parent class has
			// already handled it.
			if (value != null)
			{
				for (Object e : elements)
				{
					wrapper.setBuilder(((OMElement)e).getBuilder());
					((OMNodeImpl)wrapper).setComplete(true);
				}
			}
		} else
		{
			OMElement element = (OMElement)value;
			if (element != null)
			{
				wrapper.setBuilder(element.getBuilder());
				((OMNodeImpl)wrapper).setComplete(true);
			}
		}
	}
}
