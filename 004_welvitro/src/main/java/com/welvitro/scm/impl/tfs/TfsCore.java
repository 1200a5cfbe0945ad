package com.welvitro.scm.impl.tfs;

import com.microsoft.tfs.core.TFSTeamProjectCollection;
import com.microsoft.tfs.core.clients.framework.configuration.entities.ProjectCollectionEntity;
import com.microsoft.tfs.core.clients.framework.configuration.entities.TeamProjectEntity;
import com.microsoft.tfs.core.clients.versioncontrol.VersionControlClient;
import com.microsoft.tfs.core.clients.versioncontrol.Workstation;
import com.microsoft.tfs.core.clients.versioncontrol.soapextensions.Change;
import com.microsoft.tfs.core.clients.versioncontrol.soapextensions.Changeset;
import com.microsoft.tfs.core.clients.versioncontrol.soapextensions.CheckinNote;
import com.microsoft.tfs.core.clients.versioncontrol.soapextensions.CheckinNoteFieldValue;
import com.microsoft.tfs.core.clients.versioncontrol.soapextensions.Item;
import com.microsoft.tfs.core.clients.versioncontrol.soapextensions.ItemSet;
import com.microsoft.tfs.core.clients.versioncontrol.soapextensions.ItemType;
import com.microsoft.tfs.core.clients.versioncontrol.soapextensions.PendingChange;
import com.microsoft.tfs.core.clients.versioncontrol.soapextensions.PendingSet;
import com.microsoft.tfs.core.clients.versioncontrol.soapextensions.RecursionType;
import com.microsoft.tfs.core.clients.versioncontrol.soapextensions.Shelveset;
import com.microsoft.tfs.core.clients.versioncontrol.soapextensions.WorkingFolder;
import com.microsoft.tfs.core.clients.versioncontrol.soapextensions.Workspace;
import com.microsoft.tfs.core.clients.versioncontrol.specs.version.LatestVersionSpec;
import com.microsoft.tfs.core.clients.versioncontrol.specs.version.VersionSpec;
import com.microsoft.tfs.core.clients.webservices.IIdentityManagementService;
import com.microsoft.tfs.core.clients.webservices.IdentityDescriptor;
import com.microsoft.tfs.core.clients.webservices.IdentityManagementService2;
import com.microsoft.tfs.core.clients.webservices.IdentitySearchFactor;
import com.microsoft.tfs.core.clients.webservices.MembershipQuery;
import com.microsoft.tfs.core.clients.webservices.ReadIdentityOptions;
import com.microsoft.tfs.core.clients.webservices.TeamFoundationIdentity;
import com.microsoft.tfs.core.config.persistence.PersistenceStoreProvider;
import com.microsoft.tfs.core.httpclient.Credentials;
import com.microsoft.tfs.core.httpclient.DefaultNTCredentials;
import com.microsoft.tfs.core.httpclient.UsernamePasswordCredentials;
import com.microsoft.tfs.core.util.CredentialsUtils;
import com.welvitro.CollabClientRuntimeException;
import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.scm.IScmLocalCheckout;
import com.welvitro.scm.IScmVersion;
import com.welvitro.scm.ScmConfigurationException;
import com.welvitro.util.Strings;
import com.welvitro.util.Url;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.SystemUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Class that contains all operations with Team Foundation Server.
 */
public final class TfsCore {

  // configuration and constants
  private static final boolean INCLUDE_DOWNLOAD_INFO = true;
  /**
   * This property names the SDK native base directory. It is set once in the static initializer
   * when it is absent.
   */
  private static final String TFS_NATIVE_DIRECTORY_PROPERTY = "com.microsoft.tfs.jni.native.base-directory";

  // logger
  private static final Log log = LogFactory.getLog(TfsCore.class);

  // resolve path to the native directory
  static {
    // set property only if it's not set
    String tfsProperty = System.getProperty(TFS_NATIVE_DIRECTORY_PROPERTY);
    // An existing value of the property is never overwritten here. Only an empty or unset value
    // triggers resolution.
    if (StringUtils.isEmpty(tfsProperty)) {
      URL url = Credentials.class.getProtectionDomain().getCodeSource().getLocation();
      try {
        File file = new File(url.toURI());
        String directoryPath = file.getPath();

        // check if we are debugging and if true then set the correct path
        // BUT overriding system variable TFS_NATIVE_DIRECTORY_PROPERTY
        if (!isDebugMode(directoryPath)) {
          // The native directory is the SDK code source path plus "native"; for example,
          // "/opt/app/tfs" gives "/opt/app/tfs/native". This branch is skipped when isDebugMode
          // has already set the property.
          String nativeLocation = String.format("%s%snative", directoryPath, SystemUtils.FILE_SEPARATOR);
          System.setProperty(TFS_NATIVE_DIRECTORY_PROPERTY, nativeLocation);
        }
      } catch (URISyntaxException e) {
        // Throwing from the static initializer makes the class fail to load. Every later use of
        // TfsCore then fails too.
        throw new CollabClientRuntimeException(String.format("System property '%s' could not be set.", TFS_NATIVE_DIRECTORY_PROPERTY), e);
      }
    }
  }

  /**
   * This is a static-only utility and is never instantiated.
   */
  private TfsCore() {
  }

