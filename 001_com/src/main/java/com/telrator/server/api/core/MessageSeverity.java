/*
 * Defines five client message severities, each with a numeric level spaced by tens from 10 to 50.
 */
package com.telrator.server.api.core;

import java.io.Serializable;

/**
 * Client message severities 
 * 
 */
public enum MessageSeverity implements Serializable
{
    DEBUG    (10),
    INFO     (20),
    WARNING  (30),
    ERROR    (40),
    CRITICAL (50);

    private static final long serialVersionUID = 1L;
    int level;

    MessageSeverity(int level)
    {
        this.level = level;
    }
    
    /**
     * Gets the severity level.
     * 
     * @return The severity level.
     */
    public int getLevel()
    {
        return level;
    }

    /**
     * Performs a linear search for an exact level match. A level between the defined ones, such as
     * 25, throws IllegalArgumentException.
     */
    public static MessageSeverity getMessageSeverity(int level)
    {
        for (MessageSeverity severity: values())
        {
            if (severity.getLevel() == level)
                return severity;
        }
        throw new IllegalArgumentException("Invalid Message Severity level: " + level);
    }
}
