/*
 * Holds one plan step: a resource id, the action to take on it, and optional attributes.
 * IntrospectionPlan.calculateLists files each entry under its action and also collects its
 * attributes when that list is non-empty. Fields are set only by the constructor, and no setters
 * exist.
 */
package com.telrator.cdms.datasource.introspect;

import com.telrator.common.api.AttributeList;
import com.telrator.common.repository.PathTypeSubtype;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.io.Serializable;

public class IntrospectionPlanEntry implements Serializable {

    @NotNull
    private PathTypeSubtype resourceId;
    @NotNull
    private IntrospectionPlanAction action;
    @Nullable
    private AttributeList attributes;

    /**
     * attributes may be null here; calculateLists treats null the same as an empty list.
     */
    public IntrospectionPlanEntry(@NotNull PathTypeSubtype resourceId, @NotNull IntrospectionPlanAction action, AttributeList attributes) {
        this.resourceId = resourceId;
        this.action = action;
        this.attributes = attributes;
    }

    @NotNull
    public IntrospectionPlanAction getAction() {
        return action;
    }

    @Nullable
    public AttributeList getAttributes() {
        return attributes;
    }

    @NotNull
    public PathTypeSubtype getResourceId() {
        return resourceId;
    }

}