  /**
   * Logs status message, enriches progress monitor information if such is received
   * by TfsCore from the caller.
   *
   * @param monitor Progress monitor to enrich.
   * @param message Message to show and log as a debug information.
   */
  private static void putStatusMessage(IProgressMonitor monitor, String message) {
    // The monitor is optional, and with null the message is only logged.
    if (monitor != null) {
      monitor.subTask(message);
    }
    log.debug(message);
  }

  /**
   * Connects to the TFS team project collection.
   *
   * @param clientConfig Client configuration with collection URL and credentials.
   * @param monitor      Progress monitor for long-running tasks.
   * @return TfsTeamProjectCollection instance.
   */
  private static TFSTeamProjectCollection getTeamProjectCollection(TfsClientConfiguration clientConfig, IProgressMonitor monitor)
    throws ScmCommunicationException {
    putStatusMessage(monitor, "Connecting to the TFS server...");

    // normalize service URI
    String originalCollectionUrl = clientConfig.getCollectionUrl();
    String collectionUrl = Url.normilize(originalCollectionUrl);

    URI serverURI;
    try {
      // Only the normalized URL is parsed here. checkCollectionUrl parses the raw string, so the
      // two checks can disagree.
      serverURI = new URI(collectionUrl);
    } catch (URISyntaxException e) {
      throw new ScmCommunicationException("TFS collection URL has wrong format.", e);
    }

    // create credentials
    Credentials credentials;
    // An empty user falls back to the current OS login through default NT credentials, and only
    // where the SDK supports them. When a user is given, the password is passed as is.
    if (StringUtils.isEmpty(clientConfig.user)) {
      log.debug("No user found, using default credentials");
      if (!CredentialsUtils.supportsDefaultCredentials()) {
        throw new ScmCommunicationException("Credentials Error: No username was specified and default credentials are not supported. Please set your TFS username and password.");
      }
      credentials = new DefaultNTCredentials();
    } else {
      credentials = new UsernamePasswordCredentials(clientConfig.user, clientConfig.passwd);
      log.debug("Successfully created UsernamePassword credential");
    }

    // Each call builds a new connection object. Only the version control client is cached, so
    // getTeamProjects connects again every time.
    return new TFSTeamProjectCollection(serverURI, credentials);
  }

  // Gets the version control client, cached in the client configuration
  private static VersionControlClient getCollectionVersionControlClient(TfsClientConfiguration clientConfig, IProgressMonitor monitor) throws ScmCommunicationException {
    VersionControlClient versionControlClient;

    // The cached client is returned without checking whether the collection URL or user in the
    // configuration changed after it was stored.
    if (clientConfig.getVersionControlClient() != null) {
      return clientConfig.getVersionControlClient();
    }

    TFSTeamProjectCollection projectCollection = getTeamProjectCollection(clientConfig, monitor);

    try {
      // Any SDK failure here is reported as a configuration error carrying the original message.
      versionControlClient = projectCollection.getVersionControlClient();
    } catch (Exception e) {
      throw new ScmCommunicationException(String.format("TFS configuration error. %s", e.getMessage()), e);
    }

    clientConfig.setVersionControlClient(versionControlClient);

    return versionControlClient;
  }

  /**
   * Verifies if the SDK directory location is set in the system properties and if it exists.
   *
   * @return True if location has been set and is valid.
   */
  public static boolean isSdkLocationValid() {
    String nativeLocationProperty = System.getProperty(TFS_NATIVE_DIRECTORY_PROPERTY);
    if (StringUtils.isBlank(nativeLocationProperty)) {
      return false;
    }

    File nativeLocation = new File(nativeLocationProperty);
    // This only checks that the path exists. It does not check that it is a directory.
    return nativeLocation.exists();
  }

  /**
   * Verifies if the SDK directory location is set in the system properties and throws exception if not.
   */
  public static void checkSdkLocation() throws ScmConfigurationException {
    if (!isSdkLocationValid()) {
      throw new ScmConfigurationException(
        "TFS SDK directory is not valid. Check 'com.microsoft.tfs.jni.native.base-directory' property.");
    }
  }

  /**
   * Verifies if the collection URL is not empty and has a right format.
   *
   * @param collectionUrl URL to verify.
   * @throws ScmConfigurationException If the URL validation failed.
   */
  public static void checkCollectionUrl(String collectionUrl)
    throws ScmConfigurationException {
    if (StringUtils.isBlank(collectionUrl)) {
      throw new ScmConfigurationException("TFS collection URL is not specified.");
    }
    try {
      // This is a syntax check only, and no server is contacted.
      new URI(collectionUrl);
    } catch (URISyntaxException e) {
      throw new ScmConfigurationException("TFS collection URL has wrong format.", e);
    }
  }

