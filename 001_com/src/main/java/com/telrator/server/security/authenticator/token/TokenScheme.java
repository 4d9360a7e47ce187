/*
 * Lists the supported authentication schemes. Each scheme gives the label used in headers, the
 * challenge text to send a client, whether the scheme supplies a password, and whether
 * configuration allows it. Negotiate and Kerberos share the AllowKerberos setting, NTLM reads
 * AllowNTLM, and the other three are always allowed. Only HTTP_BASIC reports that it provides a
 * password.
 */
package com.telrator.server.security.authenticator.token;

import com.telrator.common.config.NewConfig;

import java.security.SecureRandom;

public enum TokenScheme {
   // kerberos
   NEGOTIATE() {
      public String getLabel() {
         return "Negotiate";
      }
      public boolean providesPassword() {
         return false;
      }
      // Token schemes send their bare label as the challenge; the context argument is unused here.
      public String getChallenge(String context) {
         return getLabel();
      }
      public boolean allowed() {
         return NewConfig.getBoolean("/server/config/security/authentication/kerberos/AllowKerberos");
      }
   },
   KERBEROS() {
      public String getLabel() {
         return "Kerberos";
      }
      public boolean providesPassword() {
         return false;
      }
      public String getChallenge(String context) {
         return getLabel();
      }
      public boolean allowed() {
         return NewConfig.getBoolean("/server/config/security/authentication/kerberos/AllowKerberos");
      }
   },

   // ntlm
   NTLM() {
      public String getLabel() {
         return "NTLM";
      }
      public boolean providesPassword() {
         return false;
      }
      public String getChallenge(String context) {
         return getLabel();
      }
      public boolean allowed() {
         return NewConfig.getBoolean("/server/config/security/authentication/AllowNTLM");
      }
   },

   // soap
   USERNAME_TOKEN() {
      public String getLabel() {
         return "X-WSSE";
      }
      public boolean providesPassword() {
         return false;
      }
      public String getChallenge(String context) {
         return getLabel();
      }
      public boolean allowed() {
         return true;
      }
   },

   // http
   HTTP_BASIC() {
      public String getLabel() {
         return "Basic";
      }
      public String getChallenge(String context) {
         // With context "app" this gives: Basic realm="app".
         return getLabel()+" realm=\""+context+"\"";
      }
      public boolean providesPassword() {
         return true;
      }
      public boolean allowed() {
         return true;
      }
   },
   HTTP_DIGEST() {
      public String getLabel() {
         return "Digest";
      }
      public String getChallenge(String context) {
         // Each call makes a fresh 4-byte random nonce written as 8 hex digits.
         return getLabel()+" realm=\""+context+"\", nonce=\""+randHexBytes(4)+"\"";
      }
      public boolean providesPassword() {
         return false;
      }
      public boolean allowed() {
         return true;
      }

      // Writes each byte as two lowercase hex digits, high half first; the do-while runs exactly
      // twice per byte. For byte 0xA7 the halves are 10 and 7, giving "a7".
      private String convertToHex(byte[] data) {
         StringBuffer buf = new StringBuffer();
         for (int i = 0; i < data.length; i++) {
            // The byte is widened to int with its sign before the shift, so the mask keeps only
            // the four high bits: 0xA7 (-89) gives 10.
            int halfbyte = (data[i] >>> 4) & 0x0F;
            int two_halfs = 0;
            do {
               if ((0 <= halfbyte) && (halfbyte <= 9))
                  buf.append((char) ('0' + halfbyte));
               else
                  buf.append((char) ('a' + (halfbyte - 10)));
               halfbyte = data[i] & 0x0F;
            } while(two_halfs++ < 1);
         }
         return buf.toString();
      }

      private String randHexBytes(int nbBytes) {
         try {
            // If the SHA1PRNG algorithm is unavailable, the catch returns an empty string and the
            // nonce in the challenge is empty.
            SecureRandom randomGenerator = SecureRandom.getInstance("SHA1PRNG");
            byte[] bytes = new byte[nbBytes];
            randomGenerator.nextBytes(bytes);
            return convertToHex(bytes);
         } catch (Exception e) {
            return "";
         }
      }
   };

   public abstract String getLabel();
   public abstract boolean providesPassword();
   public abstract String getChallenge(String context);

   /**
    * Implementations read configuration on each call instead of caching the value in the constant.
    */
   public abstract boolean allowed();
}
