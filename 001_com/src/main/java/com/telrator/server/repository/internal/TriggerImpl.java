package com.telrator.server.repository.internal;

import com.telrator.common.api.Schedule;
import com.telrator.common.api.ScheduleWithRecurrenceRestriction;
import com.telrator.server.repository.Trigger;

import java.util.Map;

/**
 * A trigger resource whose settings are kept as generic attributes. When an attribute is unset,
 * the getters fall back to defaults: disabled, TIMER, EMAIL and a queue size of 1.
 */
public class TriggerImpl extends ResourceImpl implements Trigger {

    public TriggerImpl(RepositoryConnectionImpl connection, ResourceState rs) {
        super(connection, rs);
    }

    @Override
    public boolean setAttribute(String attrName, Object value) {
        // Switching to JMS sets the queue size to 0 before the new type is stored. The
        // maxEventsQueued guard below therefore still sees the old type and accepts the 0.
        if ("conditionType".equals(attrName)) {
            if ("JMS".equals(value)) {
                setMaxEventsQueued( 0 );
            }
        } else if ("maxEventsQueued".equals(attrName)) {
            // JMS triggers keep a maximum queue size of 0; changes to it are
            // rejected.
            if ("JMS".equals(getConditionType())) {
                return false;
            }
        }
        return super.setAttribute(attrName, value);
    }

    /**
     * Returns <code>true</code> if the associated trigger is enabled and runs
     * its associated action when the condition is met.
     *
     * @return <code>true</code> if the trigger is enabled.
     */
    @Override
    public boolean isEnabled() {
        Boolean b = (Boolean) getAttribute("enabled");
        // An unset attribute counts as disabled.
        return (b != null) ? b.booleanValue() : false;
    }

    /**
     * Enables or disables the trigger (depending on <code>enabled</code>).
     * When enabled,  if the condition is met, then the associated action is
     * run. When disabled, the condition isn't evaluated.
     *
     * @param enabled the new enabled state
     */
    @Override
    public void setEnabled(boolean enabled) {
        setAttribute("enabled", new Boolean(enabled));
    }

    /**
     * Returns the type of the trigger condition.
     *
     * @return the condition type name, "TIMER" if none is set.
     */
    @Override
    public String getConditionType() {
        String s = (String) getAttribute("conditionType");
        return (s != null) ? s : "TIMER";
    }

    /**
     * Sets the type used to identify the trigger condition.
     *
     * @param conditionType the condition type name.
     */
    @Override
    public void setConditionType(String conditionType) {
        setAttribute("conditionType", conditionType);
    }

    /**
     * Gets the repeating schedule for triggers that execute based on time.
     *
     * @return the trigger schedule built from the stored schedule attribute.
     */
    @Override
    public Schedule getConditionSchedule() {
        Map m = (Map) getAttribute("conditionSchedule");
        // A new schedule object is built on every call, even when no schedule map is stored.
        return new ScheduleWithRecurrenceRestriction(m);
    }

    /**
     * Sets the repeating schedule for triggers that execute based on time.
     *
     * @param schedule the trigger schedule, or <code>null</code> if the
     * trigger isn't time based.
     */
    @Override
    public void setConditionSchedule(Schedule schedule) {
        if (schedule != null) {
            // The schedule is kept in its map form, and getConditionSchedule rebuilds it from that
            // map.
            setAttribute("conditionSchedule", schedule.convertToMap());
        } else {
            setAttribute("conditionSchedule", null);
        }
    }

    /**
     * Gets the type-specific condition definition. For example, for a timer
     * condition, this would get contain schedule information. If the condition
     * doesn't require additional definition, then this may return
     * <code>null</code>.
     *
     * @return a definition indicating conditional behavior, or
     * <code>null</code> if no such definition is found.
     */
    @Override
    public Map getConditionDefinition() {
        return (Map) getAttribute("conditionProperties");
    }

    /**
     * Sets the type-specific condition definition. For example, for a timer
     * condition, this would get contain schedule information. If the condition
     * doesn't require additional definition, then this may be
     * <code>null</code>.
     *
     * @param definition a definition indicating conditional behavior, or
     * <code>null</code> if no such definition is required.
     */
    @Override
    public void setConditionDefinition(Map definition) {
        setAttribute("conditionProperties", definition);
    }

    /**
     * Returns the type of the trigger action.
     *
     * @return the action type name, "EMAIL" if none is set.
     */
    @Override
    public String getActionType() {
        String s = (String) getAttribute("actionType");
        return (s != null) ? s : "EMAIL";
    }

    /**
     * Sets the type indicating the trigger action.
     *
     * @param actionType the action type name.
     */
    @Override
    public void setActionType(String actionType) {
        setAttribute("actionType", actionType);
    }

    /**
     * Gets the type-specific action definition. For example, for an EMAIL
     * action, this would get contain from, to, and subject info.
     *
     * @return a definition indicating action behavior, or <code>null</code> if
     * no such definition is found.
     */
    @Override
    public Map getActionDefinition() {
        return (Map) getAttribute("actionProperties");
    }

    /**
     * Sets the type-specific action definition. For example, for an EMAIL
     * action, this would get contain from, to, and subject info.
     *
     * @param definition a definition indicating action behavior, or
     * <code>null</code> if no such definition is found.
     */
    @Override
    public void setActionDefinition(Map definition) {
        setAttribute("actionProperties", definition);
    }

    /**
     * Gets the maximum number of trigger events that may be queued.
     *
     * @return the maximum number of events that may be stored in the queue,
     * 1 if none is set.
     */
    @Override
    public int getMaxEventsQueued() {
        Integer i = (Integer) getAttribute("maxEventsQueued");
        // With no stored value the queue size defaults to 1. JMS triggers hold 0.
        return (i != null) ? i.intValue() : 1;
    }

    /**
     * Sets the maximum number of trigger events that may be queued.
     *
     * @param maxQueue the maximum queue size, 1 by default.
     */
    @Override
    public void setMaxEventsQueued(int maxQueue) {
        setAttribute("maxEventsQueued", new Integer(maxQueue));
    }

    @Override
    public void deleteInternal() {
        // The trigger's own deletion runs first, and then the parent link is cleared.
        super.deleteInternal();
        // Unlink trigger from the parent resource
        if (Boolean.TRUE.equals(getAttributeInternal("isChildTrigger"))) {
            ResourceImpl parent = getParentInternal();
            if (parent != null) {
                Integer triggerId = (Integer) parent.getAttributeInternal("triggerId");
                // The link is cleared only while the parent's triggerId still names this trigger.
                // A parent that already points at another trigger keeps that link.
                if (triggerId != null && triggerId.intValue() == getIdInternal()) {
                    parent.clearAttributeInternal("triggerId");
                }
            }
        }
    }

    @Override
    public void setDirty() {
        super.setDirty();
        // Whenever a child trigger is modified, its parent is marked dirty too
        if (Boolean.TRUE.equals(getAttributeInternal("isChildTrigger"))) {
            ResourceImpl parent = getParentInternal();
            if (parent != null) {
                // If the parent is itself a child trigger, its own setDirty passes the mark
                // further up.
                parent.setDirty();
            }
        }
    }
    
}
