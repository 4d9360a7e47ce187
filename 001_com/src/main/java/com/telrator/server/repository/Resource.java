package com.telrator.server.repository;

import java.util.Collection;
import java.util.List;

/**
 * A repository resource: Metadata plus dependencies, impact-analysis state, a trigger, edit
 * locking, and creator and modifier audit fields.
 */
public interface Resource extends Metadata
{
    /**
     * Returns the dependencies.
     */
    List getDependencies();

    /**
     * Replaces the dependencies list with all dependencies in the given collection.
     */
    boolean setDependencies(Collection<Dependency> deps);

    /**
     * Adds all dependencies in the given collection.
     */
    boolean addDependencies(Collection<Dependency> deps);

    /**
     * Adds the given dependency to the list.
     */
    boolean addDependency(Dependency dep);

    /**
     * Removes the given dependency from the list.
     */
    void removeDependency(Dependency dep);

    /**
     * Removes all dependencies from the list.
     */
    void removeDependencies();

    /**
     * Returns the impact level for this resource.
     */
    int getImpactLevel();

    /**
     * Sets the impact level for this resource.
     */
    void setImpactLevel(int impactLevel);

    /**
     * Get any impact message generated as a result of impact analysis for this resource.
     */
    String getImpactMessage();

    /**
     * Set an impact message for the resource.
     */
    void setImpactMessage(String impactMessage);

    /**
     * Check whether impact analysis has been initiated.
     */
    boolean isImpactAnalysisInitiated();

    /**
     * Initiates impact analysis for this resource.
     */
    void initiateImpactAnalysis();

    /**
     * Get a cached impact analysis result for the resource.
     */
    Boolean getCachedImpactAnalysisResult();

    /**
     * Sets a cached impact analysis result for the resource.
     */
    void setCachedImpactAnalysisResult(boolean cachedImpactAnalysisResult);

    /**
     * Gets a trigger for this resource.
     */
    Trigger getTrigger(boolean ifNullCreate);

    /**
     * Lock a resource for editing.
     */
    LockState lock(String string);

    /**
     * Unlock a resource for editing.
     */
    void unlock(String string);

    /**
     * Reports the current lock without changing it, unlike lock and unlock.
     */
    LockState getLockState();

    /**
     * Returns true if the resource has been renamed.
     */
    boolean isRenamed();

    /**
     * Creator and modifier are each split into a user name and a domain. Both are needed to
     * identify a user, since user names collide only within a domain.
     */
    String getCreatorUserName();

    String getCreatorUserDomain();

    /**
     * Creation and modification times are plain long values; their unit is set by the
     * implementation.
     */
    long getCreationDate();

    String getModifierUserName();

    String getModifierUserDomain();

    long getModifiedDate();

}