  /**
   * Gets base version for the local pending checkout, i.e. local file.
   *
   * @param clientConfig  Client configuration.
   * @param pendingChange Pending change to get base version for.
   * @param monitor       Progress indicator.
   * @return Base version for the specified change, tecnically it's one of the changesets.
   */
  public static IScmVersion getPendingFileBaseVersion(TfsClientConfiguration clientConfig, PendingChange pendingChange, IProgressMonitor monitor)
    throws ScmCommunicationException {
    // A version of 0 is treated as having no base changeset, and null is returned without
    // contacting the server.
    int pendingChangeVersion = pendingChange.getVersion();
    if (pendingChangeVersion == 0) {
      return null;
    }

    VersionControlClient versionControlClient = getCollectionVersionControlClient(clientConfig, monitor);

    putStatusMessage(monitor, String.format("Getting a base version of the '%s' file...", pendingChange.getServerItem()));

    // query changeset
    Changeset baseChangeset;
    try {
      baseChangeset = versionControlClient.getChangeset(pendingChangeVersion, true, true, null, null);
    } catch (Exception e) {
      throw new ScmCommunicationException(e);
    }

    // search for specified change and build corresponding base version
    for (Change baseChange : baseChangeset.getChanges()) {
      // The match uses the item ID rather than the path. Null is returned when the changeset holds
      // no change for this item.
      if (baseChange.getItem().getItemID() == pendingChange.getItemID()) {
        return new TfsChangesetVersion(clientConfig, new TfsChangeset(clientConfig, baseChangeset), new TfsChange(baseChange));
      }
    }

    return null;
  }

  /**
   * Gets a list of shelvesets for specified user.
   *
   * @param userName User to query shelveset for.
   * @return List of user shelvesets.
   */
  public static Shelveset[] getShelvesets(TfsClientConfiguration clientConfig, String userName, IProgressMonitor monitor)
    throws ScmCommunicationException {
    VersionControlClient versionControlClient = getCollectionVersionControlClient(clientConfig, monitor);

    putStatusMessage(monitor, "Getting a list of shelvesets from the server...");

    // query shelvesets
    Shelveset[] shelvesets = null;
    try {
      // A null shelveset name asks for every shelveset of the owner. An empty result is an error,
      // so this never returns an empty array.
      shelvesets = versionControlClient.queryShelvesets(null, userName, null);
    } catch (Exception e) {
      throw new ScmCommunicationException(e);
    }

    if (shelvesets.length == 0) {
      throw new ScmCommunicationException(String.format("No shelvesets found for the user '%s'.", userName));
    }
    return shelvesets;
  }

  /**
   * Gets specified shelveset.
   *
   * @param clientConfig   Client configuration.
   * @param shelvesetName  Name of shelveset to get.
   * @param shelvesetOwner Owner of the shelveset to get.
   * @return Shelveset instance; throws if not found.
   */
  public static TfsShelveset getShelveset(TfsClientConfiguration clientConfig, String shelvesetName, String shelvesetOwner, IProgressMonitor monitor)
    throws ScmCommunicationException {
    VersionControlClient versionControlClient = getCollectionVersionControlClient(clientConfig, monitor);

    putStatusMessage(monitor, "Getting a shelveset details...");

    // query shelvesets
    Shelveset[] shelvesets = null;
    try {
      shelvesets = versionControlClient.queryShelvesets(shelvesetName, shelvesetOwner, null);
    } catch (Exception e) {
      throw new ScmCommunicationException(e);
    }

    if (shelvesets.length == 0) {
      // no shelveset found
      throw new ScmCommunicationException(String.format("Shelveset '%s' not found for the user '%s'.", shelvesetName, shelvesetOwner));
    }

    // When several shelvesets match, the first one is returned.
    return new TfsShelveset(clientConfig, shelvesets[0]);
  }

  /**
   * Gets a list of changes shelved into specified shelveset. It's a raw query.
   *
   * @param clientConfiguration Client configuration.
   * @param shelvesetName       Shelveset name to get changes for.
   * @return List of raw changes.
   */
  public static List<PendingChange> getShelvedItems(TfsClientConfiguration clientConfiguration, String shelvesetName, IProgressMonitor monitor)
    throws ScmCommunicationException {
    VersionControlClient versionControlClient = getCollectionVersionControlClient(clientConfiguration, monitor);

    putStatusMessage(monitor, String.format("Querying shelved changes from the '%s' shelveset...", shelvesetName));

    // query shelved changes
    PendingSet[] pendingSets;
    try {
      // The owner is always the configured user, not a caller-supplied owner. Changes from all
      // returned pending sets are flattened into one list.
      pendingSets = versionControlClient.queryShelvedChanges(shelvesetName, clientConfiguration.getUserName(), null, true);
    } catch (Exception e) {
      throw new ScmCommunicationException(e);
    }

    // enlist all changes
    List<PendingChange> result = new ArrayList<PendingChange>();
    for (PendingSet pendingSet : pendingSets) {
      result.addAll(Arrays.asList(pendingSet.getPendingChanges()));
    }
    return result;
  }

  /**
   * Downloads contents of the file shelved into the specified shelveset. Method doesn't attempts to
   * check item type.
   *
   * @param clientConfig Current configuration.
   * @param raw          Item to download shelved content for.
   * @return Byte array with file content.
   */
  public static byte[] downloadShelvedFile(TfsClientConfiguration clientConfig, PendingChange raw, IProgressMonitor monitor)
    throws ScmCommunicationException {
    VersionControlClient versionControlClient = getCollectionVersionControlClient(clientConfig, monitor);

    putStatusMessage(monitor, String.format("Downloading '%s' shelved file content...", raw.getServerItem()));

    File tempFile;
    try {
      // The temporary file is removed once its whole content has been read into memory.
      tempFile = raw.downloadShelvedFileToTempLocation(versionControlClient, "tmp.txt");
    } catch (Exception e) {
      throw new ScmCommunicationException(e);
    }
    tempFile.deleteOnExit();
    try {
      return FileUtils.readFileToByteArray(tempFile);
    } catch (IOException e) {
      throw new ScmCommunicationException(e);
    } finally {
      tempFile.delete();
    }
  }

