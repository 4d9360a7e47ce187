/*
 * Forwards every Container operation to the wrapped metadata, casting it to Container on each
 * call. Subclasses override single methods to check child types or add side effects. They reach
 * the underlying implementation through getContainer.
 */
package com.telrator.server.repository;

import com.telrator.server.repository.internal.IdCidPair;

import java.util.Collection;

public class ContainerDecorator extends ResourceDecorator implements Container {

    public ContainerDecorator(Metadata metadata) {
        super (metadata);
    }

    /*
     * Returns the decorated metadata cast as a container.
     * 
     * @return casted container
     */
    protected Container getContainer() {
        // The cast is only checked when it runs, so wrapping metadata that is not a Container
        // makes every container call throw ClassCastException.
        return (Container) this.metadata;
    }

    /*
     * @see com.telrator.server.repository.Container#acceptMetadata(com.telrator.server.repository.Metadata, java.lang.String)
     */
    public void acceptMetadata(Metadata child, String name) {
        getContainer().acceptMetadata(child, name);
    }

    /*
     * @see com.telrator.server.repository.Container#removeMetadata(com.telrator.server.repository.Metadata)
     */
    public void removeMetadata(Metadata child) {
        getContainer().removeMetadata(child);
    }

    /*
     * @see com.telrator.server.repository.Container#createMetadata(java.lang.String, short, short)
     */
    public Metadata createMetadata(String name, short type, short subType) {
        return getContainer().createMetadata(name, type, subType);
    }

    /*
     * @see com.telrator.server.repository.Container#getMetadata(java.lang.String, short)
     */
    public Metadata getMetadata(String name, short type) {
        // The two-argument lookup is forwarded as is rather than routed through the three-argument
        // overload, so a subclass overriding only one of them does not change the other.
        return getContainer().getMetadata(name, type);
    }
    

    /*
     * @see com.telrator.server.repository.Container#getMetadata(java.lang.String, short, boolean)
     */
    public Metadata getMetadata(String name, short type, boolean caseSensitive) {
        return getContainer().getMetadata(name, type, caseSensitive);
    }

    /*
     * @see com.telrator.server.repository.Container#hasChildren()
     */
    public boolean hasChildren() {
        return getContainer().hasChildren();
    }

    /*
     * @see com.telrator.server.repository.Container#getNumChildren()
     */
    public int getNumChildren() {
        return getContainer().getNumChildren();
    }

    /*
     * @see com.telrator.server.repository.Container#getChildIds()
     */
    public Collection<IdCidPair> getChildIds() {
        // Child ids come back exactly as the wrapped container returns them.
        return getContainer().getChildIds ();
    }
}
