/*
 * Describes how a cursor parameter of a SOAP operation is laid out, as a list of column bindings
 * under its parameter binding. getColumnBinding finds a column by exact, case-sensitive name.
 */
package com.telrator.common.ws.binding.soap;

import com.telrator.common.ws.binding.WSCursorBinding;

import java.util.ArrayList;
import java.util.List;
import javax.xml.bind.annotation.XmlElement;

/**
 * How a cursor is carried in a SOAP message.
 */
public class SOAPCursorBinding extends WSCursorBinding {

  @XmlElement(name = "columnBinding")
  private List<SOAPColumnBinding> columnBindings = new ArrayList<SOAPColumnBinding>();

  protected SOAPCursorBinding() {
  }

  public SOAPCursorBinding(SOAPParameterBinding parameterBinding) {
    super(parameterBinding);
  }

  public List<SOAPColumnBinding> getColumnBindings() {
    return columnBindings;
  }

  @Override
  public SOAPColumnBinding getColumnBinding(String name) {
    // A null name matches nothing; if two columns share a name, the earlier one wins.
    for (SOAPColumnBinding binding : columnBindings) {
      if (name != null && name.equals(binding.getName())) {
        return binding;
      }
    }
    return null;
  }
}
