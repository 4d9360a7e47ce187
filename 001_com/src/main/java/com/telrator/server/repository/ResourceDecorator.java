/*
 * Wraps a Metadata object and forwards every Resource method to it, adding no behavior of its own.
 * Each method casts the inherited metadata field to Resource and returns its result unchanged, so
 * state such as dependencies, impact analysis, locks and audit fields lives only in the wrapped
 * object. Because the constructor accepts any Metadata, the wrapped object must also implement
 * Resource. Otherwise the first Resource call fails with a ClassCastException.
 */
package com.telrator.server.repository;

import java.util.Collection;
import java.util.List;

public class ResourceDecorator extends MetadataDecorator implements Resource
{
    /**
     * Hands the object to MetadataDecorator, which stores it in the metadata field that every
     * method here reads.
     */
    public ResourceDecorator(Metadata resource)
    {
        super(resource);
    }

    @Override
    public boolean addDependencies(Collection<Dependency> deps)
    {
        // The returned boolean and any change to the dependency list come from the wrapped
        // resource, so this call and setDependencies act on its list directly.
        return ((Resource)metadata).addDependencies(deps);
    }

    @Override
    public boolean setDependencies(Collection<Dependency> deps)
    {
        return ((Resource)metadata).setDependencies(deps);
    }

    @Override
    public boolean addDependency(Dependency dep)
    {
        return ((Resource)metadata).addDependency(dep);
    }

    @Override
    public void removeDependency(Dependency dep)
    {
        ((Resource)metadata).removeDependency(dep);
    }

    @Override
    public void removeDependencies()
    {
        ((Resource)metadata).removeDependencies();
    }

    @Override
    public List getDependencies()
    {
        // Returns whatever list the wrapped resource gives back, so changes made through it depend
        // on that object.
        return ((Resource)metadata).getDependencies();
    }

    @Override
    public int getImpactLevel()
    {
        return ((Resource)metadata).getImpactLevel();
    }

    @Override
    public void setImpactLevel(int impactLevel)
    {
        ((Resource)metadata).setImpactLevel(impactLevel);
    }

    @Override
    public String getImpactMessage()
    {
        return ((Resource)metadata).getImpactMessage();
    }

    @Override
    public void setImpactMessage(String impactMessage)
    {
        ((Resource)metadata).setImpactMessage(impactMessage);
    }

    @Override
    public boolean isImpactAnalysisInitiated()
    {
        return ((Resource)metadata).isImpactAnalysisInitiated();
    }

    @Override
    public void initiateImpactAnalysis()
    {
        ((Resource)metadata).initiateImpactAnalysis();
    }

    @Override
    public Boolean getCachedImpactAnalysisResult()
    {
        // Returns a boxed Boolean, which may differ from the primitive passed to
        // setCachedImpactAnalysisResult only by how the wrapped object stores it.
        return ((Resource)metadata).getCachedImpactAnalysisResult();
    }

    @Override
    public void setCachedImpactAnalysisResult(boolean cachedImpactAnalysisResult)
    {
        ((Resource)metadata).setCachedImpactAnalysisResult(cachedImpactAnalysisResult);
    }

    @Override
    public Trigger getTrigger(boolean ifNullCreate)
    {
        // Passes ifNullCreate through unchanged, so whether a missing trigger is created is
        // decided by the wrapped resource.
        return ((Resource)metadata).getTrigger(ifNullCreate);
    }

    @Override
    public LockState lock(String comment)
    {
        // The comment string is forwarded as given to the wrapped resource's lock, and its
        // LockState is returned directly.
        return ((Resource)metadata).lock(comment);
    }

    @Override
    public void unlock(String comment)
    {
        ((Resource)metadata).unlock(comment);
    }

    @Override
    public LockState getLockState()
    {
        return ((Resource)metadata).getLockState();
    }

    @Override
    public boolean isRenamed()
    {
        // Rename tracking is read from the wrapped object, so wrapping twice still reports the
        // innermost state.
        return ((Resource)metadata).isRenamed();
    }

    @Override
    public String getCreatorUserName()
    {
        return ((Resource)metadata).getCreatorUserName();
    }

    @Override
    public String getCreatorUserDomain()
    {
        return ((Resource)metadata).getCreatorUserDomain();
    }

    @Override
    public long getCreationDate()
    {
        return ((Resource)metadata).getCreationDate();
    }

    @Override
    public String getModifierUserName()
    {
        return ((Resource)metadata).getModifierUserName();
    }

    @Override
    public String getModifierUserDomain()
    {
        return ((Resource)metadata).getModifierUserDomain();
    }

    @Override
    public long getModifiedDate()
    {
        return ((Resource)metadata).getModifiedDate();
    }
}
