/*
 * Repository decorator for a web-service port that is not a data-service port: it holds child
 * operations plus stored attributes for the HTTP binding verb, timeout, input and output mapping,
 * and input and output pipelines. Each child accepted, created or removed through this port is
 * also added to or removed from the Definition Set of the parent service's definitions, reached
 * through getService and WsService.getDefinition. WsDefinitions acts on that only when its type
 * attribute is VirtualWsdl and a Definitions child exists. Getters read attributes by the string
 * keys declared below and fall back to 0, null or an empty array when nothing is stored.
 */
package com.telrator.server.repository;

import com.telrator.common.api.WSPipelineStep;

import java.util.ArrayList;
import java.util.List;

public class WsDataSourcePort extends WsPort {

    /**
     * When no verb is stored, the port counts as a SOAP binding; see isSoapBinding.
     */
    public static final String ATTR_HTTP_BINDING_VERB = "httpBindingVerb";

    public static final String ATTR_INPUT_MAPPING_TYPE = "inputMappingType";
    public static final String ATTR_INPUT_MAPPING_OPTIONS = "inputMappingOptions";
    public static final String ATTR_OUTPUT_MAPPING_TYPE = "outputMappingType";
    public static final String ATTR_OUTPUT_MAPPING_OPTIONS = "outputMappingOptions";
    public static final String ATTR_INPUT_PIPELINE = "inputPipeline";
    public static final String ATTR_OUTPUT_PIPELINE = "outputPipeline";

    public static final String ATTR_TIMEOUT = "timeout";

    public WsDataSourcePort( Metadata resource ) {
        super( resource );
    }

    /**
     * Return true if this WSDL port describes a Data Service port.
     */
    @Override
    public boolean isDataServicePort() {
        // Returns false where WsDataServicePort returns true, so callers can tell the two port
        // kinds apart.
        return false;
    }

    @Override
    public void acceptMetadata(Metadata resource, String name ){
        // The child is accepted by the superclass first, so if that call throws, no Definition Set
        // dependency is added.
        super.acceptMetadata( resource, name );
        // Add a dependency to the Definition Set.
        WsService service = getService();
        if( service != null ){
            WsDefinitions defs = service.getDefinition();
            if( defs != null ){
                defs.addDefinitionSetDependency( resource );
            }
        }
    }

    /**
     * Create the resource with the given values.
     */
    @Override
    public Metadata createMetadata( String name, short type, short subType ) {
        // The dependency is registered for the resource returned by super, which is also what the
        // caller gets back.
        Metadata resource = super.createMetadata( name, type, subType );
        // Add a dependency to the Definition Set.
        WsService service = getService();
        if( service != null ){
            WsDefinitions defs = service.getDefinition();
            if( defs != null ){
                defs.addDefinitionSetDependency( resource );
            }
        }
        return resource;
    }

    /**
     * Remove the resource and its dependency from the Definition Set.
     */
    @Override
    public void removeMetadata( Metadata resource ) {
        // Removal from the container happens before the dependency is dropped;
        // removeDefinitionSetDependency ignores values that are not a Resource and definitions
        // that are not VirtualWsdl.
        super.removeMetadata( resource );
        // Remove the dependency from the Definition Set.
        WsService service = getService();
        if( service != null ){
            WsDefinitions defs = service.getDefinition();
            if( defs != null ){
                defs.removeDefinitionSetDependency( resource );
            }
        }
    }

    /**
     * Create a WSDL port operation.
     */
    public WsOperation createOperation( String name ) {
        // The cast throws ClassCastException if the created metadata is not a WsOperation; type 3
        // is also the type getOperation looks up.
        return (WsOperation) createMetadata( name, (short) 3, (short) -303 );
    }

    public WsOperation getOperation( String name ) {
        return (WsOperation) getMetadata( name, (short) 3 );
    }

    /**
     * Get a list of WS procedure resources contained in this container.
     * @return List
     */
    public List getOperations() {
        List ops = new ArrayList();
        // A fresh list is built on each call, with children of type 9 first, then type 3, then
        // type 2, so changing it leaves the container's own lists unchanged.
        ops.addAll( getChildren( (short) 9 ) );
        ops.addAll( getChildren( (short) 3 ) );
        ops.addAll( getChildren( (short) 2 ) );
        return ops;
    }

