/*
 * Describes one introspection run as option flags plus a list of entries, each naming a resource,
 * an action and optional attributes. From the entries, calculateLists derives per-action resource
 * lists and a list of resources with attributes, which callers read through the getters. The
 * deprecated constructor goes the other way and builds entries from those lists. Entries and
 * derived lists stay in step only when calculateLists runs after the entries change.
 */
package com.telrator.cdms.datasource.introspect;

import com.telrator.common.primitives.CollectionPrimitives;
import com.telrator.common.repository.PathTypeSubtype;
import com.telrator.server.api.core.ResourceAttributes;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class IntrospectionPlan implements Serializable {
    private static final long serialVersionUID = 1L;

    private boolean updateIntrospectedResources;
    private boolean commitOnFailure;
    private boolean failFast;
    private boolean autoRollback;
    private boolean scanForNewResourcesToAutoAdd;

    /**
     * The entries drive the plan; this field is never null because setEntries replaces null with
     * an empty list.
     */
    @NotNull
    private List<IntrospectionPlanEntry> entries;

    // derived
    @NotNull
    private List<ResourceAttributes> resourceAttributesList;
    @NotNull
    private List<PathTypeSubtype> resourcesToBeAdded;
    @NotNull
    private List<PathTypeSubtype> resourcesToBeAddedRecursively;
    @NotNull
    private List<PathTypeSubtype> resourcesToBeRemoved;

    /** @deprecated Use {@link #IntrospectionPlan(boolean, boolean, boolean, boolean, boolean, List)} */
    @Deprecated
    public IntrospectionPlan(boolean updateIntrospectedResources, boolean commitOnFailure, boolean failFast, boolean autoRollback, boolean scanForNewResourcesToAutoAdd,
                             @Nullable List<ResourceAttributes> resourceAttributesList, @Nullable List<PathTypeSubtype> resourcesToBeAdded,
                             List<PathTypeSubtype> resourcesToBeAddedRecursively, @Nullable List<PathTypeSubtype> resourcesToBeRemoved) {
        this.updateIntrospectedResources = updateIntrospectedResources;
        this.commitOnFailure = commitOnFailure;
        this.failFast = failFast;
        this.autoRollback = autoRollback;
        this.scanForNewResourcesToAutoAdd = scanForNewResourcesToAutoAdd;
        // Null lists become empty ones; non-null lists are stored as given, so the caller's list
        // objects become the plan's derived lists.
        if (null == resourcesToBeAdded) {
            this.resourcesToBeAdded = new ArrayList<>();
        } else {
            this.resourcesToBeAdded = resourcesToBeAdded;
        }
        if (null == resourcesToBeAddedRecursively) {
            this.resourcesToBeAddedRecursively = new ArrayList<>();
        } else {
            this.resourcesToBeAddedRecursively = resourcesToBeAddedRecursively;
        }
        if (null == resourcesToBeRemoved) {
            this.resourcesToBeRemoved = new ArrayList<>();
        } else {
            this.resourcesToBeRemoved = resourcesToBeRemoved;
        }
        if (null == resourceAttributesList) {
            this.resourceAttributesList = new ArrayList<>();
        } else {
            this.resourceAttributesList = resourceAttributesList;
        }

        // TRICKY old constructor, convert old lists into new list of items
        entries = new ArrayList<>();
        // Entries are appended in a fixed order: plain adds, recursive adds, removals, then
        // attribute sets, so a resource with attributes gets a second ADD_OR_UPDATE entry after
        // any it already had. calculateLists is not called here, so the derived lists stay exactly
        // as passed, without deduplication.
        for (PathTypeSubtype resourceId : this.resourcesToBeAdded) {
            IntrospectionPlanEntry entry = new IntrospectionPlanEntry(resourceId, IntrospectionPlanAction.ADD_OR_UPDATE, null);
            entries.add(entry);
        }
        for (PathTypeSubtype resourceId : this.resourcesToBeAddedRecursively) {
            IntrospectionPlanEntry entry = new IntrospectionPlanEntry(resourceId, IntrospectionPlanAction.ADD_OR_UPDATE_RECURSIVELY, null);
            entries.add(entry);
        }
        for (PathTypeSubtype resourceId : this.resourcesToBeRemoved) {
            IntrospectionPlanEntry entry = new IntrospectionPlanEntry(resourceId, IntrospectionPlanAction.REMOVE, null);
            entries.add(entry);
        }
        for (ResourceAttributes resourceAttrs : this.resourceAttributesList) {
            IntrospectionPlanEntry entry =
                    new IntrospectionPlanEntry(resourceAttrs.getResourceIdentifier(), IntrospectionPlanAction.ADD_OR_UPDATE, resourceAttrs.getAttributes());
            entries.add(entry);
        }
        // setEntries only stores the list; here it receives the non-null list just built.
        setEntries(entries);
    }

    /**
     * Preferred form: the entries are the input, and calculateLists derives the lists at once.
     */
    public IntrospectionPlan(boolean updateIntrospectedResources, boolean commitOnFailure, boolean failFast, boolean autoRollback, boolean scanForNewResourcesToAutoAdd,
                             @Nullable List<IntrospectionPlanEntry> entries) {
        this.updateIntrospectedResources = updateIntrospectedResources;
        this.commitOnFailure = commitOnFailure;
        this.failFast = failFast;
        this.autoRollback = autoRollback;
        this.scanForNewResourcesToAutoAdd = scanForNewResourcesToAutoAdd;
        setEntries(entries);
        calculateLists();
    }

    public boolean isUpdateIntrospectedResources() {
        return updateIntrospectedResources;
    }

    public void setUpdateIntrospectedResources(boolean updateIntrospectedResources) {
        this.updateIntrospectedResources = updateIntrospectedResources;
    }

    public boolean isCommitOnFailure() {
        return commitOnFailure;
    }

    public void setCommitOnFailure(boolean commitOnFailure) {
        this.commitOnFailure = commitOnFailure;
    }

    public boolean isFailFast() {
        return failFast;
    }

    public void setFailFast(boolean failFast) {
        this.failFast = failFast;
    }

    public boolean isAutoRollback() {
        return autoRollback;
    }

    public void setAutoRollback(boolean autoRollback) {
        this.autoRollback = autoRollback;
    }

    public boolean isScanForNewResourcesToAutoAdd() {
        return scanForNewResourcesToAutoAdd;
    }

    public void setScanForNewResourcesToAutoAdd(boolean scanForNewResourcesToAutoAdd) {
        this.scanForNewResourcesToAutoAdd = scanForNewResourcesToAutoAdd;
    }

    @NotNull
    public List<IntrospectionPlanEntry> getEntries() {
        return entries;
    }

    /**
     * Replaces only the entries; the derived lists keep their old contents until calculateLists is
     * called again.
     */
    public void setEntries(@Nullable List<IntrospectionPlanEntry> entries) {
        if (null == entries) {
            entries = new ArrayList<>();
        }
        this.entries = entries;
    }

    /**
     * Rebuilds all four derived lists from scratch, so repeated calls do not pile up. Each entry
     * goes to the list for its action, and also to the attribute list when it has at least one
     * attribute, whatever its action. Example: entries [A ADD_OR_UPDATE with attrs {x}, B REMOVE]
     * give added [A], removed [B] and attributes [A with {x}].
     */
    public void calculateLists() {
        resourcesToBeAdded = new ArrayList<>();
        resourcesToBeAddedRecursively = new ArrayList<>();
        resourcesToBeRemoved = new ArrayList<>();
        resourceAttributesList = new ArrayList<>();

        for (IntrospectionPlanEntry entry : entries) {
            switch (entry.getAction()) {
                case ADD_OR_UPDATE:
                    resourcesToBeAdded.add(entry.getResourceId());
                    break;
                case ADD_OR_UPDATE_RECURSIVELY:
                    resourcesToBeAddedRecursively.add(entry.getResourceId());
                    break;
                case REMOVE:
                    resourcesToBeRemoved.add(entry.getResourceId());
                    break;
                default:
                    break;
            }

            // Null and empty attribute lists are both skipped, so an entry with no attributes adds
            // no ResourceAttributes.
            if (null != entry.getAttributes() && entry.getAttributes().size() > 0) {
                // non-null, non-empty attributes
                ResourceAttributes resourceAttrs =
                        new ResourceAttributes(entry.getResourceId(), entry.getAttributes());
                resourceAttributesList.add(resourceAttrs);
            }
        }

        // remove duplicates
        resourcesToBeAdded = CollectionPrimitives.deduplicateListItems(resourcesToBeAdded);
        resourcesToBeAddedRecursively = CollectionPrimitives.deduplicateListItems(resourcesToBeAddedRecursively);
        resourcesToBeRemoved = CollectionPrimitives.deduplicateListItems(resourcesToBeRemoved);
        resourceAttributesList = CollectionPrimitives.deduplicateListItems(resourceAttributesList);
    }

    /**
     * The derived lists reflect the entries as of the last calculateLists call, or the deprecated
     * constructor's arguments if it was used and nothing has recalculated since.
     */
    @NotNull
    public List<ResourceAttributes> getResourceAttributesList() {
        return resourceAttributesList;
    }

    @NotNull
    public List<PathTypeSubtype> getResourcesToBeAdded() {
        return resourcesToBeAdded;
    }

    @NotNull
    public List<PathTypeSubtype> getResourcesToBeAddedRecursively() {
        return resourcesToBeAddedRecursively;
    }

    @NotNull
    public List<PathTypeSubtype> getResourcesToBeRemoved() {
        return resourcesToBeRemoved;
    }
}
