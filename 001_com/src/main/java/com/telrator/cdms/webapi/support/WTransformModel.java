package com.telrator.cdms.webapi.support;

import com.telrator.common.logging.Logger;
import com.telrator.common.repository.Path;
import com.telrator.data.RecordDataType;

import java.io.ByteArrayInputStream;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The transform model of the web api in its serialized form: the transform's signature and
 * either its links, each from a source path to a target path, or, once customized, its XSLT.
 */
public class WTransformModel implements Serializable {
  private static final long serialVersionUID = 1L;
  private static Logger logger = Logger.getLogger(WTransformModel.class);

  /** A link from a path of the source to a path of the target. */
  public static class Link implements Serializable {
    private static final long serialVersionUID = 1L;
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

  private RecordDataType signature;
  private boolean customized;
  private String xslt;
  private final List<Link> links = new ArrayList<Link>();

  /** The model held in the bytes; null when they hold none. */
  public static WTransformModel deserialize(byte[] bytes) {
    try {
      ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes));
      try {
        return (WTransformModel) in.readObject();
      } finally {
        in.close();
      }
    } catch (Exception e) {
      logger.log("Could not read a transform model", e);
      return null;
    }
  }

  public RecordDataType getSignature() {
    return signature;
  }

  public boolean isCustomized() {
    return customized;
  }

  public String getXslt() {
    return xslt;
  }

  public Iterator<Link> getLinkIterator() {
    return links.iterator();
  }
}
