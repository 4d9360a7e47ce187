package com.telrator.common.ws.binding;

import com.telrator.common.repository.Path;

import java.util.EnumSet;
import java.util.List;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.adapters.XmlAdapter;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * How one port of a web service is published: the protocols, the names and the URL path it has,
 * and its operation bindings, of type RB.
 */
public abstract class WSPortBinding<RB extends WSOperationBinding> extends WSBindingObject {

  @XmlJavaTypeAdapter(BindingStylesAdapter.class)
  private EnumSet<WSBindingStyle> bindingStyles = EnumSet.noneOf(WSBindingStyle.class);
  private boolean enabled;
  private String serviceName;
  private String targetNamespace;
  private String endpointUrlPath;

  /** The path of the web service resource; set when the model is read, never stored. */
  @XmlTransient
  private Path resourcePath;

  public EnumSet<WSBindingStyle> getBindingStyles() {
    return bindingStyles;
  }

  public void setBindingStyles(EnumSet<WSBindingStyle> bindingStyles) {
    this.bindingStyles = bindingStyles != null ? bindingStyles : EnumSet.noneOf(WSBindingStyle.class);
  }

  public boolean isEnabled() {
    return enabled;
  }

  public void setEnabled(boolean enabled) {
    this.enabled = enabled;
  }

  public String getServiceName() {
    return serviceName;
  }

  public void setServiceName(String serviceName) {
    this.serviceName = serviceName;
  }

  public String getTargetNamespace() {
    return targetNamespace;
  }

  public void setTargetNamespace(String targetNamespace) {
    this.targetNamespace = targetNamespace;
  }

  public String getEndpointUrlPath() {
    return endpointUrlPath;
  }

  public void setEndpointUrlPath(String endpointUrlPath) {
    this.endpointUrlPath = endpointUrlPath;
  }

  public Path getResourcePath() {
    return resourcePath;
  }

  public void setResourcePath(Path resourcePath) {
    this.resourcePath = resourcePath;
  }

  public abstract List<RB> getOperationBindings();

  /** The operation binding with the resource name, or null. */
  public RB getOperationBinding(String resourceName) {
    for (RB operationBinding : getOperationBindings()) {
      if (resourceName != null && resourceName.equals(operationBinding.getResourceName())) {
        return operationBinding;
      }
    }
    return null;
  }

  /** Stores a set of binding styles as their names. */
  public static class BindingStylesAdapter extends XmlAdapter<String, EnumSet<WSBindingStyle>> {
    @Override
    public EnumSet<WSBindingStyle> unmarshal(String text) {
      EnumSet<WSBindingStyle> styles = EnumSet.noneOf(WSBindingStyle.class);
      for (String name : text.trim().split("\\s+")) {
        if (name.length() > 0) {
          styles.add(WSBindingStyle.valueOf(name));
        }
      }
      return styles;
    }

    @Override
    public String marshal(EnumSet<WSBindingStyle> styles) {
      StringBuilder sb = new StringBuilder();
      for (WSBindingStyle style : styles) {
        sb.append(sb.length() > 0 ? " " : "").append(style.name());
      }
      return sb.toString();
    }
  }

  /** Stores a repository path as its text. */
  public static class PathAdapter extends XmlAdapter<String, Path> {
    @Override
    public Path unmarshal(String text) {
      return new Path(text);
    }

    @Override
    public String marshal(Path path) {
      return path.toString();
    }
  }
}
