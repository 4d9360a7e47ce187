package com.telrator.common.model;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * Points the references of a stored design model at the new places of moved resources.
 */
public class TableRefReplaceUtility {

  /** The model (in its binary form) with its references rebound; the same array if none moved. */
  public static byte[] replace(byte[] model, RebindConvertor convertor, GridResolver resolver) throws Exception {
    Model m;
    try {
      m = ModelCoder.decode(new DataInputStream(new ByteArrayInputStream(model)), resolver);
    } catch (Exception e) {
      m = ModelCoder.oldDecode(new DataInputStream(new ByteArrayInputStream(model)), resolver);
    }
    String text = Rebinder.rebindSql(m.getQueryText(), convertor);
    if (text.equals(m.getQueryText())) {
      return model;
    }
    m.setQueryText(text);
    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    ModelCoder.encode(new DataOutputStream(bos), m);
    return bos.toByteArray();
  }
}
