package com.welvitro.ccollab.datamodel;

import com.google.common.collect.Maps;
import com.welvitro.collaborator.client.exceptions.CollabClientException;
import com.welvitro.beans.ConfigUtils;
import com.welvitro.ccollab.client.CollabClientInvalidInputException;
import com.welvitro.ccollab.datamodel.client.ChangeType;
import com.welvitro.ccollab.datamodel.client.ClientOptions;
import com.welvitro.ccollab.datamodel.client.FileSource;
import com.welvitro.ccollab.datamodel.internal.DataValidator;
import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.filetypes.ParsePoint;
import com.welvitro.io.ContentBlob;
import com.welvitro.jsonrpc.ReviewService;
import com.welvitro.jsonrpc.SessionService;
import com.welvitro.jsonrpc.impl.BatchRequest;
import com.welvitro.jsonrpc.impl.JsonRequestException;
import com.welvitro.jsonrpc.impl.JsonRpcUtils;
import com.welvitro.jsonrpc.review.Action;
import com.welvitro.jsonrpc.review.BaseVersionDescriptor;
import com.welvitro.jsonrpc.review.ChangelistDescriptor;
import com.welvitro.jsonrpc.review.CommitInfo;
import com.welvitro.jsonrpc.review.HasChangelistId;
import com.welvitro.jsonrpc.review.HasVersionId;
import com.welvitro.jsonrpc.review.PreviousVersionDescriptor;
import com.welvitro.jsonrpc.review.Source;
import com.welvitro.jsonrpc.review.VersionDescriptor;
import com.welvitro.jsonrpc.session.AuthenticationRequest;
import com.welvitro.jsonrpc.session.LoginTicketRequest;
import com.welvitro.jsonrpc.session.LoginTicketResponse;
import com.welvitro.jsonrpc.session.Metadata;
import com.welvitro.scm.IScmChangelist;
import com.welvitro.scm.IScmCommitInfo;
import com.welvitro.scm.IScmConnectionParameters;
import com.welvitro.scm.IScmLocalCheckout;
import com.welvitro.scm.IScmSystem;
import com.welvitro.scm.IScmVersion;
import com.welvitro.scm.ScmChangeset;
import com.welvitro.scm.ScmCommitInfoSimple;
import com.welvitro.scm.ScmEmptyChangelistException;
import com.welvitro.scm.ScmUtils;
import com.welvitro.scm.impl.clearcase.ClearCaseChangelist;
import com.welvitro.scm.impl.common.ScmConnectionParameters;
import com.welvitro.util.FilePatternList;
import com.welvitro.util.Hashing;
import com.welvitro.util.NumberUtils;
import com.welvitro.util.PathUtils;
import com.welvitro.util.UtcDateUtils;
import org.apache.commons.lang3.ArrayUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.SubProgressMonitor;

/**
 * Represents the SCM configuration used for a particular upload to the server, and builds
 * changelists and versions from SCM changes.
 */
public class Scm extends EngineObjectBase<Scm, ScmData>
{
	
	private static final Log log = LogFactory.getLog(Scm.class);
	
	/**
	 * Lower bound for the upload truncation size. Truncation is disabled by default but can be
	 * enabled by setting the system property named
	 *     "smartbear.ccollab.upload.truncate.size" 
	 * to the maximum number of file bytes to pass to the server. Files smaller than 4MB are
	 * never truncated.
	 */
	static final int BYTES_NEVER_TRUNCATE_UPLOAD_SMALLER_THAN = 4*1024*1024;
	

	public static final DataValidator FIELD_VALIDATOR_SCM_CONFIG_ID = DataValidator.getIndexedId().setForeignKey(ScmConfigData.class, true).setSince(503);

	///////////////////////////////////////////////////////////////////////////
	// Construction

	public Scm(Engine engine, ScmData data)
	{
		super(engine, data);
	}

	///////////////////////////////////////////////////////////////////////////
	// EngineObject methods
	
	@Override
	public void deleteParts()
	{
		// Deleting an SCM also drops the engine's SCM cache.
		getEngine().purgeScmCache();
	}
	
	///////////////////////////////////////////////////////////////////////////
	// Properties
	//
	
	/**
	 * @return The title for this SCM, e.g. "Perforce: E:\wrk\project".
	 */
	public String getTitle()
	{
		return data.title;
	}

	/**
	 * Sets the title for this SCM such as "Perforce: E:\wrk\project". If a null or zero-length
	 * string is passed, the title is unaffected.
	 */
	public void setTitle(String title)
	{
		if (title != null && title.length() > 0)
			data.title = title;
	}

	/**
	 * @return The SCM provider token, such as "p4" for Perforce.
	 */
	public String getProvider()
	{
		return data.provider;
	}

	/**
	 * Sets the SCM provider token, such as "p4" for Perforce. If a null or zero-length string is
	 * passed, the provider token is unaffected.
	 */
	public void setProvider(String provider)
	{
		if (provider != null && provider.length() > 0)
			data.provider = provider;
	}

	/**
	 * @return The IScmSystem based on the SCM provider token, or null if the token is missing or
	 *         invalid.
	 */
	public IScmSystem getScmSystem()
	{
		return ScmUtils.getScmSystemFromToken(getProvider());
	}

	/**
	 * @return The ScmConfig with which this SCM is associated, or null if none.
	 */
	public ScmConfig getScmConfig()
	{
		return getEngine().loadEngineObjectById(ScmConfig.class, data.scmConfigId);
	}

	/**
	 * Associates this Scm with the provided ScmConfig. Can also clear an existing association by
	 * passing null.
	 */
	public void setScmConfig(ScmConfig config)
	{
		// 0 stands for no association.
		data.scmConfigId = (config == null ? 0 : config.getId());
	}

	/**
	 * @return true if this SCM is associated with the provided ScmConfig.
	 */
	public boolean isAssociatedWith(ScmConfig config)
	{
		// config must not be null.
		return (data.scmConfigId.equals(config.getId()));
	}

