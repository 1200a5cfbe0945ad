/*
 * Represents one stored revision of a reviewed file and links it to its changelists, its content
 * and its metrics. Content lives in the engine's large-object store, keyed by the MD5 kept in
 * data. When the engine has an implementation proxy, content and type questions go to the proxy;
 * otherwise they are handled locally against the store and providers. Metrics are cached in the
 * metrics field, which loadMetrics fills and refresh and the content setters clear. Dates, author
 * and comment come from the commit changelist when one is set, else from the upload changelist.
 */
package com.welvitro.ccollab.datamodel;

import com.google.common.base.Objects;
import com.welvitro.ccollab.binary.BinaryFileConversionException;
import com.welvitro.ccollab.binary.DocumentProvider;
import com.welvitro.ccollab.datamodel.client.ChangeType;
import com.welvitro.ccollab.datamodel.client.FileSource;
import com.welvitro.ccollab.datamodel.internal.DataValidator;
import com.welvitro.filetypes.FileTypeUtils;
import com.welvitro.filetypes.ParseLinesCache;
import com.welvitro.filetypes.ParsePoint;
import com.welvitro.filetypes.coloring.IContentSource;
import com.welvitro.func.Lambda;
import com.welvitro.func.Lambdas;
import com.welvitro.func.Promise;
import com.welvitro.highlighting.IBaseLexicalInfo;
import com.welvitro.highlighting.IHighlightingSchemasManager;
import com.welvitro.io.MultiEncodingReader;
import com.welvitro.scm.IScmSystem;
import com.welvitro.util.ChunkedPath;
import com.welvitro.util.CompareUtils;
import com.welvitro.util.FilePatternList;
import com.welvitro.util.PathUtils;
import com.welvitro.util.SmartBearUtils;
import com.welvitro.util.commons.ObjectUtils;
import com.welvitro.utils.Hashing;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Optional;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.core.runtime.NullProgressMonitor;

final public class Version extends EngineObjectBase<Version, VersionData>
{
	private static final Log LOG = LogFactory.getLog(Version.class);
	private static final String LOC_CYCLOMATIC_LINKS_ERROR =
			"File revisions uploaded to the review contain cyclical parent-child links. "
					+ "The 'Lines of Code' metrics could be calculated incorrectly.";

	public static final Version[] EMPTY_ARRAY = new Version[] {};
	/**
	 * Validator for the commit changelist id column, declared as a foreign key to ChangelistData.
	 */
	public static final DataValidator CHANGELIST_COMMIT_ID_DATA_VALIDATOR =
			DataValidator.getObjectId().setForeignKey(ChangelistData.class, true).setSince(539);

	/**
	 * Orders by effective date, then changelist id, then version id, so versions with equal dates
	 * still get a stable order.
	 */
	public static final Comparator<Version> BY_DATE_COMPARATOR = new Comparator<Version>()
	{
		@Override
		public int compare(Version x, Version y)
		{
			int cmp = x.getDate().compareTo(y.getDate());
			if (cmp == 0)
				cmp = x.getChangelist().getId().compareTo(y.getChangelist().getId());
			if (cmp == 0)
				cmp = x.getId().compareTo(y.getId());
			return cmp;
		}
	};

	public static final Comparator<Version> BY_ID_COMPARATOR = new Comparator<Version>()
	{
		@Override
		public int compare(Version x, Version y)
		{
			int cmp = x.getId().compareTo(y.getId());
			return cmp;
		}
	};

