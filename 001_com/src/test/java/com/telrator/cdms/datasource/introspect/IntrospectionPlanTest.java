/*
 * Checks how IntrospectionPlan sorts its entries into per-action lists, and how the deprecated
 * list constructor becomes entries. res gives every test resource type 1 and subtype 2, so the
 * paths alone tell the resources apart.
 */
package com.telrator.cdms.datasource.introspect;

import static com.telrator.cdms.datasource.introspect.IntrospectionPlanAction.ADD_OR_UPDATE;
import static com.telrator.cdms.datasource.introspect.IntrospectionPlanAction.ADD_OR_UPDATE_RECURSIVELY;
import static com.telrator.cdms.datasource.introspect.IntrospectionPlanAction.REMOVE;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telrator.common.api.AttributeList;
import com.telrator.common.repository.PathTypeSubtype;
import com.telrator.server.api.core.ResourceAttributes;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

public class IntrospectionPlanTest {

  private static PathTypeSubtype res(String path) {
    return new PathTypeSubtype(path, (short) 1, (short) 2);
  }

  @Test
  public void entriesSplitIntoActionListsWithoutDuplicates() {
    AttributeList attrs = new AttributeList();
    attrs.add("annotation", 9, "x");
    // /ds/a and /ds/b each occur twice. Each must appear only once in its action's list.
    List<IntrospectionPlanEntry> entries = Arrays.asList(
        new IntrospectionPlanEntry(res("/ds/a"), ADD_OR_UPDATE, null),
        new IntrospectionPlanEntry(res("/ds/a"), ADD_OR_UPDATE, attrs),
        new IntrospectionPlanEntry(res("/ds/c"), ADD_OR_UPDATE_RECURSIVELY, new AttributeList()),
        new IntrospectionPlanEntry(res("/ds/b"), REMOVE, null),
        new IntrospectionPlanEntry(res("/ds/b"), REMOVE, null));
    IntrospectionPlan plan = new IntrospectionPlan(true, false, false, true, false, entries);
    assertEquals(Collections.singletonList(res("/ds/a")), plan.getResourcesToBeAdded());
    assertEquals(Collections.singletonList(res("/ds/c")), plan.getResourcesToBeAddedRecursively());
    assertEquals(Collections.singletonList(res("/ds/b")), plan.getResourcesToBeRemoved());
    // Only the /ds/a entry with a non-null, non-empty attribute list yields resource attributes.
    // The /ds/c entry with an empty list yields none.
    assertEquals(1, plan.getResourceAttributesList().size());
    assertEquals(res("/ds/a"), plan.getResourceAttributesList().get(0).getResourceIdentifier());
    // assertSame shows the plan keeps the caller's AttributeList instance rather than a copy.
    assertSame(attrs, plan.getResourceAttributesList().get(0).getAttributes());
  }

  @SuppressWarnings("deprecation")
  @Test
  public void oldListsBecomeEntries() {
    AttributeList attrs = new AttributeList();
    attrs.add("annotation", 9, "x");
    // The deprecated form takes attributes, two null lists and a removal list. It yields the
    // REMOVE entry first, then ADD_OR_UPDATE.
    IntrospectionPlan plan = new IntrospectionPlan(true, false, false, true, false,
        Collections.singletonList(new ResourceAttributes(res("/ds/d"), attrs)), null, null,
        Collections.singletonList(res("/ds/b")));
    assertEquals(2, plan.getEntries().size());
    assertEquals(REMOVE, plan.getEntries().get(0).getAction());
    assertEquals(ADD_OR_UPDATE, plan.getEntries().get(1).getAction());
    // calculateLists is run here before the lists are read. The null recursive list comes out
    // empty.
    plan.calculateLists();
    assertEquals(Collections.singletonList(res("/ds/d")), plan.getResourcesToBeAdded());
    assertTrue(plan.getResourcesToBeAddedRecursively().isEmpty());
  }
}
