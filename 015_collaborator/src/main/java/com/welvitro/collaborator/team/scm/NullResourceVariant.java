/*
 * Supplies a single, contentless remote-variant marker. Every method throws
 * UnsupportedOperationException, so it can only stand as a non-null placeholder. ScmSubscriber
 * passes it as the remote of a SyncInfo when a checkout has a base version, which lets the two-way
 * sync calculation tell changed or deleted files from added ones.
 */
package com.welvitro.collaborator.team.scm;

import org.eclipse.core.resources.IStorage;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.team.core.TeamException;
import org.eclipse.team.core.variants.IResourceVariant;

class NullResourceVariant implements IResourceVariant
{
    static final NullResourceVariant INSTANCE = new NullResourceVariant();

    private NullResourceVariant()
    {
    }

    public byte[] asBytes()
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getContentIdentifier()
    {
        throw new UnsupportedOperationException();
    }

    public String getName()
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public IStorage getStorage( IProgressMonitor monitor ) throws TeamException
    {
        throw new UnsupportedOperationException();
    }

    public boolean isContainer()
    {
        throw new UnsupportedOperationException();
    }
}
