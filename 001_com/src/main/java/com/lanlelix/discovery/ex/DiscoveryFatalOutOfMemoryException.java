/*
 * Signals that an indexing operation ran out of memory, and carries a fixed multi-line message.
 * The message advises retrying with sampling enabled or giving the server more heap, and names the
 * configuration settings for both.
 */
package com.lanlelix.discovery.ex;

public class DiscoveryFatalOutOfMemoryException extends DiscoveryRuntimeException
{
    public DiscoveryFatalOutOfMemoryException()
    {
        // The whole text goes to the String constructor, so it becomes the only parameter passed
        // on, with error code -1.
        super(
                "Fatal Out Of Memory Exception\n" +
                        '\n' +
                        "The Discovery Scanner ran out of memory while attempting to complete the current indexing\n" +
                        "operation.  It is recommended that you try this operation again with sampling enabled if it\n" +
                        "is currently disabled.  Also it may be necessary to increase the amount of memory available\n" +
                        "to the Server.  Sampling can be enabled using the\n" +
                        "'Composite Discovery -> Indexing -> Sampling' configuration setting and memory can be increased\n" +
                        "using the 'Server -> Memory -> Java Heap -> Total Available Memory' configuration\n" +
                        "setting.  The configuration settings can be edited in Studio by selecting the\n" +
                        "'Administration -> Configuration...' menu item.\n");
    }
}
