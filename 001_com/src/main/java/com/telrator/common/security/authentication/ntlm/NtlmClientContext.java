/*
 * Computes the client messages of an NTLMv2 handshake by hand, using HMAC-MD5 from the JDK and a
 * local MD4. The constructor prepares the negotiate message as the current token. handshake parses
 * the server's challenge message, derives the NTLMv2 and LMv2 responses from the password, user
 * and domain, and replaces the token with the authenticate message. getToken and hexDump therefore
 * show whichever message is due next.
 */
package com.telrator.common.security.authentication.ntlm;

import com.telrator.common.logging.Logger;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * The client side of NTLMv2: a negotiate message, then, for the server's challenge, an
 * authenticate message with the NTLMv2 and LMv2 responses.
 */
class NtlmClientContext implements IClientContext {

  private static final Logger logger = Logger.getLogger(NtlmClientContext.class);

  private static final int FLAGS = 0x00000001 /* unicode */ | 0x00000002 /* OEM */ | 0x00000004 /* request target */
      | 0x00000200 /* NTLM */ | 0x00008000 /* always sign */ | 0x00080000 /* extended session security */
      | 0x00800000 /* target info */ | 0x20000000 /* 128 */ | 0x80000000 /* 56 */;

  private static final byte[] SIGNATURE = "NTLMSSP\0".getBytes(StandardCharsets.US_ASCII);

  private final String user;
  private final String domain;
  private final String password;
  private byte[] token;

  NtlmClientContext(String user, String domain, String password) {
    this.user = user == null ? "" : user;
    this.domain = domain == null ? "" : domain;
    this.password = password == null ? "" : password;
    // The negotiate message is exactly 32 bytes: the 8-byte signature, message type 1 and the
    // flags, then empty domain and workstation buffers (length, maximum length, offset) whose
    // offsets point at byte 32, the end of the message.
    ByteBuffer b = le(32);
    b.put(SIGNATURE).putInt(1).putInt(FLAGS);
    b.putShort((short) 0).putShort((short) 0).putInt(32);
    b.putShort((short) 0).putShort((short) 0).putInt(32);
    token = b.array();
  }

  public byte[] getToken() {
    return token;
  }

  public void handshake(byte[] challenge) throws SSPIException {
    if (challenge == null || challenge.length < 32)
      throw new SSPIException("NTLM challenge too short");
    ByteBuffer c = ByteBuffer.wrap(challenge).order(ByteOrder.LITTLE_ENDIAN);
    for (int i = 0; i < SIGNATURE.length; i++)
      if (challenge[i] != SIGNATURE[i])
        throw new SSPIException("Not an NTLM challenge");
    if (c.getInt(8) != 2)
      throw new SSPIException("Not an NTLM challenge message");
    byte[] serverChallenge = new byte[8];
    System.arraycopy(challenge, 24, serverChallenge, 0, 8);
    byte[] targetInfo = new byte[0];
    // Target info is read only when the message reaches the 48 bytes its length and offset fields
    // need; a buffer pointing outside the message is ignored, and empty target info is used
    // instead.
    if (challenge.length >= 48) {
      int len = c.getShort(40) & 0xffff;
      int off = c.getInt(44);
      if (off >= 0 && off + len <= challenge.length) {
        targetInfo = new byte[len];
        System.arraycopy(challenge, off, targetInfo, 0, len);
      }
    }
    try {
      byte[] ntHash = md4(password.getBytes(StandardCharsets.UTF_16LE));
      // The NTLMv2 key is an HMAC-MD5, keyed by the MD4 hash of the UTF-16LE password, over the
      // upper-cased user name followed by the domain exactly as given.
      byte[] v2Hash = hmac(ntHash, (user.toUpperCase() + domain).getBytes(StandardCharsets.UTF_16LE));
      byte[] clientChallenge = new byte[8];
      new SecureRandom().nextBytes(clientChallenge);
      long time = (System.currentTimeMillis() + 11644473600000L) * 10000L;
      // The blob holds a 4-byte header, 4 zero bytes, an 8-byte time in 100-nanosecond units, the
      // 8-byte client challenge and 4 zero bytes (28 bytes in all), then the target info and 4
      // closing zero bytes.
      ByteBuffer blob = le(28 + targetInfo.length + 4);
      blob.putInt(0x00000101).putInt(0).putLong(time).put(clientChallenge).putInt(0).put(targetInfo).putInt(0);
      byte[] ntProof = hmac(v2Hash, concat(serverChallenge, blob.array()));
      byte[] ntResponse = concat(ntProof, blob.array());
      // The LMv2 response is always 24 bytes: a 16-byte HMAC over both challenges, followed by the
      // 8-byte client challenge.
      byte[] lmResponse = concat(hmac(v2Hash, concat(serverChallenge, clientChallenge)), clientChallenge);
      token = authenticateMessage(lmResponse, ntResponse);
    } catch (GeneralSecurityException e) {
      throw new SSPIException("NTLM response could not be computed", e);
    }
  }

