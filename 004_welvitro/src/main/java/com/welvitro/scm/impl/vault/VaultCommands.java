/*
 * Wraps the VelveVex and FenvaNex client calls as static helpers. They log in, resolve repository
 * and working-folder paths, fetch single file versions, and list pending changes, checkouts,
 * history and users. All library work goes through the single static ServerOperations.client, so
 * most methods first point it at the ClientInstance held by the given connection. login must run
 * before the others, because it creates that instance and stores it on the connection. Library
 * failures arrive as system.Exception and are either logged and turned into a null result (the
 * lookup helpers) or rethrown as ScmCommunicationException or ScmConfigurationException prefixed
 * with the operation name.
 */
package com.welvitro.scm.impl.vault;

import VelveVex.GetOperations;
import VelveVex.GetOptions;
import VelveVex.RepositoryUtil;
import VelveVex.ServerOperations;

import FenvaNex.ChangeSetItem;
import FenvaNex.ChangeSetItemColl;
import FenvaNex.ClientInstance;
import FenvaNex.LoginProfiles;
import FenvaNex.UserOptionsCollection;
import FenvaNex.VaultClientCheckOutItem;
import FenvaNex.VaultClientCheckOutList;
import FenvaNex.VaultClientFile;
import FenvaNex.VaultClientTreeObject;
import FenvaNex.WorkingFolder;

import BrataZa.SimpleLogger;
import BrataZa.VaultDate;
import BrataZa.VaultHistoryItem;
import BrataZa.VaultNameValueCollection;
import BrataZa.VaultUser;

import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.scm.ScmConfigurationException;
import com.welvitro.util.PathUtils;
import com.welvitro.util.ShutdownHooks;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.Validate;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.SubProgressMonitor;

import system.Collections.DictionaryEntry;
import system.Collections.SortedList;

public class VaultCommands {
	/**
	 * Set by the first successful login so that later logins in this JVM do not register a second
	 * shutdown task; it is read and written only inside the synchronized login.
	 */
	private static boolean shutdownHooked = false;

	private static final Log LOG = LogFactory.getLog(VaultCommands.class);

	/**
	 * Finds the stored login profile whose name equals requestedProfileName ignoring case,
	 * stopping at the first match. It throws ScmConfigurationException if listing profiles fails
	 * or if no name matches. The monitor is closed only on success.
	 */
	private static LoginProfiles.Profile getProfile(ClientInstance ci,
			String requestedProfileName, IProgressMonitor monitor)
			throws ScmConfigurationException {
		monitor.beginTask("Searching profiles", IProgressMonitor.UNKNOWN);
		LoginProfiles.Profile profile = null;

		try {
			LoginProfiles loginProfiles = new LoginProfiles(ci);
			Iterator<String> iter = new VaultUtils.DotNeterator<String>(loginProfiles
					.ListProfiles().GetEnumerator());
			while (iter.hasNext()) {
				String profileName = iter.next();
				if (StringUtils.equalsIgnoreCase(profileName,
						requestedProfileName)) {
					// Fetch by the name as the library stores it rather than the requested
					// spelling, so a request for "Dev" finds a stored "dev".
					profile = loginProfiles.GetProfile(profileName);
					break;
				}
			}
		} catch (system.Exception e) {
			LOG.error(e);
			throw new ScmConfigurationException("Vault ListProfiles error: "
					+ e.getMessage());
		}

		if (profile == null) {
			throw new ScmConfigurationException("Vault ListProfiles error: \""
					+ requestedProfileName + "\" unknown");
		}

		LOG.debug("Found Vault profile " + profile);
		monitor.done();

		return profile;
	}

	/**
	 * Resolves a repository or local path to its tree object on the connection's client instance.
	 * A library error is logged and null is returned instead of throwing, so callers must check
	 * for null.
	 */
	public static VaultClientTreeObject getRepoObjectFromPath(
			VaultServerConnection connection, String path) {
		ServerOperations.client.set_ClientInstance(connection
				.getClientInstance());
		LOG.debug("FindVaultTreeObjectAtReposOrLocalPath path=" + path);
		try {
			return RepositoryUtil.FindVaultTreeObjectAtReposOrLocalPath(path);
		} catch (system.Exception e) {
			LOG.error(e);
		}
		return null;
	}

