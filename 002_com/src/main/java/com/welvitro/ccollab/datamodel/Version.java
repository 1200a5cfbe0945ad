/*
 * Wraps one stored file revision within a changelist. The persisted columns live in a VersionData
 * record, and this class adds lazily loaded changelist links, content kept in the engine's
 * large-object store under its MD5, metrics upkeep, and file-kind checks driven by configured
 * patterns or providers. Content is written in one of two ways. Locally, bytes are saved to the
 * store and metrics are recomputed; when the engine has an implementation proxy, the record is
 * saved first and the proxy stores the content. Changelists, metrics and file-kind flags are
 * cached per instance, and several comparators order versions by date, path or changelist.
 */
package com.welvitro.ccollab.datamodel;

import com.welvitro.ccollab.binary.BinaryFileConversionException;
import com.welvitro.ccollab.binary.DocumentProvider;
import com.welvitro.ccollab.datamodel.client.ChangeType;
import com.welvitro.ccollab.datamodel.client.FileSource;
import com.welvitro.ccollab.datamodel.internal.DataValidator;
import com.welvitro.filetypes.FileTypeBase;
import com.welvitro.filetypes.FileTypeUtils;
import com.welvitro.filetypes.ParseLinesCache;
import com.welvitro.filetypes.ParsePoint;
import com.welvitro.filetypes.coloring.IContentSource;
import com.welvitro.func.Lambda;
import com.welvitro.func.Lambdas;
import com.welvitro.func.Promise;
import com.welvitro.io.MultiEncodingReader;
import com.welvitro.scm.IScmSystem;
import com.welvitro.util.ChunkedPath;
import com.welvitro.util.CompareUtils;
import com.welvitro.util.FilePatternList;
import com.welvitro.util.Hashing;
import com.welvitro.util.PathUtils;
import com.welvitro.util.SmartBearUtils;
import com.welvitro.util.Strings;
import org.apache.commons.lang3.ObjectUtils;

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
	public static final Version[] EMPTY_ARRAY = new Version[0];

	/**
	 * Shared with VersionData, which registers this validator for its changelistCommitId field.
	 */
	public static final DataValidator CHANGELIST_COMMIT_ID_DATA_VALIDATOR =
		DataValidator.getObjectId().setForeignKey(ChangelistData.class,true).setSince(539);

	/**
	 * Orders by effective changelist date, then owning changelist id, then version id, so versions
	 * stamped at the same moment still get a stable total order. Both versions need a loadable
	 * changelist, because getDate returns null otherwise.
	 */
	public static final Comparator<Version> BY_DATE_COMPARATOR = new Comparator<Version>() {
		@Override
    public int compare(Version x, Version y) {
			int cmp  = x.getDate().compareTo(y.getDate());
			if (cmp == 0) {
				cmp = x.getChangelist().getId().compareTo(y.getChangelist().getId());
				if (cmp == 0) cmp = x.getId().compareTo(y.getId());
			}
			return cmp;
    }
	};
	
	/**
	 * Compares paths case-sensitively. For equal paths, a version whose SCM name is exactly
	 * "unversioned" sorts before one that is not. For example, two versions of a/b.c named
	 * "unversioned" and "12" put the unversioned one first, whatever their changelists. Any
	 * remaining tie falls back to changelist id, then version id.
	 */
	public static final Comparator<Version> BY_FILEPATH_COMPARATOR = new Comparator<Version>() {
		@Override
    public int compare(Version x, Version y) {
			int cmp = x.getFilePath().compareTo(y.getFilePath());
			if (cmp == 0) {
				if ("unversioned".equals(x.getScmVersion()) && !"unversioned".equals(y.getScmVersion())) {
					cmp = -1;
				} else if (!"unversioned".equals(x.getScmVersion()) && "unversioned".equals(y.getScmVersion())) {
					cmp = 1;
				}
			}
			if (cmp == 0) {
				cmp = x.getChangelist().getId().compareTo(y.getChangelist().getId());
				if (cmp == 0) cmp = x.getId().compareTo(y.getId());
			}
			return cmp;
		}
	};
	
	/**
	 * Holds the line-splitting logic, which calls back into this version for its content stream.
	 */
	private final VersionImplHelper versionImplHelper;

	public Version(Engine engine, VersionData data) {
		super(engine,data);
		this.versionImplHelper = new VersionImplHelper(this);
	}

	@Override
	protected void deleteParts() {
		// Removes the stored metrics row if there is one, then drops the provider's cached metrics
		// and the engine's version caches so no cached data about this version outlives it.
		FileMetrics metrics = loadMetrics();
		if (metrics != null)
			metrics.delete();
		getEngine().getFileMetricsProvider().invalidate(this);
		getEngine().purgeVersionCaches();
	}

	@Override
	public void refresh() {
		// The metrics field is held apart from the data record, so it is cleared here; otherwise
		// loadMetrics would keep returning the row it found before the refresh.
		metrics = null;
		super.refresh();
	}

	/**
	 * Natural order is changelist id, then path ignoring case, then SCM version name
	 * case-sensitively. Unlike the comparators it never falls back to the id, so two versions that
	 * match on all three fields compare equal.
	 */
	@Override
	public int compareTo(Version v) {
		int cmp = data.changelistId.compareTo(v.data.changelistId);
		if (cmp == 0) cmp = getFilePath().compareToIgnoreCase(v.getFilePath());
		if (cmp == 0) cmp = data.scmVersionName.compareTo(v.data.scmVersionName);
		return cmp;
	}
	
	public static Comparator<Version> getComparatorByDate() {
		return BY_DATE_COMPARATOR;
	}
	
	public static Comparator<Version> getComparatorByPath() {
		return BY_PATH_COMPARATOR;
	}
	
	/**
	 * Case-insensitive path order with version id as the tiebreaker, so "A.java" and "a.java" are
	 * ordered only by id.
	 */
	private static final Comparator<Version> BY_PATH_COMPARATOR = new Comparator<Version>() {
		@Override
    public int compare(Version x, Version y) {
			int cmp = x.getFilePath().compareToIgnoreCase(y.getFilePath());
			if (cmp == 0) cmp = x.getId().compareTo(y.getId());
			return cmp;
		}
	};

	/**
	 * Each call returns a new comparator with its own map, so every distinct path is parsed into a
	 * ChunkedPath once per comparator rather than on every comparison. The map lives as long as
	 * that comparator. Path order comes from ChunkedPath's comparator, and ties fall back to
	 * BY_ID.
	 */
	public static Comparator<Version> getComparatorByPathShallowFirst() {
		return new Comparator<Version>() {
			private Comparator<ChunkedPath> cmpr = ChunkedPath.getComparator();
			private HashMap<String,ChunkedPath> map = new HashMap<>();
			private ChunkedPath getPath(String path) {
				ChunkedPath result = map.get(path);
				if (result == null) {
					map.put(path,result = new ChunkedPath(path));
				}
				return result;
			}
			@Override
            public int compare(Version o1, Version o2) {
				int cmp = cmpr.compare(getPath(o1.getFilePath()),getPath(o2.getFilePath()));
				if (cmp == 0) cmp = BY_ID.compare(o1,o2);
				return cmp;
            }
		};
	}

	/**
	 * Filled on first access from data.changelistId and data.changelistCommitId.
	 */
	private transient Changelist changelist;
	private transient Changelist changelistCommit;

	private FileMetrics metrics;

	/**
	 * Counts the lines that the engine's shared parse-lines cache produces for this version's
	 * content, which is read through asContentSource.
	 */
	public int physicalLineCount() {
		ParseLinesCache plc = getEngine().getParseLinesCache();
		List<ParsePoint> lines = plc.getLines(asContentSource());
		return lines.size();
	}
	
	public boolean isSameFile(Version version) {
		return getFilePath().equals(version.getFilePath());
	}

	public int getChangelistId() {
		return data.changelistId;
	}

	/**
	 * A found changelist is kept for later calls, but a null result is not cached, so a missing
	 * changelist is looked up again on every call.
	 */
	public synchronized Changelist getChangelist() {
		if (changelist == null)
			changelist = getEngine().loadEngineObjectById(Changelist.class,data.changelistId);
		return changelist;
	}
	
  /**
   * As with getChangelist, a null result is not cached and the lookup repeats.
   */
  Changelist getCommitChangelist() {
     if (changelistCommit == null) {
        changelistCommit = getEngine().loadEngineObjectById(Changelist.class, data.changelistCommitId);
     }
     return changelistCommit;
  }
  
  /**
   * A null argument is ignored and leaves both the cached object and the stored id untouched. This
   * method does not save the record.
   */
  void setCommitChangelist(Changelist changelistCommit) {
     if (changelistCommit != null) {
	     this.changelistCommit = changelistCommit;
	     data.changelistCommitId = changelistCommit.getId();
     }
  }

	/**
	 * Prefers the commit changelist and falls back to the owning one, so date, author and comment
	 * follow the commit whenever one is recorded.
	 */
	private Changelist getEffectiveChangelist() {
		return ObjectUtils.defaultIfNull(getCommitChangelist(),getChangelist());
	}
	
	public Date getDate() {
		Changelist changelist = getEffectiveChangelist();
		return changelist == null ? null : changelist.getDate();
	}
	
	/**
	 * An uploaded date equal to the engine's minimum database date is treated as unset, and the
	 * changelist date is returned in its place. The changelist's uploaded date must be non-null
	 * here.
	 */
	public Date getUploadedDate() {
		Changelist changelist = getEffectiveChangelist();
		if (changelist == null) {
			return null;
		}
		Date uploadedDate = changelist.getUploadedDate();
		if (Engine.MIN_DATABASE_DATE.getTime() == uploadedDate.getTime()) {
			uploadedDate = changelist.getDate();
		}
		return uploadedDate;
	}
	
	public String getAuthor() {
		Changelist changelist = getEffectiveChangelist();
		return changelist == null ? null : changelist.getAuthor();
	}
	
	public String getComment() {
		Changelist changelist = getEffectiveChangelist();
		return changelist == null ? null : changelist.getComment();
	}
	
	public String getFilePath() {
		return data.filePath;
	}
	
	public String getLocalFilePath() {
		return data.localFilePath;
	}
	
	public String getScmVersion() {
		return data.scmVersionName;
	}
	
	/**
	 * A null or empty name gives "" without loading the changelist. Otherwise the raw name is
	 * passed through the SCM system's formatter when the changelist, its SCM and the SCM system
	 * all resolve. If any of them is missing, the raw name is returned unchanged.
	 */
	public String getFormattedScmVersion() {
		String text = getScmVersion();
		if (text == null || text.length() == 0) {
			return "";
		} else {
			Changelist changelist = getChangelist();
			if (changelist != null) {
				Scm scm = changelist.getScm();
				if (scm != null) {
					IScmSystem scmSystem = scm.getScmSystem();
					if (scmSystem != null) {
						text = scmSystem.formatVersion(text);
					}
				}
			}
			return text;
		}
	}

	/**
	 * Change type and file source are stored in the record as single-character codes.
	 */
	public ChangeType getChangeType() {
		return ChangeType.fromCharCode(data.changeType);
	}

	public void setChangeType(ChangeType changeType) {
		data.changeType = changeType.getCharCode();
	}
	
	public FileSource getFileSource() {
		return FileSource.fromCharCode(data.localType);
	}

	/**
	 * Checked-in and URL sources count as remote, while local and printed sources count as local.
	 * For an unknown source the answer comes from the changelist: the result is true exactly when
	 * it loads and reports itself local, since both of the remaining branches return true.
	 */
	public boolean isLocalVersion() {
		FileSource.Visitor<Boolean> visitor = new FileSource.Visitor<Boolean>() {
			@Override
			public Boolean visitCheckedIn() { return false; }
			@Override
			public Boolean visitLocal() { return true; }
			@Override
			public Boolean visitPrinted() { return true; }
			@Override
			public Boolean visitUrl() { return false; }
			
			@Override
			public Boolean visitUnknown() {
				Changelist changelist = getChangelist();
				if (changelist == null) {
					return false;
				}

				if (!changelist.isLocal()) {
					return false;
				}
				
				Scm scm = changelist.getScm();
				if (ObjectUtils.equals(getEngine().scmNone(), scm)) {
					return true;
				}
				
				return true;
			}
		};
		return getFileSource().accept(visitor);
	}
	
	/**
	 * Unknown change types count as uploads too, so a version without a known change type skips
	 * line metrics in getMetrics and updateMetrics.
	 */
	public boolean isUpload() {
		return getChangeType().equals(ChangeType.UPLOADED) || getChangeType().equals(ChangeType.UNKNOWN);
	}

	public boolean isRemoteUrl() {
		return getFileSource() == FileSource.URL;
	}

	public String getContentMD5() {
		return data.contentMd5;
	}
	
	/**
	 * Documents always go to the metrics provider. Any other upload, image, binary, remote URL or
	 * spreadsheet has no metrics and yields null.
	 */
	public IFileMetrics getMetrics() {
		if (!isDocument() && (isUpload() || isImage() || isBinary() || isRemoteUrl() || isSpreadsheet()))
			return null;
		return getEngine().getFileMetricsProvider().getMetrics(this);
	}

	/**
	 * Queries at most one row for this version id and caches it. A missing row is not cached, so
	 * the query repeats until a row exists.
	 */
	public FileMetrics loadMetrics() {
		if (metrics == null) {
			HashMap<String,Integer> criteria = new HashMap<>();
			criteria.put("versionId",getId());
			List<FileMetrics> result = getEngine().queryObjectsSimple(FileMetricsData.class,criteria,1);
			metrics = SmartBearUtils.getFirstObject(result);
		}
		return metrics;
	}

	/**
	 * Non-documents are ignored. Saves and invalidates the provider only when the page count
	 * actually changes or no metrics row exists yet.
	 */
	public void updateDocumentMetrics(int newPageCount) {
		if (isDocument()) {
			FileMetrics metrics = loadMetrics();
			boolean isNew = metrics == null;
			if (isNew) {
				metrics = getEngine().fileMetricsCreate(this);
			}
			// For example, an existing row at 12 pages with newPageCount 12 causes no write, while
			// 13 saves the row and invalidates the provider.
			if (isNew || newPageCount != metrics.getPages()) {
				metrics.setMetricsForDocument(newPageCount);
				metrics.save();
				
				getEngine().getFileMetricsProvider().invalidate(this);
			}
		}
	}

	/**
	 * Returns at most 10000 rows; any beyond that are not returned.
	 */
	public List<LabeledLocation> loadLabeledLocation() {
		HashMap<String,Integer> criteria = new HashMap<>();
		criteria.put("versionId", getId());
		return getEngine().queryObjectsSimple(LabeledLocationData.class, criteria, 10000);
	}

	public Version getPreviousVersion() {
		return getEngine().loadEngineObjectById(Version.class, data.prevVersionId);
	}
		
	/**
	 * Null clears the link by storing 0. The change is not saved here.
	 */
	public void setPreviousVersion(Version prev) {
		data.prevVersionId = prev == null ? 0 : prev.getId();
	}
	
	/**
	 * Remote URL versions never report stored content, and an IO failure during the existence
	 * check is reported as unavailable rather than thrown.
	 */
	public boolean isContentAvailable() {
		if (isRemoteUrl()) {
			return false;
		}
		try {
			return getEngine().getLargeObjectStore().exists(getContentMD5());
		} catch (IOException ioe) {
			return false;
		}
	}
	
  public InputStream getContentStream() throws IOException {
  	// Without a complete MD5 there is no stored content to load
  	if (getContentMD5().length() < 32) return null;
  	// Deleted versions read as empty instead of loading stored bytes, but only once the MD5 length
  	// check has passed.
  	if (getChangeType().equals(ChangeType.DELETED)) return new ByteArrayInputStream(new byte[0]);
 		return getEngine().getLargeObjectStore().load(getContentMD5());
  }

  /**
   * Returns null when getContentStream does, and closes the stream even if reading fails.
   */
  public byte[] getContent() throws IOException {
    InputStream input = getContentStream();
    if (input == null) return null;
    try {
      return IOUtils.toByteArray(input);
    } finally {
      input.close();
    }
  }

  public String[] getContentAsLines() throws IOException {
		return versionImplHelper.getContentAsLines();
  }

  public String[] getContentAsLines(final Charset charset) throws IOException {
		return versionImplHelper.getContentAsLines(charset);
  }
  
  /**
   * With a proxy, the record is saved before the proxy call. Only when the proxy succeeds are the
   * local MD5 set and the cached metrics dropped, without recomputing them here. Without a proxy,
   * the bytes go to the store under their MD5, the record takes that MD5, metrics are recomputed
   * from the same bytes, and the record is saved last.
   */
  public void setContent(byte[] content) throws IOException {
  	String md5 = Hashing.getMD5(content);
  	if (getEngine().getImplProxy() != null) {
  		save(true);
  		if (!getEngine().getImplProxy().versionSetContent(this, content)) {
  			throw new IOException("Error saving content on " + Product.current.getProductName() + " Server");
  		}
  		
  		this.data.contentMd5 = md5;
			this.metrics = null;
			return;
  	}
  	
		getEngine().getLargeObjectStore().save(
			md5,new ByteArrayInputStream(content),new NullProgressMonitor()
		);
  	this.data.contentMd5 = md5;
  	updateMetrics(content);
		save();
  }
  
  /**
   * A malformed MD5 is rejected before anything else. Without a proxy the work runs at once and
   * its result is wrapped in an already-resolved promise. With a proxy, the record is saved and
   * the returned promise's callback sets the MD5 and drops cached metrics only when it receives
   * true; until then this object keeps its old MD5.
   */
  public Promise<Boolean> lazySetContentByMd5(final String md5) {
		if (!Hashing.isValidMd5(md5)) throw new IllegalArgumentException("This should be an MD5: " + md5);
  	IEngineImplementationProxy implProxy = getEngine().getImplProxy();
  	if (implProxy == null) {
  		return Lambdas.always(setContentByMd5(md5));
  	}


  	save(true);
  	
  	return implProxy.lazyVersionSetContentByMD5(getId(), md5, new Lambda<Void,Boolean>() {
		  @Override
			public Void f(Boolean success) {
  			if (success) {
  				Version.this.metrics = null;
  				Version.this.data.contentMd5 = md5;
  			}
  			return null;
  		}
  	});
  }
  
	public boolean setContentByMd5(String md5) {
		return setContentByMd5(md5, false);
	}

	/**
	 * Setting the MD5 the content already has is allowed, but a different MD5 over non-blank
	 * content throws. With a proxy, the proxy decides the outcome. Locally, success requires the
	 * MD5 to exist in the store already. Content is read back and metrics recomputed only when
	 * updateMetric is set or no MD5 was recorded before, so re-setting the same MD5 skips reading.
	 * A missing object, an IO error or a null pointer during store access all return false.
	 */
	public boolean setContentByMd5(String md5, boolean updateMetric) {
  	if (! StringUtils.isBlank(data.contentMd5) && !data.contentMd5.equals(md5)) {
  		throw new IllegalStateException("Version content already set.");
  	}
  	
  	if (getEngine().getImplProxy() != null) {
  		save(true);
  		
  		boolean result = getEngine().getImplProxy().versionSetContentByMd5(this, md5);  			
  		if (result) {
  			this.data.contentMd5 = md5;
  			this.metrics = null;
  			getEngine().getLog().debug("Version data successfully set without upload.");
  		}
  		return result;
  	}
  	
  	try {
			ILargeObjectStore store = getEngine().getLargeObjectStore();
			if (store.exists(md5)) {
  			if (updateMetric || StringUtils.isBlank(data.contentMd5)) {

	  			InputStream stream = null;
	  			byte[] content;
					try {
		  			stream = store.load(md5);
						// The store can report the object as existing and still return no stream.
						// That case is logged and reported as failure, with the record left
						// unchanged.
						if (stream == null) {
			  			getEngine().getLog().warn("Unexpected missing content");
			  			return false;
			  		}
						content = IOUtils.toByteArray(stream);
					} finally {
						if (stream != null) {
							stream.close();
						}
					}
	
					this.data.contentMd5 = md5;
	  			updateMetrics(content);
	  			save();
  			}
  			getEngine().getLog().debug("Version data successfully set without upload.");
  			return true;
  		}
		} catch (NullPointerException npe) {
			getEngine().getLog().warn("Content unavailable: " + md5,npe);
		} catch (IOException ioe) {
			getEngine().getLog().warn("Exception occurred accessing data store.",ioe);
		}
  	return false;
  }
  
  /**
   * Reuses the metrics row or creates one. Line metrics are filled only for text-like versions,
   * meaning not uploads, binaries, images, remote URLs or spreadsheets. They are diffed against
   * the previous version's content when one is linked, built as a first version when the change
   * type is ADDED, and built as a standalone version otherwise. Whichever branch runs, the
   * provider cache is invalidated and the row saved.
   */
  private void updateMetrics(byte[] content) throws IOException {
  	metrics = loadMetrics();
		if (metrics == null) {
  		metrics = getEngine().fileMetricsCreate(this);
  	}

		if (isDocument()) {
			try {
				DocumentProvider documentProvider = getEngine().getDocumentProvider();
				// A conversion failure while counting pages is only logged, so the rest of the
				// metrics update still runs.
				documentProvider.getPageCount(this);
			} catch (BinaryFileConversionException bfce) {
				getEngine().getLog().warn("Could not get page count for version " + this, bfce);
			}
		}
  	
		if (!isUpload() && !isBinary() && !isImage() && !isRemoteUrl() && !isSpreadsheet()) {
  		Version previous = getPreviousVersion();
  		if (previous != null) {
  			metrics.setMetricsForTwoVersions(previous.getContent(), content);
  		} else if (getChangeType().equals(ChangeType.ADDED)) {
				metrics.setMetricsForFirstVersion(content);
  		} else {
				metrics.setMetricsForSingletonVersion(content);
  		}
  	}

		getEngine().getFileMetricsProvider().invalidate(this);
		metrics.save();  	
  }

	/**
	 * Per-instance results of the file-kind checks, where null means not yet computed. refresh
	 * does not reset them, so an existing object keeps its first answer.
	 */
	private Boolean binary = null;
	private Boolean image = null;
	private Boolean document = null;
	
	public boolean isBinary() {
		if (binary == null) {
			// Printed sources are never treated as binary, whatever the configured patterns say.
			if (FileSource.PRINTED.equals(getFileSource())) {
				binary = false;
			} else {
				FilePatternList list = FilePatternList.fromString(getEngine().getSystemGlobals().getBinaryFilePatterns());
				binary = list.matches(getFilePath());
			}
		}
		return binary;
	}

	public boolean isImage() {
		if (image == null) {
			FilePatternList list = FilePatternList.fromString(getEngine().getSystemGlobals().getImageFilePatterns());
			image = list.matches(getFilePath());
		}
		return image;
	}

	/**
	 * Asks the proxy when present, otherwise the document provider; with neither, the version is
	 * not a document.
	 */
	public boolean isDocument() {
		if (document == null) {
			IEngineImplementationProxy proxyEngine = getEngine().getImplProxy();
			if(proxyEngine != null) {
				document = proxyEngine.versionIsDocument(this);
			} else {
				DocumentProvider documentProvider = getEngine().getDocumentProvider();
				if(documentProvider == null) {
					document = false;
				} else {
					document = documentProvider.isDocument(this);
				}
			}
		}
		return document;
	}

	/**
	 * Unlike the other file-kind checks, this one is not cached and asks the proxy or provider on
	 * every call.
	 */
	public boolean isSpreadsheet() {
		IEngineImplementationProxy proxyEngine = getEngine().getImplProxy();
		if (proxyEngine != null) {
			return proxyEngine.versionIsSpreadsheet(this);
		} else {
			if(getEngine().getSpreadsheetProvider() == null) {
				return false;
			}

			return getEngine().getSpreadsheetProvider().isSpreadsheet(this);
		}
	}

	@Override
	public String toString() {
		return new StringBuilder(super.toString()).append(": ").append(getFilePath()).toString();
	}
	
	/**
	 * The case-sensitive lookup reads the changelist's path map directly, and a null path returns
	 * null. The case-insensitive lookup scans versions in order and returns the first match, so
	 * among paths differing only in case the earliest one wins.
	 */
	public static Version findVersionByFilePath(final Changelist change, final String filePath, boolean caseSensitive) {
		if(caseSensitive) {
			if(filePath == null) {
				return null;
			}
			return change.getPathToVersionMap().get(filePath);
		} else {
			for(Version version : change.getVersions()) {
				if(0 == Strings.compareTo(version.getFilePath(), filePath, caseSensitive)) {
					return version;
				}
			}
			return null;
		}
	}

	/**
	 * Returns at most 10000 actions for this version.
	 */
	public List<UserVersionAction> findAllUserVersionActions() {
		return getEngine().userVersionActionsFind(10000, null, null, getId());
	}
	
	/**
	 * Adapts this version for the file-type and parsing code. The decoded text is kept in the
	 * adapter after the first getContent, so one adapter reads the store once. Each call here
	 * builds a new adapter with an empty cache. IO failures surface as DataModelException.
	 */
	public IContentSource asContentSource() {
		return new IContentSource() {
			String content = null;
			@Override
            public String getContentMd5() {
	            return getContentMD5();
            }
			@Override
            public FileTypeBase getFileType() {
	            return FileTypeUtils.getFileTypeByFileName(getFilePath());
            }
			@Override
            public long getContentLength() {
				try {
					return getEngine().getLargeObjectStore().getBytes(getContentMd5());
				} catch (IOException e) {
					throw new DataModelException(e);
				}
            }
			@Override
			public String getContent() {
				if (content != null) {
					return content;
				}

				try {
					return content = MultiEncodingReader.convertToString(getContentStream(), true);
				} catch (IOException e) {
					throw new DataModelException(e);
				}
			}
			@Override
			public Charset getCharset() {
				// Returns null because getContent decodes through MultiEncodingReader rather than
				// a declared charset.
				return null;
			}
			// stop is inclusive: for the text "abcdef", getContent(1, 3) returns "bcd".
			@Override
			public String getContent(int start, int stop) {
				return getContent().substring(start, stop + 1);
			}
		};
	}
	
	/**
	 * The argument and each candidate path go through the same normalisation before comparison,
	 * and the first version in list order whose normalised path matches is returned.
	 */
	public static Version findVersionByFilePathNormalized(List<Version> versions, String filePath, boolean caseSensitive) {
		filePath = PathUtils.normalize(filePath, caseSensitive, true);
		
		for (Version version : versions) {
			if (0 == CompareUtils.compareObjects(
					PathUtils.normalize(version.getFilePath(), caseSensitive, true),
					filePath)
			) {
				return version;
			}
		}
		return null;
	}
}
