/*
 * Gives access to the content of review versions, keeping each version as a file named by its MD5
 * in a cache folder. When that file is absent, getContent downloads the version from the server's
 * /data/ endpoint using the configured URL and the stored login ticket. The download is written to
 * a .part file and then renamed into place. The accessor returned opens a new stream on the cached
 * file each time. Versions with the same MD5 share one file, so they are downloaded once.
 */
package com.welvitro.collaborator;

import com.welvitro.beans.ConfigUtils;
import com.welvitro.beans.IGlobalOptions;
import com.welvitro.ccollab.client.CollabClientServerConnectivityException;
import com.welvitro.ccollab.client.CollabClientServerConnectivityException.ConnectionErrorType;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.apache.commons.io.FileUtils;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Version content from the server's data download, kept in a folder by MD5 so that each version is
 * downloaded once.
 */
public class ClientContentManager
{
	/** Reads the content of one version. */
	public interface IContentAccessor
	{
		InputStream getContent() throws IOException;
	}

	private final File cacheDirectory;

	public ClientContentManager(File cacheDirectory)
	{
		this.cacheDirectory = cacheDirectory;
	}

	public boolean isCached(String md5)
	{
		// True only for a regular file with that name; a directory or a leftover .part file does
		// not count as cached.
		return getCacheFile(md5).isFile();
	}

	public IContentAccessor getContent(int reviewId, int versionId, String md5, IProgressMonitor monitor)
			throws IOException, NotAllowedToAccessVersionContentException
	{
		final File cached = getCacheFile(md5);
		// A missing file means a blocking download; if it throws, no accessor is returned.
		if (!cached.isFile())
			download(reviewId, versionId, cached, monitor);
		return new IContentAccessor()
		{
			public InputStream getContent() throws IOException
			{
				// Each call opens a fresh stream, which the caller must close.
				return new FileInputStream(cached);
			}
		};
	}

	private File getCacheFile(String md5)
	{
		// The MD5 string is used as the file name without any check.
		return new File(cacheDirectory, md5);
	}

	private void download(int reviewId, int versionId, File target, IProgressMonitor monitor)
			throws IOException, NotAllowedToAccessVersionContentException
	{
		IGlobalOptions options = Collaborator.getGlobalOptions();
		// Fails before the monitor is started when no server URL is configured.
		if (options.getUrl() == null)
			throw new CollabClientServerConnectivityException(ConnectionErrorType.COLLAB_SERVER_HOST_NOT_FOUND,
					"No Collaborator server is configured");
		monitor.beginTask("Downloading version " + versionId, 1);
		// One trailing slash is stripped, so a URL with or without it gives the same result;
		// version 5 of review 9 becomes the base followed by /data/?versionid=5&reviewid=9.
		String base = options.getUrl().toString().replaceAll("/$", "");
		URL url = new URL(base + "/data/?versionid=" + versionId + "&reviewid=" + reviewId);
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		// The server knows the client by the login ticket the last login of the client stored.
		String ticket = ConfigUtils.getLoginTicketId();
		// The cookie is sent only when both a user and a ticket exist, and otherwise the request
		// goes out without it. Both values are URL-encoded as UTF-8, so a separator inside them
		// cannot split the cookie.
		if (options.getUser() != null && ticket != null)
			connection.setRequestProperty("Cookie", "CodeCollaboratorLogin=" + URLEncoder.encode(options.getUser(), "UTF-8")
					+ "; CodeCollaboratorTicketId=" + URLEncoder.encode(ticket, "UTF-8"));
		try
		{
			int status = connection.getResponseCode();
			// A 403 becomes the checked access exception, using the server's reason header as the
			// message when the header is present.
			if (status == HttpURLConnection.HTTP_FORBIDDEN)
			{
				String reason = connection.getHeaderField("X-Smart-Bear-Forbidden-Reason");
				throw new NotAllowedToAccessVersionContentException(reason == null ? "Access denied" : reason);
			}
			if (status != HttpURLConnection.HTTP_OK)
				throw new IOException("The server answered " + status + " for version " + versionId);
			// Writing to a .part file first and renaming it afterwards keeps a half-written
			// download from passing the isFile check as cached content.
			File partial = new File(target.getPath() + ".part");
			FileUtils.copyInputStreamToFile(connection.getInputStream(), partial);
			if (!partial.renameTo(target))
				throw new IOException("Could not store the content of version " + versionId);
		}
		catch (FileNotFoundException e)
		{
			// Reported as a plain IOException that names the version.
			throw new IOException("No content for version " + versionId, e);
		}
		catch (java.net.ConnectException | java.net.UnknownHostException e)
		{
			throw new CollabClientServerConnectivityException(ConnectionErrorType.COLLAB_SERVER_HOST_NOT_FOUND,
					"Could not connect to " + base, e);
		}
		finally
		{
			// Runs on every exit after beginTask, errors included, so the connection is released
			// and the monitor is closed.
			connection.disconnect();
			monitor.done();
		}
	}
}