	/**
	 * Path comparison here is case sensitive, unlike BY_PATH_COMPARATOR. When paths match, a
	 * version whose SCM version is "unversioned" sorts first: x "unversioned" against y "12" on
	 * the same path gives -1. Remaining ties fall to changelist id and then version id.
	 */
	public static final Comparator<Version> BY_FILEPATH_COMPARATOR = new Comparator<Version>()
	{
		@Override
		public int compare(Version x, Version y)
		{
			int cmp = x.getFilePath().compareTo(y.getFilePath());
			if (cmp == 0)
				if ("unversioned".equals(x.getScmVersion()) && !"unversioned".equals(y.getScmVersion()))
					cmp = -1;
				else if (!"unversioned".equals(x.getScmVersion()) && "unversioned".equals(y.getScmVersion()))
					cmp = 1;
			if (cmp == 0)
				cmp = x.getChangelist().getId().compareTo(y.getChangelist().getId());
			if (cmp == 0)
				cmp = x.getId().compareTo(y.getId());
			return cmp;
		}
	};

	/**
	 * Handles line splitting for getContentAsLines.
	 */
	private final VersionImplHelper versionImplHelper;

	public Version(Engine engine, VersionData data)
	{
		super(engine, data);
		versionImplHelper = new VersionImplHelper(this);
	}

	@Override
	protected void deleteParts()
	{
		FileMetrics metrics = loadMetrics();
		if (metrics != null)
			metrics.delete();
		getEngine().getFileMetricsProvider().invalidate(this);
		getEngine().purgeVersionCaches();
	}

	@Override
	public void refresh()
	{
		// Clears the cached metrics before reloading, so the next loadMetrics queries the store
		// again.
		metrics = null;
		super.refresh();
	}

	@Override
	public int compareTo(Version v)
	{
		// Natural order: changelist id, then file path ignoring case, then SCM version name.
		int cmp = data.changelistId.compareTo(v.data.changelistId);
		if (cmp == 0)
			cmp = getFilePath().compareToIgnoreCase(v.getFilePath());
		if (cmp == 0)
			cmp = data.scmVersionName.compareTo(v.data.scmVersionName);
		return cmp;
	}

	public static Comparator<Version> getComparatorByDate()
	{
		return BY_DATE_COMPARATOR;
	}

	public static Comparator<Version> getComparatorById()
	{
		return BY_ID_COMPARATOR;
	}

	/**
	 * <b>Note:</b> This comparator is case <b>insensitive</b>.
	 */
	public static Comparator<Version> getComparatorByPath()
	{
		return BY_PATH_COMPARATOR;
	}

	private static final Comparator<Version> BY_PATH_COMPARATOR = new Comparator<Version>()
	{
		@Override
		public int compare(Version x, Version y)
		{
			// Ties on path fall back to the id, so distinct versions of one file never compare
			// equal.
			int cmp = x.getFilePath().compareToIgnoreCase(y.getFilePath());
			if (cmp == 0)
				cmp = x.getId().compareTo(y.getId());
			return cmp;
		}
	};

	private transient Changelist changelist;
	private transient Changelist changelistCommit;
	private FileMetrics metrics;

	/**
	 * Each call returns a new comparator with its own path cache. The map grows by one ChunkedPath
	 * per distinct path string, so use one instance for one sort. Ties are broken by id.
	 */
	public static Comparator<Version> getComparatorByPathShallowFirst()
	{
		return new Comparator<Version>()
		{
			private Comparator<ChunkedPath> cmpr = ChunkedPath.getComparator();
			private HashMap<String, ChunkedPath> map = new HashMap<String, ChunkedPath>();

			private ChunkedPath getPath(String path)
			{
				ChunkedPath result = map.get(path);
				if (result == null)
					map.put(path, result = new ChunkedPath(path));
				return result;
			}

			@Override
			public int compare(Version o1, Version o2)
			{
				int cmp = cmpr.compare(getPath(o1.getFilePath()), getPath(o2.getFilePath()));
				if (cmp == 0)
					cmp = IEngineObject.BY_ID.compare(o1, o2);
				return cmp;
			}
		};
	}

	/**
	 * Counts lines as parsed by the engine's shared ParseLinesCache for this version's content
	 * source.
	 */
	public int physicalLineCount()
	{
		ParseLinesCache plc = getEngine().getParseLinesCache();
		List<ParsePoint> lines = plc.getLines(asContentSource());
		return lines.size();
	}

