package com.lanlelix.discovery.ex;

/**
 * Exception that indicates that the composite server is nearing the maximum memory it may use, and cannot perform an operation.
 */
public class DiscoveryOutOfMemoryException extends DiscoveryRuntimeException
{
    private long bytesNeeded;


    /**
     * Carries no message text, only the number of bytes the failing operation asked for.
     */
    public DiscoveryOutOfMemoryException(long bytesNeeded)
    {
        super();
        this.bytesNeeded = bytesNeeded;
    }


    public long getBytesNeeded()
    {
        return bytesNeeded;
    }
}