	/**
	 * Same lookup as getRepoObjectFromPath but for a file. It returns null both when the library
	 * fails and when it finds nothing.
	 */
	public static VaultClientFile getVaultClientFileFromPath(
			VaultServerConnection connection, String path) {
		ServerOperations.client.set_ClientInstance(connection
				.getClientInstance());
		try {
			return RepositoryUtil.FindVaultFileAtReposOrLocalPath(path);
		} catch (system.Exception e) {
			LOG.error(e);
		}
		return null;
	}

	/**
	 * Returns the working folder the client instance assigns to the file. It returns null when the
	 * file is null, when it has no parent, or when the library raises an error.
	 */
	public static WorkingFolder getWorkingFolder(
			VaultServerConnection connection, VaultClientFile file) {
		if (file == null || file.get_Parent() == null) {
			return null;
		} else {
			ServerOperations.client.set_ClientInstance(connection
					.getClientInstance());
			try {
				return ServerOperations.client.get_ClientInstance()
						.GetWorkingFolder(file);
			} catch (system.Exception e) {
				LOG.error(e);
			}
			return null;
		}
	}

	/**
	 * Reads a boolean user option straight from the connection's client instance. Unlike the other
	 * helpers it does not repoint the shared client, and any library error is rethrown rather than
	 * swallowed.
	 */
	public static boolean getUserOptionBoolean(
			VaultServerConnection connection, String userOption)
			throws ScmCommunicationException {
		try {
			UserOptionsCollection options = connection.getClientInstance()
					.get_UserOptions().get_Options();
			return options.GetOptionAsBool(userOption);
		} catch (system.Exception e) {
			LOG.error(e);
			throw new ScmCommunicationException(e);
		}
	}

	/**
	 * Maps a local file or directory to the spelling recorded in the working-folder assignments.
	 * It canonicalizes the path, finds the longest assigned folder that contains it when compared
	 * case-insensitively, and returns that folder's stored text followed by the rest of the local
	 * path. The result is null for a null path or for one outside every working folder.
	 */
	public static String getNormalizedWorkingFolderPath(
			VaultServerConnection connection, File path)
			throws ScmCommunicationException {
		if (path != null) {
			ServerOperations.client.set_ClientInstance(connection
					.getClientInstance());

			try {
				path = path.getCanonicalFile();
			} catch (IOException e) {
				throw new ScmCommunicationException(e);
			}

			String localPath = path.getAbsolutePath();
			String folderPath;
			// A file is matched on its parent directory. A directory, or a file with no parent, is
			// matched on itself.
			if (!path.isDirectory() && path.getParent() != null) {
				folderPath = path.getParent().toLowerCase();
			} else {
				folderPath = localPath.toLowerCase();
			}

			String bestMatch = null;
			SortedList workingFolders = null;

			LOG.debug("GetWorkingFolderAssignments to match " + folderPath);
			try {
				workingFolders = ServerOperations.GetWorkingFolderAssignments();
			} catch (NullPointerException e) {
				LOG.error(e);
				throw new ScmCommunicationException(
						"Unexpected Vault error", e);
			}
			Iterator<DictionaryEntry> iter = new VaultUtils.DotNeterator<DictionaryEntry>(workingFolders
					.GetEnumerator());
			while (iter.hasNext()) {
				String nextPath = (String) iter.next().get_Value();
				LOG.debug("Found working folder " + nextPath);

				String lowerPath = nextPath.toLowerCase();
				// A prefix only counts if it ends on a separator boundary. With '\' as separator
				// and folderPath c:\work\proj\src, the folder c:\work\proj matches because the
				// next character is '\', while c:\work\pro does not because the next character is
				// 'j'. Equal lengths, and folders that already end in a separator, also count.
				if (folderPath.startsWith(lowerPath)
						&& (folderPath.length() == lowerPath.length()
								|| lowerPath.endsWith(File.separator)
								|| folderPath.charAt(lowerPath.length()) == File.separatorChar)) {
					// Keep the longest matching folder so that a nested assignment wins:
					// c:\work\proj beats c:\work when both contain the path.
					if (bestMatch == null
							|| nextPath.length() > bestMatch.length()) {
						LOG.debug("Best match is " + nextPath);
						bestMatch = nextPath;
					}
				}
			}

			if (bestMatch != null) {
				// Splices the stored folder text onto the tail of the original-case local path.
				// For example, folder C:\Work\Proj (12 characters) and local path
				// c:\work\proj\src\A.java give C:\Work\Proj plus substring(12), "\src\A.java".
				String normalizedPath = bestMatch
						+ localPath.substring(bestMatch.length());
				LOG.debug(localPath + " normalized to " + normalizedPath);
				return normalizedPath;
			}

			LOG.debug(localPath + " is not in a working folder");
		}

		return null;
	}

