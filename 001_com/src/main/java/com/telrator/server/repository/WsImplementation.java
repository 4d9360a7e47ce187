package com.telrator.server.repository;

import com.telrator.common.api.WSPipelineStep;
import com.telrator.server.api.core.ImpactApi;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the operations of a WsService along with mapping, pipeline and binding attributes. Its
 * children are mirrored into the Definition Set.
 */
public class WsImplementation extends ContainerDecorator {
    /**
     * Services Definitions
     */
    public static final short TYPE = 1;
    public static final short SUBTYPE = -304;

    public static final String NAME = "operations"; 
    public static final String ATTR_INTERFACE_NAME = "interfaceName"; 
    /**
     * The key is "alternateUri", which differs from WsDataServicePort's "alternateUrl", so the two
     * never share a value.
     */
    public static final String ATTR_ALTERNATE_URL = "alternateUri";
    public static final String ATTR_INPUT_MAPPING_TYPE = "inputMappingType";
    public static final String ATTR_INPUT_MAPPING_OPTIONS = "inputMappingOptions";
    public static final String ATTR_OUTPUT_MAPPING_TYPE = "outputMappingType";
    public static final String ATTR_OUTPUT_MAPPING_OPTIONS = "outputMappingOptions";
    public static final String ATTR_INPUT_PIPELINE = "inputPipeline";
    public static final String ATTR_OUTPUT_PIPELINE = "outputPipeline";
    public static final String ATTR_SOURCE = "source";
    public static final String ATTR_IMPLEMENTATION_TYPE = "implementationType";
    public static final String ATTR_XQUERY_CONTENTS = "xqueryContents";

    public WsImplementation( Metadata resource ) {
        super( resource );
    }

    /**
     * Accept a resource.
     * @param resource Metadata
     * @param name String
     */
    @Override
    public void acceptMetadata( Metadata resource, String name ) {
        super.acceptMetadata( resource, name );
        // With ImpactApi.IS_DISABLE set, the child is accepted but no dependency is added.
        if (ImpactApi.IS_DISABLE) {return;}

        // Add a dependency to the Definition Set.
        final WsService service = getService();
        if( service != null ){
            final WsDefinitions defs = service.getDefinition();
            if( defs != null ){
                defs.addDefinitionSetDependency( resource );
            }
        }
    }

    @Override
    public Metadata createMetadata( String name, short type, short subType ) {
        final Metadata result = super.createMetadata( name, type, subType );
        // The child is created even when ImpactApi.IS_DISABLE is set. Only the dependency is
        // skipped.
        if (ImpactApi.IS_DISABLE) {return result;}

        // Add a dependency to the Definition Set.
        final WsService service = getService();
        if( service != null ){
            final WsDefinitions defs = service.getDefinition();
            if( defs != null ){
                defs.addDefinitionSetDependency( result );
            }
        }
        return result;
    }

    /**
     * Remove the resource.
     * @param resource Metadata
     */
    @Override
    public void removeMetadata( Metadata resource ) {
        // The removal happens before the ImpactApi.IS_DISABLE check, so it always takes effect.
        super.removeMetadata( resource );
        if (ImpactApi.IS_DISABLE) {return;}
        // Remove the dependency from the Definition Set.
        final WsService service = getService();
        if( service != null ){
            final WsDefinitions defs = service.getDefinition();
            if( defs != null ){
                defs.removeDefinitionSetDependency( resource );
            }
        }
    }

    /**
     * Create a WSDL port operation.
     * @param name String
     * @return WsOperation
     */
    public WsOperation createOperation( String name ) {
        // getOperation looks up by type 3 alone, so the subtype is not checked on lookup.
        return (WsOperation) createMetadata( name, (short) 3, (short) -303 );
    }

    /**
     * Return a port operation.
     * @param name String is the operation name.
     * @return WsOperation
     */
    public WsOperation getOperation( String name ) {
        return (WsOperation) getMetadata( name, (short) 3 );
    }

    /**
     * Get a list of WS procedure resources contained in this container.
     * @return List
     */
    public List getOperations() {
        // Children of type 9, then 3, then 2. The list is new, so adding to it does not change the
        // container.
        final List ops = new ArrayList();
        ops.addAll( getChildren( (short) 9 ) );
        ops.addAll( getChildren( (short) 3 ) );
        ops.addAll( getChildren( (short) 2 ) );
        return ops;
    }

