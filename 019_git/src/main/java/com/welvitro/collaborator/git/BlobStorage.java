/*
 * Exposes one blob of a JGit repository as read-only Eclipse storage. The content is read from the
 * repository each time getContents is called, and the path serves only for naming, never for
 * lookup.
 */
package com.welvitro.collaborator.git;

import java.io.IOException;
import java.io.InputStream;

import org.eclipse.core.resources.IStorage;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.Repository;

/** The content of one blob of a repository, as a read-only storage. */
public class BlobStorage implements IStorage
{
	private final Repository repository;
	private final String path;
	private final ObjectId blobId;

	public BlobStorage(Repository repository, String path, ObjectId blobId)
	{
		this.repository = repository;
		this.path = path;
		this.blobId = blobId;
	}

	public InputStream getContents() throws CoreException
	{
		try
		{
			// Each call opens a new stream, which the caller must close. A missing blob surfaces
			// as an IOException and becomes an error status naming the path and the blob id.
			return repository.open(blobId).openStream();
		}
		catch (IOException e)
		{
			throw new CoreException(new Status(IStatus.ERROR, "com.welvitro.collaborator.git",
					"Could not read " + path + " at " + (blobId == null ? null : blobId.name()), e));
		}
	}

	public IPath getFullPath()
	{
		return new Path(path);
	}

	public String getName()
	{
		// The name is the path's last segment; for example, src/app/Main.java gives Main.java.
		return getFullPath().lastSegment();
	}

	public boolean isReadOnly()
	{
		return true;
	}

	public <T> T getAdapter(Class<T> adapter)
	{
		return null;
	}
}