	/**
	 * @return The path to the SCM command line executable, or null if using the default,
	 *         such as "C:\program files\perforce\p4.exe"
	 */
	public String getCmdlinePath()
	{
		return data.cmdlinePath;
	}

	/**
	 * Sets the path to the SCM command line executable, such as "C:\program
	 * files\perforce\p4.exe".
	 */
	public void setCmdlinePath(String path)
	{
		data.cmdlinePath = path;
	}

	/**
	 * @return The connection parameters needed to set up a client connection to the
	 *         depot (which is different than the depot connection parameters).
	 */
	public IScmConnectionParameters getConnectionParams()
	{
		return new ScmConnectionParameters(data.configA, data.configB, data.configC,
			data.configD, data.configE);
	}

	/**
	 * Sets the connection parameters needed to set up a client connection to the depot.
	 * Null values are coerced to empty strings.
	 */
	public void setConnectionParams(IScmConnectionParameters configParams)
	{
		data.configA = StringUtils.defaultString(configParams.getConfigA());
		data.configB = StringUtils.defaultString(configParams.getConfigB());
		data.configC = StringUtils.defaultString(configParams.getConfigC());
		data.configD = StringUtils.defaultString(configParams.getConfigD());
		data.configE = StringUtils.defaultString(configParams.getConfigE());
	}

	/**
	 * Generates a human readable configuration summary suitable for troubleshooting.
	 */
	public String getConfigurationSummary()
	{
		IScmSystem sys = getScmSystem();

		if (sys == null)
			return "<unknown configuration>";

		String type = sys.getName();
		// Looks up the same token a second time rather than reusing sys.
		String config = getScmSystem().formatClientConfiguration(getConnectionParams());

		return type + ": " + config;
	}
	
	///////////////////////////////////////////////////////////////////////////
	// Utility methods
	//
	public String getDescription()
	{
		Scm scmNone = getEngine().scmNone();
		// The engine's "none" SCM gets a generic description.
		if (!equals(scmNone))
		{
			String scmTitle = getTitle();
			String title = "Changes from " + scmTitle;
			ScmConfig config = getScmConfig();
			if (config != null)
			{
				String configTitle = config.getTitle();
				// Example: the SCM title "Perforce: E:\wrk\project" with config "Main" gives
				// "Changes from Perforce: E:\wrk\project (Main)". A config title already contained
				// in the SCM title is not repeated.
				if (StringUtils.isNotBlank(configTitle) && !StringUtils.contains(scmTitle, configTitle))
					title += " (" + configTitle + ")";
			}
			return title;
		}
		return "Uploaded Files";
	}

	///////////////////////////////////////////////////////////////////////////
	// ChangeList upload methods
	//
	public Changelist uploadChangelist(IScmChangelist change, IProgressMonitor monitor) throws
		ScmEmptyChangelistException, ScmCommunicationException,
		DataModelException, IOException
	{
		// Upload the change and its contents
		ChangesetParameters params = buildChangeParams(change, getScmSystem(), "Uploading", new SubProgressMonitor(monitor, 25));
		Changelist changelist = uploadChangeset(params, new SubProgressMonitor(monitor, 75));
		monitor.done();
		return changelist;
	}

	public static ChangelistDescriptor buildChangelist(String binaryFilePatterns, IScmChangelist change, IScmSystem system, IScmConnectionParameters connectionParameters,
			File targetZipFile, IProgressMonitor monitor, ClientOptions clientOptions) throws ScmEmptyChangelistException, ScmCommunicationException,
		DataModelException, IOException
	{
		// Half the work goes to reading the change, half to building the descriptor and the zip.
		ChangesetParameters params = buildChangeParams(change, system, "Processing", new SubProgressMonitor(monitor, 50));
		ChangelistDescriptor changelist = buildChangeset(binaryFilePatterns, params, system, connectionParameters, targetZipFile, new SubProgressMonitor(monitor, 50), clientOptions);
		monitor.done();
		return changelist;
	}

	/** 
	 * Convenience method which constructs a ChangesetParameters from an IScmChangelist object for the
	 * purpose of uploading the contents of an IScmChangelist.
	 */
	private static ChangesetParameters buildChangeParams(IScmChangelist change, IScmSystem system, String action, IProgressMonitor monitor) throws ScmEmptyChangelistException, ScmCommunicationException,
		DataModelException, IOException
	{
		monitor.beginTask(action + " changelist " + system.formatChangelist(change.getId()) + " by " + change.getCommitInfo().getAuthor() + " to " + Product.current.getProductName() + " server", 100);

		ScmChangeset changeset = new ScmChangeset();
		changeset.addAtomicChange(change, monitor);

		// An empty changeset is rejected before a guid is made or anything is sent.
		if (changeset.getNumVersions() == 0)
			throw new ScmEmptyChangelistException(change);

		// Pending changes get a guid. Committed ones carry null, so buildChangeset uses their
		// commit date.
		String guid = change.isPending() ? Hashing.getGuid() : null; 
		
		ChangesetParameters params = new ChangesetParameters(changeset)
			.setAtomic(change.isAtomic())
			.setGuid(guid)
			.setChangeId(change.getId())
			.setDate(change.getCommitInfo().getDate())
			.setAuthor(change.getCommitInfo().getAuthor())
			.setComment(change.getCommitInfo().getComment())
			.setHostGuid(ConfigUtils.getClientGuid());
			
		// Marks the parameters so the JSON factory makes its server calls for this change.
		if  ( change instanceof ClearCaseChangelist )
			params.setClearCaseChangelist(true);

		return params;
	}