    /**
     * Add the operation to the service.
     * @param operation
     */
    public void acceptOperation( Procedure operation, String name ) {
        acceptMetadata( operation, name );
    }

    /**
     * Remove the given operation from the service.
     * @param operation
     */
    public void removeOperation( Procedure operation ) {
        removeMetadata( operation );
    }

    public WsService getService() {
        // Throws ClassCastException if the parent is not a WsService. A null parent gives null.
        return (WsService) getParent();
    }

    public int getInputMappingType() {
        final Integer i = (Integer) getAttribute( ATTR_INPUT_MAPPING_TYPE );
        // Returns 0 when unset, so an unset value cannot be told apart from an explicit 0.
        return i == null ? 0 : i.intValue();
    }

    public void setInputMappingType( int inputMappingType ) {
        // Boxed as Integer because the getters cast the attribute back to Integer.
        setAttribute( ATTR_INPUT_MAPPING_TYPE, new Integer( inputMappingType ) );
    }

    public int getInputMappingOptions() {
        final Integer i = (Integer) getAttribute( ATTR_INPUT_MAPPING_OPTIONS );
        return i == null ? 0 : i.intValue();
    }

    public void setInputMappingOptions( int inputMappingOptions ) {
        setAttribute( ATTR_INPUT_MAPPING_OPTIONS, new Integer( inputMappingOptions ) );
    }

    public int getOutputMappingType() {
        final Integer i = (Integer) getAttribute( ATTR_OUTPUT_MAPPING_TYPE );
        return i == null ? 0 : i.intValue();
    }

    public void setOutputMappingType( int outputMappingType ) {
        setAttribute( ATTR_OUTPUT_MAPPING_TYPE, new Integer( outputMappingType ) );
    }

    public int getOutputMappingOptions() {
        final Integer i = (Integer) getAttribute( ATTR_OUTPUT_MAPPING_OPTIONS );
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
        final String xml = getInputPipelineXml();
        if (xml != null) {
            // With no XML the result is an empty array, never null.
            return WSPipelineStep.decodeFromXmlString(xml);
        } else {
            return new WSPipelineStep[0];
        }
    }

    public WSPipelineStep[] getOutputPipeline() {
        final String xml = getOutputPipelineXml();
        if (xml != null) {
            return WSPipelineStep.decodeFromXmlString(xml);
        } else {
            return new WSPipelineStep[0];
        }
    }

    /**
     * Get the alternate url for the port
     * @return String
     */
    public String getAlternateURL() {
        return (String) getAttribute( ATTR_ALTERNATE_URL );
    }

    /**
     * Sets the alternate url for the port.
     * @param value String is the value to set
     */
    public void setAlternateURL( String value ) {
        setAttribute( ATTR_ALTERNATE_URL, value );
    }

    /**
     * Get the type of the implementation.
     * @return String
     */
    public String getImplementationType() {
        // Returns null when no implementation type is set.
        return (String) getAttribute( ATTR_IMPLEMENTATION_TYPE );
    }

    /**
     * Sets the implementation type.
     * @param implementationType  is the type to set
     */
    public void setImplementationType( String implementationType ) {
        setAttribute( ATTR_IMPLEMENTATION_TYPE, implementationType );
    }

    /**
     * Get the XQUERY Contents
     * @return String
     */
    public String getXQueryContents() {
        // Returns null when no XQuery text is set.
        return (String) getAttribute( ATTR_XQUERY_CONTENTS );
    }

    /**
     * Sets the XQuery text
     * @param xqueryContents  is the XQuery text to set
     */
    public void setXQueryContents( String xqueryContents ) {
        setAttribute( ATTR_XQUERY_CONTENTS, xqueryContents );
    }

    /**
     * Sets the name of the interface associated with this implementation.
     * @param value the value to set
     */
    public void setInterfaceName( String value ) {
        setAttribute( ATTR_INTERFACE_NAME , value );
    }

    /**
     * Get the interface name associated with this implementation
     * @return String
     */
    public String getInterfaceName() {
        return (String) getAttribute( ATTR_INTERFACE_NAME );
    }

    /**
     * Get the binding source.
     * @return String
     */
    public String getSource() {
        // Returns null when no binding source is set.
        return (String) getAttribute( ATTR_SOURCE );
    }
    
    public void setSource( String source ) {
        setAttribute( ATTR_SOURCE, source );
    }

}