	public boolean isSameFile(Version version)
	{
		return getFilePath().equals(version.getFilePath());
	}

	public int getChangelistId()
	{
		return data.changelistId;
	}

	/**
	 * Loads the changelist lazily on first use and keeps it; the method is synchronized so
	 * concurrent callers share one loaded object.
	 */
	synchronized public Changelist getChangelist()
	{
		if (changelist == null)
			changelist = getEngine().loadEngineObjectById(Changelist.class, data.changelistId);
		return changelist;
	}

	Changelist getCommitChangelist()
	{
		if (changelistCommit == null)
			changelistCommit = getEngine().loadEngineObjectById(Changelist.class, data.changelistCommitId);
		return changelistCommit;
	}

	/**
	 * A null argument is ignored, so an existing commit changelist is never cleared here.
	 */
	void setCommitChangelist(Changelist changelistCommit)
	{
		if (changelistCommit != null)
		{
			this.changelistCommit = changelistCommit;
			data.changelistCommitId = changelistCommit.getId();
		}
	}

	private Changelist getEffectiveChangelist()
	{
		// The commit changelist takes precedence; the upload changelist is the fallback.
		return (Changelist)ObjectUtils.defaultIfNull(getCommitChangelist(), getChangelist());
	}

	/**
	 * Engine.MIN_DATABASE_DATE marks an unset check-in date. In that case the effective
	 * changelist's date is used instead, or null when there is no changelist.
	 */
	public Date getDate()
	{
		Date checkinDate = getCheckinDate();
		if (!Engine.MIN_DATABASE_DATE.equals(checkinDate))
			return checkinDate;

		Changelist changelist = getEffectiveChangelist();
		return changelist == null ? null : changelist.getDate();
	}

	public Date getUploadedDate()
	{
		Changelist changelist = getEffectiveChangelist();
		if (changelist == null)
			return null;
		Date uploadedDate = changelist.getUploadedDate();
		// The sentinel is compared by getTime(), so any Date equal to the minimum instant counts
		// as unset and the changelist date is returned.
		if (Engine.MIN_DATABASE_DATE.getTime() == uploadedDate.getTime())
			uploadedDate = changelist.getDate();
		return uploadedDate;
	}

	public String getAuthor()
	{
		Changelist changelist = getEffectiveChangelist();
		return changelist == null ? null : changelist.getAuthor();
	}

	public Date getCheckinDate()
	{
		return data.checkinDate;
	}

	public void setCheckinDate(Date checkinDate)
	{
		data.checkinDate = checkinDate;
	}

	public String getComment()
	{
		Changelist changelist = getEffectiveChangelist();
		return changelist == null ? null : changelist.getComment();
	}

	public String getFilePath()
	{
		return data.filePath;
	}

	public void setFilePath(String filePath)
	{
		data.filePath = filePath;
	}

	public String getLocalFilePath()
	{
		return data.localFilePath;
	}

	public String getScmVersion()
	{
		return data.scmVersionName;
	}

	/**
	 * Returns "" for a null or empty version name. Otherwise the name is formatted by the
	 * changelist's SCM system, or returned raw when the changelist, SCM or system is missing.
	 */
	public String getFormattedScmVersion()
	{
		String text = getScmVersion();
		if (text == null || text.length() == 0)
			return "";
		Changelist changelist = getChangelist();
		if (changelist != null)
		{
			Scm scm = changelist.getScm();
			if (scm != null)
			{
				IScmSystem scmSystem = scm.getScmSystem();
				if (scmSystem != null)
					text = scmSystem.formatVersion(text);
			}
		}
		return text;
	}

	public ChangeType getChangeType()
	{
		return ChangeType.fromCharCode(data.changeType);
	}

	public void setChangeType(ChangeType changeType)
	{
		data.changeType = changeType.getCharCode();
	}

