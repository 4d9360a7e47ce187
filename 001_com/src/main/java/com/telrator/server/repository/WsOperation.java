package com.telrator.server.repository;

import com.telrator.common.api.WSPipelineStep;
import com.telrator.common.repository.Path;
import com.telrator.data.DataTypeFactory;
import com.telrator.data.RecordDataType;
import com.telrator.data.RecordElement;
import com.telrator.data.XmlDataType;
import com.telrator.data.coder.BinaryDataTypeCoder;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class WsOperation extends ProcedureDecorator {

    public static final short TYPE               = 3;
    public static final short SUBTYPE            = -303;

    public static final String ATTR_BINDING_OPERATION_NAME =  "bindingOperationName";
    public static final String ATTR_NEED_WRAPPER        = "needWrapper";
    public static final String ATTR_SOAP_ACTION         = "soapAction";
    public static final String ATTR_INPUT_MESSAGE_BYTES = "inputMessageType";
    public static final String ATTR_OUTPUT_MESSAGE_BYTES = "outputMessageType";
    public static final String ATTR_FAULT_MESSAGE_BYTES = "faultMessageType";

    public static final String ATTR_INPUT_MESSAGE_PART_PATHS = "inputMessagePartPaths" ;
    public static final String ATTR_OUTPUT_MESSAGE_PART_PATHS = "outputMessagePartPaths";
    public static final String ATTR_PARAM_PATHS = "paramPaths";

    public static final String ATTR_TIMEOUT = "timeout";

    public static final String ATTR_USE_PORT_MAPPINGS = "usePortMappings";
    public static final String ATTR_INPUT_MAPPING_TYPE = "inputMappingType";
    public static final String ATTR_INPUT_MAPPING_OPTIONS = "inputMappingOptions";
    public static final String ATTR_OUTPUT_MAPPING_TYPE = "outputMappingType";
    public static final String ATTR_OUTPUT_MAPPING_OPTIONS = "outputMappingOptions";

    public static final String ATTR_USE_PORT_PIPELINES  = "usePortPipelines";
    public static final String ATTR_INPUT_PIPELINE  = "inputPipeline";
    public static final String ATTR_OUTPUT_PIPELINE  = "outputPipeline";

    public static final String ATTR_SIGNATURE_IMPACT = "signatureImpact";

    XmlDataType inputMessageType;
    XmlDataType outputMessageType;
    Map<String, XmlDataType> faultMessageTypes;

    public WsOperation(Metadata metadata) {
        super(metadata);
    }

    public String getSourceName() {
        return (String) getAttribute("sourceName");
    }

    public void setSourceName(String sourceName) {
        setAttribute("sourceName", sourceName);
    }

    /**
     * The parent must be a WsDataSourcePort, or the cast throws ClassCastException. Every
     * effective getter depends on this.
     */
    public WsDataSourcePort getPort() {
        return (WsDataSourcePort) getParent();
    }


    public void setSoapAction(String soapActionURI) {
        setAttribute(ATTR_SOAP_ACTION,soapActionURI);
    }

    public String getSoapAction() {
        return (String) getAttribute(ATTR_SOAP_ACTION);
    }

    /*
      serialized_string soapStyle option.  Values are document and rpc.
     */
    public void setSoapStyle(String style) {
        setAttribute("soapStyle", style);
    }

    public String getSoapStyle() {
        return (String) getAttribute("soapStyle");
    }

    /**
     * Falls back in three steps: the operation's own style, then the port's binding style, then
     * "document" only when the port has an endpoint URL. With no style anywhere and no endpoint
     * URL this returns null, so isSoapDocumentStyle and isSoapRpcStyle both return false.
     */
    public String getEffectiveSoapStyle() {
        String style = getSoapStyle();
        if (style == null) {
            style = getPort().getSoapBindingStyle();
            if (style == null && getPort().getEndpointURL() != null) {
                // the port has an endpoint URL but no style, so default to document style
                style = "document";
            }
        }
        return style;
    }

    public boolean isSoapDocumentStyle() {
        return "document".equals(getEffectiveSoapStyle());
    }

    public boolean isSoapRpcStyle() {
        return "rpc".equals(getEffectiveSoapStyle());
    }

    /*
      string httpLocation, httpUrlEncoded, httpUrlReplacement
     */
    public void setHttpLocation(String httpLocation) {
        setAttribute("httpLocation", httpLocation);
    }

    public String getHttpLocation() {
        return (String) getAttribute("httpLocation");
    }

    public boolean getHttpUrlEncoded() {
        // An absent attribute reads as false.
        Boolean b = (Boolean)getAttribute( "httpUrlEncoded" );
        return b != null && b.booleanValue();
    }

    public void setHttpUrlEncoded(boolean httpUrlEncoded) {
        setAttribute("httpUrlEncoded", new Boolean(httpUrlEncoded));
    }

    public boolean getHttpUrlReplacement() {
        Boolean b = (Boolean)getAttribute( "httpUrlReplacement" );
        return b != null && b.booleanValue();
    }

    public void setHttpUrlReplacement(boolean httpUrlReplacement) {
        setAttribute("httpUrlReplacement", new Boolean(httpUrlReplacement));
    }

    /*
      The MIME url-encoded flag shares the httpUrlEncoded attribute.
     */
    public boolean getMimeUrlEncoded() {
        Boolean b = (Boolean)getAttribute( "httpUrlEncoded" );
        return b != null && b.booleanValue();
    }

    /**
     * Writes the same attribute as setHttpUrlEncoded, so setting one flag also overwrites the
     * other.
     */
    public void setMimeUrlEncoded(boolean httpUrlEncoded) {
        setAttribute("httpUrlEncoded", new Boolean(httpUrlEncoded));
    }

    /*
     serialized_string outputMimeContentType
     For HTTP bindings for specifying the content type for the output
     */
    public String getOutputMimeContentType() {
        return (String) getAttribute("outputMimeContentType");
    }

    public void setOutputMimeContentType(String mimeContentType) {
        setAttribute("outputMimeContentType",mimeContentType);
    }
    /*
     serialized_string inputMimeContentType
     For HTTP bindings for specifying the content type for the input
    */
    public String getInputMimeContentType() {
        return (String) getAttribute("inputMimeContentType");
    }

    public void setInputMimeContentType(String mimeContentType) {
        setAttribute("inputMimeContentType",mimeContentType);
    }


    /*
     serialized_string httpVerb
     If the binding is HTTP type, indicate the HTTP verb to be used for this
     Operation.  Typically, this value will be either GET, PUT or POST. 
    */
    public String getHttpVerb() {
        return (String) getAttribute("httpVerb");
    }

    public void setHttpVerb(String httpVerb) {
        setAttribute("httpVerb",httpVerb);
    }

    /*
     boolean use_port_mappings
     Set to true if this operation should use the input and output mapping
     settings of the port for input  and output mapping in this operation
    */
    public boolean getUsePortMappings() {
        // An absent attribute reads as false, so the operation's own mappings apply until the flag
        // is set.
        Boolean b = (Boolean)getAttribute(ATTR_USE_PORT_MAPPINGS);
        return b != null && b;
    }

    public void setUsePortMappings(boolean usePortMappings) {
        setAttribute(ATTR_USE_PORT_MAPPINGS, usePortMappings);
    }

    /*
     integer input_mapping_type
     The type of conversion to be used in the marshalling of the data on
     the way into the phase.  Defaults to 0 when not set.
    */

    public int getInputMappingType() {
        // An absent attribute reads as 0.
        Integer i = (Integer)getAttribute(ATTR_INPUT_MAPPING_TYPE);
        return i == null ? 0 : i;
    }

    public void setInputMappingType(int inputMappingType) {
        setAttribute(ATTR_INPUT_MAPPING_TYPE, new Integer(inputMappingType));
    }

    /**
     * When usePortMappings is true, the port's value is used even if this operation has its own
     * value set.
     */
    public int getEffectiveInputMappingType() {
        if (getUsePortMappings()) {
            return getPort().getInputMappingType();
        } else {
            return getInputMappingType();
        }
    }
    /*
     integer input_mapping_options
     The various options that can be set for this input_mapping_type as a
     bit mask.  Bit 1 marks a SOAP header input parameter.
    */
    public int getInputMappingOptions() {
        Integer i = (Integer)getAttribute(ATTR_INPUT_MAPPING_OPTIONS);
        return i == null ? 0 : i.intValue();
    }

    public void setInputMappingOptions(int inputMappingOptions) {
        setAttribute(ATTR_INPUT_MAPPING_OPTIONS, new Integer(inputMappingOptions));
    }

    public int getEffectiveInputMappingOptions() {
        if (getUsePortMappings()) {
            return getPort().getInputMappingOptions();
        } else {
            return getInputMappingOptions();
        }
    }

    /*
     integer output_mapping_type
     The type of conversion to be used in the marshalling of the data on
     the way out of the phase.  Defaults to 0 when not set.
    */


    public int getOutputMappingType() {
        Integer i = (Integer)getAttribute(ATTR_OUTPUT_MAPPING_TYPE);
        return i == null ? 0 : i.intValue();
    }

    public void setOutputMappingType(int outputMappingType) {
        setAttribute(ATTR_OUTPUT_MAPPING_TYPE, new Integer(outputMappingType));
    }

    public int getEffectiveOutputMappingType() {
        if (getUsePortMappings()) {
            return getPort().getOutputMappingType();
        } else {
            return getOutputMappingType();
        }
    }

    /*  integer output_mapping_options:
      The various options that can be set for this output_mapping_type as a
      bit mask.  Bit 1 marks a SOAP header output parameter.
     */
    public int getOutputMappingOptions() {
        Integer i = (Integer)getAttribute(ATTR_OUTPUT_MAPPING_OPTIONS);
        return i == null ? 0 : i.intValue();
    }

    public void setOutputMappingOptions(int outputMappingOptions) {
        setAttribute(ATTR_OUTPUT_MAPPING_OPTIONS, new Integer(outputMappingOptions));
    }

    public int getEffectiveOutputMappingOptions() {
        if (getUsePortMappings()) {
            return getPort().getOutputMappingOptions();
        } else {
            return getOutputMappingOptions();
        }
    }

    /*
      boolean use_port_pipelines
      Set to true if this operation should use the input and output pipeline
      found in the input and output pipeline fields of the port.
     */

    public boolean getUsePortPipelines() {
        // An absent attribute reads as false, so the operation's own pipelines apply by default.
        Boolean b = (Boolean)getAttribute(ATTR_USE_PORT_PIPELINES);
        return b != null && b;
    }

    public void setUsePortPipelines(boolean usePortPipelines) {
        setAttribute(ATTR_USE_PORT_PIPELINES, usePortPipelines);
    }

    /*
      serialized_string input_pipeline
      A set of transforms to apply to the xml before the operation is called.
    */

    public String getInputPipelineXml() {
        return (String) getAttribute(ATTR_INPUT_PIPELINE);
    }

    public void setInputPipelineXml(String pipelineXml) {
        setAttribute(ATTR_INPUT_PIPELINE, pipelineXml);
    }

    /**
     * Decoded from XML on every call, so callers get fresh step objects each time. When no
     * pipeline XML is set, this returns an empty array rather than null.
     */
    public WSPipelineStep[] getInputPipeline() {
        WSPipelineStep[] result;
        String xml = getInputPipelineXml();
        if (xml != null) {
            result = WSPipelineStep.decodeFromXmlString(xml);
        } else {
            result = new WSPipelineStep[0];
        }
        return result;
    }

    /**
     * When usePortPipelines is true, the port's pipeline replaces this operation's pipeline
     * entirely, and the two are never merged.
     */
    public WSPipelineStep[] getEffectiveInputPipeline() {
        if (getUsePortPipelines()) {
            return getPort().getInputPipeline();
        } else {
            return getInputPipeline();
        }
    }


    /*
      serialized_string output_pipeline;
      A set of transforms to apply to the xml as a result of calling the operation.
     */
    public String getOutputPipelineXml() {
        return (String) getAttribute(ATTR_OUTPUT_PIPELINE);
    }

    public void setOutputPipelineXml(String pipelineXml) {
        setAttribute(ATTR_OUTPUT_PIPELINE, pipelineXml);
    }
    /**
     * Same rule as the input pipeline: decoded on each call, and empty when no XML is set.
     */
    public WSPipelineStep[] getOutputPipeline() {
        WSPipelineStep[] result;
        String xml = getOutputPipelineXml();
        if (xml != null) {
            result = WSPipelineStep.decodeFromXmlString(xml);
        } else {
            result = new WSPipelineStep[0];
        }
        return result;
    }

    public WSPipelineStep[] getEffectiveOutputPipeline() {
        if (getUsePortPipelines()) {
            return getPort().getOutputPipeline();
        } else {
            return getOutputPipeline();
        }
    }


    /**
     * Returns the input message for the operation, decoded from the
     * attribute named "inputMessageType".  If there is no
     * inputMessageType attribute this method will return null.
     */
    public XmlDataType getInputMessage() {
        // Decoded lazily from the stored bytes and cached in the field. While the attribute is
        // absent, every call reads it again and returns null. A decode failure is reported as a
        // RepositoryException naming the attribute.
        if (inputMessageType == null) {
            byte[] bytes = (byte[])getAttribute(ATTR_INPUT_MESSAGE_BYTES);
            if (bytes != null) {
                try {
                    inputMessageType = (XmlDataType)BinaryDataTypeCoder.decode(bytes);
                } catch (IOException e) {
                    throw new RepositoryException(2900107, ATTR_INPUT_MESSAGE_BYTES);
                }
            }
        }
        return inputMessageType;
    }

    public void setInputMessage(XmlDataType inputMessage) {
        // The cache is assigned before encoding, so if encoding throws, the field and the stored
        // bytes no longer agree.
        this.inputMessageType = inputMessage;
        try {
            setAttribute(ATTR_INPUT_MESSAGE_BYTES, BinaryDataTypeCoder.encode(inputMessage));
        } catch (IOException e) {
            throw new RepositoryException(2900107, ATTR_INPUT_MESSAGE_BYTES);
        }
    }

    public XmlDataType getOutputMessage() {
        if (outputMessageType == null) {
            byte[] bytes = (byte[])getAttribute(ATTR_OUTPUT_MESSAGE_BYTES);
            if (bytes != null) {
                try {
                    outputMessageType = (XmlDataType) BinaryDataTypeCoder.decode(bytes);
                } catch (IOException e) {
                    throw new RepositoryException(2900107, ATTR_OUTPUT_MESSAGE_BYTES);
                }
            }
        }
        return outputMessageType;
    }

    public void setOutputMessage(XmlDataType outputMessage) {
        // As with the input message, the cache is set before encoding, so an encoding failure
        // leaves the field ahead of the stored bytes.
        this.outputMessageType = outputMessage;
        try {
            setAttribute(ATTR_OUTPUT_MESSAGE_BYTES, BinaryDataTypeCoder.encode(outputMessage));
        } catch (IOException e) {
            throw new RepositoryException(2900107, ATTR_OUTPUT_MESSAGE_BYTES);
        }
    }

    /**
     * Returns a map of XmlDataType values for the fault messages that
     * the operation can send, keyed by qualified name.  They are stored
     * as the elements of a single wrapper data type.
     */
    public Map<String, XmlDataType>  getFaultMessages() {
        // Decoded once and cached. An absent attribute returns null and is not cached, so later
        // calls read the attribute again. The map is keyed by each element's qualified name, so
        // two elements with the same qualified name collapse to the last one. An empty wrapper
        // gives an empty map, not null.
        if (faultMessageTypes == null) {
            byte[] bytes = (byte[])getAttribute(ATTR_FAULT_MESSAGE_BYTES);
            if (bytes != null) {
                faultMessageTypes = new HashMap<String, XmlDataType>();
                RecordDataType faultMessageType = null;
                try {
                    faultMessageType = (RecordDataType) BinaryDataTypeCoder.decode(bytes);
                } catch (IOException e) {
                    throw new RepositoryException(2900107, ATTR_FAULT_MESSAGE_BYTES);
                }
                int len = faultMessageType.getNumElements();
                for (int i = 0; i < len; i++) {
                    RecordElement re = faultMessageType.getElement(i);
                    faultMessageTypes.put(re.getQualifiedName(), (XmlDataType)re.getDataType());
                }
            }
        }
        return faultMessageTypes;
    }

    /**
     * The keys of the passed map are ignored when encoding. Each element is named from the data
     * type's own name and namespace, so the keys returned by getFaultMessages after a reload can
     * differ from the keys passed here. The passed map itself becomes the cache, so later changes
     * to it show through getFaultMessages until the object is reloaded. Null clears both the cache
     * and the stored bytes.
     */
    public void setFaultMessages(Map<String, XmlDataType> faultMessages) {
        if (faultMessages == null) {
            this.faultMessageTypes = null;
            clearAttribute(ATTR_FAULT_MESSAGE_BYTES);
        } else {
            this.faultMessageTypes = faultMessages;
            RecordDataType wrapperType = DataTypeFactory.createTreeDataType("faultMessages");
            for (XmlDataType pdt : faultMessages.values()) {
                wrapperType.addElement(pdt.getName(), pdt.getNamespace(), pdt, (byte) 0);
            }
            try {
                setAttribute(ATTR_FAULT_MESSAGE_BYTES, BinaryDataTypeCoder.encode(wrapperType));
            } catch (IOException e) {
                throw new RepositoryException(2900107, ATTR_FAULT_MESSAGE_BYTES);
            }
        }
    }

    /**
     * An array of XPaths that indicate which parts of the body of
     * a SOAP input envelope should be mapped to the input parameter
     * @return the array of XPaths for the body mapping, or null if
     * body parts are not used as the input parameter
     */
    public String[] getInputMessagePartPaths() {
        return (String[])getAttribute(ATTR_INPUT_MESSAGE_PART_PATHS);
    }

    public void setInputMessagePartPaths(String[] paths) {
        setAttribute( ATTR_INPUT_MESSAGE_PART_PATHS, paths);
    }

    /**
     * An array of XPaths that indicate which parts of the body of
     * a SOAP send envelope should be mapped to the output parameter
     * @return the array of XPaths for the body mapping, or null if
     * body parts are not used as the output parameter
     */
    public String[] getOutputMessagePartPaths() {
        return (String[])getAttribute(ATTR_OUTPUT_MESSAGE_PART_PATHS);
    }

    public void setOutputMessagePartPaths(String[] paths) {
        setAttribute( ATTR_OUTPUT_MESSAGE_PART_PATHS, paths);
    }

    /**
     * Indicates whether the input mapping options mark the
     * input parameters as consisting of SOAP header parts.
     */
    public boolean hasInputHeaderParam() {
        // Tests bit 1 of the operation's own options, not getEffectiveInputMappingOptions, so
        // usePortMappings does not change the result. For example, options 3 gives true and
        // options 2 gives false.
        return (getInputMappingOptions() & 1) > 0;
    }

    /**
     * Indicates whether the output mapping options mark the
     * output parameters as consisting of SOAP header parts.
     */
    public boolean hasOutputHeaderParam() {
        // Same bit 1 test on the operation's own output options, whatever usePortMappings says.
        return (getOutputMappingOptions() & 1) > 0;
    }

    /**
     * an array of Paths that are used to resolve and construct the parameter/return type for WS Call.
     */
    public Path[] getParamPaths() {
        // Paths are stored as strings and rebuilt on every call, so each call returns a new array.
        // An absent attribute gives null, not an empty array.
        Path[] p = null;
        String[] s = (String[])getAttribute( ATTR_PARAM_PATHS );
        if (s != null) {
            p = new Path[s.length];
            for (int i=0; i<s.length; i++) {
                p[i] = new Path(s[i]);
            }
        }
        return p;
    }

    /**
     * Each Path is stored through toString and read back with new Path(String), so the two must
     * round-trip. A null array stores null, and a null element throws NullPointerException.
     */
    public void setParamPaths(Path[] paths) {
        String[] s = null;
        if (paths != null) {
            s = new String[paths.length];
            for (int i=0; i<paths.length; i++) {
                s[i] = paths[i].toString();
            }
        }
        setAttribute( ATTR_PARAM_PATHS, s );
    }

    public String getSignatureImpact() {
        return (String) getAttribute(ATTR_SIGNATURE_IMPACT);
    }

    public void setSignatureImpact(String impactMsg) {
        setAttribute(ATTR_SIGNATURE_IMPACT, impactMsg);
    }

	/**
	 * Returns -1 when the attribute is absent, is an empty string, or is neither a Long nor a
	 * String. A String value is parsed, so "30000" gives 30000, and a non-numeric string throws
	 * NumberFormatException. setTimeout stores a boxed Long, so only older or externally written
	 * values take the String branch.
	 */
	public long getTimeout() {
		Object o = getAttribute(ATTR_TIMEOUT);
        if (o == null) {
            return -1;
        } else if (o instanceof Long) {
            return ((Long)o).longValue();
        } else if (o instanceof String) {
            String s = (String)o;
            if (s.equals("")) {
                return -1;
            } else {
                return new Long((String)o).longValue();
            }
        } else {
            return -1;
        }
	}

	public void setTimeout(long l) {
		setAttribute(ATTR_TIMEOUT, l);
	}

}
