/*
 * Checks that setting column privileges for member 7 on two new columns gives member 9, listed
 * with 255 on the resource, the value 155 on each of them.
 */
package com.telrator.server.security;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

public class PrivilegeTableTest {

  @Test
  public void aNewColumnGetsOnlyColumnBitsOfTheResourcePrivileges() {
    // members 7 and 9 hold every bit on the resource
    PrivilegeTable table = new PrivilegeTable(1, 1, new int[]{7, 255, 9, 255}, null, 0, 0);
    table.setColumnPrivilege(10, 7, 1);
    table.setColumnPrivilege(20, 7, 1);
    assertEquals(155, table.getColumnPrivilege(10, 9));
    assertEquals(155, table.getColumnPrivilege(20, 9));
  }
}