	public void setPageConverterFramework(SystemGlobals.PageConverterFramework pageConverterFramework)
	{
		data.pageConverterFramework = pageConverterFramework.name();
	}

	public SystemGlobals.PageConverterFramework getPageConverterFramework()
	{
		return SystemGlobals.PageConverterFramework.fromStringValue(data.pageConverterFramework);
	}

	public FileSource getFileSource()
	{
		return FileSource.fromCharCode(data.localType);
	}

	public void setFileSource(FileSource fileSource)
	{
		data.localType = fileSource.getCharCode();
	}

	/**
	 * Checked-in and URL sources are not local; local and printed sources are. For an unknown
	 * source the answer follows the changelist: false when it is absent or not local, true
	 * otherwise.
	 */
	public boolean isLocalVersion()
	{
		FileSource.Visitor<Boolean> visitor = new FileSource.Visitor<Boolean>()
		{
			@Override
			public Boolean visitCheckedIn()
			{
				return Boolean.FALSE;
			}

			@Override
			public Boolean visitLocal()
			{
				return Boolean.TRUE;
			}

			@Override
			public Boolean visitPrinted()
			{
				return Boolean.TRUE;
			}

			@Override
			public Boolean visitUrl()
			{
				return Boolean.FALSE;
			}

			@Override
			public Boolean visitUnknown()
			{
				Changelist changelist = getChangelist();

				if (changelist == null)
					return false;

				if (!changelist.isLocal())
					return false;
				Scm scm = changelist.getScm();
				if (ObjectUtils.equals(getEngine().scmNone(), scm))
					return true;
				return true;
			}
		};
		return getFileSource().accept(visitor).booleanValue();
	}

	/**
	 * UNKNOWN change types count as uploads along with UPLOADED.
	 */
	public boolean isUpload()
	{
		ChangeType changeType = getChangeType();
		return changeType.equals(ChangeType.UPLOADED) || changeType.equals(ChangeType.UNKNOWN);
	}

	/**
	 * Remote sources make isContentAvailable false and are excluded from metrics by
	 * isSupportMetrics.
	 */
	public boolean isRemoteUrl()
	{
		return getFileSource() == FileSource.URL || getFileSource() == FileSource.SIMULINK;
	}

	public String getContentMD5()
	{
		return data.contentMd5;
	}

	/**
	 * Returns null for types without metrics. It asks the metrics provider first and creates a
	 * record only when createIfNull is set; the created record is also kept in the metrics field.
	 */
	public IFileMetrics getMetrics(boolean createIfNull)
	{
		if (!isSupportMetrics())
			return null;
		IFileMetrics result = getEngine().getFileMetricsProvider().getMetrics(this);
		if (result == null && createIfNull)
		{
			metrics = getEngine().fileMetricsCreate(this);
			result = metrics;
		}
		return result;
	}

	public IFileMetrics getMetrics()
	{
		return getMetrics(false);
	}

	/**
	 * Queries at most one FileMetricsData row by versionId and caches it until refresh or a
	 * content change clears the field.
	 */
	public FileMetrics loadMetrics()
	{
		if (metrics == null)
		{
			HashMap<String, Integer> criteria = new HashMap<String, Integer>();
			criteria.put("versionId", getId());
			List<FileMetrics> result = getEngine()
					.<FileMetrics, FileMetricsData>queryObjectsSimple(FileMetricsData.class, criteria, 1);
			metrics = SmartBearUtils.getFirstObject(result);
		}
		return metrics;
	}

	/**
	 * Applies only to documents. The record is saved and the provider cache invalidated only when
	 * the page count actually changes.
	 */
	public void updateDocumentMetrics(int newPageCount)
	{
		if (isDocument())
		{
			FileMetrics metrics = loadMetrics();
			if (metrics == null)
			{
				LOG.warn("Metric return null for page " + newPageCount);
				return;
			}

			if (newPageCount != metrics.getPages())
			{
				metrics.setMetricsForDocument(newPageCount);
				metrics.save();
				getEngine().getFileMetricsProvider().invalidate(this);
			}
		}
	}

