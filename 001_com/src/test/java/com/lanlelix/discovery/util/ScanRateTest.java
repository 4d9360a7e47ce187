/*
 * Checks that ScanRate estimates remaining time from at most its last hundred samples.
 */
package com.lanlelix.discovery.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

public class ScanRateTest {

  @Test
  public void remainingTimeFollowsTheLastHundredSamples() {
    ScanRate rate = new ScanRate();
    assertEquals(0, rate.calcRemainingTime(0, 100));
    rate.addScanSample(5000, 1000);
    // A rate of 5000/1000 is 5, and 3000 − 1000 leaves 2000, so 2000 × 5 = 10000.
    assertEquals(10000, rate.calcRemainingTime(1000, 3000));
    assertEquals(0, rate.calcRemainingTime(3001, 3000));
    for (int i = 0; i < 100; i++) {
      rate.addScanSample(1, 1);
    }
    // the first sample has left the window
    assertEquals(100, rate.getSampleSize());
    assertEquals(50, rate.calcRemainingTime(0, 50));
  }
}
