package com.telrator.server.api.core.archive;

import com.telrator.server.api.ws.resource.PathTypePair;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * This class holds the import options of an archive.
 * It is used to remap objects while the archive is being imported.
 * <p>
 * The class contains support for the following remapping:
 * <ul>
 * <li>Resources exclusion</li>
 * <li>Resources relocation:
 *   It holds {0..N} lists of relocation objects (pair of source and target pathTypePair objects).
 * </li> 
 * <li>Resources rebind:
 *   It holds {0..N} lists of rebind objects (pair of pathTypePair objects from a source & target catalog/package).
 * </li>
 * <li>Users Rebind:
 *   It holds {0..N} lists of rebind objects (pair of source and target domain user objects).
 * </li>
 * <li>Remap Attributes:
 *   It holds {0..N} lists of objects that contain a source attribute name and a 
 *   new attribute name.
 * </ul>
 * 
 * Import options:
 * The {@link #importOptions} flag is a bitmask of the import options available.
 */
public class ImportSettings
{
	/**
	 * Every list keeps insertion order and allows duplicates; the remove methods drop only the
	 * first element equal to the argument.
	 */
	List<PathTypePair>     excludeResources;
    /**
     * Each Map describes one current-to-new mapping; the key names are not fixed by this class.
     */
    List<Map>        relocateResources;
    List<Map>        rebindResources;
    List<Map>        rebindUsers;
    List<Map>        remapAttributes;

	/**
	 * Zero until set, so no option bits are on.
	 */
	int importOptions;   //bitmask importOptions

	/**
	 * All lists start empty, so the getters and iterators never return null until a setter is
	 * given null.
	 */
	public ImportSettings()
	{
		excludeResources = new ArrayList<PathTypePair>();
        relocateResources = new ArrayList<Map>();
        rebindResources = new ArrayList<Map>();
        rebindUsers = new ArrayList<Map>();
        remapAttributes = new ArrayList<Map>();
	}

    /**
     * @return the List of excludeResources.
     */
    public List getExcludeResources() {
        // Returns the live list as a raw List; changes made by the caller change these settings.
        return excludeResources;
    }

    /**
     * @return the Iterator for excludeResources.
     */
    public Iterator getExcludeResourcesIterator() {
        return excludeResources.iterator();
    }

    /**
     * Adds a pathTypePair resource to the excludeResources List collection.
     * 
     * @param pathTypePair Resource to add.
     */
    public void addExcludeResource(PathTypePair pathTypePair) {
        excludeResources.add(pathTypePair);
    }

    /**
     * Removes a pathTypePair resource from the excludeResources List collection.
     * 
     * @param pathTypePair Resource to remove.
     */
    public void removeExcludeResource(PathTypePair pathTypePair) {
        excludeResources.remove(pathTypePair);
    }

    /**
     * Set the List of excludeResources for excluding resources from importing in to the server.
     * 
     * @param excludeResources List of pathTypePair resources to be excluded.
     */
    public void setExcludeResource(List<PathTypePair> excludeResources) {
        // Replaces the list rather than copying from it, so the caller's list and these settings
        // share changes. A null list makes the later add, remove and iterator calls throw
        // NullPointerException.
        this.excludeResources = excludeResources;
    }

    /**
     * @return the List relocateResources.
     */
    public List getRelocateResources() {
        // Live list, like getExcludeResources.
        return relocateResources;
    }

    /**
     * @return the Iterator for relocateResources.
     */
    public Iterator getRelocateResourcesIterator() {
        return relocateResources.iterator();
    }

    /**
     * Adds a map resource to the relocateResources List collection.
     * 
     * @param map Resource to add.
     */
    public void addRelocateResource(Map map) {
        // Only Map is checked; the entries inside it are not.
        relocateResources.add(map);
    }

    /**
     * Removes a map resource from the relocateResources List collection.
     * 
     * @param map Resource to remove.
     */
    public void removeRelocateResource(Map map) {
        relocateResources.remove(map);
    }

    /**
     * Set the List of relocateResources for relocating resources when importing into the server.
     * 
     * @param relocateResources List of map objects that contain the current and new resource relocated path.
     */
    public void setRelocateResource(List<Map> relocateResources) {
        // Same sharing rule as setExcludeResource.
        this.relocateResources = relocateResources;
    }

    /**
     * @return the List rebindResources.
     */
    public List getRebindResources() {
        // Live list, like getExcludeResources.
        return rebindResources;
    }

    /**
     * @return the Iterator for rebindResources.
     */
    public Iterator getRebindResourcesIterator() {
        return rebindResources.iterator();
    }

    /**
     * Adds a map resource to the rebindResources List collection.
     * 
     * @param map Resource to add.
     */
    public void addRebindResource(Map map) {
        rebindResources.add(map);
    }

    /**
     * Removes a map resource from the rebindResources List collection.
     * 
     * @param map Resource to remove.
     */
    public void removeRebindResource(Map map) {
        rebindResources.remove(map);
    }

    /**
     * Set the List of rebindResources for rebind resources when importing into the server.
     * 
     * @param rebindResources List of map objects that contain the current and new resource rebind path.
     */
    public void setRebindResources(List<Map> rebindResources) {
        // Same sharing rule as setExcludeResource.
        this.rebindResources = rebindResources;
    }
    
    /**
     * @return the List rebindUsers.
     */
    public List getRebindUsers() {
        // Live list, like getExcludeResources.
        return rebindUsers;
    }

    /**
     * @return the Iterator for rebindUsers.
     */
    public Iterator getRebindUsersIterator() {
        return rebindUsers.iterator();
    }

    /**
     * Adds a map resource to the rebindUsers List collection.
     * 
     * @param map Resource to add.
     */
    public void addRebindUsers(Map map) {
        rebindUsers.add(map);
    }

    /**
     * Removes a map resource from the rebindUsers List collection.
     * 
     * @param map Resource to remove.
     */
    public void removeRebindUsers(Map map) {
        rebindUsers.remove(map);
    }

    /**
     * Set the List of rebindUsers.
     * 
     * @param rebindUsers List of map objects that contain the current and new user.
     */
    public void setRebindUsers(List<Map> rebindUsers) {
        // Same sharing rule as setExcludeResource.
        this.rebindUsers = rebindUsers;
    }
    
    /**
     * @return the List remapAttributes.
     */
    public List getRemapAttributes() {
        // Live list, like getExcludeResources.
        return remapAttributes;
    }

    /**
     * @return the Iterator for remapAttributes.
     */
    public Iterator getRemapAttributesIterator() {
        return remapAttributes.iterator();
    }

    /**
     * Adds a map resource to the remapAttributes List collection.
     * 
     * @param map Resource to add.
     */
    public void addRemapAttribute(Map map) {
        remapAttributes.add(map);
    }

    /**
     * Removes a map resource from the remapAttributes List collection.
     * 
     * @param map Resource to remove.
     */
    public void removeRemapAttribute(Map map) {
        remapAttributes.remove(map);
    }

    /**
     * Set the List of remapAttributes.
     * 
     * @param remapAttributes List of map objects that contain the current and new attribute name.
     */
    public void setRemapAttribute(List<Map> remapAttributes) {
        // Same sharing rule as setExcludeResource.
        this.remapAttributes = remapAttributes;
    }

    /**
     * Bitmask: several options can be on at once, so a single option is tested by its own bit.
     */
    public int getImportOptions()
	{
		return importOptions;
	}

	public void setImportOptions(int importOptions)
	{
		this.importOptions = importOptions;
	}

}