	/**
	 * Loads at most 10000 labeled locations for this version.
	 */
	public List<LabeledLocation> loadLabeledLocation()
	{
		HashMap<String, Integer> criteria = new HashMap<String, Integer>();
		criteria.put("versionId", getId());
		List<LabeledLocation> result = getEngine()
				.<LabeledLocation, LabeledLocationData>queryObjectsSimple(LabeledLocationData.class, criteria, 10000);
		return result;
	}

	public Version getPreviousVersion()
	{
		return getEngine().loadEngineObjectById(Version.class, data.prevVersionId);
	}

	/**
	 * Passing null stores 0 as the previous id. The page converter framework is copied from
	 * another version sharing this content when one exists; otherwise it comes from prev, or from
	 * the system default when prev is null. If prev is hidden, the system policy either hides this
	 * version as well, or unhides prev and every earlier hidden version along the chain.
	 */
	public void setPreviousVersion(Version prev)
	{
		data.prevVersionId = prev == null ? Integer.valueOf(0) : prev.getId();

		if (!updateFrameworkByContentMd5())
		{
			data.pageConverterFramework = prev == null ? SystemGlobals.IMAGE_CONVERSION_FRAMEWORK.name() : prev.getPageConverterFramework().name();
		}

		if (prev != null && prev.isHidden())
		{
			if (getEngine().getSystemGlobals().getHidedFilesChangesPolicy())
			{
				setHidden(true);
			}
			else
			{
				for (Version prevVersion = prev; prevVersion != null; prevVersion = prevVersion.getPreviousVersion())
				{
					if (prevVersion.isHidden())
						prevVersion.setHidden(false);
				}
			}
		}
	}

	public boolean isHidden()
	{
		return data.hide.intValue() != 0;
	}

	public void setHidden(boolean flag)
	{
		if (flag)
			data.hide = 1;
		else
			data.hide = 0;
	}

	/**
	 * False for remote sources and whenever the store throws while checking for the MD5.
	 */
	public boolean isContentAvailable()
	{
		if (isRemoteUrl())
			return false;

		try
		{
			return getEngine().getLargeObjectStore().exists(getContentMD5());
		}
		catch (IOException ioe)
		{
			return false;
		}
	}

	public InputStream getContentStream() throws IOException
	{
		// An MD5 shorter than 32 characters means no stored content, so null is returned. This
		// check runs before the deleted check, so a deleted version without content also yields
		// null rather than an empty stream.
		if (getContentMD5().length() < 32)
			return null;

		if (getChangeType().equals(ChangeType.DELETED))
			return new ByteArrayInputStream(new byte[] {});

		return getEngine().getLargeObjectStore().load(getContentMD5());
	}

	public File getFile() throws IOException
	{
		if (getContentMD5().length() < 32)
			return null;

		if (getChangeType().equals(ChangeType.DELETED))
			return null;

		return getEngine().getLargeObjectStore().loadFromFile(getContentMD5());
	}

	/**
	 * Reads the whole stream into memory and always closes it. Returns null when getContentStream
	 * reports no content.
	 */
	public byte[] getContent() throws IOException
	{
		InputStream input = getContentStream();
		if (input == null)
			return null;
		try
		{
			return IOUtils.toByteArray(input);
		}
		finally
		{
			input.close();
		}
	}

	public String[] getContentAsLines() throws IOException
	{
		return versionImplHelper.getContentAsLines();
	}

	public String[] getContentAsLines(Charset charset) throws IOException
	{
		return versionImplHelper.getContentAsLines(charset);
	}