  private byte[] authenticateMessage(byte[] lm, byte[] nt) {
    byte[] dom = domain.getBytes(StandardCharsets.UTF_16LE);
    byte[] usr = user.getBytes(StandardCharsets.UTF_16LE);
    byte[] ws = new byte[0];
    // The header is 64 bytes: 8 signature, 4 type, six 8-byte buffer descriptors and 4 flag bytes.
    // Payloads follow in the order lm, nt, domain, user, each offset continuing from the last, so
    // a 24-byte LM response at 64 puts the NT response at 88.
    int off = 64;
    ByteBuffer b = le(off + lm.length + nt.length + dom.length + usr.length);
    b.put(SIGNATURE).putInt(3);
    off = field(b, lm.length, off);
    off = field(b, nt.length, off);
    off = field(b, dom.length, off);
    off = field(b, usr.length, off);
    // The workstation buffer and the last descriptor are empty, and both point at the end of the
    // payload.
    off = field(b, ws.length, off);
    field(b, 0, off);
    b.putInt(FLAGS);
    b.put(lm).put(nt).put(dom).put(usr);
    return b.array();
  }

  /**
   * Writes the length twice, as length and maximum length, then the offset, and returns where the
   * next payload starts.
   */
  private static int field(ByteBuffer b, int length, int offset) {
    b.putShort((short) length).putShort((short) length).putInt(offset);
    return offset + length;
  }

  public void hexDump(String label) {
    StringBuilder sb = new StringBuilder(label).append(':');
    for (int i = 0; i < token.length; i++) {
      if (i % 16 == 0)
        sb.append('\n');
      sb.append(String.format("%02x ", token[i] & 0xff));
    }
    logger.debug(sb.toString());
  }

  private static ByteBuffer le(int size) {
    return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
  }

  private static byte[] concat(byte[] a, byte[] b) {
    byte[] r = new byte[a.length + b.length];
    System.arraycopy(a, 0, r, 0, a.length);
    System.arraycopy(b, 0, r, a.length, b.length);
    return r;
  }

  private static byte[] hmac(byte[] key, byte[] data) throws GeneralSecurityException {
    Mac mac = Mac.getInstance("HmacMD5");
    mac.init(new SecretKeySpec(key, "HmacMD5"));
    return mac.doFinal(data);
  }

  /** MD4 (RFC 1320), which the JDK does not offer. */
  static byte[] md4(byte[] input) {
    int n = input.length;
    // Rounds up to whole 64-byte blocks with room for the 0x80 marker and the 8-byte bit length: 0
    // or 55 input bytes give 64, and 56 give 128.
    int padded = ((n + 8) / 64 + 1) * 64;
    ByteBuffer msg = ByteBuffer.allocate(padded).order(ByteOrder.LITTLE_ENDIAN);
    msg.put(input).put((byte) 0x80);
    msg.putLong(padded - 8, (long) n * 8);
    int a = 0x67452301, b = 0xefcdab89, c = 0x98badcfe, d = 0x10325476;
    int[] x = new int[16];
    for (int block = 0; block < padded; block += 64) {
      for (int i = 0; i < 16; i++)
        x[i] = msg.getInt(block + 4 * i);
      int aa = a, bb = b, cc = c, dd = d;
      int[] s1 = {3, 7, 11, 19};
      for (int i = 0; i < 16; i++) {
        int t = a + ((b & c) | (~b & d)) + x[i];
        a = d; d = c; c = b; b = Integer.rotateLeft(t, s1[i % 4]);
      }
      int[] s2 = {3, 5, 9, 13};
      for (int i = 0; i < 16; i++) {
        int k = (i % 4) * 4 + i / 4;
        int t = a + ((b & c) | (b & d) | (c & d)) + x[k] + 0x5a827999;
        a = d; d = c; c = b; b = Integer.rotateLeft(t, s2[i % 4]);
      }
      int[] s3 = {3, 9, 11, 15};
      int[] order = {0, 8, 4, 12, 2, 10, 6, 14, 1, 9, 5, 13, 3, 11, 7, 15};
      for (int i = 0; i < 16; i++) {
        int t = a + (b ^ c ^ d) + x[order[i]] + 0x6ed9eba1;
        a = d; d = c; c = b; b = Integer.rotateLeft(t, s3[i % 4]);
      }
      a += aa; b += bb; c += cc; d += dd;
    }
    return le(16).putInt(a).putInt(b).putInt(c).putInt(d).array();
  }
}
