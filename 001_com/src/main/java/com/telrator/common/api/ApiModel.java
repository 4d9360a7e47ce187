package com.telrator.common.api;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Base64;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * The proprietary model of a resource (the layout a design tool keeps for a view or transform),
 * as the admin API carries it: compressed and Base64 encoded, with its version and type.
 */
public class ApiModel {

  private String model;
  private String version;
  private String type;

  /** The bytes of a model given as the admin API writes it (Base64 of the compressed bytes). */
  public static byte[] getModelBytes(String model) throws IOException {
    if (model == null)
      return null;
    byte[] data;
    try {
      data = Base64.getMimeDecoder().decode(model);
    } catch (IllegalArgumentException e) {
      throw new IOException(e.getMessage(), e);
    }
    if (data.length < 2 || (data[0] & 0xff) != 0x1f || (data[1] & 0xff) != 0x8b)
      return data;
    try (InputStream in = new GZIPInputStream(new ByteArrayInputStream(data))) {
      ByteArrayOutputStream out = new ByteArrayOutputStream(data.length * 4);
      byte[] buf = new byte[8192];
      for (int n; (n = in.read(buf)) > 0;)
        out.write(buf, 0, n);
      return out.toByteArray();
    }
  }

  public static byte[] compressModel(byte[] model) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream(model.length / 2 + 64);
    try (GZIPOutputStream zip = new GZIPOutputStream(out)) {
      zip.write(model);
    }
    return out.toByteArray();
  }

  public String getModel() {
    return model;
  }

  public void setModel(String model) {
    this.model = model;
  }

  public String getVersion() {
    return version;
  }

  public void setVersion(String version) {
    this.version = version;
  }

  public String getType() {
    return type;
  }

  public void setType(String type) {
    this.type = type;
  }
}