  /**
   * Gets base version for the pending checkout, i.e. shelved file.
   *
   * @param clientConfig  Client configuration.
   * @param shelvedFile   Shelved change to get base version for.
   * @param monitor       Progress indicator.
   * @return Base version for the specified change, tecnically it's one of the changesets.
   */
  public static IScmVersion getShelvedFileBaseVersion(TfsClientConfiguration clientConfig, PendingChange shelvedFile, IProgressMonitor monitor) throws ScmCommunicationException {
    // Shelved and local pending changes share the same base version lookup.
    return getPendingFileBaseVersion(clientConfig, shelvedFile, monitor);
  }

  /**
   * Gets changeset details.
   *
   * @param clientConfiguration Current configuration.
   * @param changesetId         Changeset is to get details for.
   * @param monitor             Progress indicator.
   * @return Changeset instance.
   */
  public static TfsChangeset getChangeset(TfsClientConfiguration clientConfiguration, int changesetId, IProgressMonitor monitor)
    throws ScmCommunicationException {
    VersionControlClient versionControlClient = getCollectionVersionControlClient(clientConfiguration, monitor);

    putStatusMessage(monitor, "Getting a changeset details...");

    Changeset changeset;
    try {
      changeset = versionControlClient.getChangeset(changesetId, true, true, null, null);
    } catch (Exception e) {
      // The message includes the ID. queryChangesets relies on this exception type to skip IDs
      // that fail.
      throw new ScmCommunicationException(String.format("Unable to query a '%d' changeset information.", changesetId), e);
    }

    return new TfsChangeset(clientConfiguration, changeset);
  }

  /**
   * Gets a list of changesets from the current collection.
   *
   * @param clientConfig Current configuration.
   * @param queryParams  Query parameters: project, user, ID range, date range or specific IDs.
   * @param monitor      Progress indicator.
   * @return List of collection changesets.
   */
  public static List<TfsChangeset> queryChangesets(TfsClientConfiguration clientConfig, QueryChangesetsParams queryParams, IProgressMonitor monitor)
    throws ScmCommunicationException {
    VersionControlClient versionControlClient = getCollectionVersionControlClient(clientConfig, monitor);

    putStatusMessage(monitor, "Getting a list of changesets from the server...");

    // process passed parameters
    // step 1. Query Params
    boolean queryAll = queryParams.queryAll;
    // The ID range takes priority over the date range, and the date range needs both dates.
    // specificIds are used only when queryAll, the ID range and the date range are all absent.
    boolean queryRangeById = queryParams.startId >= 1;
    boolean queryRangeByDate = queryParams.fromDate != null && queryParams.toDate != null;
    boolean querySomeIds = queryParams.specificIds != null && queryParams.specificIds.size() > 0;

    // step 2. VersionSpec instances to use for changesets query
    VersionSpec versionFrom = null;
    VersionSpec versionTo = LatestVersionSpec.INSTANCE;
    if (queryRangeById) {
      // step 2a. get specified ID1
      versionFrom = VersionSpec.parseSingleVersionFromSpec(String.format("C%d", queryParams.startId), queryParams.userName);

      // step 2b. process ID2 if specified
      if (queryParams.endId != 0) {
        versionTo = VersionSpec.parseSingleVersionFromSpec(String.format("C%d", queryParams.endId), queryParams.userName);
      }

    } else if (queryRangeByDate) {
        // step 2c. get VersionSpec objects for the specified date range
        // dates are formatted in UTC with a trailing "Z"
        TimeZone tz = TimeZone.getTimeZone("UTC");
        // The formatter is created per call because SimpleDateFormat is not thread-safe. The spec
        // becomes "D" followed by the UTC time in this pattern.
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        df.setTimeZone(tz);

        String fromAsIso8601 = df.format(queryParams.fromDate);
        versionFrom = VersionSpec.parseSingleVersionFromSpec(String.format("D%s", fromAsIso8601), queryParams.userName);

        String toAsIso8601 = df.format(queryParams.toDate);
        versionTo = VersionSpec.parseSingleVersionFromSpec(String.format("D%s", toAsIso8601), queryParams.userName);
    }

    // query changesets, different methods for different query cases
    List<TfsChangeset> result;
    if (queryAll || queryRangeById || queryRangeByDate) {
      // query changesets history
      Changeset[] changesets;
      try {
        // The team project name serves as the server path. An integer of Integer.MAX_VALUE means
        // no count limit. A null versionFrom when only queryAll is set means from the first
        // changeset. Results come back newest first, because sortAscending is false.
        changesets = versionControlClient.queryHistory(queryParams.teamProjectName, LatestVersionSpec.INSTANCE, 0, RecursionType.FULL, queryParams.userName,
          versionFrom, versionTo, Integer.MAX_VALUE, true, false, true, false);
      } catch (Exception e) {
        throw new ScmCommunicationException(e);
      }

      result = new ArrayList<TfsChangeset>(changesets.length);
      for (Changeset changeset : changesets) {
        result.add(new TfsChangeset(clientConfig, changeset));
      }
    } else if (querySomeIds) {
      // query some changesets by their IDs, skipping those that fail
      result = new ArrayList<TfsChangeset>();
      for (Integer changesetId : queryParams.specificIds) {
        TfsChangeset changeset = null;
        try {
          // Each ID costs a separate server round trip. Failed IDs are logged and skipped, so the
          // result can be shorter than the ID list while keeping its order.
          changeset = getChangeset(clientConfig, changesetId, monitor);
        } catch (ScmCommunicationException e) {
          log.error(e.getMessage(), e);
          continue;
        }
        result.add(changeset);
      }
    } else {
      // This is reached when no criterion is set. For example, startId 0, missing dates and an
      // empty specificIds list.
      throw new ScmCommunicationException("Invalid query changesets parameters. Please contact support.");
    }

    return result;
  }

