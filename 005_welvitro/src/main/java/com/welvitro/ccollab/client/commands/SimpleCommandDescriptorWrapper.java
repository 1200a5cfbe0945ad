package com.welvitro.ccollab.client.commands;

import com.welvitro.scm.IScmSystem;

import java.util.Collection;

/**
 * ISimpleCommandDescriptor wrapper implementation that delegates every call. You could change some
 * behavior by extending this class and wrapping an existing command descriptor.
 */
class SimpleCommandDescriptorWrapper implements ISimpleCommandDescriptor
{
    /**
     * inner descriptor to wrap
     */
    final ISimpleCommandDescriptor inner;

    /**
     * constructor
     *
     * @param inner the descriptor to wrap
     */
    public SimpleCommandDescriptorWrapper(ISimpleCommandDescriptor inner)
    {
        // inner is not null-checked. A null inner fails on the first delegated call.
        this.inner = inner;
    }

    @Override
    public Class<? extends Command> getCommand()
    {
        return inner.getCommand();
    }

    @Override
    public String getFullName()
    {
        return inner.getFullName();
    }

    @Override
    public String getLongDescription(IScmSystem scmSystem)
    {
        return inner.getLongDescription(scmSystem);
    }

    @Override
    public String getName()
    {
        return inner.getName();
    }

    @Override
    public String getOneLineDescription()
    {
        return inner.getOneLineDescription();
    }

    @Override
    public ISubCommanderDescriptor getParent()
    {
        return inner.getParent();
    }

    @Override
    public Collection<IScmSystem> getRecommendedScms()
    {
        return inner.getRecommendedScms();
    }

    @Override
    public boolean isUndocumented()
    {
        return inner.isUndocumented();
    }

    @Override
    public void setParent(ISubCommanderDescriptor parent)
    {
        // The parent is stored on the wrapped descriptor, so setting it on an alias also changes
        // the parent of the descriptor it wraps.
        inner.setParent(parent);
    }


}
