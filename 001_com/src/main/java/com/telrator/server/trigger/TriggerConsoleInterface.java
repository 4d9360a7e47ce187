package com.telrator.server.trigger;

import com.telrator.server.console.Console;

import java.util.List;

public interface
TriggerConsoleInterface {
    /**
     * TriggerConsoleData rebuilds its counts before aggregating.
     */
    Console.AggregateStatus getStatus();
    int					totalTriggersExecuted();
    int					totalFailedExecutions();
    /**
     * Each row returned is a TriggerConsoleRow.
     */
    List				getRows(
                                            int maxHistory,
					    long lastUpdate,
					    List keys); // output list of keys currently in table;
                                                        // if null, no keys are collected
}
