/*
 * Adds the settings of service ports and operation folders to a resource. These cover binding,
 * connector, mapping, pipeline, authentication, timeout and transport security. Every field is
 * read through a getter and none is assigned in this class, so any of them may be null.
 */
package com.telrator.client.data.admin.resource;

import com.telrator.client.internal.CaToken;

/**
 * A container; for the ports and operation folders of services it carries their settings.
 */
public class CaContainerResource extends CaResource {

  private String alternateURL;
  private String authMethods;
  private String bindingProfileType;
  /**
   * Declared as the base type; a JMS port holds a CaJmsPortBindingProperties here, which adds the
   * JMS fields.
   */
  private CaPortBindingProperties bindingProperties;
  private CaToken bindingType;
  private String connector;
  private String correlationType;
  private String implementation;
  private String inputMappingOptions;
  /**
   * The mapping kind is a token, while the matching options just above are free text.
   */
  private CaToken inputMappingType;
  private String inputPipeline;
  /**
   * A Boolean wrapper, so it can be null as well as true or false.
   */
  private Boolean isConnectorGroup;
  private String outputMappingOptions;
  private CaToken outputMappingType;
  private String outputPipeline;
  /**
   * Null, true or false; unboxing it straight into a boolean throws NullPointerException when it
   * is null.
   */
  private Boolean requireAllAuthMethods;
  private Long timeout;
  private CaToken transportSecurity;

  public String getAlternateURL() {
    return alternateURL;
  }

  public String getAuthMethods() {
    return authMethods;
  }

  public String getBindingProfileType() {
    return bindingProfileType;
  }

  public CaPortBindingProperties getBindingProperties() {
    return bindingProperties;
  }

  public CaToken getBindingType() {
    return bindingType;
  }

  public String getConnector() {
    return connector;
  }

  public String getCorrelationType() {
    return correlationType;
  }

  public String getImplementation() {
    return implementation;
  }

  public String getInputMappingOptions() {
    return inputMappingOptions;
  }

  public CaToken getInputMappingType() {
    return inputMappingType;
  }

  public String getInputPipeline() {
    return inputPipeline;
  }

  public Boolean getIsConnectorGroup() {
    return isConnectorGroup;
  }

  public String getOutputMappingOptions() {
    return outputMappingOptions;
  }

  public CaToken getOutputMappingType() {
    return outputMappingType;
  }

  public String getOutputPipeline() {
    return outputPipeline;
  }

  public Boolean getRequireAllAuthMethods() {
    return requireAllAuthMethods;
  }

  /**
   * Returns a Long that may be null; assigning it to a long unboxes it and fails on null.
   */
  public Long getTimeout() {
    return timeout;
  }

  public CaToken getTransportSecurity() {
    return transportSecurity;
  }
}
