/*
 * Compares resource variants for an Eclipse Team synchronization and reports every local resource
 * as different from its remote. isThreeWay returns false, so sync state is computed two-way, from
 * the local resource and the remote only.
 */
package com.welvitro.collaborator.team.scm;

import org.eclipse.core.resources.IResource;
import org.eclipse.team.core.variants.IResourceVariant;
import org.eclipse.team.core.variants.IResourceVariantComparator;

class NeverEqualComparator implements IResourceVariantComparator
{
    static final NeverEqualComparator INSTANCE = new NeverEqualComparator();

    private NeverEqualComparator()
    {
    }

    public boolean compare( IResource local, IResourceVariant remote )
    {
        // False for every pair, so any file with a remote counts as changed.
        return false;
    }

    public boolean compare( IResourceVariant base, IResourceVariant remote )
    {
        throw new UnsupportedOperationException();
    }

    public boolean isThreeWay()
    {
        return false;
    }
}
