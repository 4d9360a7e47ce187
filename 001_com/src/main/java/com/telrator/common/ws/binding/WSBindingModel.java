package com.telrator.common.ws.binding;

import com.telrator.common.ws.binding.rest.RestfulPortBinding;
import com.telrator.common.ws.binding.soap.SOAPPortBinding;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElements;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * How one published web service is bound: its port bindings, one per protocol family. It is stored
 * as an XML document on the web service resource.
 */
@XmlRootElement(name = "bindingModel")
public class WSBindingModel {

  private static JAXBContext context;

  @XmlElements({
    @XmlElement(name = "soapPortBinding", type = SOAPPortBinding.class),
    @XmlElement(name = "restfulPortBinding", type = RestfulPortBinding.class)
  })
  private List<WSPortBinding> portBindings = new ArrayList<WSPortBinding>();

  public List<WSPortBinding> getPortBindings() {
    return portBindings;
  }

  /** The first port binding published with the style, or null. */
  public WSPortBinding<?> getPortBinding(WSBindingStyle bindingStyle) {
    for (WSPortBinding portBinding : portBindings) {
      if (portBinding.getBindingStyles().contains(bindingStyle)) {
        return portBinding;
      }
    }
    return null;
  }

  private static synchronized JAXBContext getContext() throws JAXBException {
    if (context == null) {
      context = JAXBContext.newInstance(WSBindingModel.class);
    }
    return context;
  }

  /** The model as an XML document; null for a null model. */
  public static String marshall(WSBindingModel model) throws JAXBException {
    if (model == null) {
      return null;
    }
    Marshaller marshaller = getContext().createMarshaller();
    StringWriter writer = new StringWriter();
    marshaller.marshal(model, writer);
    return writer.toString();
  }

  /** The model of an XML document; null for null or empty text. */
  public static WSBindingModel unmarshal(String text) throws JAXBException {
    if (text == null || text.trim().length() == 0) {
      return null;
    }
    Unmarshaller unmarshaller = getContext().createUnmarshaller();
    unmarshaller.setListener(new Unmarshaller.Listener() {
      @Override
      public void afterUnmarshal(Object target, Object parent) {
        if (target instanceof WSBindingObject && parent instanceof WSBindingObject) {
          ((WSBindingObject) target).setParent((WSBindingObject) parent);
        }
      }
    });
    return (WSBindingModel) unmarshaller.unmarshal(new StringReader(text));
  }
}
