package com.telrator.cdms.function.phonetic;

import com.telrator.cdms.function.AbstractFunction;
import com.telrator.cdms.function.FunctionConstants;
import com.telrator.cdms.function.FunctionException;
import com.telrator.common.logging.Logger;
import com.telrator.data.Value;
import com.telrator.server.qe.QueryExecutionContext;

import org.apache.commons.codec.language.DoubleMetaphone;

/**
 * Wrapper function around the Apache commons-codec DoubleMetaphone
   class. This function accepts one parameter and computes both
   the primary and alternate values, encoded into a single int
   value.   The primary value is the high 16 bits, the alternate
   is the low 16 bits.  Each nibble of both primary and alternate
   values represents a character: AFHJKLMNPRSTX0 as the values
   2 to 15 in that order.  The primary and secondary metaphone
   functions translate this value back into a string.   The empty
   string is given by the value 0.

 */
public class DoubleMetaphoneFunction extends AbstractFunction implements FunctionConstants {
  private static Logger logger = Logger.getLogger("com.telrator.cdms.function.phonetic.DoubleMetaphoneFunction");

  public DoubleMetaphoneFunction(int identifier) {
    super(identifier);
  }

  @Override
  public void compute(Value[] values, int[] paramCols, 
      Value outValue, QueryExecutionContext qec) throws FunctionException {

    for (int ndx = 0; ndx < paramCols.length; ndx++) {
      if (values[paramCols[ndx]].isNull()) {
        outValue.setNull();
        return;
      }
    }

    // Each code must stay within four characters to fit its 16-bit half. This relies on the
    // encoder's default maximum code length of 4.
    DoubleMetaphone d = new DoubleMetaphone();
    String s = values[paramCols[0]].toString();

    String primary = d.doubleMetaphone(s, false);
    String alternate = d.doubleMetaphone(s,true);
    // Blank input yields null; treat it as the empty string.
    if (primary == null) primary = "";
    if (alternate == null) alternate = "";
    // The primary goes in first and is pushed up past the alternate's four nibbles. Example: "KN"
    // for both codes packs as 0x69006900.
    int i = 0;
    i = encode(primary,i);
    i <<= 4;
    i = encode(alternate,i);
    outValue.setInteger(i,true);
  }

  private static int encode(String s, int i) {
    int j,p;
    for (j = 0; j < s.length(); j++) {
      switch(s.charAt(j)) {
        case 'A': p = 2; break;
        case 'F': p = 3; break;
        case 'H': p = 4; break;
        case 'J': p = 5; break;
        case 'K': p = 6; break;
        case 'L': p = 7; break;
        case 'M': p = 8; break;
        case 'N': p = 9; break;
        case 'P': p = 10; break;
        case 'R': p = 11; break;
        case 'S': p = 12; break;
        case 'T': p = 13; break;
        case 'X': p = 14; break;
        case '0': p = 15; break;
        // Characters outside the table become nibble 0, which decodes as nothing, so they
        // disappear on decode.
        default: p = 0; break;
      }
      i+=p;
      if (j+1<s.length()) {
        i<<=4;
      }
    }
    // Short codes are padded with zero nibbles on the right so the first character sits in the top
    // nibble. For example, "KN" becomes 0x6900.
    if (j<4) {
      i<<=4*(4-s.length());
    }
    return i;
  }
  
  private static String decode(int i) {
    switch(i) {
      case 0: return "";
      case 2: return "A"; 
      case 3: return "F";
      case 4: return "H";
      case 5: return "J";
      case 6: return "K";
      case 7: return "L";
      case 8: return "M";
      case 9: return "N";
      case 10: return "P";
      case 11: return "R";
      case 12: return "S";
      case 13: return "T";
      case 14: return "X";
      case 15: return "0";
    }
    // Nibble 1 has no character, and encode never produces it.
    throw new IllegalArgumentException();
  }
  
  public static String decodePrimary(int i) {
    StringBuilder s = new StringBuilder();
    // The unsigned shift matters because a primary starting with M or later sets the sign bit. A
    // signed shift would drag ones into the top nibble.
    i>>>=16;
    s.append(decode(i>>12));
    s.append(decode((i>>8)&0xf));
    s.append(decode((i>>4)&0xf));
    s.append(decode(i&0xf));
    return s.toString();
  }
  
  public static String decodeAlternate(int i) {
    StringBuilder s = new StringBuilder();
    i&=0xffff;
    s.append(decode(i>>12));
    s.append(decode((i>>8)&0xf));
    s.append(decode((i>>4)&0xf));
    s.append(decode((i&0xf)));
    return s.toString();
  }
}