  /**
   * Gets a list of changesets related to the selected change item, i.e. when and how the item
   * has been changed since creation till now.
   *
   * @param clientConfig   Client configuration.
   * @param changeItem     Item to get changesets history for.
   * @param stopAfter      Restricts a number of changesets in the result.
   * @param monitor        Progress monitor for long-running tasks.
   * @return Changesets list.
   */
  public static List<TfsChangeset> getChangesetHistory(TfsClientConfiguration clientConfig, TfsChange changeItem, int stopAfter, IProgressMonitor monitor)
    throws ScmCommunicationException {
    VersionControlClient versionControlClient = getCollectionVersionControlClient(clientConfig, monitor);

    String serverFilePath = changeItem.getServerPath();
    putStatusMessage(monitor, String.format("Downloading '%s' file content...", serverFilePath));

    VersionSpec version = changeItem.getVersionSpec();
    Changeset[] changesets;
    try {
      // History is queried up to the item's own version, with a null lower bound. The deletion ID
      // lets deleted items be queried. stopAfter caps the number of changesets returned, newest
      // first.
      changesets = versionControlClient.queryHistory(changeItem.getServerPath(), version, changeItem.getDeletionID(), RecursionType.FULL,
          null, null, version, stopAfter, true, false, true, false);
    } catch (Exception e) {
      throw new ScmCommunicationException(String.format("Unable to query a '%s' item history.", changeItem.getServerPath()), e);
    }

    List<TfsChangeset> result = new ArrayList<TfsChangeset>(changesets.length);
    for (Changeset changeset : changesets) {
      result.add(new TfsChangeset(clientConfig, changeset));
    }

    return result;
  }

  /**
   * Downloads a file content.
   *
   * @param clientConfig Current configuration.
   * @param changeItem   Item to download content for.
   * @param monitor      Progress indicator.
   * @return Byte array with file content.
   */
  public static byte[] downloadChangedFile(TfsClientConfiguration clientConfig, TfsChange changeItem, IProgressMonitor monitor)
    throws ScmCommunicationException {
    VersionControlClient versionControlClient = getCollectionVersionControlClient(clientConfig, monitor);

    String serverFilePath = changeItem.getServerPath();
    putStatusMessage(monitor, String.format("Downloading '%s' file content...", serverFilePath));

    File tempFile;
    try {
      tempFile = changeItem.downloadFileToTempLocation(versionControlClient, "tmp.txt");
    } catch (Exception e) {
      throw new ScmCommunicationException(e);
    }
    // As with shelved files, the temporary file is deleted once it has been read.
    tempFile.deleteOnExit();

    try {
      return FileUtils.readFileToByteArray(tempFile);
    } catch (IOException e) {
      // A read failure is also shown on the monitor before it is rethrown.
      if (monitor != null) {
        monitor.subTask(e.getMessage());
      }
      throw new ScmCommunicationException(e);
    } finally {
      tempFile.delete();
    }
  }

  /**
   * Gets a list of available TFS projects in Team Foundation Server.
   *
   * @param clientConfig Current configuration.
   * @param includeUsers If true then assigned user information should be included.
   * @param monitor    Progress indicator.
   * @return List of TFS projects.
   */
  public static List<TfsTeamProject> getTeamProjects(TfsClientConfiguration clientConfig, boolean includeUsers, IProgressMonitor monitor)
    throws ScmCommunicationException {
    // This uses its own connection rather than the cached version control client.
    TFSTeamProjectCollection projectCollection = getTeamProjectCollection(clientConfig, monitor);
    String collectionName = projectCollection.getName();

    putStatusMessage(monitor, String.format("Getting project list for the '%s' collection...", collectionName));

    List<TfsTeamProject> result = new ArrayList<TfsTeamProject>();
    try {
      ProjectCollectionEntity teamProjectCollectionEntity =
        projectCollection.getTeamProjectCollectionEntity(false);
      TeamProjectEntity[] teamProjects = teamProjectCollectionEntity.getTeamProjects();

      // iterate projects and add data to result
      for (TeamProjectEntity projectEntity : teamProjects) {
        // get users information
        List<TfsUserIdentity> teamProjectUsers = null;
        if (includeUsers) {
          teamProjectUsers = getTeamProjectUsers(projectCollection, projectEntity, monitor);
        }

        // add project to result
        TfsTeamProject teamProject = new TfsTeamProject(projectEntity.getProjectName(), teamProjectUsers);
        result.add(teamProject);
      }

      return result;
    } catch (Exception e) {
      // Any failure, including one from a single project's user lookup, aborts the whole project
      // list.
      throw new ScmCommunicationException(e);
    } finally {
      projectCollection.close();
    }
  }

