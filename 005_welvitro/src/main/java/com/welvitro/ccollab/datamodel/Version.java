/*
 * Represents one revision of one file within a changelist and ties its stored record to the
 * engine: it lazily loads its changelist, commit changelist and previous version, and reads or
 * writes content in the large object store keyed by the content MD5. Writing content goes through
 * the engine's implementation proxy when one is present, otherwise straight to the store, after
 * which file metrics are rebuilt from the new bytes and the previous version's bytes. Several
 * comparators order versions by changelist, date or path, each ending with an id or version-name
 * tiebreak. Binary, image and document flags are computed once and cached on the instance.
 */
package com.welvitro.ccollab.datamodel;

import com.welvitro.ccollab.binary.BinaryFileConversionException;
import com.welvitro.ccollab.binary.DocumentProvider;
import com.welvitro.ccollab.datamodel.internal.DataValidator;
import com.welvitro.scm.IScmSystem;
import com.welvitro.util.ChunkedPath;
import com.welvitro.util.CompareUtils;
import com.welvitro.util.FilePatternList;
import com.welvitro.util.Hashing;
import com.welvitro.util.PathUtils;
import com.welvitro.util.SmartBearUtils;
import com.welvitro.util.Strings;
import com.welvitro.util.commons.ObjectUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.eclipse.core.runtime.NullProgressMonitor;

public final class Version extends EngineObjectBase<Version,VersionData> {

	public final static Version[] EMPTY_ARRAY = new Version[0];
	
	public final static DataValidator CHANGELIST_COMMIT_ID_DATA_VALIDATOR = DataValidator.getObjectId().setForeignKey(ChangelistData.class,true).setSince(539);
	
	public Version(Engine engine,VersionData data) {
		super(engine,data);
	}

	@Override
	protected void deleteParts() {
		getEngine().purgeVersionCaches();
	}
	
	@Override
	public void refresh() {
		metrics = null;
		super.refresh();
	}

	@Override
	public int compareTo(Version v) {
		int cmp = data.changelistId.compareTo(v.data.changelistId);
		if (cmp==0) cmp = getFilePath().compareToIgnoreCase(v.getFilePath());
		if (cmp==0) cmp = data.scmVersionName.compareTo(v.data.scmVersionName);
		return cmp;
	}

	/**
	 * Calls compareTo on getDate() and getChangelist().getId() without null checks, so both
	 * versions need a changelist with a date.
	 */
	public static final Comparator<Version> BY_DATE_COMPARATOR = new Comparator<Version>() {
		@Override
		public int compare(Version x, Version y) {
			int cmp = x.getDate().compareTo(y.getDate());
			if (cmp==0) cmp = x.getChangelist().getId().compareTo(y.getChangelist().getId());
			if (cmp==0) cmp = x.getId().compareTo(y.getId());
			return cmp;
		}
	};

	public static Comparator<Version> getComparatorByDate() {
		return BY_DATE_COMPARATOR;
	}

	public static Comparator<Version> getComparatorByPath() {
		return BY_PATH_COMPARATOR;
	}

	private static final Comparator<Version> BY_PATH_COMPARATOR = new Comparator<Version>() {

		@Override
		public int compare(Version x, Version y) {
			int cmp = x.getFilePath().compareToIgnoreCase(y.getFilePath());
			if (cmp==0) cmp = x.getId().compareTo(y.getId());
			return cmp;
		}
	};

	/**
	 * Returns a fresh comparator on each call because it memoizes one ChunkedPath per distinct
	 * path string in its own HashMap, so a path is not split again on every comparison; equal
	 * paths fall back to id order.
	 */
	public static Comparator<Version> getComparatorByPathShallowFirst() {
		return new Comparator<Version>() {
			private Comparator<ChunkedPath> cmpr = ChunkedPath.getComparator();
			private HashMap<String,ChunkedPath> map = new HashMap<String,ChunkedPath>();
			private ChunkedPath getPath(String path) {
				ChunkedPath result = map.get(path);
				if (result==null) map.put(path, result = new ChunkedPath(path));
				return result;
			}
			@Override
			public int compare(Version o1, Version o2) {
				int cmp = cmpr.compare(getPath(o1.getFilePath()), getPath(o2.getFilePath()));
				if (cmp==0) cmp = IEngineObject.BY_ID.compare(o1, o2);
				return cmp;
			}
		};
	}

	/**
	 * Exact, case-sensitive path match, unlike compareTo and the by-path comparator, which ignore
	 * case.
	 */
	public boolean isSameFile(Version ver) {
		return getFilePath().equals(ver.getFilePath());
	}
	
	/**
	 * Filled on first lookup and kept for the life of the instance; transient so they are not
	 * serialized with it.
	 */
	private transient Changelist changelist;
	private transient Changelist changelistCommit;

