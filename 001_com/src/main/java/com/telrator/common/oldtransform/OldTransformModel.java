package com.telrator.common.oldtransform;

import com.telrator.common.repository.Path;
import com.telrator.data.DataType;
import com.telrator.data.RecordDataType;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A transform of the first kind: an input and an output tree signature, and either links from
 * input paths to output paths or, when customized, XSLT written by hand.
 */
public class OldTransformModel {

  /** Maps the value at the source path (in the input) to the target path (in the output). */
  public static class Link {
    private final Path sourcePath;
    private final Path targetPath;

    public Link(Path sourcePath, Path targetPath) {
      this.sourcePath = sourcePath;
      this.targetPath = targetPath;
    }

    public Path getSourcePath() {
      return sourcePath;
    }

    public Path getTargetPath() {
      return targetPath;
    }
  }

  private RecordDataType inputSignature;
  private RecordDataType outputSignature;
  private final List<Link> links = new ArrayList<Link>();
  private String xslt;

  public RecordDataType getInputSignature() {
    return inputSignature;
  }

  public void setInputSignature(RecordDataType inputSignature) {
    this.inputSignature = inputSignature;
  }

  public RecordDataType getOutputSignature() {
    return outputSignature;
  }

  public void setOutputSignature(RecordDataType outputSignature) {
    this.outputSignature = outputSignature;
  }

  /**
   * Sets both signatures from a procedure signature whose elements "inputs" and "outputs" hold
   * them.
   */
  public void setSignature(RecordDataType signature) {
    if (signature == null) {
      return;
    }
    for (int i = 0; i < signature.getNumElements(); i++) {
      DataType t = signature.getElementType(i);
      if (t instanceof RecordDataType) {
        if ("inputs".equals(signature.getElementName(i))) {
          inputSignature = (RecordDataType) t;
        } else if ("outputs".equals(signature.getElementName(i))) {
          outputSignature = (RecordDataType) t;
        }
      }
    }
  }

  public void addLink(Path sourcePath, Path targetPath) {
    links.add(new Link(sourcePath, targetPath));
  }

  public List<Link> getLinks() {
    return links;
  }

  public Iterator<Link> getLinkIterator() {
    return links.iterator();
  }

  /** Hand-written XSLT; set only for a customized transform. */
  public String getXslt() {
    return xslt;
  }

  public void setXslt(String xslt) {
    this.xslt = xslt;
  }

  public boolean isCustomized() {
    return xslt != null;
  }
}
