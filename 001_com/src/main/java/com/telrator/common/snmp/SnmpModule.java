/*
 * Builds SNMPv1 trap messages by hand in BER and sends them over UDP. sendTrap encodes the message
 * once through encodeTrap and sends the same bytes to each host from one socket. encodeTrap nests
 * the variable bindings, the trap PDU and the message through tlv, with integer and oid encoding
 * the values.
 */
package com.telrator.common.snmp;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;

/**
 * Sends SNMP version 1 traps over UDP.
 */
public class SnmpModule {

  private static final int GENERIC_ENTERPRISE_SPECIFIC = 6;

  /**
   * Sends an enterprise-specific trap with the specific trap number to every host of the
   * comma-separated list, on the port, in the community. values[i] goes in the variable
   * enterpriseOid.variableIds[i]; missing values are left out.
   */
  public static void sendTrap(String hostList, int port, String community, String enterpriseOid, int specificTrap,
      int[] variableIds, String[] values) throws IOException {
    if (hostList == null || hostList.trim().length() == 0) {
      return;
    }
    byte[] pdu = encodeTrap(community, enterpriseOid, specificTrap, variableIds, values);
    DatagramSocket socket = new DatagramSocket();
    try {
      // Blank entries between commas are skipped; a name that cannot be resolved throws, so the
      // hosts after it get nothing, while the finally still closes the socket.
      for (String host : hostList.split(",")) {
        host = host.trim();
        if (host.length() > 0) {
          socket.send(new DatagramPacket(pdu, pdu.length, InetAddress.getByName(host), port));
        }
      }
    } finally {
      socket.close();
    }
  }

  static byte[] encodeTrap(String community, String enterpriseOid, int specificTrap, int[] variableIds,
      String[] values) throws IOException {
    ByteArrayOutputStream varbinds = new ByteArrayOutputStream();
    // Only pairs present in both arrays are encoded, and null values are skipped, so extra values
    // or nulls simply leave their variables out.
    int n = Math.min(variableIds.length, values == null ? 0 : values.length);
    for (int i = 0; i < n; i++) {
      if (values[i] == null) {
        continue;
      }
      ByteArrayOutputStream vb = new ByteArrayOutputStream();
      vb.write(tlv(0x06, oid(enterpriseOid + "." + variableIds[i])));
      vb.write(tlv(0x04, values[i].getBytes(StandardCharsets.UTF_8)));
      varbinds.write(tlv(0x30, vb.toByteArray()));
    }
    // Uptime is in hundredths of a second taken from nanoTime, cut to 32 unsigned bits for the
    // TimeTicks field.
    long uptime = (System.nanoTime() / 10000000L) & 0xffffffffL;
    ByteArrayOutputStream trap = new ByteArrayOutputStream();
    trap.write(tlv(0x06, oid(enterpriseOid)));
    trap.write(tlv(0x40, InetAddress.getLocalHost().getAddress()));
    trap.write(tlv(0x02, integer(GENERIC_ENTERPRISE_SPECIFIC)));
    trap.write(tlv(0x02, integer(specificTrap)));
    trap.write(tlv(0x43, integer(uptime)));
    trap.write(tlv(0x30, varbinds.toByteArray()));
    ByteArrayOutputStream msg = new ByteArrayOutputStream();
    // Version 0 is SNMPv1; a null community falls back to "public".
    msg.write(tlv(0x02, integer(0)));
    msg.write(tlv(0x04, (community == null ? "public" : community).getBytes(StandardCharsets.UTF_8)));
    msg.write(tlv(0xa4, trap.toByteArray()));
    return tlv(0x30, msg.toByteArray());
  }

  private static byte[] tlv(int tag, byte[] value) {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    out.write(tag);
    int len = value.length;
    if (len < 0x80) {
      out.write(len);
    } else {
      // Lengths below 128 use the short form; longer ones put the count of length bytes after
      // 0x80, so 200 gives 81 C8 and 300 gives 82 01 2C.
      int bytes = len > 0xffffff ? 4 : len > 0xffff ? 3 : len > 0xff ? 2 : 1;
      out.write(0x80 | bytes);
      for (int i = bytes - 1; i >= 0; i--) {
        out.write((len >> (8 * i)) & 0xff);
      }
    }
    out.write(value, 0, value.length);
    return out.toByteArray();
  }

  private static byte[] integer(long v) {
    int bytes = 1;
    // Uses the fewest big-endian two's complement bytes that keep the sign: 0 gives 00 and 127
    // gives 7F, but 128 gives 00 80, since its top bit alone would read as negative.
    while (bytes < 8 && (v >> (8 * bytes - 1)) != 0 && (v >> (8 * bytes - 1)) != -1) {
      bytes++;
    }
    byte[] b = new byte[bytes];
    for (int i = 0; i < bytes; i++) {
      b[bytes - 1 - i] = (byte) (v >> (8 * i));
    }
    return b;
  }

  private static byte[] oid(String dotted) {
    String[] parts = dotted.split("\\.");
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // The first two arcs share one byte as 40 times the first plus the second, so "1.3" gives 43.
    // Later arcs are base-128 with the high bit set on all but their last byte, so 300 gives 82
    // 2C.
    out.write(Integer.parseInt(parts[0]) * 40 + Integer.parseInt(parts[1]));
    for (int i = 2; i < parts.length; i++) {
      long v = Long.parseLong(parts[i]);
      int groups = 1;
      while ((v >> (7 * groups)) != 0) {
        groups++;
      }
      for (int g = groups - 1; g >= 0; g--) {
        int b = (int) ((v >> (7 * g)) & 0x7f);
        out.write(g == 0 ? b : (b | 0x80));
      }
    }
    return out.toByteArray();
  }
}