	/**
	 * Builds a changelist descriptor for a changeset and writes all of its content to the given
	 * zip file. The changeset does not necessarily need to be complete and may only represent one
	 * version in a multi-version change. The change id may also be null.
	 * @throws ScmCommunicationException 
	 */
	public static ChangelistDescriptor buildChangeset(String binaryFilePatterns, ChangesetParameters params, IScmSystem system, IScmConnectionParameters connectionParameters, File targetZipFile, IProgressMonitor monitor, ClientOptions clientOptions) throws ScmCommunicationException, DataModelException, IOException
	{
		monitor.beginTask("Collecting changelist information", 3);
		JsonFactory factory = new JsonFactory();
		
		ScmChangeset changeset = params.getChangeset();

		// Generate the changelist contents (no upload) and zip file
		Map<Object, String> objToMd5  = createZipFile(binaryFilePatterns, changeset, targetZipFile);
		ChangelistDescriptor result = buildChangeset(params, objToMd5, factory, monitor, clientOptions, system, connectionParameters);
		
		result.setZipName(targetZipFile.getName());
		
		result.setScmToken(ScmUtils.getScmTokenFromSystem(system));
		List<String> scmParams = connectionParameters == null ? null : connectionParameters.asList();
		result.setScmConnectionParameters(scmParams);
		
		monitor.done();
		return result;
	}

	/**
	 * Uploads a changeset to a server along with all the content.
	 * The changeset does not necessarily need to be complete and may only represent one version
	 * in a multi-version change. The caller may then call this method multiple times as they
	 * identify more changes with the same guid. The change id may also be null.
	 * @throws ScmCommunicationException 
	 */
	public Changelist uploadChangeset(ChangesetParameters params, IProgressMonitor monitor) throws ScmCommunicationException, DataModelException, IOException
	{
		monitor.beginTask("Sending local data to "+Product.current.getProductName()+" server", 3);
		Factory<Version, Changelist> factory = new EngineFactory(getEngine(), this);
		
		// Generate the changelist contents
		ScmChangeset changeset = params.getChangeset();
		Map<Object, String> objToMd5 = prepopulateContentCache(changeset);
		
		// The engine path passes no client options, system or connection parameters.
		Changelist result = buildChangeset(params, objToMd5, factory, monitor, null, null, null);
		// Persist everything that was created
		getEngine().saveAll();

		monitor.done();
		return result;
	}
	
	/** 
	 * Convenience method which employs a Factory and progress monitor to actually generate
	 * Changelist and Version objects (or the serialized equivalent) for the purpose of a network
	 * upload or for on-disk generation of a zip file.
	 */
	private static <V, C> C buildChangeset(ChangesetParameters params, Map<Object, String> objToMd5, Factory<V, C> factory, IProgressMonitor monitor, ClientOptions clientOptions, IScmSystem system, IScmConnectionParameters connectionParameters) throws DataModelException,
		ScmCommunicationException, IOException
	{
		// Create the change and all associated versions from the local checkouts
		Date date = params.getDate();
		// A non-empty guid marks a pre-commit change. ChangesetParameters creates a fresh guid by
		// default, so callers that never call setGuid(null) always get the current time here, not
		// the commit date.
		if ((params.getGuid() != null) && (params.getGuid().length() > 0))
			date = UtcDateUtils.UTC(); // use the current time since this change is pre-commit
		if(date == null){
			// fall back to the current time when no date is known
			date = UtcDateUtils.UTC();
		}
		
		monitor.subTask("Creating changelist");
		log.info("Creating changelist");
		C change = factory.buildChange(params.getChangeId(), params.getGuid(), date, params.getAuthor(),
			params.getComment(), params.getHostGuid(), params.isClearCaseChangelist(), clientOptions, system, connectionParameters);
		monitor.worked(1);

		ScmChangeset changeset = params.getChangeset();
		boolean isAtomic = params.isAtomic();
		List<IScmLocalCheckout> checkouts = changeset.getLocalCheckouts();
		List<IScmVersion> checkoutBases = changeset.getLocalCheckoutBases();
		
		// Upload all the local checkouts
		IProgressMonitor versionsMonitor = new SubProgressMonitor(monitor, 1);
		versionsMonitor.beginTask("Upload all the local checkouts to the changelist online", 2 * checkouts.size());
		for (int k = 0; k < checkouts.size(); k++)
		{
			// Avoid dead or redundant entries
			if ((objToMd5.get(checkoutBases.get(k)) != null)  || (objToMd5.get(checkouts.get(k)) != null))
			{
				V versionPrevious;
				
				IScmLocalCheckout checkout = checkouts.get(k);
				String message = factory.getActionMessage();

				if (checkout.getLocalPath() != null)
					message += checkout.getLocalPath();
				else
					message += checkout.getDepotPath(new NullProgressMonitor());
				versionsMonitor.subTask(message);
				log.info(message);

				// Create the base version, then the local file version, and add it to change
				if (checkoutBases.get(k) == null)
					versionPrevious = null;
				else
					versionPrevious = buildScmVersion(isAtomic, null, checkoutBases.get(k), null, false,objToMd5.get(checkoutBases.get(k)), factory, params.isClearCaseChangelist(), clientOptions, system, connectionParameters);
				buildLocalVersion(change, checkouts.get(k), versionPrevious, objToMd5.get(checkouts.get(k)), factory);

			}
		}
		versionsMonitor.done();

		List<IScmVersion> versionsOlder = changeset.getOlderVersions();
		List<IScmVersion> versionsNewer = changeset.getNewerVersions();

		// Upload all the previous and current versions
		versionsMonitor = new SubProgressMonitor(monitor, 1);
		versionsMonitor.beginTask("Upload all the previous and current versions to the changelist online", versionsNewer.size() * 2);
		for (int k = 0; k < versionsNewer.size(); k++)
		{
			if ((objToMd5.get(versionsOlder.get(k)) != null) || (objToMd5.get(versionsNewer.get(k)) != null))
			{
				// One side of the pair may be null, so the message uses whichever version exists.
				IScmVersion noNullVersion = versionsNewer.get(k) == null ? versionsOlder.get(k) : versionsNewer.get(k);
				String message = factory.getActionMessage() + (noNullVersion == null ? "" : noNullVersion.getDepotPath());
				versionsMonitor.subTask(message);
				log.info(message);

				// Create new or deleted file version and add it to change
				V versionPrevious = buildScmVersion(isAtomic, null, versionsOlder.get(k), null, false, objToMd5.get(versionsOlder.get(k)), factory, params.isClearCaseChangelist(), clientOptions, system, connectionParameters);
				buildScmVersion(isAtomic, change, versionsNewer.get(k), versionPrevious, true, objToMd5.get(versionsNewer.get(k)),  factory, params.isClearCaseChangelist(), clientOptions, system, connectionParameters);
			}
		}
		versionsMonitor.done();

		return change;
	}

	
	///////////////////////////////////////////////////////////////////////////
	// Private helper methods

