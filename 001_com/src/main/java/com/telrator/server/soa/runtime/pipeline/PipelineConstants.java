/*
 * Names shared by the pipeline policy classes. The namespace and the local name together form the
 * policy element's QName. The processor matches the element and attribute names by local part
 * while it reads that element. The two appliesTo values choose between the input and the output
 * pipeline. The handler util writes the two fully qualified class names into each handler tuple.
 */
package com.telrator.server.soa.runtime.pipeline;

public interface PipelineConstants
{
	final String PIPELINE_NS                     = "http://www.telrator.com/xmlns/sca/1.0";
	
	final String PIPELINES                       = "pipeline";
	final String PIPELINE_STEPS                  = "pipelineSteps";
	final String PIPELINE_STEP                   = "step";
	final String PIPELINE_PROC_PATH              = "procedurePath";
	final String PIPELINE_PARAM_VALUES           = "parameterValues";
	final String PIPELINE_VALUE                  = "value";
	final String PIPELINE_APPLYTO_ATTR           = "appliesTo";
	final String PIPELINE_INPUT_ATTR_VALUE       = "input";
	final String PIPELINE_OUTPUT_ATTR_VALUE      = "output";

	final String PIPELINE_ENCRYPT_ELEMENT_PROC_PATH         = "/lib/services/EncryptElement";
	final String PIPELINE_DECRYPT_ELEMENT_PROC_PATH         = "/lib/services/DecryptElement";
	final String PIPELINE_PROCESS_SECURITY_HEADER_PROC_PATH = "/lib/services/ProcessSecurityHeader";
	final String PIPELINE_SIGN_ELEMENT_PROC_PATH            = "/lib/services/SignElement";
	final String PIPELINE_LOG_MSG_TO_FILE_PROC_PATH         = "/lib/services/LogMessageToFile";
	
	final String PIPELINE_POLICY_CLS_NAME        = "com.telrator.server.soa.runtime.pipeline.PipelinePolicy";
	final String PIPELINE_POLICY_HANDLE_CLS_NAME = "com.telrator.server.soa.runtime.pipeline.PipelinePolicyHandler";
}
