package com.telrator.server.repository;

import com.telrator.server.repository.internal.IdCidPair;

import java.util.Collection;

/**
 * A resource that owns named child metadata. Implementations may limit which types and subtypes a
 * child can have.
 */
public interface Container extends Resource {

    /**
     * Add a metadata object as a child of this object.
     * 
     * @param child metadata to add as child
     * @param name name of child object
     */
    public void acceptMetadata(Metadata child, String name);

    /**
     * Remove a metadata object as a child of this container.
     * 
     * @param child metadata to remove
     */
    public void removeMetadata(Metadata child);

    /**
     * Create a metadata object as a child of this object.
     * 
     * @param name name of child object
     * @param type type of child object to create
     * @param subType subtype of child object to create
     * @return the newly created metadata object
     */
    public Metadata createMetadata(String name, short type, short subType);
    
    /**
     * Obtain a child object of the given type by name.
     *   
     * @param name name of the child object to get.
     * @param type type of the child object to get.
     * @return metadata requested, or null if not found.
     */
    public Metadata getMetadata(String name, short type);


    /**
     * Obtain a child object of the given type by name (using an 
     * optional case sensitive flag).
     *   
     * @param name name of the child object to get.
     * @param type type of the child object to get.
     * @param caseSensitive optional flag indicating if search should be case sensitive
     * @return metadata requested, or null if not found.
     */
    public Metadata getMetadata(String name, short type, boolean caseSensitive);

    /**
     * Determine if this container has children.
     * 
     * @return true if container has children, false otherwise
     */
    public boolean hasChildren();

    /**
     * Return the number of children contained by this container.
     * 
     * @return number of children contained by this container.
     */
    public int getNumChildren();
    
    /**
     * Returns the ids of the children without loading their metadata objects.
     */
    Collection<IdCidPair> getChildIds ();

}