	/**
	 * Loads by changelistId once and caches the result; a null result is not cached, so the lookup
	 * is repeated on the next call.
	 */
	public synchronized Changelist getChangelist() {
		if (changelist==null) {
			changelist = getEngine().loadEngineObjectById(Changelist.class, data.changelistId);
		}
		return changelist;
	}
	
	Changelist getCommitChangelist() {
		if (changelistCommit==null) {
			changelistCommit = getEngine().loadEngineObjectById(Changelist.class, data.changelistCommitId);
		}
		return changelistCommit;
	}
	
	/**
	 * A null argument leaves both the cached commit changelist and the stored id unchanged;
	 * nothing is saved here.
	 */
	void setCommitChangelist(Changelist changelistCommit) {
		if (changelistCommit!=null) {
			this.changelistCommit = changelistCommit;
			data.changelistCommitId = changelistCommit.getId();
		}
	}

	/**
	 * Prefers the commit changelist and falls back to the original one, so date, author and
	 * comment describe the commit once it is set.
	 */
	private Changelist getEffectiveChangelist() {
		return (Changelist) ObjectUtils.defaultIfNull(getCommitChangelist(), getChangelist());
	}

	public Date getDate() {
		Changelist changelist = getEffectiveChangelist();
		return changelist==null ? null : changelist.getDate();
	}

	public String getAuthor() {
		Changelist changelist = getEffectiveChangelist();
		return changelist==null ? null : changelist.getAuthor();
	}

	public String getComment() {
		Changelist changelist = getEffectiveChangelist();
		return changelist==null ? null : changelist.getComment();
	}

	public String getFilePath() {
		return data.filePath;
	}

	/**
	 * If this is a local version, this method returns the absolute path to the corresponding
	 * file on the computer used for creating the review.
	 */
	public String getLocalFilePath() {
		return data.localFilePath;
	}

	public String getScmVersion() {
		return data.scmVersionName;
	}

	/**
	 * Returns "" for an empty version name; otherwise asks the changelist's SCM system to format
	 * it, keeping the raw name when the changelist, SCM or SCM system is missing.
	 */
	public String getFormattedScmVersion() {
		String text = getScmVersion();
		if (text==null || text.length()==0) return "";
		Changelist changelist = getChangelist();
		if (changelist!=null) {
			Scm scm = changelist.getScm();
			if (scm!=null) {
				IScmSystem scmSystem = scm.getScmSystem();
				if (scmSystem!=null) {
					text = scmSystem.formatVersion(text);
				}
			}
		}
		return text;
	}

	public ChangeType getChangeType() {
		return ChangeType.fromCharCode(data.changeType);
	}

	public FileSource getFileSource() {
		return FileSource.fromCharCode(data.localType);
	}

	/**
	 * Checked-in and URL sources are not local, local and printed ones are, and an unknown source
	 * counts as local only when its changelist exists and is local.
	 */
	public boolean isLocalVersion() {
		FileSource.Visitor<Boolean> visitor = new FileSource.Visitor<Boolean>() {
			@Override
			public Boolean visitCheckedIn() {
				return false;
			}
			@Override
			public Boolean visitLocal() {
				return true;
			}
			@Override
			public Boolean visitPrinted() {
				return true;
			}
			@Override
			public Boolean visitUrl() {
				return false;
			}
			@Override
			public Boolean visitUnknown() {
				Changelist changelist = getChangelist();
				if(null == changelist) {
					return false;
				}
				if (!changelist.isLocal()) {
					return false;
				}
				Scm scm = changelist.getScm();
				if(ObjectUtils.equals(getEngine().scmNone(), scm)) { 
					// Special Case: New Review "No SCM Mode" Version
					return true;
				}
				return true;
			}
		};
		return getFileSource().accept(visitor);
	}
	
	public boolean isRemoteUrl() {
		return getFileSource() == FileSource.URL;
	}

	public String getContentMD5() {
		return data.contentMd5;
	}

	private FileMetrics metrics;

	/**
	 * Goes through the shared metrics cache, whereas loadMetrics reads the stored row directly and
	 * keeps it on this instance.
	 */
	public IFileMetrics getMetrics() {
		return FileMetricsCache.INSTANCE.getMetrics(this);
	}

	/**
	 * Queries at most one metrics row for this version id and keeps it; a null result is not kept,
	 * so the query repeats on the next call.
	 */
	public FileMetrics loadMetrics() {
		if (metrics==null) {
			HashMap<String,Integer> criteria = new HashMap<String,Integer>();
			criteria.put("versionId", getId());
			List<FileMetrics> result = getEngine().queryObjectsSimple(FileMetricsData.class, criteria, 1);
			this.metrics = (FileMetrics) SmartBearUtils.getFirstObject(result);
		}
		return metrics;
	}