	private static Map<Object, String> createZipFile(String binaryFilePatterns, ScmChangeset changeset, File target) throws IOException, ScmCommunicationException
	{
		return prepopulateContentCache(changeset, binaryFilePatterns, null, target);
	}
	
	/**
	 * Collects all the file content needed to perform the given action and uploads it to the
	 * content cache to prevent multiple connections back to the SCM server.
	 * @throws ScmCommunicationException 
	 */
	protected Map<Object, String> prepopulateContentCache(ScmChangeset changeset) throws IOException, ScmCommunicationException
	{
		return prepopulateContentCache(changeset, getEngine().getSystemGlobals().getBinaryFilePatterns(), getEngine(), null);
	}

	private static Map<Object, String> prepopulateContentCache(ScmChangeset changeset, String binaryFilePatterns, Engine uploadEngine, File zipFileTarget)
			throws IOException, ScmCommunicationException
	{
		// Maps each content source object to the md5 the builder returned for its bytes.
		Map<Object, String> tomd5 = Maps.newHashMap();
		ContentBlob.Builder builder = new ContentBlob.Builder();
		ContentBlob blob = null;
		try
		{
			// Gather local checkout content
			for (IScmLocalCheckout checkout : changeset.getLocalCheckouts())
			{
				if (checkout == null)
					continue;
				addContentToBuilder(tomd5, builder, getContentSource(checkout), binaryFilePatterns);
			}

			// Gather checkout bases, newer and older versions
			for (List<IScmVersion> versions : Arrays.asList(changeset.getLocalCheckoutBases(),
					changeset.getNewerVersions(), changeset.getOlderVersions()))
			{
				for (IScmVersion base : versions)
				{
					if (base == null)
						continue;
					addContentToBuilder(tomd5, builder, getContentSource(base), binaryFilePatterns);
				}
			}

			// The blob is built once, after every source has been added. It is closed in finally
			// even if the upload or the zip write fails. Callers in this class pass either an
			// engine (upload) or a target file (zip), not both.
			blob = builder.build();

			// Do the Upload as needed
			if (uploadEngine != null)
				uploadEngine.saveMulti(blob);

			// Do the Zip as needed
			if (zipFileTarget != null)
				blob.toZipFile(zipFileTarget);

		}
		finally
		{
			if (blob != null)
				blob.close();
		}

		return tomd5;
	}

	/** Represents a source of content that a ContentBlob can make use of */
	private interface ContentSource<S>
	{
		/** Return a tailored source object to aid tracking */
		public S getSource();

		/** Return the essential file path that defines this file */
		public String getPath();

		/** Return the actual content for this source element, up to maxContentSize bytes in size */
		public byte[] getContent(int maxContentSize) throws ScmCommunicationException;
	}

	private static ContentSource<IScmLocalCheckout> getContentSource(final IScmLocalCheckout checkout)
	{
		return new ContentSource<IScmLocalCheckout>()
		{
			@Override
			public IScmLocalCheckout getSource()
			{
				return checkout;
			}

			@Override
			public String getPath()
			{
				return checkout.getLocalPath() == null ? null : checkout.getLocalPath().getPath();
			}

			@Override
			public byte[] getContent(int maxContentSize) throws ScmCommunicationException
			{
				return checkout.getLocalContent(maxContentSize, new NullProgressMonitor());
			}
		};
	}

	private static ContentSource<IScmVersion> getContentSource(final IScmVersion version)
	{
		return new ContentSource<IScmVersion>()
		{
			@Override
			public IScmVersion getSource()
			{
				return version;
			}

			@Override
			public String getPath()
			{
				return version.getDepotPath();
			}

			@Override
			public byte[] getContent(int maxContentSize) throws ScmCommunicationException
			{
				return version.getContent(maxContentSize, new NullProgressMonitor());
			}
		};
	}

	private static void addContentToBuilder(Map<Object, String> tomd5, ContentBlob.Builder builder,
			ContentSource<?> cs, String binaryFilePatterns) throws ScmCommunicationException, IOException
	{
		byte[] data = null;
		boolean ignore = false;

		// Binary filtering applies only when the ignore property is on and the patterns are
		// non-blank. Matching uses the local path for checkouts and the depot path for versions.
		if (IGNORE_BINARY_FILE && StringUtils.isNotBlank(binaryFilePatterns))
		{
			// Only compare files against the binary mask.
			FilePatternList list = FilePatternList.fromString(binaryFilePatterns);
			ignore = cs.getPath() != null && list.matches(cs.getPath());
		}

		if (!ignore)
		{
			// Asks for one byte more than the limit so that an over-limit file shows up by its
			// length. With truncation off (zero or negative limit), 0 is passed.
			data = cs.getContent(MAX_FILE_SIZE_UPLOADED <= 0 ? 0 : MAX_FILE_SIZE_UPLOADED + 1);
			// The warning banner is appended only when a positive limit is exceeded.
			// wasFileTruncated later finds it by its first line.
			if (data != null && MAX_FILE_SIZE_UPLOADED > 0 && data.length > MAX_FILE_SIZE_UPLOADED)
			{
				data = appendTruncationMessage(data);
			}

			if (data != null)
			{
				String md5 = builder.add(new ByteArrayInputStream(data));
				// Keys are the checkout or version objects themselves, and buildChangeset looks
				// them up with the same objects. A source that is ignored as binary or returns
				// null content gets no entry.
				tomd5.put(cs.getSource(), md5);
			}
		}
	}

