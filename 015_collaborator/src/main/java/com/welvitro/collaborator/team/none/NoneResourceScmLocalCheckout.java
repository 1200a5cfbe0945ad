/*
 * Wraps one workspace IFile as a local checkout that is not under version control. Its state is
 * always UNCONTROLLED, with no base version and never locally modified. Content is read straight
 * from the workspace resource, and paths come from the file's filesystem location when it has one.
 * Its client configuration is the shared NoneResourceScmClientConfiguration instance.
 */
package com.welvitro.collaborator.team.none;

import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.collaborator.team.IResourceScmLocalCheckout;
import com.welvitro.progress.IOUtilsWithProgress;
import com.welvitro.scm.IScmClientConfiguration;
import com.welvitro.scm.IScmCommitInfo;
import com.welvitro.scm.IScmVersion;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;

public class NoneResourceScmLocalCheckout implements IResourceScmLocalCheckout
{
    private final IFile file;

    NoneResourceScmLocalCheckout( IFile file )
    {
        this.file = file;
    }

    @Override
    public IScmClientConfiguration getClientConfiguration()
    {
        return NoneResourceScmClientConfiguration.INSTANCE;
    }

    @Override
    public File getLocalPath()
    {
        // getLocation is null when the file has no local filesystem location, and then this
        // returns null too.
        if( file.getLocation() != null )
            return file.getLocation().toFile();

        return null;
    }

    @Override
    public byte[] getLocalContent( int maxContentSize, IProgressMonitor monitor ) throws ScmCommunicationException
    {
        InputStream inputStream = null;
        try
        {
            // Passing true reads the contents even if the workspace is out of sync with the
            // filesystem. If this throws, no stream was opened, so nothing needs closing.
            inputStream = new BufferedInputStream( file.getContents( true ) );
        }
        catch( CoreException e )
        {
            throw new ScmCommunicationException( "Error accessing contents of " + file, e );
        }

        try
        {
            // Every non-positive limit becomes -1 before it is passed on, so 0 and -5 are both
            // sent as -1.
            if( maxContentSize <= 0 )
                maxContentSize = -1;

            return IOUtilsWithProgress.toByteArray( inputStream, maxContentSize, monitor );
        }
        catch( IOException e )
        {
            throw new ScmCommunicationException( "Error reading contents of " + file, e );
        }
        finally
        {
            // Runs on success and on a read failure alike, and any exception from closing is
            // dropped.
            IOUtils.closeQuietly( inputStream );
        }
    }

    @Override
    public String getDepotPath( IProgressMonitor monitor ) throws ScmCommunicationException
    {
        if( file.getLocation() != null )
            return file.getLocation().toFile().getAbsolutePath();

        // Files with no filesystem location are identified by their location URI instead.
        return file.getLocationURI().toString();
    }

    @Override
    public String getLocalVersionName( IProgressMonitor monitor ) throws ScmCommunicationException
    {
        return "Uncontrolled file";
    }

    @Override
    public IScmVersion getBaseVersion( IProgressMonitor monitor ) throws ScmCommunicationException
    {
        return null;
    }

    @Override
    public IScmCommitInfo.State getState( IProgressMonitor progressMonitor ) throws ScmCommunicationException
    {
        return IScmCommitInfo.State.UNCONTROLLED;
    }

    @Override
    public boolean isLocallyModified( IProgressMonitor monitor ) throws ScmCommunicationException
    {
        return false;
    }

    @Override
    public IFile getLocalResource()
    {
        return file;
    }
}
