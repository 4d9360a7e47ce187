package com.telrator.server.customproc.resources;

/**
 * Keys of the messages in the CustomProcMessages bundle; the callers name them as literals.
 */
public interface CustomProcMessageKeys
{
}