	/** No versionPrevious means no Previous Version Descriptor is wanted */
	private static <V, C> V buildLocalVersion(C change, IScmLocalCheckout localCheckout, V versionPrevious, String md5, Factory<V, C> factory)
		throws ScmCommunicationException, DataModelException, IOException
	{
		// Reached only when no change is given. One is then built from the checkout's user name
		// with an empty comment.
		if (change == null)
			change = factory.buildChange(null, null, null, localCheckout.getClientConfiguration().getUserName(), "", null, false, null, null, null);

		// A checkout without a base is always treated as having no previous version, so a
		// CONTROLLED state becomes ADDED.
		ChangeType changeType = getChangeType(localCheckout.getState(new NullProgressMonitor()), versionPrevious == null);
		FileSource localLetter = getFileSource(localCheckout);
		String versionName = localCheckout.getLocalVersionName(new NullProgressMonitor());
		String localPath = PathUtils.canonicalize(localCheckout.getLocalPath());
		String serverPath = localCheckout.getDepotPath(new NullProgressMonitor());
		
		// If the md5 is an empty string return an MD5_EMPTY
		if (md5 == null || "".equalsIgnoreCase(md5)) md5 = Hashing.MD5_EMPTY;

		// md5 is never null from here on. A checkout kept only because its base had content
		// arrives with null and gets MD5_EMPTY.
		V version = factory.buildVersion(change, null, serverPath, localPath, versionName, changeType, localLetter, true, false, null, null, null,md5);
		if (versionPrevious != null)
			factory.setPreviousVersion(version, versionPrevious);
		log.debug("Version built==" + version.toString() + "  ;  md5 ==" + md5);
		 
		// Set after the previous version is linked.
		factory.setMd5(version, md5);
		return version;
	}

	/**
	 * Builds a version (and, where needed, its own changelist) from an SCM version using the
	 * given factory.
	 * @throws ScmCommunicationException 
	 */
	private static <V, C> V buildScmVersion(boolean isAtomic, C change, IScmVersion scmVersion, V versionPrevious, boolean isNewerVersion, String md5, Factory<V, C> factory, boolean isClearCaseChangelist, ClientOptions clientOptions, IScmSystem system, IScmConnectionParameters connectionParameters)
		throws ScmCommunicationException, DataModelException, IOException
	{
		// A missing base or older version yields neither a version nor a changelist.
		if (scmVersion == null)
			return null;

		IScmCommitInfo commitInfo = scmVersion.getCommitInfo(new NullProgressMonitor());
		// Missing commit info is replaced by an empty one so the changelist can still be built.
		if (commitInfo == null)
			commitInfo = new ScmCommitInfoSimple();
		
		// Without an atomic change, each version gets its own changelist from its commit info
		C changelistCommit = change;
		// When an atomic change is supplied, every version goes into that one change. Otherwise a
		// changelist is built from the version's own commit info. With no change supplied (base
		// and older versions), it becomes the change and changelistCommit stays null. With one
		// supplied, the version stays in it and the new changelist is recorded as its commit
		// changelist.
		if ((change == null) || !isAtomic)
		{
			String scmId = commitInfo.getAtomicTransactionId();
			
			// Local versions get a fresh guid
			String localGuid = scmVersion.isLocalVersion() ? Hashing.getGuid() : null;
	
			C changelist = factory.buildChange(scmId, localGuid, commitInfo.getDate(), commitInfo.getAuthor(),
				commitInfo.getComment(), ConfigUtils.getClientGuid(), isClearCaseChangelist, clientOptions, system, connectionParameters);
	
			if (change == null)
				change = changelist;
			else
				changelistCommit = changelist;
		}

		// Only a newer version with no previous version gets the remap in getChangeType. Base and
		// older versions keep their raw state.
		ChangeType changeType = getChangeType(commitInfo.getState(), isNewerVersion && (versionPrevious == null));
		FileSource fileSource = getFileSource(scmVersion);
		String versionName = scmVersion.getVersion();
		// If the md5 is an empty string return an MD5_EMPTY
		if (md5 == null || "".equalsIgnoreCase(md5)) md5 = Hashing.MD5_EMPTY;
		V version = factory.buildVersion(change, changelistCommit, scmVersion.getDepotPath(), null, versionName, changeType, fileSource, isNewerVersion, isClearCaseChangelist, clientOptions, system, connectionParameters,md5);
		if (versionPrevious != null)
			factory.setPreviousVersion(version, versionPrevious);
		log.debug("Version built == " + version.toString() + "  ;  md5 ==" + md5);
		factory.setMd5(version, md5);
		return version;
	}

	public static ChangeType getChangeType(IScmCommitInfo.State state, boolean isNewerVersionWithoutPrevious)
	{
		// A file reported as modified or deleted but with nothing to compare against cannot be
		// shown that way. Modified becomes added, and deleted becomes reverted.
		if (isNewerVersionWithoutPrevious)
		{
			if (state == IScmCommitInfo.State.CONTROLLED)
			{
				state = IScmCommitInfo.State.ADDING;
				log.debug("No previous version found for modified file, treating as added");
			}
			else if (state == IScmCommitInfo.State.DELETING)
			{
				state = IScmCommitInfo.State.REVERTED;
				log.debug("No previous version found for deleted file, treating as reverted");
			}
		}
		ChangeType changeType;
		switch (state)
		{
			case UNKNOWN:
			case UNCONTROLLED:
				changeType = ChangeType.UNKNOWN;
				break;
			case ADDING:
			case BRANCHING:
				changeType = ChangeType.ADDED;
				break;
			case DELETING:
				changeType = ChangeType.DELETED;
				break;
			case REVERTED:
				changeType = ChangeType.REVERTED;
				break;
			case ADDEDDIRECTORY:
				changeType = ChangeType.ADDEDDIRECTORY;
				break;
			case ACCUREV_INCLUDE:
				changeType = ChangeType.INCLUDED;
				break;
			case ACCUREV_EXCLUDE:
				changeType = ChangeType.EXCLUDED;
				break;
			case ACCUREV_INCLUDE_DIR_ONLY:
				changeType = ChangeType.INCLUDED_DIR_ONLY;
				break;
			case ACCUREV_INCLUDE_DIR:
				changeType = ChangeType.INCLUDED_DIR;
				break;
			case ACCUREV_EXCLUDE_DIR:
				changeType = ChangeType.EXCLUDED_DIR;
				break;
			// CONTROLLED and any state not listed above map to MODIFIED.
			default:
				changeType = ChangeType.MODIFIED;
		}
		return changeType;
	}

