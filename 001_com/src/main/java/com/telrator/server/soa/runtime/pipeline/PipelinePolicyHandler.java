package com.telrator.server.soa.runtime.pipeline;

import com.telrator.common.CompositeRuntimeException;
import com.telrator.common.api.WSPipelineStep;
import com.telrator.common.thread.ThreadState;
import com.telrator.data.Value;
import com.telrator.data.internal.XmlValue;
import com.telrator.data.types.XsDataTypes;
import com.telrator.server.request.TransactionContext;
import com.telrator.server.request.WsPipelineRequest;
import com.telrator.server.security.KeyStoreUtil;
import com.telrator.xml.util.XmlReader2StAXReader;

import org.apache.axiom.om.OMElement;
import org.apache.axiom.soap.SOAPEnvelope;
import org.apache.axiom.soap.impl.builder.StAXSOAPModelBuilder;
import org.apache.axis2.AxisFault;
import org.apache.axis2.context.MessageContext;
import org.apache.axis2.util.XMLUtils;
import org.apache.tuscany.sca.interfacedef.Operation;
import org.apache.tuscany.sca.policy.PolicySet;
import org.apache.tuscany.sca.policy.util.PolicyHandler;

/**
 * PipelinePolicyHandler. Handle pipeline policy intent.
 * 
 *
 */
public class PipelinePolicyHandler implements PolicyHandler, PipelineConstants
{
	@Override
	public void setUp(Object... parameters)
	{
	}

	public void cleanUp(Object... parameters)
	{
	}

	/**
	 * Picks which pipeline of a policy to run, so that one invokePipeline serves both directions.
	 */
	private interface PipelineGetter
	{
		WSPipelineStep[] getPipeline(PipelinePolicy policy);
	}

	/**
	 * Attaches an applicable input PolicySet to the entity.
	 */
	PolicySet applicablepolicySet = null;

	public PolicySet getApplicablePolicySet()
	{
		return applicablepolicySet;
	}

	/**
	 * Must be set before any invoke, because invokePipeline walks its policies without a null
	 * check.
	 */
	@Override
	public void setApplicablePolicySet(PolicySet applicablepolicySet)
	{
		this.applicablepolicySet=applicablepolicySet;
	}

	@Override
    /*
     * This method is called before an interface invocation. The parameters are passed as input to the method. 
     * The return value from the method is not used
     * @see org.apache.tuscany.sca.policy.util.PolicyHandler#beforeInvoke(java.lang.Object[])
     */
    public void beforeInvoke(Object... parameters)
    {
		// The result is written back into parameters[1], so the caller sees the transformed
		// element through the array it passed in.
		if ( parameters.length == 2 ) {
			// represents the invocation parameters for POJO execution
			//parameters[0] - operation
			//parameters[1] - message element
			parameters[1] = invokePipeline((Operation)parameters[0], (OMElement)parameters[1], new PipelineGetter()
			{
				public WSPipelineStep[] getPipeline(PipelinePolicy policy)
				{
					return policy.getInputPipelines();
				}
			});
			return;
		} else if ( parameters.length == 3 ) {
			// represents the invocation parameters for SOAP1.1/2 runtime
			//parameters[0] - operation
			//parameters[1] - soapmessage
			//parameters[2] - messagecontext
			MessageContext messagecontext = (MessageContext)parameters[2];
			// setEnvelope can throw AxisFault. It is recorded as the failure reason on the context
			// and not propagated.
			try
			{
				SOAPEnvelope se = invokePipeline((Operation)parameters[0], messagecontext.getEnvelope(), new PipelineGetter()
				{
					public WSPipelineStep[] getPipeline(PipelinePolicy policy)
					{
						return policy.getInputPipelines();
					}
				});
				// Only a non-null result replaces the envelope.
				if (se != null)
				{
					messagecontext.setEnvelope(se);
				}
			}
			catch (AxisFault e)
			{
				messagecontext.setFailureReason(e);
			}
			return;
		} else {
			// don't know how to handle any other situation... so don't!
		}
    }

