/*
 * Checked exception; the servlet answers it with 404 when a project lookup fails.
 */
package com.telrator.server.soa.deployment;

public final class NoSuchProjectException extends Exception
{
    public NoSuchProjectException(String msg)
    {
        super(msg);
    }
}
