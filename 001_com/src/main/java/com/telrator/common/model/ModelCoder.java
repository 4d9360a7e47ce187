package com.telrator.common.model;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * The binary form of design models: the tag "MODL", the version 2, a kind byte (0 query,
 * 1 script, whose name follows) and the text as a length and UTF-8 bytes. The first version held
 * only the text (a kind byte, a script's name and the text as modified UTF-8).
 */
public class ModelCoder {

  private static final int TAG = 0x4d4f444c;
  private static final int VERSION = 2;

  public static void encode(DataOutputStream out, Model model) throws IOException {
    out.writeInt(TAG);
    out.writeInt(VERSION);
    boolean script = model instanceof ScriptModel;
    out.writeByte(script ? 1 : 0);
    if (script) {
      out.writeUTF(((ScriptModel) model).getName());
    }
    byte[] text = model.getQueryText().getBytes(StandardCharsets.UTF_8);
    out.writeInt(text.length);
    out.write(text);
    out.flush();
  }

  public static Model decode(DataInputStream in, GridResolver resolver) throws IOException {
    if (in.readInt() != TAG) {
      throw new IOException("Not a model of this version");
    }
    int version = in.readInt();
    if (version != VERSION) {
      throw new IOException("Unknown model version " + version);
    }
    byte kind = in.readByte();
    String name = kind == 1 ? in.readUTF() : null;
    byte[] text = new byte[in.readInt()];
    in.readFully(text);
    String s = new String(text, StandardCharsets.UTF_8);
    return kind == 1 ? new ScriptModel(name, s) : new Model(s);
  }

  public static Model oldDecode(DataInputStream in, GridResolver resolver) throws IOException {
    byte kind = in.readByte();
    if (kind == 1) {
      String name = in.readUTF();
      return new ScriptModel(name, in.readUTF());
    }
    if (kind != 0) {
      throw new IllegalArgumentException("Not a model");
    }
    return new Model(in.readUTF());
  }
}
