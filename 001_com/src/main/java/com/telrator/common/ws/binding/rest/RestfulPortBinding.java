package com.telrator.common.ws.binding.rest;

import com.telrator.common.ws.binding.HTTPSecurityModel;
import com.telrator.common.ws.binding.WSPortBinding;

import java.util.ArrayList;
import java.util.List;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElements;

/**
 * How a port is published as REST, with XML or JSON messages, over HTTP: its HTTP security, the
 * package name of its JSON messages and its operation bindings.
 */
public class RestfulPortBinding extends WSPortBinding<RestfulOperationBinding> {

  private HTTPSecurityModel httpSecurityModel;
  private String jsonPackageName;

  @XmlElements({
    @XmlElement(name = "tableBinding", type = RestfulTableBinding.class),
    @XmlElement(name = "procedureBinding", type = RestfulProcedureBinding.class)
  })
  private List<RestfulOperationBinding> operationBindings = new ArrayList<RestfulOperationBinding>();

  @Override
  public List<RestfulOperationBinding> getOperationBindings() {
    return operationBindings;
  }

  public HTTPSecurityModel getHttpSecurityModel() {
    return httpSecurityModel;
  }

  public void setHttpSecurityModel(HTTPSecurityModel httpSecurityModel) {
    this.httpSecurityModel = httpSecurityModel;
  }

  public String getJsonPackageName() {
    return jsonPackageName;
  }

  public void setJsonPackageName(String jsonPackageName) {
    this.jsonPackageName = jsonPackageName;
  }
}
