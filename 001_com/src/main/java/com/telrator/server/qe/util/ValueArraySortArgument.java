package com.telrator.server.qe.util;

/**
 * One sort key of a ValueArrayComparator: the position of the key in each row and its direction
 * (0 ascending, 1 descending).
 */
public class ValueArraySortArgument {
  private int position;
  private int direction;

  public int getPosition() {
    return position;
  }

  public void setPosition(int position) {
    this.position = position;
  }

  public int getDirection() {
    return direction;
  }

  public void setDirection(int direction) {
    this.direction = direction;
  }
}
