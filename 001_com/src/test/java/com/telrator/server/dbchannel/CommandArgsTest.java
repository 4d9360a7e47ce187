/*
 * Checks two static helpers of AbstractCommand: getArg, which finds a name=value entry in a string
 * array, and getMessage, which turns an exception into the text of an error reply.
 */
package com.telrator.server.dbchannel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.telrator.common.CompositeException;

import org.junit.jupiter.api.Test;

public class CommandArgsTest {

  @Test
  public void argumentsAreMatchedByWholeName() {
    // The array holds a name that is a prefix of another (a of ab), a duplicate a and an empty
    // value.
    String[] args = {"ab=1", "a=2", "a=3", "e="};
    // The result is 2, not 1 or 3, so ab=1 is not taken for a and the first whole-name match wins.
    assertEquals("2", AbstractCommand.getArg("a", args));
    assertEquals("1", AbstractCommand.getArg("ab", args));
    // An empty value after = gives an empty string, but an absent name or a null array gives null.
    assertEquals("", AbstractCommand.getArg("e", args));
    assertNull(AbstractCommand.getArg("b", args));
    assertNull(AbstractCommand.getArg("a", null));
  }

  @Test
  public void errorRepliesAlwaysCarryText() {
    // An exception with no message falls back to its class name.
    assertEquals("java.lang.IllegalStateException", AbstractCommand.getMessage(new IllegalStateException()));
    assertEquals("boom", AbstractCommand.getMessage(new IllegalStateException("boom")));
    // code -1: the exception's own text is sent as it is
    assertEquals("plain", AbstractCommand.getMessage(new CompositeException("plain", null)));
  }
}