	/**
	 * With a proxy, the version is saved before the server receives it; the MD5 is recorded and
	 * cached metrics dropped only after the server accepts it. Locally, the bytes are stored under
	 * their MD5 before the version is saved, so the saved record points at content that already
	 * exists.
	 */
	public void setContent(byte[] content) throws IOException
	{
		String md5 = Hashing.getMD5(content);

		if (getEngine().getImplProxy() != null)
		{
			save(true);
			if (!getEngine().getImplProxy().versionSetContent(this, content))
				throw new IOException("Error saving content on " + Product.current.getProductName() + " Server");
			data.contentMd5 = md5;
			metrics = null;
		}
		else
		{
			getEngine().getLargeObjectStore().save(md5, new ByteArrayInputStream(content), new NullProgressMonitor());
			data.contentMd5 = md5;
			save(true);
		}
	}

	/**
	 * Rejects strings that are not valid MD5s. Without a proxy the assignment runs at once and its
	 * result is wrapped in a promise. With a proxy, the callback updates the MD5 and clears
	 * metrics only when the server reports success.
	 */
	public Promise<Boolean> lazySetContentByMd5(final String md5)
	{
		if (!Hashing.isValidMd5(md5))
			throw new IllegalArgumentException("This should be an MD5: " + md5);

		IEngineImplementationProxy implProxy = getEngine().getImplProxy();
		if (implProxy == null)
		{
			return Lambdas.always(setContentByMd5(md5));
		}

		save(true);
		return implProxy.lazyVersionSetContentByMD5(getId(), md5, new Lambda<Void, Boolean>()
		{
			@Override
			public Void f(Boolean success)
			{
				if (success)
				{
					Version.this.metrics = null;
					Version.this.data.contentMd5 = md5;
				}
				return null;
			}
		});
	}

	/**
	 * See {@link #setContentByMd5(String, boolean)}
	 */
	public boolean setContentByMd5(String md5)
	{
		return setContentByMd5(md5, false);
	}

	/**
	 * Forces the rewrite path. If the content cannot be attached (missing in the store or refused
	 * by the proxy), the MD5 is still recorded in data without saving.
	 */
	public void copyContentByMd5(String md5)
	{
		if (!setContentByMd5(md5, true))
			data.contentMd5 = md5;
	}

	/**
	 * Points this version at content already stored under the given MD5, without uploading it again.
	 */
	public boolean setContentByMd5(String md5, boolean updateMetric)
	{
		// Reassigning a different MD5 throws. Setting the same MD5 again, or setting one when none
		// is recorded, is allowed.
		if (!StringUtils.isBlank(data.contentMd5) && !data.contentMd5.equals(md5))
			throw new IllegalStateException("Version content already set.");

		if (getEngine().getImplProxy() != null)
		{
			save(true);
			boolean result = getEngine().getImplProxy().versionSetContentByMd5(this, md5);
			if (result)
			{
				data.contentMd5 = md5;
				metrics = null;
				getEngine().getLog().debug("Version data successfully set without upload.");
			}
			return result;
		}
		else
		{
			try
			{
				ILargeObjectStore store = getEngine().getLargeObjectStore();
				if (store.exists(md5))
				{
					// updateMetric only forces this rewrite; given the guard above, an existing
					// MD5 here equals md5. Opening the stream confirms the content can be loaded
					// before the record is changed and saved.
					if (updateMetric || StringUtils.isBlank(data.contentMd5))
					{
						InputStream stream = null;
						try
						{
							stream = store.load(md5);
							if (stream == null)
							{
								getEngine().getLog().warn("Unexpected missing content");
								return false;
							}
						}
						finally
						{
							if (stream != null)
								stream.close();
						}

						data.contentMd5 = md5;
						updateFrameworkByContentMd5();

						save(true);
					}

					getEngine().getLog().debug("Version data successfully set without upload.");
					// Also returned when the MD5 was already recorded and nothing was rewritten.
					return true;
				}
				// The store does not hold this content, so nothing changes.
				return false;
			}
			catch (NullPointerException npe)
			{
				// Failures while reading the store are logged and reported as false instead of
				// being thrown.
				getEngine().getLog().warn("Content unavailable: " + md5, npe);
			}
			catch (IOException ioe)
			{
				getEngine().getLog().warn("Exception occurred accessing data store.", ioe);
			}

			return false;
		}
	}

