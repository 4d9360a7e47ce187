package com.telrator.common.security;

/**
 * The rights a user holds on the server as a whole, each a bit of the rights flags.
 */
public enum UserRight {
  ACCESS_TOOLS(0x1),
  READ_ALL_RESOURCES(0x4),
  MODIFY_ALL_RESOURCES(0x8),
  READ_ALL_USERS(0x10),
  READ_ALL_STATUS(0x100);

  private final int flag;

  UserRight(int flag) {
    this.flag = flag;
  }

  public static int convertUserRightsToFlags(UserRight[] rights) {
    int flags = 0;
    if (rights != null)
      for (UserRight r : rights)
        flags |= r.flag;
    return flags;
  }
}
