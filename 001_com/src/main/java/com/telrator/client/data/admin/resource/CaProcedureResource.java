/*
 * Extends CaResource with the fields of every procedure kind at once; parseXml looks for a child
 * element's field in this class and then in CaResource, so the same pass fills the inherited path,
 * type and owner. CaDerivedTypeFactory builds this class where a CaResource is expected and
 * xsi:type names procedureResource, so the fields of kinds other than the one sent stay null.
 */
package com.telrator.client.data.admin.resource;

import com.telrator.client.internal.CaToken;
import java.util.List;

/**
 * A procedure of one of the kinds of the admin API: script, external SQL, Java, operation or
 * transform.
 */
public class CaProcedureResource extends CaResource {

  /**
   * Booleans are converted from the trimmed text by ConvertApi.convertBooleanStringToBoolean.
   */
  private Boolean explicitlyDesigned;
  private String externalDataSourcePath;
  /**
   * Text fields such as this SQL, the script, XQuery and XSLT text keep their characters
   * untrimmed; characters that read as null become an empty string, while an absent element leaves
   * null.
   */
  private String externalSqlText;
  private String inputMappingOptions;
  /**
   * Kept as the schema token; two tokens are equal when their XML strings are.
   */
  private CaToken inputMappingType;
  private String inputPipeline;
  private Boolean isFunction;
  private String javaClassName;
  private String operationSoapAction;
  private String operationSoapStyle;
  private String outputMappingOptions;
  private CaToken outputMappingType;
  private String outputPipeline;
  /**
   * One CaParameter per child element, in document order.
   */
  private List<CaParameter> parameters;
  private CaModel scriptModel;
  private String scriptText;
  private CaModel streamModel;
  private CaModel transformModel;
  private String transformSourcePath;
  private String transformSourceType;
  private Boolean usePortMappings;
  private Boolean usePortPipelines;
  private CaModel xqueryModel;
  private String xqueryText;
  private CaModel xsltModel;
  private String xsltText;

  public Boolean getExplicitlyDesigned() {
    return explicitlyDesigned;
  }

  public String getExternalDataSourcePath() {
    return externalDataSourcePath;
  }

  public String getExternalSqlText() {
    return externalSqlText;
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

  public Boolean getIsFunction() {
    return isFunction;
  }

  public String getJavaClassName() {
    return javaClassName;
  }

  public String getOperationSoapAction() {
    return operationSoapAction;
  }

  public String getOperationSoapStyle() {
    return operationSoapStyle;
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

  public List<CaParameter> getParameters() {
    return parameters;
  }

  public CaModel getScriptModel() {
    return scriptModel;
  }

  public String getScriptText() {
    return scriptText;
  }

  public CaModel getStreamModel() {
    return streamModel;
  }

  public CaModel getTransformModel() {
    return transformModel;
  }

  public String getTransformSourcePath() {
    return transformSourcePath;
  }

  public String getTransformSourceType() {
    return transformSourceType;
  }

  public Boolean getUsePortMappings() {
    return usePortMappings;
  }

  public Boolean getUsePortPipelines() {
    return usePortPipelines;
  }

  public CaModel getXqueryModel() {
    return xqueryModel;
  }

  public String getXqueryText() {
    return xqueryText;
  }

  public CaModel getXsltModel() {
    return xsltModel;
  }

  public String getXsltText() {
    return xsltText;
  }
}
