/*
 * Holds the steps parsed from one pipeline element. The processor fills either the input or the
 * output array and later marks the policy resolved. The handler then reads the array that matches
 * the direction of the invocation. Both arrays stay null until they are set, and the setters store
 * the given array itself, not a copy.
 */
package com.telrator.server.soa.runtime.pipeline;

import com.telrator.common.api.WSPipelineStep;

import javax.xml.namespace.QName;

import org.apache.tuscany.sca.policy.Policy;

public class PipelinePolicy implements Policy, PipelineConstants
{
	/**
	 * Starts true; the processor's resolve sets it to false.
	 */
	private boolean unresolved = true;
	private WSPipelineStep[] inputPipelines = null;
	private WSPipelineStep[] outputPipelines = null;

	/*
	 * Get schema name for policy intent
	 * @see org.apache.tuscany.sca.policy.Policy#getSchemaName()
	 */
	public QName getSchemaName()
	{
		return new QName(PIPELINE_NS, PIPELINES);
	}

	public boolean isUnresolved()
	{
		return unresolved;
	}

	public void setUnresolved(boolean u)
	{
		unresolved = u;
	}

	public void setInputPipelines(WSPipelineStep[] inPipelines)
	{
		inputPipelines = inPipelines;
	}

	public WSPipelineStep[] getInputPipelines()
	{
		return inputPipelines;
	}

	public void setOutputPipelines(WSPipelineStep[] outPipelines)
	{
		outputPipelines = outPipelines;
	}

	public WSPipelineStep[] getOutputPipelines()
	{
		return outputPipelines;
	}

}
