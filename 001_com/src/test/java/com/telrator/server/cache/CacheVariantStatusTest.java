/*
 * Unit checks on cache keys and on a variant's status. Keys compare by number and bucket path, and
 * a variant tracks which keys are loaded and whether its last success has expired.
 */
package com.telrator.server.cache;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

public class CacheVariantStatusTest {

  @Test
  public void keysDifferByBucketPath() {
    // A key built without a bucket path equals one built with a null path, while a non-null path
    // makes keys unequal in both directions.
    assertEquals(new CacheKey(5), new CacheKey(5, null));
    assertEquals(new CacheKey(5, "/b"), new CacheKey(5, "/b"));
    assertEquals(new CacheKey(5, "/b").hashCode(), new CacheKey(5, "/b").hashCode());
    assertNotEquals(new CacheKey(5), new CacheKey(5, "/b"));
    assertNotEquals(new CacheKey(5, "/b"), new CacheKey(5));
    assertNotEquals(new CacheKey(5, "/b"), new CacheKey(6, "/b"));
  }

  @Test
  public void activeKeyExpiresAndMovesToInactiveWhenReplaced() throws Exception {
    CacheStatus cs = new CacheStatus(1);
    CacheVariantStatus cvs = new CacheVariantStatus(null, cs, "srv");
    // A fresh variant with no success yet is not expired and has no key loaded.
    assertFalse(cvs.isExpired(1));
    assertFalse(cvs.isLoaded(5));

    cvs.setActiveCacheKey(new CacheKey(5));
    // Success is stamped now, so a 60000 period has not passed, while after the 20 ms sleep a
    // period of 5 has.
    cvs.setSuccess(System.currentTimeMillis());
    assertTrue(cvs.isLoaded(5));
    assertFalse(cvs.isExpired(0));
    assertFalse(cvs.isExpired(60000));
    Thread.sleep(20);
    assertTrue(cvs.isExpired(5));

    // the replaced key stays loaded (cleared) until collected
    cvs.setActiveCacheKey(new CacheKey(6));
    assertTrue(cvs.isLoaded(5));
    assertTrue(cvs.isLoaded(6));
    assertFalse(cvs.isLoaded(7));

    // a variant limit below one is refused; within the limit nothing is evicted
    assertThrows(CacheException.class, () -> cs.checkProcedureVariantLimit(0));
    assertNull(cs.checkProcedureVariantLimit(1));
  }
}
