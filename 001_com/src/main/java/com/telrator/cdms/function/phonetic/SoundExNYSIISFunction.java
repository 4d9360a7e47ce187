package com.telrator.cdms.function.phonetic;

import com.telrator.cdms.function.AbstractFunction;
import com.telrator.cdms.function.FunctionConstants;
import com.telrator.cdms.function.FunctionException;
import com.telrator.data.Value;
import com.telrator.server.qe.QueryExecutionContext;

/**
 * This implements the NYSIIS extension to SoundEx as a sequence of
 * regular expression substitutions.
 */
public class SoundExNYSIISFunction extends AbstractFunction implements FunctionConstants {
  public SoundExNYSIISFunction(int identifier) {
    super(identifier);
  }
  
  /**
   * Collapses each run of one repeated character to a single one, in place: "AABBBA" becomes
   * "ABA". An empty builder is left as is.
   */
  private void reduceDuplicates(StringBuilder word) {
    if (0==word.length()) {
      return;
    }
    StringBuilder newWord = new StringBuilder();
    char lastChar = word.charAt(0);
    newWord.append(lastChar);
    for (int i = 1; i < word.length(); i++) {
      if (lastChar != word.charAt(i)) {
        newWord.append(word.charAt(i));
      }
      lastChar = word.charAt(i);
    }
    word.setLength(0);
    word.append(newWord);
  }
  
  @Override
  public void compute(Value[] values, int[] paramCols, 
      Value outValue, QueryExecutionContext qec) throws FunctionException {
    
    outValue.setNull();
    Value param0 = values[paramCols[0]];
    if (param0.isNull()) {
      return;
    }

    // Trimming first means whitespace-only input also returns the empty string.
    String word = param0.toString().trim().toUpperCase();

    // 0. the cannonical NYSIIS does not define results for empty strings.
    // doesn't matter, the following will result in the correct results for
    // not returning anything other than an empty string for an empty string.
    if (word.length()==0) {
      outValue.setString("");
      return;
    }
    
    // 0. Remove any digits
    
    word = word.replaceAll("\\d", "");            // 1

    // 1. Remove anything that's not [A-Z].

    word = word.replaceAll("[^A-Z]+", "");        // 2
    
    // 2. Remove any final S or Z.
    //    MAC at the beginning of the name should be changed to MC

    word = word.replaceAll("[SZ]+$", "");         // 3
    // Suffix rules apply in order to the already shortened word. For example, "HEARDS" loses its
    // S, then RD becomes D, giving "HEAD".
    word = word.replaceAll("^MAC","MC");          // 4
    word = word.replaceAll("^PF","F");            // 5
    word = word.replaceAll("IX$", "IC");          // 6
    word = word.replaceAll("EX$", "EC");          // 7
    word = word.replaceAll("YE$", "Y");           // 8
    word = word.replaceAll("EE$", "Y");           // 9
    word = word.replaceAll("IE$", "Y");           // 10
    word = word.replaceAll("DT$", "D");           // 11
    word = word.replaceAll("RT$", "D");           // 12
    word = word.replaceAll("RD$", "D");           // 13
    word = word.replaceAll("NT$", "D");           // 14
    word = word.replaceAll("ND$", "D");           // 15
    // A leading EV is kept; only later EV pairs become EF.
    if (word.startsWith("EV")) {
      word = "EV" + word.substring(2).replaceAll("EV","EF");  //16a
    } else {
      word = word.replaceAll("EV","EF");          //16b
    }

    // Nothing left after the removals above.
    if (word.length()==0) {
      // Input made only of S, Z, digits or non-letters, such as "SSS", ends up empty here.
      outValue.setString("");
      return;
    }
    
    // 3. Prepare to save the first character
    
    char first = word.charAt(0);
    
    // 4. Change vowels to 'A'
    
    word = word.replaceAll("E","A");              // 17a
    // Vowels become A before the AW, AH and HA rules, so those rules match any original vowel.
    word = word.replaceAll("I","A");              // 17b
    word = word.replaceAll("O","A");              // 17c
    word = word.replaceAll("U","A");              // 17d
    
    // 5. W after A is deleted

    word = word.replaceAll("AW","A");             // 18
    
    // 6. Sound changing multi-word substitutions

    word = word.replaceAll("GHT","GT");           // 19
    word = word.replaceAll("DG","G");             // 20
    word = word.replaceAll("PH","F");             // 21

    // 7. Replace AH and HA with A, keeping a leading H
    if (word.startsWith("H")) {
      // A leading H survives, while AH and HA elsewhere collapse to A.
      word = "H" + word.substring(1).replaceAll("AH|HA","A"); // 22
    } else {
      word = word.replaceAll("AH|HA","A");        // 22
    }

    word = word.replaceAll("KN","N");             // 23a
    word = word.replaceAll("K","C");              // 23b
    
    // A leading M keeps its letter and only later ones are replaced. The Q and Z rules below work
    // the same way.
    if (word.startsWith("M")) {
      word = "M" + word.substring(1).replaceAll("M","N");  // 24a
    } else {
      word = word.replaceAll("M","N");            // 24b
    }

    if (word.startsWith("Q")) {                   // 25a
      word = "Q" + word.substring(1).replaceAll("Q","G");
    } else {
      word = word.replaceAll("Q","G");            // 25b
    }
    word = word.replaceAll("SH","S");             // 26
    word = word.replaceAll("SCH","S");            // 27
    word = word.replaceAll("YW","Y");             // 28
    if (word.length()>1 && word.startsWith("Y") && word.endsWith("Y")) {
      word = "Y" + word.substring(1,word.length()-1).replaceAll("Y","A")+'Y'; // 29a
    } else if (word.startsWith("Y")) {
      word = "Y" + word.substring(1).replaceAll("Y","A"); // 29b
    } else if (word.endsWith("Y")) {
      word = word.substring(0,word.length()-1).replaceAll("Y","A")+'Y'; // 29c
    } else {
      word = word.replaceAll("Y","A");            // 29d
    }    
    word = word.replaceAll("WR","R");             // 30
    if (word.startsWith("Z")) {
      word = "Z" + word.substring(1).replaceAll("Z","S"); // 31a
    } else {
      word = word.replaceAll("Z","S");            // 31b
    }
    
    // 8. If the last characters are AY, replace with Y
    word = word.replaceAll("AY$", "Y");           // 32

    // 9. If the last characters are A, remove them

    if (word.endsWith("A")) {
      word = word.replaceAll("A+$", "");          // 33
    }
    
    // 10.Collapse all strings of repeated characters (squeeze)
    
    StringBuilder b = new StringBuilder(word);
    // Squeezing runs after all substitutions, so repeats created by them also collapse.
    reduceDuplicates(b);
    word = b.toString();

    // 11.Truncate to six characters and restore a leading vowel
    
    if (word.length()>6) {
      // Truncation comes before the vowel restore. That restore swaps a letter rather than adding
      // one, so the result stays within six characters.
      word = word.substring(0,6);                 // 34
    }
    
    // first was taken before vowels became A, so this restores the original leading vowel. If the
    // later steps emptied the word, the result is that single letter: "A" gives "A".
    if ('A'==first||'E'==first||'I'==first||'O'==first||'U'==first) {
      word = first + (word.length()==0 ? "" : word.substring(1)); // 35a
    }
    
    outValue.setString(word);
  }
}