	public static FileSource getFileSource(Object obj)
	{
		boolean isLocal;

		if (obj instanceof IScmVersion)
			isLocal = (((IScmVersion)obj).isLocalVersion());
		else if (obj instanceof IScmLocalCheckout)
			isLocal = true; // files fetched from local workspace tagged as LOCAL from the server's perspective
		else
			throw new IllegalArgumentException();

		// Local-workspace checkouts and local SCM versions count as LOCAL. Any other type throws.
		return isLocal ? FileSource.LOCAL : FileSource.CHECKEDIN;
	}

	static byte[] appendTruncationMessage(byte[] content)
	{
		// The banner is encoded with the platform default charset.
		return ArrayUtils.addAll(content, Scm.FILE_TOO_BIG_MESSAGE.getBytes());
	}

	public static boolean wasFileTruncated(String[] lines)
	{
		// Matches only a line exactly equal to the banner's first line.
		return (ArrayUtils.lastIndexOf(lines, FILE_TOO_BIG_MESSAGE_FIRST_LINE) >= 0);
	}

	public static boolean wasFileTruncated(List<ParsePoint> lines, String content)
	{
		// Scans from the end because the banner is appended after the content.
		for (int i = (lines.size() - 1); i >= 0; i--)
		{
			ParsePoint point = lines.get(i);
			if (FILE_TOO_BIG_MESSAGE_FIRST_LINE.equals(point.substring(content)))
				return true;
		}
		return false;
	}

	public static boolean getIgnoreBinaryFile()
	{
		// Off unless the property holds a value commons-lang reads as true, such as "true", "yes"
		// or "on".
		return BooleanUtils.toBoolean(System.getProperty("smartbear.ccollab.upload.ignore.binary.file", "false" ));
	}

	public static int getMaxFileSizeForUpload()
	{
		// Truncation is disabled (0) unless the system property is set
		long userPref = NumberUtils.parseLongSpecial(System.getProperty("smartbear.ccollab.upload.truncate.size"), 0);
		// Never truncate files under 4MB and don't exceed Integer.MAX_VALUE.
		if (userPref > Integer.MAX_VALUE) userPref = Integer.MAX_VALUE;
		else if (userPref > 0) userPref = Math.max((int)userPref, BYTES_NEVER_TRUNCATE_UPLOAD_SMALLER_THAN);
		// Worked examples: with the property unset, the default 0 leaves truncation off. 1000 is
		// raised to 4194304, and the banner then reads "Only the first 4096KB". 10000000 is kept,
		// and the banner reads 9765KB. Anything above Integer.MAX_VALUE is clamped. A negative
		// value is returned as is, and addContentToBuilder treats it as off.
		return (int)userPref;
	}

	/**
	 * Must stay above FILE_TOO_BIG_MESSAGE. Static fields initialize in textual order and the
	 * message reads this value, so moved below it the message would always say 0KB.
	 */
	private final static int MAX_FILE_SIZE_UPLOADED = getMaxFileSizeForUpload();
	private final static String FILE_TOO_BIG_MESSAGE_FIRST_LINE = "******* WARNING: FILE TOO BIG! *******";
	private final static String FILE_TOO_BIG_MESSAGE = "\n" + FILE_TOO_BIG_MESSAGE_FIRST_LINE + "\n*******\n******* Only the first " + (MAX_FILE_SIZE_UPLOADED / 1024) + "KB will be displayed. *******\n*******\n\n";
	private final static boolean IGNORE_BINARY_FILE = getIgnoreBinaryFile();

	/**
	 * Wraps the parameters of a change. Author and date, when not set, are derived from the
	 * changeset.
	 */
	public static class ChangesetParameters
	{
		private final ScmChangeset changeset;
		private boolean isAtomic = false;
		private String guid;
		private String changeId;
		private String author;
		private Date date;
		private String comment;
		private String hostGuid;
		private boolean isClearCaseChangelist;

		public ChangesetParameters(ScmChangeset changeset)
		{
			this.changeset = changeset;
			// The default guid makes the change count as pending. buildChangeParams replaces it
			// with null for committed changes.
			this.guid = Hashing.getGuid();
		}
		
		public ChangesetParameters(ScmChangeset changeset, String comment)
		{
			this(changeset);
			setComment(comment);
		}

		public boolean isClearCaseChangelist()
		{
			return isClearCaseChangelist;
		}

		public ChangesetParameters setClearCaseChangelist(boolean clearCaseChangelist)
		{
			isClearCaseChangelist = clearCaseChangelist;
			return this;
		}

		public boolean isAtomic()
		{
			return isAtomic;
		}

		public ChangesetParameters setAtomic(boolean isAtomic)
		{
			this.isAtomic = isAtomic;
			return this;
		}

		public String getGuid()
		{
			return guid;
		}

		public ChangesetParameters setGuid(String guid)
		{
			this.guid = guid;
			return this;
		}

		public String getChangeId()
		{
			return changeId;
		}

		public ChangesetParameters setChangeId(String changeId)
		{
			this.changeId = changeId;
			return this;
		}

		public String getAuthor() throws ScmCommunicationException
		{
			// Falls back to the authors described by the changeset.
			return (author == null) ? changeset.describeAuthors() : author;
		}

		public ChangesetParameters setAuthor(String author)
		{
			this.author = author;
			return this;
		}

		public Date getDate() throws ScmCommunicationException
		{
			// Falls back to the changeset's most recent date.
			return (date == null) ? changeset.getMostRecentDate() : date;
		}

