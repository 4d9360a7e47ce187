/*
 * Keeps attribute definitions in the order they were added and checks an attribute list against
 * them. Lookups by name scan the list. validate first checks each given attribute against its
 * definition, then requires every required definition that has no default value to be given,
 * failing with an ApiException at the first problem.
 */
package com.telrator.common.api;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/**
 * An ordered list of attribute definitions.
 */
public class AttributeDefList implements Iterable<AttributeDef> {

  private final List<AttributeDef> defs = new ArrayList<AttributeDef>();

  public void add(AttributeDef def) {
    defs.add(def);
  }

  /**
   * The first definition with this name wins, so a later duplicate is never found; a null name
   * matches nothing.
   */
  public AttributeDef get(String name) {
    for (AttributeDef d : defs)
      if (d.getName() != null && d.getName().equals(name))
        return d;
    return null;
  }

  public AttributeDef get(int index) {
    return defs.get(index);
  }

  public int size() {
    return defs.size();
  }

  public Iterator<AttributeDef> iterator() {
    return defs.iterator();
  }

  public Iterator<String> nameIterator() {
    List<String> names = new ArrayList<String>(defs.size());
    for (AttributeDef d : defs)
      names.add(d.getName());
    return names.iterator();
  }

  /**
   * Names must be non-null, as compareTo is called on them.
   */
  public void sortOnName() {
    Collections.sort(defs, new Comparator<AttributeDef>() {
      public int compare(AttributeDef a, AttributeDef b) {
        return a.getName().compareTo(b.getName());
      }
    });
  }

  /**
   * Checks each attribute against its definition; an attribute without one is not allowed, and a
   * required definition without an attribute, and without a default value, is missing.
   */
  public void validate(AttributeList attrs) {
    if (attrs != null) {
      for (Attribute a : attrs) {
        AttributeDef def = get(a.getName());
        if (def == null)
          throw new ApiException("NotAllowed", 9901065, a.getName());
        def.validate(a);
      }
    }
    // This pass also runs when attrs is null, so a null list fails on the first required
    // definition that has no default.
    for (AttributeDef def : defs)
      if (def.isRequired() && def.getDefaultValue() == null
          && (attrs == null || attrs.get(def.getName()) == null))
        throw new ApiException("NotFound", 9901056, def.getName());
  }
}