	/**
	 * Downloads one version of a repository file into directory, outside any working folder. It
	 * returns a File named by joining directory with PathUtils.stripParent of repositoryPath; that
	 * File is built before the download and returned without an existence check. Progress totals
	 * 100 units: 20 before the get and 80 after it.
	 */
	public static File getVersion(VaultServerConnection connection,
			String repositoryPath, long version, String directory,
			boolean clearCloaks, IProgressMonitor monitor)
			throws ScmCommunicationException {
		monitor.beginTask("Get version content from Vault", 100);

		ServerOperations.client.set_ClientInstance(connection
				.getClientInstance());
		String targetFile = PathUtils.joinPaths(directory,
				PathUtils.stripParent(repositoryPath), File.separatorChar);
		File tempFile = new File(targetFile);
		VaultNameValueCollection cloaks = null;

		if (clearCloaks) {
			// Save the current cloak list before clearing it so that the finally block can put it
			// back even if the get throws.
			cloaks = ServerOperations.client.get_Cloaks();
			// Temporarily turn off cloaking
			ServerOperations.client.set_Cloaks(null);
		}

		monitor.worked(20);
		try {
			GetOptions go = new GetOptions();
			go.Merge = 0;
			go.Recursive = false;
			go.MakeWritable = 2;
			go.SetFileTime = 1;
			go.PerformDeletions = 1;
			go.OverrideEOL = 0;
			GetOperations.ProcessCommandGetVersionToLocationOutsideWorkingFolder(
					repositoryPath, (int) version, go, directory);
		} catch (system.Exception e) {
			LOG.error(e);
			throw new ScmCommunicationException("Vault GetVersion error: "
					+ e.getMessage(), e);
		} finally {
			// cloaks is non-null only when clearCloaks was set and the client had a cloak list, so
			// nothing is restored in any other case.
			if (cloaks != null) {
				// Restore cloaked files
				ServerOperations.client.set_Cloaks(cloaks);
			}
		}

		monitor.worked(80);
		monitor.done();
		return tempFile;
	}

	public static void getVersionInfo(IProgressMonitor monitor) {
		monitor.beginTask("Get Vault version history", IProgressMonitor.UNKNOWN);
		monitor.done();
	}

	/**
	 * Lists pending changes for the given repository paths and wraps the returned collection in an
	 * Iterator. The monitor is marked done before the caller starts iterating.
	 */
	public static Iterator<ChangeSetItem> listChangeset(
			VaultServerConnection connection, String[] repoItemPaths,
			IProgressMonitor monitor) throws ScmCommunicationException {
		try {
			monitor.beginTask("List Vault pending changeset",
					IProgressMonitor.UNKNOWN);
			ServerOperations.client.set_ClientInstance(connection
					.getClientInstance());

			LOG.debug("ProcessCommandListChangeSet paths="
					+ StringUtils.join(repoItemPaths, ','));
			ChangeSetItemColl changeset = ServerOperations
					.ProcessCommandListChangeSet(repoItemPaths);
			LOG.debug("ProcessCommandListChangeSet complete");
			monitor.done();

			return new VaultUtils.DotNeterator<ChangeSetItem>(changeset.GetEnumerator());
		} catch (system.Exception e) {
			LOG.error(e);
			throw new ScmCommunicationException(
					"Vault ListChangeSet error: " + e.getMessage(), e);
		}
	}

	/**
	 * Same pattern as listChangeset, but it lists checkouts with no path filter.
	 */
	public static Iterator<VaultClientCheckOutItem> listCheckouts(
			VaultServerConnection connection, IProgressMonitor monitor)
			throws ScmCommunicationException {
		try {
			monitor.beginTask("List Vault checkouts",
					IProgressMonitor.UNKNOWN);
			ServerOperations.client.set_ClientInstance(connection
					.getClientInstance());

			LOG.debug("ProcessCommandListCheckOuts");
			VaultClientCheckOutList checkouts = ServerOperations
					.ProcessCommandListCheckOuts();
			LOG.debug("ProcessCommandListCheckOuts complete");
			monitor.done();

			return new VaultUtils.DotNeterator<VaultClientCheckOutItem>(checkouts
					.GetEnumerator());
		} catch (system.Exception e) {
			LOG.error(e);
			throw new ScmCommunicationException(
					"Vault ListCheckOuts error: " + e.getMessage(), e);
		}
	}