		public ChangesetParameters setDate(Date date)
		{
			this.date = date;
			return this;
		}

		public String getComment() throws ScmCommunicationException
		{
			// The changeset decides how the stored comment is combined with its own.
			return changeset.describeComents(comment);
		}

		public ChangesetParameters setComment(String comment)
		{
			this.comment = comment;
			return this;
		}

		public String getHostGuid()
		{
			return hostGuid;
		}

		public ChangesetParameters setHostGuid(String hostGuid)
		{
			this.hostGuid = hostGuid;
			return this;
		}

		public ScmChangeset getChangeset()
		{
			return changeset;
		}
	}

	private static class EngineFactory implements Factory<Version, Changelist>
	{
		private final Engine engine;
		private final Scm scm;

		public EngineFactory(Engine engine, Scm scm)
		{
			this.engine = engine;
			this.scm = scm;
		}

		public Changelist buildChange(String id, String localGuid, Date date, String author, String comment, String hostGuid, boolean isClearCaseChangelist, ClientOptions clientOptions, IScmSystem system, IScmConnectionParameters connectionParameters) throws ScmCommunicationException
		{
			// Client options, system, parameters and md5 are not used here. md5 is applied
			// afterwards through setMd5.
			return engine.changelistCreate(id,scm, localGuid, date, author, comment, hostGuid);
		}

		public Version buildVersion(Changelist change, Changelist commitChange, String scmPath, String localPath, String name, ChangeType changeType, FileSource source, boolean isNewer, boolean isClearCaseChangelist, ClientOptions ClientOptions, IScmSystem system, IScmConnectionParameters connectionParameters, String md5) throws ScmCommunicationException
		{
			return engine.versionCreate(change,commitChange, scmPath, localPath, name, changeType, source);
		}

		public void setMd5(Version version, String md5)
		{
			version.lazySetContentByMd5(md5);
		}

		public void setPreviousVersion(Version version, Version prevVersion)
		{
			version.setPreviousVersion(prevVersion);
		}

		public String getActionMessage()
		{
			return "Uploading ";
		}
	}

	private static class JsonFactory implements Factory<BaseVersionDescriptor, ChangelistDescriptor>
	{
		public ChangelistDescriptor buildChange(String id, String localGuid, Date date, String author, String comment, String hostGuid, boolean isClearCaseChangelist, ClientOptions clientOptions, IScmSystem system, IScmConnectionParameters connectionParameters) throws ScmCommunicationException
		{
			ChangelistDescriptor descriptor = JsonRpcUtils.create(ChangelistDescriptor.class);
			descriptor.setVersions(new ArrayList<VersionDescriptor>());
			CommitInfo info = JsonRpcUtils.create(CommitInfo.class);
			info.setScmId(id);
			info.setLocal(!StringUtils.isBlank(localGuid));
			info.setDate(date);
			info.setAuthor(author);
			info.setComment(comment);
			info.setHostGuid(hostGuid);
			descriptor.setCommitInfo(info);
			// Server calls happen only for ClearCase changelists with client options. The engine
			// path passes null options and never gets here. The returned id is what later version
			// calls refer to.
			if ( clientOptions != null && isClearCaseChangelist )
			{
				descriptor.setScmToken(ScmUtils.getScmTokenFromSystem(system));
				List<String> scmParams = connectionParameters == null ? null : connectionParameters.asList();
				descriptor.setScmConnectionParameters(scmParams);
			
				try
				{
					BatchRequest batch = getBatchRequest( clientOptions );
					ReviewService service = JsonRpcUtils.create(ReviewService.class, batch);
					HasChangelistId response = service.createChangelist( descriptor );
					sendBatch(batch,clientOptions.isDebug());
					descriptor.setChangelistId(response.getChangelistId());
				}
				catch (CollabClientException e)
				{
					// Only the message of the client exception is carried over.
					throw new ScmCommunicationException( e.getMessage() );
				}
			}
			return descriptor;
		}

		public BaseVersionDescriptor buildVersion(ChangelistDescriptor change, ChangelistDescriptor commitChange, String scmPath, String localPath, String name, ChangeType changeType, FileSource source, boolean isNewer, boolean isClearCaseChangelist, ClientOptions clientOptions, IScmSystem system, IScmConnectionParameters connectionParameters, String md5) throws ScmCommunicationException
		{
			BaseVersionDescriptor descriptor;
			if (isNewer)
			{
				descriptor = JsonRpcUtils.create(VersionDescriptor.class);
				setVersionInfo(descriptor, scmPath, localPath, name, changeType, source);
				// Only newer versions are listed on the changelist. Previous versions are
				// reachable only through setBaseVersion on the newer one.
				change.getVersions().add((VersionDescriptor)descriptor);
			}
			else
			{
				descriptor = JsonRpcUtils.create(PreviousVersionDescriptor.class);
				setVersionInfo(descriptor, scmPath, localPath, name, changeType, source);
				// A previous version carries the commit info of the changelist it was built for.
				setCommitInfo((PreviousVersionDescriptor)descriptor, change.getCommitInfo());
			}
			if ( clientOptions != null && isClearCaseChangelist)
			{
				change.setScmToken(ScmUtils.getScmTokenFromSystem(system));
				List<String> scmParams = connectionParameters == null ? null : connectionParameters.asList();
				change.setScmConnectionParameters(scmParams);
				
				descriptor.setMd5(md5);
				log.debug("Descriptor In ClearCase Changelist == " + descriptor.toString() + "  ;  md5 ==" + md5);
				
				// The server receives the version through the changelist, so a copy of the
				// descriptor's fields is attached to the change before the call. The returned id
				// is then stored back on the descriptor.
				BaseVersionDescriptor versionCreated = JsonRpcUtils.create(BaseVersionDescriptor.class);
				versionCreated.setAction(descriptor.getAction());
				versionCreated.setCommitInfo(descriptor.getCommitInfo());
				versionCreated.setLocalPath(descriptor.getLocalPath());
				versionCreated.setMd5(md5);
				log.debug("VersionCreated In ClearCase Changelist ==" + versionCreated.toString() + "  ;  md5 ==" + md5);
				
				versionCreated.setScmPath(descriptor.getScmPath());
				versionCreated.setScmVersionName(descriptor.getScmVersionName());
				versionCreated.setSource(descriptor.getSource());
				if ( commitChange != null )
					versionCreated.setChangelistCommitId(commitChange.getChangelistId());
				change.setVersionCreated(versionCreated);
				
				try
				{
					BatchRequest batch = getBatchRequest( clientOptions );
					ReviewService service = JsonRpcUtils.create(ReviewService.class, batch);

					HasVersionId response = service.createVersionInChangeList(change);
					sendBatch(batch,clientOptions.isDebug());
					descriptor.setVersionId(response.getVersionId());
				}
				catch (CollabClientException e)
				{
					throw new ScmCommunicationException( e.getMessage() );
				}
			}
			// Links the version to the changelist of its own commit when one was built.
			if (commitChange != null)
				descriptor.setChangelistCommitId(commitChange.getChangelistId());
			return descriptor;
		}

