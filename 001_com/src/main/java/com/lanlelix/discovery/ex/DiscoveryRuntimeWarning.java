/*
 * A discovery exception with a plain message that reports itself as a warning by returning true
 * from isWarning.
 */
package com.lanlelix.discovery.ex;

@SuppressWarnings("ThrowableInstanceNeverThrown")
public class DiscoveryRuntimeWarning extends DiscoveryRuntimeException
{
    public DiscoveryRuntimeWarning(String message)
    {
        super(message);
    }


    @Override
    public boolean isWarning()
    {
        return true;
    }
}