	/**
	 * A null latest means this version. Metrics are loaded or created first. Documents only get
	 * their page count refreshed, while other files are measured from their content. An
	 * IOException is logged and the record is still saved.
	 */
	public void updateMetrics(Version base, Version latest)
	{
		if (latest == null)
			latest = this;

		metrics = findOrCreatemetrics();
		try
		{
			// documents only get their page count refreshed
			if (isDocument())
			{
				updateDocumentMetrics();
			}
			else
			{
				updateNonDocumentMetrics(base, latest);
			}
		}
		catch (IOException e)
		{
			getEngine().getLog().error(e);
		}

		metrics.save();
	}

	private void updateNonDocumentMetrics(Version base, Version latest) throws IOException
	{
		// A missing base or an added file is measured alone; otherwise base and latest content are
		// compared.
		if (base == null || latest.getChangeType().equals(ChangeType.ADDED))
		{
			metrics.setMetricsForFirstVersion(latest.getContent());
		}
		else
		{
			metrics.setMetricsForTwoVersions(base.getContent(), latest.getContent());
		}
	}

	private void updateDocumentMetrics() throws IOException
	{
		try
		{
			DocumentProvider documentProvider = getEngine().getDocumentProvider();
			// The page count goes through the document provider; a conversion failure is logged,
			// not thrown.
			documentProvider.getPageCount(this);
		}
		catch (BinaryFileConversionException bfce)
		{
			getEngine().getLog().error("Could not get page count for version " + this, bfce);
		}
	}

	private FileMetrics findOrCreatemetrics()
	{
		FileMetrics metric = loadMetrics();
		if (metric == null)
			metric = getEngine().fileMetricsCreate(this);
		return metric;
	}

	/**
	 * Updates the metrics of this version, comparing its content with the given base version.
	 */
	public void updateMetrics(Version base)
	{
		updateMetrics(base, null);
	}

	/**
	 * Documents are not excluded here; updateMetrics gives them the page-count path.
	 */
	public boolean isSupportMetrics()
	{
		return !isImage() && !isBinary() && !isRemoteUrl() && !isSpreadsheet();
	}

	/**
	 * Lazily computed type flags, cached after their first check.
	 */
	private Boolean binary = null;
	private Boolean image = null;
	private Boolean document = null;

	public boolean isBinary()
	{
		if (binary == null)
		{
			// Printed files are never treated as binary, whatever their path.
			if (FileSource.PRINTED.equals(getFileSource()))
			{
				binary = false;
			}
			else
			{
				FilePatternList list = FilePatternList.fromString(getEngine().getSystemGlobals().getBinaryFilePatterns());
				binary = list.matches(getFilePath());
			}
		}
		return binary;
	}

	public boolean isImage()
	{
		if (image == null)
		{
			FilePatternList list = FilePatternList.fromString(getEngine().getSystemGlobals().getImageFilePatterns());
			image = list.matches(getFilePath());
		}
		return image;
	}

	/**
	 * The proxy decides when present. Locally, the answer is false when there is no document
	 * provider or the extension is listed as a text pattern; otherwise the provider decides.
	 */
	public boolean isDocument()
	{
		if (document == null)
		{
			IEngineImplementationProxy proxyEngine = getEngine().getImplProxy();
			if (proxyEngine != null)
			{
				document = proxyEngine.versionIsDocument(this);
			}
			else
			{
				DocumentProvider documentProvider = getEngine().getDocumentProvider();
				if (documentProvider == null || isDefinedTextFiles())
				{
					document = false;
				}
				else
				{
					document = documentProvider.isDocument(this);
				}
			}
		}
		return document;
	}