		private void setVersionInfo(BaseVersionDescriptor descriptor, String scmPath, String localPath, String name, ChangeType changeType, FileSource source)
		{
			descriptor.setScmPath(scmPath);
			descriptor.setLocalPath(localPath);
			descriptor.setScmVersionName(name);
			// The enum names must match one to one. valueOf throws IllegalArgumentException for a
			// ChangeType or FileSource name missing from Action or Source.
			descriptor.setAction(Action.valueOf(changeType.name()));
			descriptor.setSource(Source.valueOf(source.name()));
		}
		
		private void setCommitInfo( PreviousVersionDescriptor version, CommitInfo commitInfo )
		{
			CommitInfo info = JsonRpcUtils.create(CommitInfo.class);
			info.setScmId(commitInfo.getScmId());
			info.setAuthor( commitInfo.getAuthor());
			info.setComment( commitInfo.getComment() );
			info.setDate( commitInfo.getDate() );
			info.setHostGuid( commitInfo.getHostGuid() );
			info.setLocal( commitInfo.isLocal() );
			version.setCommitInfo( info );
		}

		public void setPreviousVersion(BaseVersionDescriptor version, BaseVersionDescriptor prevVersion)
		{
			// Works only when the version was built with isNewer true and the previous one with
			// isNewer false. buildChangeset keeps that pairing for both local checkouts and SCM
			// versions.
			if ((version instanceof VersionDescriptor) && (prevVersion instanceof PreviousVersionDescriptor))
				((VersionDescriptor)version).setBaseVersion((PreviousVersionDescriptor)prevVersion);
			else
				throw new IllegalArgumentException("Invalid version type parameters detected");
		}

		@Override
		public void setMd5(BaseVersionDescriptor version, String md5)
		{
			version.setMd5(md5);
		}
		
		@Override
		public String getActionMessage()
		{
			return "Processing ";
		}
	}
	
	private interface Factory<V, C>
	{
		C buildChange(String id, String localGuid, Date date, String author, String comment, String hostGuid, boolean isClearCaseChangelist, ClientOptions clientOptions, IScmSystem system, IScmConnectionParameters connectionParameters) throws ScmCommunicationException;

		V buildVersion(C change, C commitChange, String scmPath, String localPath, String name, ChangeType changeType, FileSource source, boolean isNewer, boolean isClearCaseChangelist, ClientOptions clientOptions, IScmSystem system, IScmConnectionParameters connectionParameters, String md5) throws ScmCommunicationException;

		void setPreviousVersion(V version, V prevVersion);

		void setMd5(V version, String md5);

		String getActionMessage();
	}
	
	///////////////////////////////////////////////////////////////////////////
	// JSON API Entry
	//
	private static BatchRequest getBatchRequest(ClientOptions clientOptions)
	{
		final URL url = clientOptions.getURL();
		boolean isUserProvidedAuth = clientOptions.isUserProvidedAuth();
		final String user = clientOptions.getUser();
		final String password = clientOptions.getPassword();

		BatchRequest batch = new BatchRequest(url.toExternalForm());
		final String loginTicketId = ConfigUtils.getLoginTicketId();
		SessionService sessionSvc = JsonRpcUtils.create(SessionService.class, batch);
		Metadata metadata = JsonRpcUtils.create(Metadata.class);
		
		metadata.setClientName(ConfigUtils.getClientGuid());
		// Sends this client's build number as the expected server version.
		metadata.setExpectedServerVersion(Integer.toString(Product.current.getProductBuild()));
		
		sessionSvc.setMetadata(metadata);

		// A stored ticket is reused unless the user supplied credentials. Otherwise a new ticket
		// is requested with the password, and the callback below saves it.
		if ( (loginTicketId != null) && !isUserProvidedAuth)
		{
			AuthenticationRequest request = JsonRpcUtils.create(AuthenticationRequest.class);
			request.setLogin(user);
			request.setTicket(loginTicketId);
			sessionSvc.authenticate(request);
		}
		else
		{
			LoginTicketRequest request = JsonRpcUtils.create(LoginTicketRequest.class);
			request.setLogin(user);
			request.setPassword(password);
			final LoginTicketResponse ticket = sessionSvc.getLoginTicket(request);
			// Store the new login ticket once the batch has been sent
			batch.addCallback(new Runnable()
			{
				public void run()
				{
					ConfigUtils.saveLoginTicketId(ticket.getLoginTicket());
				}
			});
		}
		return batch;
	}

	private static void sendBatch( BatchRequest batch, boolean isDebug ) throws CollabClientException
	{
		try
		{
			batch.send(isDebug);
		}
		catch ( JsonRequestException e )
		{
			// Request-level errors from the server become invalid input. Transport errors keep
			// their cause.
			throw new CollabClientInvalidInputException( e.getMessage() );
		}
		catch (IOException e)
		{
			throw new CollabClientException(e);
		}
	}
}
