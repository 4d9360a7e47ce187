/*
 * Parses a pipeline policy element from a StAX stream into a PipelinePolicy, as the processor for
 * the {namespace}pipeline artifact type. read walks the events until the pipeline end tag. It
 * gathers the value texts of each parameterValues element and attaches them to the current step.
 * It appends each finished step to the list that appliesTo chose, and copies that list into the
 * policy when pipelineSteps ends. resolve only marks the policy as resolved.
 */
package com.telrator.server.soa.runtime.pipeline;

import com.telrator.common.api.WSPipelineStep;

import java.util.ArrayList;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

import org.apache.tuscany.sca.contribution.ModelFactoryExtensionPoint;
import org.apache.tuscany.sca.contribution.processor.StAXArtifactProcessor;
import org.apache.tuscany.sca.contribution.resolver.ModelResolver;
import org.apache.tuscany.sca.contribution.service.ContributionReadException;
import org.apache.tuscany.sca.contribution.service.ContributionResolveException;
import org.apache.tuscany.sca.contribution.service.ContributionWriteException;

/**
 * PipelinePolicyProcessor. This class part of Tuscany policy extension. It helps converting the XmlReader to 
 * a instance of policy.
 * 
 * <pipeline appliesTo="output">
 *   <pipelineSteps>
 *     <step procedurePath="/users/example/rbac/process_security_header">
 *       <parameterValues>
 *         <value>http://schemas.xmlsoap.org/ws/2002/12/secext</value>
 *         <value>false</value>
 *         <value>false</value>
 *         <value>false</value>
 *         <value>false</value>
 *         <value>false</value>
 *         <value>localhost:9080</value>
 *       </parameterValues>
 *     </step>
 *     <step procedurePath="/users/example/rbac/intent_routing_proc">
 *       <parameterValues>
 *         <value>false</value>
 *         <value xsi:nil="true"/>
 *       </parameterValues>
 *     </step>
 *     <step procedurePath="/users/example/rbac/intent_routing_proc">
 *       <parameterValues>
 *         <value>false</value>
 *         <value xsi:nil="true"/>
 *       </parameterValues>
 *     </step>
 *   </pipelineSteps>
 * </pipeline>
 *          
 */
public class PipelinePolicyProcessor<T extends PipelinePolicy> implements StAXArtifactProcessor<T>, PipelineConstants
{
	public PipelinePolicyProcessor(ModelFactoryExtensionPoint modelFactories)
	{
	}
	
