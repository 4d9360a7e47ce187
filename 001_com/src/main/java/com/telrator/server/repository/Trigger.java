/*
 * Resource interface for a trigger: an enabled flag, a typed condition with a schedule and a map
 * definition, a typed action with a map definition, and a cap on queued events.
 */
package com.telrator.server.repository;

import com.telrator.common.api.Schedule;

import java.util.Map;

public interface Trigger extends Resource {
    boolean isEnabled();
    void setEnabled( boolean value );

    // Condition Properties
    String getConditionType();
    void setConditionType( String value );

    Schedule getConditionSchedule();
    void setConditionSchedule( Schedule value );

    /**
     * Condition and action definitions are raw untyped maps, so key and value types are set by
     * implementations.
     */
    Map getConditionDefinition();
    void setConditionDefinition( Map value );

    // Action Properties
    String getActionType();
    void setActionType( String value );

    Map getActionDefinition();
    void setActionDefinition( Map value );

    int getMaxEventsQueued();
    void setMaxEventsQueued( int value );
}