    public void acceptOperation( Procedure operation, String name ) {
        // Goes through acceptMetadata, so operations also get the Definition Set dependency.
        acceptMetadata( operation, name );
    }

    public void removeOperation( Procedure operation ) {
        removeMetadata( operation );
    }

    @Override
    public WsService getService() {
        // Assumes the parent is a WsService; acceptMetadata, createMetadata and removeMetadata use
        // this to reach the definitions.
        return (WsService) getParent();
    }

    public String getHttpBindingVerb() {
        return (String) getAttribute( ATTR_HTTP_BINDING_VERB );
    }

    public void setHttpBindingVerb( String verb ) {
        setAttribute( ATTR_HTTP_BINDING_VERB, verb );
    }

    public boolean isSoapBinding() {
        // For example, a stored verb "GET" gives false, and no stored verb gives true.
        return getHttpBindingVerb() == null;
    }

    /**
     * Sets the execution timeout.
     * @param value is the timeout
     */
    public void setTimeout(long value) {
        // The long is autoboxed to Long, which matches the cast in getTimeout.
        setAttribute( ATTR_TIMEOUT, value );
    }

    /**
     * Returns the timeout, or 0 if none is set.
     */
    public long getTimeout() {
        Long timeout = (Long) getAttribute( ATTR_TIMEOUT );
        // If no timeout is set, this returns 0L.
        return timeout == null ? 0L : timeout.longValue();
    }

    public int getInputMappingType() {
        Integer i = (Integer) getAttribute( ATTR_INPUT_MAPPING_TYPE );
        // An unset attribute reads as 0 here and in the other three mapping getters.
        return i == null ? 0 : i.intValue();
    }

    public void setInputMappingType( int inputMappingType ) {
        // Stored as Integer to match the casts in the mapping getters.
        setAttribute( ATTR_INPUT_MAPPING_TYPE, new Integer( inputMappingType ) );
    }

    public int getInputMappingOptions() {
        Integer i = (Integer) getAttribute( ATTR_INPUT_MAPPING_OPTIONS );
        return i == null ? 0 : i.intValue();
    }

    public void setInputMappingOptions( int inputMappingOptions ) {
        setAttribute( ATTR_INPUT_MAPPING_OPTIONS, new Integer( inputMappingOptions ) );
    }

    public int getOutputMappingType() {
        Integer i = (Integer) getAttribute( ATTR_OUTPUT_MAPPING_TYPE );
        return i == null ? 0 : i.intValue();
    }

    public void setOutputMappingType( int outputMappingType ) {
        setAttribute( ATTR_OUTPUT_MAPPING_TYPE, new Integer( outputMappingType ) );
    }

    public int getOutputMappingOptions() {
        Integer i = (Integer) getAttribute( ATTR_OUTPUT_MAPPING_OPTIONS );
        return i == null ? 0 : i.intValue();
    }

    public void setOutputMappingOptions( int outputMappingOptions ) {
        setAttribute( ATTR_OUTPUT_MAPPING_OPTIONS, new Integer( outputMappingOptions ) );
    }

    public String getInputPipelineXml() {
        return (String) getAttribute( ATTR_INPUT_PIPELINE );
    }

    public void setInputPipelineXml( String pipelineXml ) {
        setAttribute( ATTR_INPUT_PIPELINE, pipelineXml );
    }

    public String getOutputPipelineXml() {
        return (String) getAttribute( ATTR_OUTPUT_PIPELINE );
    }

    public void setOutputPipelineXml( String pipelineXml ) {
        setAttribute( ATTR_OUTPUT_PIPELINE, pipelineXml );
    }

    public WSPipelineStep[] getInputPipeline() {
        // The XML is decoded on every call, so the result reflects the current attribute; when
        // nothing is stored, an empty array is returned, not null.
        String xml = getInputPipelineXml();
        if (xml != null) {
            return WSPipelineStep.decodeFromXmlString(xml);
        } else {
            return new WSPipelineStep[0];
        }
    }

    public WSPipelineStep[] getOutputPipeline() {
        // Works like getInputPipeline, but reads the output pipeline attribute.
        String xml = getOutputPipelineXml();
        if (xml != null) {
            return WSPipelineStep.decodeFromXmlString(xml);
        } else {
            return new WSPipelineStep[0];
        }
    }

}