	@Override
	public T read(XMLStreamReader reader) throws ContributionReadException, XMLStreamException
	{
		PipelinePolicy pp = new PipelinePolicy();
		// Only the list named by appliesTo is created, and the match is exact and case-sensitive.
		// If appliesTo is missing or has any other value, both lists stay null, the steps are
		// dropped and the policy keeps null arrays, which the handler skips.
		ArrayList<WSPipelineStep> inputStepList = null;
		ArrayList<WSPipelineStep> outputStepList = null;

		int event = -1;
		QName name = null;
		
		ArrayList<String> values = null;
		WSPipelineStep step = null;
		while (reader.hasNext())
		{
			event = reader.getEventType();
			switch (event)
			{
				case XMLStreamConstants.START_ELEMENT:
				{
					name = reader.getName();
					
					if (PIPELINES.equals(name.getLocalPart()))
					{
						final String applyto = reader.getAttributeValue("", PIPELINE_APPLYTO_ATTR);
						if (applyto != null)
						{
							if (applyto.equals(PIPELINE_INPUT_ATTR_VALUE))
							{
								inputStepList = new ArrayList<WSPipelineStep>();								
							} 
							else if (applyto.equals(PIPELINE_OUTPUT_ATTR_VALUE))
							{
								outputStepList = new ArrayList<WSPipelineStep>();
							}
						}
					}
					else if (PIPELINE_STEPS.equals(name.getLocalPart()))
					{
					}
					else if (PIPELINE_STEP.equals(name.getLocalPart()))
					{
						step = new WSPipelineStep();
						step.procedurePath = reader.getAttributeValue("", PIPELINE_PROC_PATH);
					}
					else if (PIPELINE_PARAM_VALUES.equals(name.getLocalPart()))
					{
						values = new ArrayList<String>();
					}
					else if (PIPELINE_VALUE.equals(name.getLocalPart()))
					{
						// Only the presence of xsi:nil counts. Any nil value, even "false", stores
						// null, while an empty value element stores an empty string.
						String nil = reader.getAttributeValue("http://www.w3.org/2001/XMLSchema-instance", "nil");
						if (nil == null) 
						{
							// getElementText moves the reader to this value's end tag while event
							// still holds START_ELEMENT. The end-tag branch below therefore skips
							// it, and the next call steps past it.
							String chars = reader.getElementText();
							values.add( chars != null ? chars : "" );
						}
						else 
						{
							values.add(null);
						}
					}
					break;
				}
			}
			if (event == XMLStreamConstants.END_ELEMENT)
			{
				// This break leaves the loop, not just the if, so the reader stays on the pipeline
				// end tag.
				if (PIPELINES.equals(reader.getLocalName()))
					break;
				else if (PIPELINE_STEPS.equals(reader.getName().getLocalPart())) {
					// Copies the list gathered so far into the policy. The list is never reset, so
					// a second pipelineSteps element would replace the array with one that holds
					// the steps of both.
					values = null;
					step = null;
					if ( inputStepList != null ) {
						WSPipelineStep[] inputPipeline = inputStepList.toArray(new WSPipelineStep[inputStepList.size()]);
						if (inputPipeline != null) {
							pp.setInputPipelines(inputPipeline);
						}
					}
					if ( outputStepList != null ) {
						WSPipelineStep[] outputPipeline = outputStepList.toArray(new WSPipelineStep[outputStepList.size()]);
						if (outputPipeline != null) {
							pp.setOutputPipelines(outputPipeline);
						}
					}
				}
				else if (PIPELINE_STEP.equals(reader.getName().getLocalPart())) {
					if ( step != null ) {
						// Input is checked first, but a single pipeline element creates only one
						// of the two lists.
						if ( inputStepList != null ) {
							inputStepList.add(step);
						} else if ( outputStepList != null ) {
							outputStepList.add(step);
						}
					} else {
						// Can't think of a reason why this would be... maybe we error?
						if ( inputStepList != null ) {
							inputStepList.add(null);
						} else if ( outputStepList != null ) {
							outputStepList.add(null);
						}
					}
				}
				else if (PIPELINE_PARAM_VALUES.equals(reader.getName().getLocalPart())) {
					// Attaches the collected values in document order; for example, the second
					// step in the sample above gets {"false", null}.
					step.parameterValues = values.toArray(new String[values.size()]);
				}
			}
			if (reader.hasNext())
				reader.next();
		}
		
		// The result is always a PipelinePolicy, so this cast to T is unchecked.
		return (T) pp;

	}

	@Override
	public void write(T model, XMLStreamWriter writer) throws ContributionWriteException, XMLStreamException
	{
	}

	public QName getArtifactType()
	{
		// Same QName as PipelinePolicy.getSchemaName, which ties this processor to the element
		// that the policy describes.
		return new QName(PIPELINE_NS, PIPELINES);
	}

	@Override
	public void resolve(T model, ModelResolver modelResolver) throws ContributionResolveException
	{
		// There are no references to look up, so resolving only clears the flag that was set at
		// construction.
		model.setUnresolved(false);
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	public Class<T> getModelType()
	{
		// The cast goes through raw Class because PipelinePolicy.class cannot be cast to Class<T>
		// directly.
		return (Class<T>) (Class) PipelinePolicy.class;
	}

}