	@Override
    /*
     * This method is called after the interface is invoked, prior to returning to the caller. The return type of the 
     * interface method is passed as the first parameter to the method, followed by the invocation parameters 
     * to the target.
     * @see org.apache.tuscany.sca.policy.util.PolicyHandler#afterInvoke(java.lang.Object[])
     */
    public void afterInvoke(Object... parameters)
    {
		// Two arguments: the result replaces parameters[1] in place, as in beforeInvoke.
		if ( parameters.length == 2 ) {
			// represents the invocation parameters in the POJO execution context
			//parameters[0] - operation
			//parameters[1] - message element
			parameters[1] = invokePipeline((Operation)parameters[0], (OMElement)parameters[1], new PipelineGetter()
			{
				public WSPipelineStep[] getPipeline(PipelinePolicy policy)
				{
					return policy.getOutputPipelines();
				}
			});
			return;
		} else if ( parameters.length == 4 ) {
			// represents the invocation parameters in the SOAP1.1/2 runtime context
			//parameters[0] - operation
			//parameters[1] - soapmessage
			//parameters[2] - message
			//parameters[3] - MessageContext
			if (parameters[3] != null)
			{
				// When parameters[3] is null, nothing is run.
				MessageContext inContext = (MessageContext)parameters[3];
				try
				{
					// The output pipelines of each policy run against the envelope held by this
					// context.
					SOAPEnvelope se = invokePipeline((Operation)parameters[0], inContext.getEnvelope(), new PipelineGetter()
					{
						public WSPipelineStep[] getPipeline(PipelinePolicy policy)
						{
							return policy.getOutputPipelines();
						}
					});
					if (se != null)
					{
						inContext.setEnvelope(se);
					}
				}
				catch (AxisFault e)
				{
					inContext.setFailureReason(e);
				}
				return;
			}
		} else {
			// don't know how to handle any other situation... so don't!
		}
    }

	/**
	 * Returns the element itself, cast to SOAPEnvelope, when operation or element is null or no
	 * pipeline gave a result. Any exception from the pipelines is rethrown as
	 * CompositeRuntimeException.
	 */
	private SOAPEnvelope invokePipeline(Operation operation, OMElement element, PipelineGetter pg)
	{
		SOAPEnvelope se = (SOAPEnvelope)  element;
		if ( operation != null && element != null )
		{
			try
			{
		        OMElement elementOM = element;
				for (Object pp : applicablepolicySet.getPolicies())
				{
					if (pp instanceof PipelinePolicy)
					{
						WSPipelineStep[] pipelinesteps = pg.getPipeline((PipelinePolicy)pp);
						if (pipelinesteps != null && pipelinesteps.length > 0)
						{
							// each pipeline runs on the original element; the last non-null result wins
							SOAPEnvelope soapEnvelope = executePipeline(pipelinesteps, elementOM, operation);
							if (soapEnvelope != null)
							{
								se = soapEnvelope;
							}
						}
					}
				}
			}
			catch (Exception ex)
			{
				throw new CompositeRuntimeException(ex);
			}
		}
		
		return se;
	}

	/**
	 * Runs the steps with the current thread's transaction context and the server key store map. A
	 * new envelope is parsed from the value only when executeMessagePipeline returns true; false
	 * gives null, so the caller keeps its envelope.
	 */
	private SOAPEnvelope executePipeline(WSPipelineStep[] pipelinesteps, OMElement elementOM, Operation operation) throws Exception
	{
		TransactionContext tcontext = (TransactionContext) ThreadState.getState(ThreadState.StateType.Transaction);
		Value val = new XmlValue( XsDataTypes.XSANYTYPE);  
		// The whole owning DOM document is handed to the pipeline, not just the element.
		val.setNode( XMLUtils.toDOM(elementOM).getOwnerDocument()); 
		if ( WsPipelineRequest.executeMessagePipeline(null, pipelinesteps, val, tcontext, KeyStoreUtil.getServerKeyStoreMap()) ) {
			StAXSOAPModelBuilder builder = new StAXSOAPModelBuilder(new XmlReader2StAXReader(val.getXmlReader()), null);
			return builder.getSOAPEnvelope();
		} else {
			return null;
		}
	}
}
