/*
 * A serializable message value whose fields are set only by the constructors and then read through
 * getters.
 */
package com.telrator.server.api.core;

import java.io.Serializable;

/**
 * One message of an operation's report: a code, a name, a summary, an optional detail and a
 * severity (null when the creator gave none).
 */
public class MessageEntry implements Serializable
{
    private static final long serialVersionUID = 1L;

    private String code;
    private String name;
    private String message;
    private String detail;
    private MessageSeverity severity;

    /**
     * Leaves every field null, and toString prints each of them as the text null.
     */
    public MessageEntry()
    {
    }

    public MessageEntry(String code, String name, String message, String detail)
    {
        this(code, name, message, detail, null);
    }

    public MessageEntry(String code, String name, String message, String detail, MessageSeverity severity)
    {
        this.code = code;
        this.name = name;
        this.message = message;
        this.detail = detail;
        this.severity = severity;
    }

    public String getCode()
    {
        return code;
    }

    public String getName()
    {
        return name;
    }

    public String getMessage()
    {
        return message;
    }

    public String getDetail()
    {
        return detail;
    }

    public MessageSeverity getSeverity()
    {
        return severity;
    }

    public String toString()
    {
        // Severity is left out, and the detail is appended in parentheses only when present. E.g.
        // code E1, name X and message failed give E1 X: failed; with detail d they give E1 X:
        // failed (d).
        return code + " " + name + ": " + message + (detail == null ? "" : " (" + detail + ")");
    }
}