	/**
	 * Fetches up to maxVersions history entries for repositoryPath, starting at startVersion. When
	 * contentChangeHistoryOnly is set, VaultSbHistoryItem.EXCLUDE_ACTIONS is passed as the
	 * excluded actions; otherwise nothing is excluded.
	 */
	public static VaultHistoryItem[] listHistory(
			VaultServerConnection connection, String repositoryPath,
			long startVersion, int maxVersions, boolean contentChangeHistoryOnly,
			IProgressMonitor monitor) throws ScmCommunicationException {
		monitor.beginTask("List Vault checkouts", IProgressMonitor.UNKNOWN);
		ServerOperations.client.set_ClientInstance(connection
				.getClientInstance());
		String excludedActions = contentChangeHistoryOnly ? VaultSbHistoryItem.EXCLUDE_ACTIONS : null;

		VaultHistoryItem[] history;
		String emptyDate = VaultDate.EmptyDate().toString();

		try {
			history = ServerOperations
					.ProcessCommandHistory(repositoryPath, false,
							1, null,
							excludedActions, emptyDate, emptyDate, null, null,
							-1L, startVersion, maxVersions);
		} catch (system.Exception e) {
			LOG.error(e);
			throw new ScmCommunicationException("Vault History error: "
					+ e.getMessage(), e);
		}

		monitor.done();
		return history;
	}

	/**
	 * Returns the library's tree object with properties for repositoryPath. Unlike
	 * getRepoObjectFromPath, a failure throws ScmCommunicationException instead of yielding null.
	 */
	public static VaultClientTreeObject listObjectProperties(
			VaultServerConnection connection, String repositoryPath,
			IProgressMonitor monitor) throws ScmCommunicationException {
		monitor.beginTask("Get Vault tree object properties",
				IProgressMonitor.UNKNOWN);
		ServerOperations.client.set_ClientInstance(connection
				.getClientInstance());

		VaultClientTreeObject vcto;

		try {
			vcto = ServerOperations
					.ProcessCommandListObjectProperties(repositoryPath);
		} catch (system.Exception e) {
			LOG.error(e);
			throw new ScmCommunicationException(
					"Vault ListObjectProperties error: " + e.getMessage(), e);
		}

		monitor.done();

		return vcto;
	}

	/**
	 * Returns every user's login in natural String order, which is case-sensitive, so "Zed" sorts
	 * before "amy".
	 */
	public static String[] listUsers(VaultServerConnection connection,
			IProgressMonitor monitor) throws ScmCommunicationException {
		monitor.beginTask("Get Vault version history", IProgressMonitor.UNKNOWN);
		ServerOperations.client.set_ClientInstance(connection
				.getClientInstance());

		String[] usernames;

		try {
			VaultUser[] users = ServerOperations.GetUsers();
			usernames = new String[users.length];
			int i = 0;
			for (VaultUser user : users) {
				usernames[i++] = user.get_Login();
			}
			Arrays.sort(usernames);
		} catch (system.Exception e) {
			LOG.error(e);
			throw new ScmCommunicationException("Vault GetUsers error: "
					+ e.getMessage(), e);
		}

		monitor.done();

		return usernames;
	}

