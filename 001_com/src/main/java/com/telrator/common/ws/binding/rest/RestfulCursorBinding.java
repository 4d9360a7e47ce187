/*
 * Describes how a cursor parameter of a REST operation is laid out, as a list of column bindings
 * under the parameter binding that owns it. getColumnBinding finds a column by exact name.
 */
package com.telrator.common.ws.binding.rest;

import com.telrator.common.ws.binding.WSCursorBinding;

import java.util.ArrayList;
import java.util.List;
import javax.xml.bind.annotation.XmlElement;

/**
 * How a cursor is carried in a REST message.
 */
public class RestfulCursorBinding extends WSCursorBinding {

  @XmlElement(name = "columnBinding")
  private List<RestfulColumnBinding> columnBindings = new ArrayList<RestfulColumnBinding>();

  protected RestfulCursorBinding() {
  }

  public RestfulCursorBinding(RestfulParameterBinding parameterBinding) {
    super(parameterBinding);
  }

  public List<RestfulColumnBinding> getColumnBindings() {
    return columnBindings;
  }

  @Override
  public RestfulColumnBinding getColumnBinding(String name) {
    // A null name matches nothing; if two columns share a name, the first in list order wins.
    for (RestfulColumnBinding binding : columnBindings) {
      if (name != null && name.equals(binding.getName())) {
        return binding;
      }
    }
    return null;
  }
}