	public Version getPreviousVersion() {
		return getEngine().loadEngineObjectById(Version.class, data.prevVersionId);
	}

	public void setPreviousVersion(Version prev) {
		data.prevVersionId = prev==null ? 0 : prev.getId();
	}

	/**
	 * Deleted and uploaded versions have no successor; otherwise returns the first of at most one
	 * version whose prevVersionId is this id, or null.
	 */
	public Version getNextVersion() {
		if (getChangeType().equals(ChangeType.DELETED) ||
			getChangeType().equals(ChangeType.UPLOADED))
		{
			return null;
		}

		HashMap<String, Integer> criteria = new HashMap<String, Integer>();
		criteria.put("prevVersionId", this.getId());

		List<Version> versions = getEngine().queryObjectsSimple(VersionData.class, criteria, 1);
		return (Version) SmartBearUtils.getFirstObject(versions);
	}

	/**
	 * URL versions never count as having stored content, and a store error is reported as
	 * unavailable instead of thrown.
	 */
	public boolean isContentAvailable() {
		if (isRemoteUrl()) return false;
		try {
			return getEngine().getLargeObjectStore().exists(getContentMD5());
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * A stored MD5 shorter than 32 characters, including the empty default, yields null instead of
	 * a stream; deleted versions yield an empty stream without touching the store.
	 */
	public InputStream getContentStream() throws IOException {
		InputStream result;

		if (getContentMD5().length() < 32) {
			return null;
		}

		if (getChangeType().equals(ChangeType.DELETED)) {
			// deleted versions yield empty content
			result = new ByteArrayInputStream( new byte[0] );
		} else {
			ILargeObjectStore store = getEngine().getLargeObjectStore();
			result = store.load(getContentMD5());
		}
		return result;
	}

	/**
	 * Reads the whole stream into memory and closes it even when reading fails; returns null when
	 * getContentStream has no stream.
	 */
	public byte[] getContent() throws IOException {
		InputStream input = getContentStream();
		if (input==null) return null;
		try {
			return IOUtils.toByteArray(input);
		} finally {
			input.close();
		}
	}

	public String[] getContentAsLines() throws IOException {
		return this.versionImplHelper.getContentAsLines();
	}

	public String[] getContentAsLines(Charset charset) throws IOException {
		return this.versionImplHelper.getContentAsLines(charset);
	}
	
	/**
	 * With a proxy the record is saved first, the bytes go to the server, and only on success is
	 * the MD5 recorded and the cached metrics dropped; a false reply becomes an IOException and
	 * leaves the MD5 as it was. Without a proxy the bytes are stored under their MD5, metrics are
	 * rebuilt, then the record is saved.
	 */
	public void setContent(byte[] content) throws IOException {
		String md5 = Hashing.getMD5(content);
		if (getEngine().getImplProxy()!=null) {
			save(true);
			if (!getEngine().getImplProxy().versionSetContent(this, content)) {
				throw new IOException("Error saving content on "+Product.current.getProductName()+" Server");
			}
			data.contentMd5 = md5;
			metrics = null;
		}
		else {
			ILargeObjectStore store = getEngine().getLargeObjectStore();
			store.save(md5, new ByteArrayInputStream(content), new NullProgressMonitor());
			data.contentMd5 = md5;
			updateMetrics(content);
			save();
		}
	}

	/**
	 * Attaches content already stored under md5 without sending bytes. Throws if a different MD5
	 * is set; the same MD5 is allowed. Locally, when the store has md5 and none was set yet, loads
	 * the bytes to build metrics and saves; returns true whenever the store has md5, and false
	 * when it is absent or on a logged error.
	 */
	public boolean setContentByMd5(String md5) {
		if (StringUtils.isBlank(data.contentMd5)==false && !data.contentMd5.equals(md5)) {
			throw new IllegalStateException("Version content already set.");
		}
		if (getEngine().getImplProxy()!=null) {
			save(true);
			boolean result = getEngine().getImplProxy().versionSetContentByMd5(this, md5);
			if (result) {
				data.contentMd5 = md5;
				metrics = null;
				getEngine().getLog().debug("Version data successfully set without upload.");
			}
			return result;
		}
		else {
			try {
				ILargeObjectStore store = getEngine().getLargeObjectStore();
				if (store.exists(md5)) {
					if (StringUtils.isBlank(data.contentMd5)) {
						InputStream stream = null;
						byte[] content;
						try {
							stream = store.load(md5);
							content = IOUtils.toByteArray(stream);
						} finally {
							if (stream!=null) stream.close();
						}
						data.contentMd5 = md5;
						updateMetrics(content);
						save();
					}
					getEngine().getLog().debug("Version data successfully set without upload.");
					return true;
				}
			} catch (NullPointerException e) {
				getEngine().getLog().warn("Content unavailable: "+md5, e);
			} catch (IOException e) {
				getEngine().getLog().warn("Exception occurred accessing data store.", e);
			}
		}
		return false;
	}
	
	/**
	 * Reuses the stored metrics row or creates one, then fills it by file kind: page count for
	 * documents (a conversion error is logged and the row still saved), nothing for binary, image
	 * or URL versions, and for text a comparison with the previous version's bytes when one
	 * exists, else single-version counts.
	 */
	private void updateMetrics(byte[] content) throws IOException {
		metrics = loadMetrics();
		if (metrics==null) {
			metrics = getEngine().fileMetricsCreate(this);
		}
		if (isDocument()) {
			try {
				DocumentProvider documentProvider = getEngine().getDocumentProvider();
				metrics.setMetricsForDocument(documentProvider.getPageCount(this)); 
			}
			catch (BinaryFileConversionException e) {
				getEngine().getLog().warn("Could not get page count for version "+this, e);
			}
		}
		else if (isBinary() || isImage() || isRemoteUrl()) {
			// pass
		}
		else {
			Version prev = getPreviousVersion();
			if (prev!=null) {
				byte[] prevContent = prev.getContent();
				metrics.setMetricsForTwoVersions(prevContent, content);
			}
			else if (getChangeType().equals(ChangeType.ADDED)) {
				metrics.setMetricsForFirstVersion(content);
			}
			else if (getChangeType().equals(ChangeType.UPLOADED)) {
				metrics.setMetricsForSingletonVersion(content);
			}
			else {
				metrics.setMetricsForSingletonVersion(content);
			}
		}
		// The cache entry is invalidated before the row is saved.
		FileMetricsCache.INSTANCE.invalidate(this);
		metrics.save();
	}

	private final VersionImplHelper versionImplHelper = new VersionImplHelper(this);

	/**
	 * Computed once per instance: printed sources are never binary, others are matched against the
	 * system's binary file patterns, so later pattern changes are not seen by an existing
	 * instance.
	 */
	private Boolean binary = null;
	public boolean isBinary() {
		if (binary==null) {
			if (FileSource.PRINTED.equals(getFileSource())) {
				binary = false;
			}
			else {
				FilePatternList list = FilePatternList.fromString(getEngine().getSystemGlobals().getBinaryFilePatterns());
				binary = list.matches(getFilePath());
			}
		}
		return binary;
	}

	private Boolean image = null;
	public boolean isImage() {
		if (image==null) {
			FilePatternList list = FilePatternList.fromString(getEngine().getSystemGlobals().getImageFilePatterns());
			image = list.matches(getFilePath());
		}
		return image;
	}

	private Boolean document = null;
	/**
	 * Asks the proxy when there is one, else the local document provider; with neither, the
	 * version is not a document.
	 */
	public boolean isDocument() {
		if (document==null) {
			IEngineImplementationProxy proxyEngine = getEngine().getImplProxy();
			if (proxyEngine!=null) {
				document = proxyEngine.versionIsDocument(this);
			}
			else {
				DocumentProvider documentProvider = getEngine().getDocumentProvider();
				if (documentProvider==null) {
					document = false;
				}
				else {
					document = documentProvider.isDocument(this);
				}
			}
		}
		return document;
	}

	public String toString() {
		return new StringBuilder(super.toString()).append(": ").append(getFilePath()).toString();
	}

	/**
	 * Case-sensitive lookups use the changelist's path map and return null for a null path;
	 * case-insensitive ones scan every version with Strings.compareTo.
	 */
	public static Version findVersionByFilePath(Changelist change,String filePath,boolean caseSensitive) {
		if (caseSensitive) {
			if (filePath == null) {
				return null;
			} else {
				return (Version) change.getPathToVersionMap().get(filePath);
			}
		}
		for (Version version : change.getVersions()) {
			if (0 == Strings.compareTo(version.getFilePath(), filePath, caseSensitive)) {
				return version;
			}
		}
		return null;
	}

	/**
	 * Normalizes the query path and each version path the same way before comparing, so paths
	 * differing only in what normalize removes still match; returns the first match or null.
	 */
	public static Version findVersionByFilePathNormalized(List<Version> versions, String filePath, boolean caseSensitive) {
		filePath = PathUtils.normalize(filePath, caseSensitive, true);
		for (Version version : versions) {
			if (0 == CompareUtils.compareObjects(PathUtils.normalize(version.getFilePath(), caseSensitive, true), filePath)) {
				return version;
			}
		}
		return null;
	}
}