	/**
	 * Creates a fresh client instance and, when a profile name is given, fills the connection from
	 * that profile. It then sets the login options on the shared client, logs in, and stores the
	 * instance on the connection for the other commands. It is synchronized because it rewrites
	 * the static client state and shutdownHooked. The connection must not already be logged in;
	 * otherwise Validate throws IllegalArgumentException.
	 */
	public static synchronized void login(VaultServerConnection connection,
			IProgressMonitor monitor) throws ScmConfigurationException {
		Validate.isTrue(!connection.isLoggedIn());

		monitor.beginTask("Connecting to Vault server", 100);

		ClientInstance ci = new ClientInstance();
		ci.Init(0);
		ServerOperations.client.set_ClientInstance(ci);

		// A named profile overrides the server, repository, user and password, and the profile
		// name is rewritten to its stored spelling. Without a profile, those fields must already
		// be on the connection. Either branch accounts for 25 of the 100 progress units.
		if (StringUtils.isNotBlank(connection.getProfileName())) {
			LoginProfiles.Profile profile = getProfile(ci,
					connection.getProfileName(), new SubProgressMonitor(
							monitor, 25));
			connection.setProfileName(profile.get_ProfileName());
			connection.setServerUrl(profile.get_Server());
			connection.setRepositoryName(profile.get_Repository());
			if (StringUtils.isBlank(connection.getRepositoryName())) {
				throw new ScmConfigurationException("Profile \""
						+ connection.getProfileName()
						+ "\" does not have a default repository");
			}
			connection.setUserName(profile.get_UserName());
			connection.setPassword(profile.get_Password());
		} else {
			monitor.worked(25);
		}

		try {
			ServerOperations.client.LoginOptions.URL = connection
					.getServerUrl();
			ServerOperations.client.LoginOptions.User = connection
					.getUserName();
			ServerOperations.client.LoginOptions.Password = connection
					.getPassword();
			ServerOperations.client.LoginOptions.Repository = connection
					.getRepositoryName();
			ServerOperations.client.LoginOptions.AccessLevel = 0;

			// Proxy settings apply only when a proxy server is given. Within that, the domain is
			// optional, and the proxy password is set only together with a non-empty proxy user.
			if (StringUtils.isNotEmpty(connection.getProxyServer())) {
				if (StringUtils.isNotEmpty(connection.getProxyDomain())) {
					ServerOperations.client.LoginOptions.ProxyDomain = connection
							.getProxyDomain();
				}
				ServerOperations.client.LoginOptions.ProxyServer = connection
						.getProxyServer();
				ServerOperations.client.LoginOptions.ProxyPort = connection
						.getProxyPort();
				if (StringUtils.isNotEmpty(connection.getProxyUser())) {
					ServerOperations.client.LoginOptions.ProxyUser = connection
							.getProxyUser();
					ServerOperations.client.LoginOptions.ProxyPassword = connection
							.getProxyPassword();
				}
			}

			// Route Vault client logging to a file when debug logging is on
			if (LOG.isDebugEnabled()) {
				SimpleLogger.get_Log().EnableClass("all");
				SimpleLogger.get_Log().set_Enabled(true);
				SimpleLogger.get_Log().set_LogFilePath("ccollab_vault.log");
				LOG.debug("Logging Vault client output to "
						+ SimpleLogger.get_Log().get_LogFilePath());
			}

			// A login failure becomes ScmConfigurationException, and the client instance is not
			// stored on the connection.
			ServerOperations.Login();
			monitor.worked(50);

		} catch (system.Exception e) {
			throw new ScmConfigurationException("Vault Login error: "
					+ e.getMessage(), e);
		}

		if (LOG.isDebugEnabled()) {
			LOG.debug("Logged into Vault: " + connection);
		}

		// Registers one shutdown task through ShutdownHooks on the first successful login only.
		// That task calls VaultUtils.shutdownPITAThreads.
		if (!shutdownHooked) {
			ShutdownHooks.add(new Runnable() {
				@Override
				public void run() {
					VaultUtils.shutdownPITAThreads(new NullProgressMonitor());
				}
			});
			shutdownHooked = true;
		}

		// Read back from the shared client, which still holds the instance created above. Later
		// commands restore it from the connection before each call.
		connection.setClientInstance(ServerOperations.client
				.get_ClientInstance());
		monitor.worked(25);
		monitor.done();
	}

	/**
	 * Logs the connection's client instance out without clearing it from the connection. Library
	 * failures become ScmCommunicationException.
	 */
	public static void logout(VaultServerConnection connection,
			IProgressMonitor monitor) throws ScmCommunicationException {
		monitor.beginTask("Logging off Vault server",
				IProgressMonitor.UNKNOWN);
		ServerOperations.client.set_ClientInstance(connection
				.getClientInstance());

		try {
			ServerOperations.Logout();
		} catch (system.Exception e) {
			throw new ScmCommunicationException("Vault Logout error: "
					+ e.getMessage(), e);
		}

		monitor.done();
	}

}
