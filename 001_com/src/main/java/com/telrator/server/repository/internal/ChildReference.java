/*
 * Holds one child entry's id, cid, name, type and position in final package-visible fields that
 * the constructor sets once.
 */
package com.telrator.server.repository.internal;

public class ChildReference
{
  final int id;
  final int cid;
  final String name;
  final short type;
  final short position;

  public ChildReference(int id, int cid, String name, short type, short position)
  {
    this.id = id;
    this.cid = cid;
    this.name = name;
    this.type = type;
    this.position = position;
  }
}