  /**
   * Gets a list of all assigned users for the specified team project.
   *
   * @param projectCollection Current project collection.
   * @param teamProject Team project to get users for.
   * @param monitor Progress indicator.
   * @return List of team project users.
   */
  private static List<TfsUserIdentity> getTeamProjectUsers(TFSTeamProjectCollection projectCollection, TeamProjectEntity teamProject,
                                                           IProgressMonitor monitor) {
    List<TfsUserIdentity> result = new ArrayList<TfsUserIdentity>();
    // A null project yields an empty list with no server calls.
    if (teamProject == null) {
      return result;
    }

    String projectName = teamProject.getProjectName();
    // Identities whose display name starts with the bracketed project name are treated as project
    // groups and skipped. For project "Web", anything starting with "[Web]" is skipped.
    String teamProjectName = String.format("[%s]", projectName);

    putStatusMessage(monitor,
      String.format("Getting user list for the '%s' project...", projectName));

    IIdentityManagementService identityManagementService= new IdentityManagementService2(projectCollection);
    TeamFoundationIdentity[] projectGroups = identityManagementService.listApplicationGroups(teamProject.getProjectURI(), ReadIdentityOptions.EXTENDED_PROPERTIES);
    for (TeamFoundationIdentity projectGroup : projectGroups) {
      String projectGroupDisplayName = projectGroup.getDisplayName();
      // Each group is read with expanded membership. Every member is then read again one by one,
      // so the number of server calls grows with the total member count across groups.
      TeamFoundationIdentity[][] allGroupsMembersData = identityManagementService.readIdentities(IdentitySearchFactor.ACCOUNT_NAME,
          new String[]{projectGroupDisplayName}, MembershipQuery.EXPANDED, ReadIdentityOptions.EXTENDED_PROPERTIES);

      for (TeamFoundationIdentity[] allGroupsMembers : allGroupsMembersData) {
        for (TeamFoundationIdentity groupMembers : allGroupsMembers) {
          for (IdentityDescriptor groupMember : groupMembers.getMembers()) {
            TeamFoundationIdentity userIdentity = identityManagementService.readIdentity(IdentitySearchFactor.IDENTIFIER, groupMember.getIdentifier(),
                MembershipQuery.EXPANDED, ReadIdentityOptions.EXTENDED_PROPERTIES);
            if (userIdentity != null) {
              String userName = userIdentity.getDisplayName();
              // The account comes from the "Account" extended property, which is why
              // EXTENDED_PROPERTIES is requested.
              String userAccount = (String)userIdentity.getProperty("Account");
              // remove team groups and add user only is it is not yet in a list
              if (!userName.startsWith(teamProjectName)) {
                TfsUserIdentity tfsUserIdentity = new TfsUserIdentity(userName, userAccount);
                // Deduplication relies on TfsUserIdentity.equals and a linear scan of the list.
                if (!result.contains(tfsUserIdentity)) {
                  result.add(tfsUserIdentity);
                }
              }
            }
          }
        }
      }
    }

    return result;
  }

  /**
   * Gets workspace mapping for the local path.
   *
   * @param clientConfig Current configuration.
   * @param localPath    Local path to get mapping for.
   * @param monitor      Progress indicator.
   * @return Workspace instance.
   */
  public static Workspace getWorkspace(TfsClientConfiguration clientConfig, String localPath, IProgressMonitor monitor)
    throws ScmCommunicationException {
    VersionControlClient versionControlClient = getCollectionVersionControlClient(clientConfig, monitor);
    TFSTeamProjectCollection projectCollection = versionControlClient.getConnection();
    PersistenceStoreProvider persistenceStoreProvider = projectCollection.getPersistenceStoreProvider();

    // The workspace info cache is refreshed for the configured user before the lookup below, so
    // this step must stay ahead of getWorkspace(localPath).
    Workstation workstation = Workstation.getCurrent(persistenceStoreProvider);
    workstation.ensureUpdateWorkspaceInfoCache(versionControlClient, clientConfig.getUserName());

    putStatusMessage(monitor, "Getting a workspace mapping details...");

    try {
      return versionControlClient.getWorkspace(localPath);
    } catch (Exception e) {
      throw new ScmCommunicationException(e);
    }
  }

  /**
   * Converts semicolon-separated checkin note string value into
   * CheckinNote instance.
   *
   * @param notes String representation of checkin notes.
   * @return CheckinNote instance.
   */
  private static CheckinNote getCheckinNote(String notes) {
    // Blank notes mean no check-in note, and null is passed to checkIn.
    if (StringUtils.isBlank(notes)) {
      return null;
    }

    // Entries are split on ';' and then on '='. For example, "A=1;B=2" gives two fields. An entry
    // without '=' or with an empty value makes split[1] throw. Any text after a second '=' is
    // dropped. A trailing ';' is harmless because split drops trailing empty strings.
    String[] strings = notes.split(";");
    List<CheckinNoteFieldValue> checkinNoteFieldValues = new ArrayList<CheckinNoteFieldValue>(strings.length);
    for (String note : strings) {
      String[] split = note.split("=");
      CheckinNoteFieldValue noteFieldValue = new CheckinNoteFieldValue(split[0], split[1]);
      checkinNoteFieldValues.add(noteFieldValue);
    }

    CheckinNoteFieldValue[] values = new CheckinNoteFieldValue[checkinNoteFieldValues.size()];
    return new CheckinNote(checkinNoteFieldValues.toArray(values));
  }

