package com.lanlelix.discovery.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

public class StringFuzzyMatchingTest {

  @Test
  public void similarColumnNamesScoreHigher() {
    double same = StringFuzzyMatching.computeScore("CUSTOMER_ID", "customerid");
    double near = StringFuzzyMatching.computeScore("customer_id", "cust_id");
    double far = StringFuzzyMatching.computeScore("customer_id", "price");
    assertEquals(0.9, same, 1e-9);
    assertTrue(near < same && far < near, same + " " + near + " " + far);
    // the score does not depend on the order of its arguments
    assertEquals(near, StringFuzzyMatching.computeScore("cust_id", "customer_id"), 1e-12);
    assertEquals("ab12", StringFuzzyMatching.stripNonAlphaNumericCharacters("a-b_1 2!"));
  }

  @Test
  public void namesWithoutLettersOrDigitsScoreZero() {
    // a column named only with punctuation strips to nothing; it matches nothing
    assertEquals(0.0, StringFuzzyMatching.computeScore("_", "customer_id"), 1e-12);
    assertEquals(0.0, StringFuzzyMatching.computeScore("id", ""), 1e-12);
  }

  @Test
  public void costOfMissingAndShiftedCharacters() {
    assertEquals(3, StringFuzzyMatching.sumOfCost(new int[] {1, -2, 0}));
    int[] cost = StringFuzzyMatching.computeCost("abcd", "xbd", 0);
    assertEquals(1, cost[0]);   // x is absent
    assertEquals(0, cost[1]);   // b in place
    assertEquals(1, cost[2]);   // d one further on
  }
}
