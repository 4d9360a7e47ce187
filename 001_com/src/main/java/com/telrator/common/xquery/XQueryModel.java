package com.telrator.common.xquery;

import com.telrator.common.repository.Path;
import com.telrator.common.repository.ResourceRef;
import com.telrator.common.xquery.parser.XQueryImpl;
import com.telrator.data.DataType;
import com.telrator.data.RecordDataType;
import com.telrator.data.RecordElement;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The model of an XQuery transform procedure: its XQuery text, its input parameters, the root
 * element of its output (an XML type whose reference definition set and type name the target
 * schema and element), and the resources the query reads. A model is customized when its XQuery
 * was written by hand rather than generated.
 */
public class XQueryModel {

  private String version;
  private String xquery;
  private RecordDataType inputSignature;
  private Node rootNode;
  private List<ResourceRef> sourceResourceRefs = new ArrayList<ResourceRef>();
  private boolean customized = true;

  public String getVersion() {
    return version;
  }

  public void setVersion(String version) {
    this.version = version;
  }

  public String getXQuery() {
    return xquery;
  }

  public void setXQuery(String xquery) {
    this.xquery = xquery;
  }

  public RecordDataType getInputSignature() {
    return inputSignature;
  }

  public void setInputSignature(RecordDataType inputSignature) {
    this.inputSignature = inputSignature;
  }

  public Node getRootNode() {
    return rootNode;
  }

  public void setRootNode(Node rootNode) {
    this.rootNode = rootNode;
  }

  public List<ResourceRef> getSourceResourceRefs() {
    return sourceResourceRefs;
  }

  public boolean isCustomized() {
    return customized;
  }

  public void setCustomized(boolean customized) {
    this.customized = customized;
  }

  /** The definition set of the output root element, or null. */
  public Path getTargetSchemaPath() {
    DataType type = rootType();
    return type != null && type.getReferenceDefinitionSet() != null ? new Path(type.getReferenceDefinitionSet()) : null;
  }

  /** The definition name of the output root element, or null. */
  public String getTargetRootElementName() {
    DataType type = rootType();
    return type != null ? type.getReferenceType() : null;
  }

  private DataType rootType() {
    return rootNode != null && rootNode.getElement() != null ? rootNode.getElement().getDataType() : null;
  }

  /** Fails when the model has no XQuery or its prolog cannot be read. */
  public void validate() throws Exception {
    if (xquery == null || xquery.trim().length() == 0) {
      throw new Exception("The XQuery transform has no XQuery text.");
    }
    XQueryImpl.parse(xquery);
  }

  /**
   * Points the source resource references at the references the map gives for them.
   *
   * @return whether any reference changed
   */
  public boolean rebind(Map mdrMap) {
    boolean changed = false;
    for (int i = 0; i < sourceResourceRefs.size(); i++) {
      ResourceRef ref = sourceResourceRefs.get(i);
      ResourceRef newRef = (ResourceRef) mdrMap.get(ref);
      if (newRef != null && !newRef.equals(ref)) {
        sourceResourceRefs.set(i, newRef);
        changed = true;
      }
    }
    return changed;
  }

  /** A node of the output tree. */
  public static class Node {
    private final RecordElement element;

    public Node(RecordElement element) {
      this.element = element;
    }

    public RecordElement getElement() {
      return element;
    }
  }
}