  /**
   * Checks in specific list of files into the specified project workspace.
   *
   * @param clientConfig    Client configuration.
   * @param files           Files list to commit; the workspace is taken from the first file.
   * @param checkinNotesStr Additional information as a string, components are
   *                        separated by semicolon, pairs in form "key=value".
   * @param comment         Support information.
   * @param monitor         Progress indicator.
   * @return ID of the submitted changeset.
   */
  public static int commitFiles(TfsClientConfiguration clientConfig, List<File> files, String checkinNotesStr, String comment, IProgressMonitor monitor)
    throws ScmCommunicationException {
    // An empty list is rejected, while a null list throws NullPointerException.
    if (files.size() == 0) {
      throw new ScmCommunicationException("Check In error: No files specified for Check In.");
    }

    putStatusMessage(monitor, "Committing review materials...");

    // The workspace is resolved from the first file only. All files are assumed to belong to that
    // same workspace.
    String localPath = files.get(0).getPath();
    Workspace workspace = getWorkspace(clientConfig, localPath, monitor);

    // get a set of all files to commit
    Set<String> filesToCommit = new HashSet<String>(files.size());
    for (File file : files) {
      // Matching compares absolute path strings exactly with each pending change's local item. A
      // different case or separator will not match. Listed files without a pending change are
      // skipped silently.
      filesToCommit.add(file.getAbsolutePath());
    }

    try {
      PendingSet pendingSet = workspace.getPendingChanges();
      PendingChange[] pendingChanges = pendingSet.getPendingChanges();

      List<PendingChange> pendingChangesToCommit = new ArrayList<PendingChange>();
      for (PendingChange pendingChange : pendingChanges) {
        String localItem = pendingChange.getLocalItem();
        if (filesToCommit.contains(localItem)) {
          pendingChangesToCommit.add(pendingChange);
        }
      }

      // This throws only when none of the files matched. Because it is inside the try, it is
      // caught below and wrapped in a second ScmCommunicationException.
      if (pendingChangesToCommit.size() == 0) {
        throw new ScmCommunicationException("Check In error: No pending changes can be found for the review.");
      }

      pendingChanges = pendingChangesToCommit.toArray(new PendingChange[pendingChangesToCommit.size()]);

      // A malformed notes string throws here, inside the try, so it reaches the caller wrapped in
      // a ScmCommunicationException.
      CheckinNote checkinNote = getCheckinNote(checkinNotesStr);
      // Returns the ID of the changeset created by the check-in.
      return workspace.checkIn(pendingChanges, comment, checkinNote, null, null);
    } catch (Exception e) {
      throw new ScmCommunicationException(e);
    }
  }

  /**
   * Gets a list of pending changes available in the specified folder.
   *
   * @param path Path to get pending changes for
   * @return List with all pending changes wrapped into TfsPendingChange instances.
   */
  public static List<IScmLocalCheckout> getPendingChanges(TfsClientConfiguration clientConfig, String path, IProgressMonitor monitor)
    throws ScmCommunicationException {
    putStatusMessage(monitor, "Getting a list of pending changes...");

    try {
      Workspace workspace = getWorkspace(clientConfig, path, monitor);
      PendingSet pendingSet = workspace.getPendingChanges();
      // A missing pending set yields an empty list rather than an error.
      if (pendingSet == null) {
        return new ArrayList<IScmLocalCheckout>();
      }

      PendingChange[] pendingChanges = pendingSet.getPendingChanges();
      List<IScmLocalCheckout> result = new ArrayList<IScmLocalCheckout>(pendingChanges.length);

      for (PendingChange pendingChange : pendingChanges) {
        ItemType itemType = pendingChange.getItemType();
        // if a file then add it to a result immediately
        if  (itemType == ItemType.FILE) {
          result.add(new TfsPendingChange(clientConfig, pendingChange, workspace));
        }
        // in case of pending changes in folder add the contained files to a result
        else {
          result.addAll(processPendingChangesInFolder(clientConfig, pendingChange, workspace, path));
        }
      }

      return result;
    } catch (Exception e) {
      throw new ScmCommunicationException(e);
    }
  }

  private static List<IScmLocalCheckout> processPendingChangesInFolder(TfsClientConfiguration clientConfig,
                                                                       PendingChange pendingChangeFolder,
                                                                       Workspace workspace,
                                                                       String path) {
    List<IScmLocalCheckout> result = new ArrayList<IScmLocalCheckout>();

    String serverItemPath = "";
    for (WorkingFolder folder : workspace.getFolders()) {
      // The match is an exact string comparison with the working folder's local path. If no folder
      // matches, serverItemPath is taken from the workspace mapping of the path.
      if (path.equals(folder.getWebServiceObject().getLocal())) {
        serverItemPath = folder.getWebServiceObject().getItem();
        break;
      }
    }
    if (StringUtils.isEmpty(serverItemPath)) {
      serverItemPath = workspace.getMappedServerPath(path);
    }

    // Uses the client cached on the configuration, not a getter, so this relies on getWorkspace
    // having run first in getPendingChanges and cached it. Full recursion with folders skipped
    // means every file under the folder is listed, not only the ones that changed.
    ItemSet items = clientConfig.versionControlClient.getItems(pendingChangeFolder.getLocalItem(), RecursionType.FULL);
    for (Item item : items.getItems()) {
      if (item.getItemType() != ItemType.FOLDER) {
        String localPath = prepareLocalPath(item, path, serverItemPath);
        result.add(convertToTfsPendingChange(clientConfig, pendingChangeFolder, item, localPath, workspace));
      }
    }

    return result;
  }