	/**
	 * Unlike the other type checks, this result is recomputed on every call.
	 */
	public boolean isSpreadsheet()
	{
		IEngineImplementationProxy proxyEngine = getEngine().getImplProxy();
		if (proxyEngine != null)
		{
			return proxyEngine.versionIsSpreadsheet(this);
		}

		if (getEngine().getSpreadsheetProvider() == null)
		{
			return false;
		}

		if (isDefinedTextFiles())
		{
			return false;
		}

		return getEngine().getSpreadsheetProvider().isSpreadsheet(this);
	}

	private boolean isDefinedTextFiles()
	{
		// Builds "." plus the extension and checks it against the text file patterns: "src/A.java"
		// gives ".java".
		return getEngine().getSystemGlobals().getTextFilePatterns().contains("." + FilenameUtils.getExtension(getFilePath()));
	}

	@Override
	public String toString()
	{
		return new StringBuilder(super.toString()).append(": ").append(getFilePath()).toString();
	}

	public List<UserVersionAction> findAllUserVersionActions()
	{
		return getEngine().userVersionActionsFind(10000, null, null, Collections.singleton(getId()));
	}

	/**
	 * Each returned source caches its decoded text after the first getContent call, so reuse one
	 * source to avoid rereading the store.
	 */
	public IContentSource asContentSource()
	{
		return new IContentSource()
		{
			String content = null;

			@Override
			public String getContentMd5()
			{
				return Version.this.getContentMD5();
			}

			@Override
			public IBaseLexicalInfo getLexicalInfo()
			{
				IHighlightingSchemasManager highlightingSchemasManager = getEngine().getHighlightingSchemasManager();
				return FileTypeUtils.getHighlightingSchema(highlightingSchemasManager, getFilePath());
			}

			@Override
			public long getContentLength()
			{
				try
				{
					// Size comes from the store for the MD5; an IOException is rethrown unchecked
					// as DataModelException.
					return getEngine().getLargeObjectStore().getBytes(getContentMd5());
				}
				catch (IOException e)
				{
					throw new DataModelException(e);
				}
			}

			@Override
			public String getContent()
			{
				if (content != null)
					return content;
				try
				{
					return content = MultiEncodingReader.convertToString(getContentStream(), true);
				}
				catch (IOException e)
				{
					throw new DataModelException(e);
				}
			}

			@Override
			public Charset getCharset()
			{
				// Null charset: the text is decoded by MultiEncodingReader, not with a fixed
				// charset.
				return null;
			}

			@Override
			public String getContent(int start, int stop)
			{
				// stop is inclusive: getContent(0, 4) returns the first five characters.
				return getContent().substring(start, stop + 1);
			}
		};
	}

	/**
	 * Both paths are normalized with the same case rule before comparing. The first match is
	 * returned, or null when none matches.
	 */
	@SuppressWarnings("deprecation")
	public static Version findVersionByFilePathNormalized(List<Version> versions, String filePath, boolean caseSensitive)
	{
		filePath = PathUtils.normalize(filePath, caseSensitive, true);
		for (Version version : versions)
		{
			if (0 == CompareUtils.compareObjects(PathUtils.normalize(version.getFilePath(), caseSensitive, true), filePath))
				return version;
		}
		return null;
	}

	/**
	 * Looks for versions sharing this content MD5, excluding this one, and copies the page
	 * converter framework from the first found. Returns false when the lookup returns null or only
	 * this version matches.
	 */
	public boolean updateFrameworkByContentMd5()
	{
		List<Version> md5Versions = getEngine().versionsByContentMd5(data.contentMd5);
		if (md5Versions != null)
		{
			Optional<Version> option = md5Versions.stream().filter(c -> !Objects.equal(c.getId(), this.getId())).findFirst();
			option.ifPresent(
					version -> data.pageConverterFramework = version.getPageConverterFramework().name());
			return option.isPresent();
		}
		return false;
	}
}