  private static TfsPendingChange convertToTfsPendingChange(TfsClientConfiguration clientConfiguration,
                                                            PendingChange pendingChangeFolder,
                                                            Item pendingChangeFileItem,
                                                            String localPath,
                                                            Workspace workspace) {

    // Builds a change for each file by copying change type, lock level and candidate flag from the
    // folder's change. Version is 0, so getPendingFileBaseVersion returns null for these
    // synthesized files.
    PendingChange pendingChange = new PendingChange(
        pendingChangeFileItem.getWebServiceObject().getItem(),           //serverItem
        pendingChangeFileItem.getWebServiceObject().getItem(),           //sourceServerItem
        pendingChangeFileItem.getChangeSetID(),                          //noteworthyVersion
        0,                                                               //encoding
        0,                                                               //version
        pendingChangeFolder.getLockLevel(),                              //lockLevel
        localPath,                                                       //localItem
        pendingChangeFileItem.getItemType(),                             //itemType
        pendingChangeFileItem.getWebServiceObject().getItemid(),         //itemid
        pendingChangeFileItem.getWebServiceObject().getDate(),           //itemDate
        pendingChangeFileItem.getChangeSetID(),                          //changesetID
        pendingChangeFolder.getChangeType(),                             //changeType
        null,                                                            //propertyValues
        null,                                                            //candidateNodeInfos
        0,                                                               //sourceDeletionID
        0,                                                               //originalEncoding
        null,                                                            //localItemHash
        pendingChangeFolder.isCandidate()                                //isCandidate
    );

    pendingChange.setPendingSetName(pendingChangeFolder.getPendingSetName());
    pendingChange.setPendingSetOwner(pendingChangeFolder.getPendingSetOwner());
    pendingChange.setPendingSetOwnerDisplay((pendingChangeFolder.getPendingSetOwnerDisplay()));
    return new TfsPendingChange(clientConfiguration, pendingChange, workspace);
  }

  private static String prepareLocalPath(Item item, String path, String serverItemPath) {
    // Maps a server path to a local one by replacing the working folder's server path with the
    // local path. For example, item "$/P/src/a/b.txt" with mapping "$/P/src" and path "C:\w\src"
    // gives "C:\w\src/a/b.txt". String.replace changes every occurrence, not only a leading
    // prefix.
    String localPath = item.getWebServiceObject().getItem().replace(serverItemPath, path);

    // The separator style follows the given local path. The example above becomes
    // "C:\w\src\a\b.txt", and a path without backslashes gets only forward slashes.
    if (path.contains("\\")) {
      return localPath.replace("/", "\\");
    }

    return localPath.replace("\\", "/");
  }

  /**
   * Enumeration of all query changesets parameters.
   */
  public static class QueryChangesetsParams {
    /** Project name to get changesets for. */
    public String teamProjectName = null;
    /** Change author to get changesets for. */
    public String userName = null;
    /** True if all collection changesets are to be queried. */
    public boolean queryAll = false;
    /** If specified a first changeset to fetch. Use 0 to omit this parameter. */
    public int startId = 0;
    /** If specified a last changeset to fetch. Use 0 to omit this parameter. */
    public int endId = 0;
    /** List of specific IDs to query - used when no other query criteria are given. */
    public List<Integer> specificIds = null;
    /** Date to query since date-range. */
    public Date fromDate = null;
    /** Date to query till date-range. */
    public Date toDate = null;
  }

  /**
   * Checks if debug mode is set. If true then the property with native
   * files is set to the 'lib/tfs/libs/native' directory two levels above the user directory.
   *
   * @param nativeFilesDirectory Location of the TFS SDK library.
   * @return True for debug mode, false otherwise.
   */
  static boolean isDebugMode(String nativeFilesDirectory) {
    // This has a side effect: when it returns true, it has already set the native directory
    // property.
    if (Strings.isNullOrEmpty(nativeFilesDirectory)) {
      return false;
    }
    // not a jar location - not a debug mode
    if (!nativeFilesDirectory.endsWith(".jar")) {
      return false;
    }

    // now get base directory path
    String userDirectory = System.getProperty("user.dir", null);
    if (Strings.isNullOrEmpty(userDirectory)) {
      return false;
    }
    // The path is not normalized. For example, user.dir "/w/a/b" gives
    // "/w/a/b/../../lib/tfs/libs/native", which resolves to "/w/lib/tfs/libs/native".
    String debugPath = String.format("%s%s..%s..%slib%stfs%slibs%snative", userDirectory, File.separator, File.separator,
      File.separator, File.separator, File.separator, File.separator);
    // now check if directory exists
    try {
      File nativeDirecory = new File(debugPath);
      if (!nativeDirecory.exists()) {
        return false;
      }
    } catch (Exception exception) {
      return false;
    }

    System.setProperty(TFS_NATIVE_DIRECTORY_PROPERTY, debugPath);
    return true;
  }
}
