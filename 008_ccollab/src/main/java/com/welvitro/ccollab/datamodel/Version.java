package com.welvitro.ccollab.datamodel;

import com.welvitro.ccollab.binary.BinaryFileConversionException;
import com.welvitro.ccollab.binary.DocumentProvider;
import com.welvitro.ccollab.datamodel.api.IVersion;
import com.welvitro.ccollab.datamodel.internal.DataValidator;
import com.welvitro.scm.IScmSystem;
import com.welvitro.util.CompareUtils;
import com.welvitro.util.FilePatternList;
import com.welvitro.util.Hashing;
import com.welvitro.util.PathUtils;
import com.welvitro.util.Strings;
import com.welvitro.util.commons.ObjectUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;

/**
 * File version that is the changelist meta data and the file data (contents,
 * filepath). File content stored in MD5 hashed information in datastore.
 */
public final class Version extends EngineObjectBase<Version, VersionData> implements IVersion {
	public final static Version[] EMPTY_ARRAY = new Version[0];
	
	/**
	 * Attribute that prevents an invalid changelist commit ID to be set in a Version.
	 */
	public static final DataValidator CHANGELIST_COMMIT_ID_DATA_VALIDATOR = DataValidator.getObjectId()
		.setForeignKey(ChangelistData.class, true)
		.setSince(539);
	
    public final static Character FILE_SOURCE_UNKNOWN = '?';
    public final static Character FILE_SOURCE_LOCAL = 'L';
    public final static Character FILE_SOURCE_URL = 'U';
    public final static Character FILE_SOURCE_CHECKEDIN = 'C';

	private final VersionImplHelper versionImplHelper;

	public Version(Engine engine, VersionData data) {
		super(engine, data);
		this.versionImplHelper = new VersionImplHelper(this);
	}
	
	@Override
	protected void deleteParts() {
		getEngine().purgeVersionCaches();
	}

	/**
	 * Overriding the refresh method to clear the cached fileMetrics object for this Version
	 */
	@Override
	public void refresh() {
		metrics = null;
		super.refresh();
	}

    public int compareTo(Version v) {
    	int cmp = data.changelistId.compareTo(v.data.changelistId);
    	if (cmp == 0) {
    		cmp = getFilePath().compareToIgnoreCase(v.getFilePath());
    	}
    	if (cmp == 0) {
    		cmp = data.scmVersionName.compareTo(v.data.scmVersionName);
    	}
    	return cmp;
    }
    
    public static Comparator<IVersion> getComparatorByDate() {
		return BY_DATE_COMPARATOR;
	}

	/**
     * Compares version objects by path.
     */
    public static Comparator<IVersion> getComparatorByPath() {
    	return BY_PATH_COMPARATOR;
    }

    /**
     * Compares version objects by path.
     */
    private static final Comparator<IVersion> BY_PATH_COMPARATOR = new Comparator<IVersion>() {
    	public int compare(IVersion x, IVersion y) {
    		int cmp = x.getFilePath().compareToIgnoreCase(y.getFilePath());
    		if (cmp == 0)
    			cmp = x.getId().compareTo(y.getId());
    		return cmp;
    	}
	};
	
    /**
     * Compares files based on their file paths. This comparator gives
     * priority to files that are in more shallow directories. I.e., it would sort like:
     * README
     * /etc/hosts
     * /usr/local/bin
     * /usr/share/misc/someFile.txt
     * 
     */
    public static Comparator<IVersion> getComparatorByPathShallowFirst() {
    	return BY_PATH_SHALLOW_FIRST_COMPARATOR;
    }
    
    /**
     * Compares version objects by path, shallow folders having priority over the deeper ones.
     * See {@link PathUtils#comparePathsShallowFirst(String, String)} for an example of the ordering this imposes. 
     */
    public static final Comparator<IVersion> BY_PATH_SHALLOW_FIRST_COMPARATOR = new Comparator<IVersion>() {
    	public int compare(IVersion x, IVersion y) {
    		int cmp = PathUtils.comparePathsShallowFirst(x.getFilePath(), y.getFilePath());
    		if (cmp == 0)
    			cmp = x.getId().compareTo(y.getId());
    		return cmp;
    	}
	};

    /**
     * Tests whether this version is the same file (by path) as the version passed in.
     * <p/>
     * This normally means the "previous version" of this version, if indeed the
     * previous version exists and is for the same file.
     *
     * @param version the other version
     * @return true if this version is in the same file as the passed version.
     */
    public boolean isSameFile(Version version) {
        return getFilePath().equals(version.getFilePath());
    }

    private transient Changelist changelist;

	private transient Changelist changelistCommit;

	/**
	 * Returns the changelist this version is in.
	 *
	 * @return the changelist this version is in.
	 */
	public synchronized Changelist getChangelist() {
		if (changelist == null) {
			changelist = getEngine().changelistById(data.changelistId);
	    }
	    return changelist;
	}

	Changelist getCommitChangelist() {
		if (changelistCommit == null) {
			changelistCommit = getEngine().changelistById(data.changelistCommitId);
	    }
	    return changelistCommit;
	}
	
	void setCommitChangelist(Changelist changelistCommit) {
		if (changelistCommit != null) {
			this.changelistCommit = changelistCommit;
			data.changelistCommitId = changelistCommit.getId();
		}
	}
	
	private Changelist getEffectiveChangelist() {
		return (Changelist) ObjectUtils.defaultIfNull(getCommitChangelist(), getChangelist());
	}
	
    /**
     * Returns the date of this version.
     * <p/>
     * Note. This will return the date of the changelist this version is part of.
     *
     * @return the date associated with this version.
     */
    public Date getDate() {
    	Changelist changelist = getEffectiveChangelist();
    	return changelist == null ? null : changelist.getDate();
    }

    /**
     * Returns the author of this version, or null if the version has no Author.
     * <p/>
     * Note. This will return the author of the changelist this version is part of.
     *
     * @return the author of this version.
     */
    public String getAuthor() {
    	Changelist changelist = getEffectiveChangelist();
    	return changelist == null ? null : changelist.getAuthor();
    }

    /**
     * Returns the comment associated with this version or null if no comment.
     * <p/>
     * Note. This will return the comment of the changelist this version is part of.
     *
     * @return the comments associated with this version.
     */
    public String getComment() {
    	Changelist changelist = getEffectiveChangelist();
    	return changelist == null ? null : changelist.getComment();
    }

    /**
     * Returns the file path of this version.
     *
     * @return the file path of this version.
     */
    public String getFilePath() {
        return data.filePath;
    }
    
    /**
     * Returns the local file path if available.
     *
     * @return the file path of this version.
     */
    public String getLocalFilePath() {
        return data.localFilePath;
    }

    /**
     * Returns the SCM specific version of this version.
     *
     * @return the source code management version of this version.
     */
    public String getScmVersion() {
        return data.scmVersionName;
    }
    
    /**
     * Returns the formatted SCM specific version of this version, using the
     * formatting rules defined by the SCM type of the repository that this
     * version is part of. If a SCM specific formatting is defined, then this
     * is simply a convenience method for calling:
     * <code>Version.getChangelist().getScm().getScmSystem().formatVersion(Version.getScmVersion())</code>
     *
     * @return the source code management version of this version with formatting specific to the SCM type.
     * 
     * @see #getScmVersion()
     */
    public String getFormattedScmVersion() {
    	String text = getScmVersion();
    	if (text == null || text.length() == 0) {
    		return "";
    	}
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

    /**
     * Returns the kind of change for this version.
     *
     * @return the type of change performed on this version in the file.
     */
    public Character getChangeType() {
        return data.changeType;
    }

	/**
	 * Tests whether the file content of this version is in the local filesystem.
	 *
	 * @return true if this version is local. That is it is for a file not checked in.
	 */
	public boolean isLocalVersion() {
		if (FILE_SOURCE_LOCAL.equals(data.localType)) {
			return true;
		} else if (FILE_SOURCE_CHECKEDIN.equals(data.localType)) {
			return false;
		} else if (FILE_SOURCE_URL.equals(data.localType)) {
			return false;
		} else {
			// No source type recorded: decide from the changelist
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
			} else {
				return true;
			}
		}
    }

    /**
     * Returns true if this version represents a file stored remotely at a URL.
     * The URL can be retrieved with getFilePath.
     *
     * @return true if this version represents a file stored remotely at a URL.
     */
    public boolean isRemoteUrl() {
    	return FILE_SOURCE_URL.equals(data.localType);
    }

	/**
	 * Returns the content MD5 of this version. The stream from the datastore will
	 * be compared to this value.
	 *
	 * @return the content MD5 assocated with this version.
	 */
    public String getContentMD5() {
		return data.contentMd5;
	}
    
    /**
     * Returns the FileMetrics for this Version.  
     * Note: that this object will get cached, so if you need to get the most recent values,
     * call refresh().
     */
    public IFileMetrics getMetrics() {
    	return FileMetricsCache.INSTANCE.getMetrics(this);
    }
    
    /**
     * Loads the metrics for the given version.
     * Helper method for the metrics cache.
     * Should not be directly called.
     */
    @SuppressWarnings("unchecked")
	public FileMetrics loadMetrics() {
    	if (metrics == null) {
    		HashMap<String,Integer> criteria = new HashMap<String,Integer>();
    		criteria.put("versionId", getId());
    		FileMetrics[] result = (FileMetrics[]) getEngine().queryObjectsSimple(FileMetricsData.class, criteria, 1);
    		if (result.length > 0) {
    			metrics = result[0];
    		}
    	}
    	return metrics;
    }

    /**
     * Returns the version that this version came from, or null if none.
     * <p/>
     * The previous version is the version for the same file in the previous changelist,
     * or null if that version does not exist.
     *
     * @return the previous version of the same file, null if none.
     */
    public Version getPreviousVersion() {
    	return getEngine().versionById(this.data.prevVersionId);
    }

	public void setPreviousVersion(Version prev) {
        this.data.prevVersionId = (prev == null)? 0 : prev.getId();
    }

    /**
     * Returns the next version (or null) for this version
     * in the next changelist if available.
     */
    public Version getNextVersion() {
    	if (!getChangeType().equals(Version.TYPE_DELETED) && !getChangeType().equals(Version.TYPE_UPLOADED)) {
    		HashMap<String,Integer> criteria = new HashMap<String,Integer>();
    		criteria.put("prevVersionId", getId());
    		
    		Version[] versions = (Version[])getEngine().queryObjectsSimple(VersionData.class, criteria, 1);
    		
    		if (versions.length > 0) {
    			return (Version) versions[0];
    		}
    	}
    	return null;
    }
    
	/**
	 * Tests whether contents (bytes) of this version is available from the datastore.
	 * For "URL versions" this method always returns false.
	 *
	 * @return true if content of this version is available
	 */
	public boolean isContentAvailable() {
		if (isRemoteUrl()) {
			return false; // no data in this version, must be put there
		}
		try {
			return getEngine().getLargeObjectStore().exists(getContentMD5());
		} catch (IOException ioe) {
			return false;
		}
	}

    /**
     * Returns the content stream of this version, or null if no valid content MD5 is set.
     * Deleted versions return an empty stream.
     * Note. The stream returned should be closed by the client calling.
     *
     * @return the content stream of this version
     */
    public InputStream getContentStream() throws IOException {
    	if (getContentMD5().length() < 32) {
    		return null;
    	} else if (getChangeType().equals(TYPE_DELETED)) { 
    		return new ByteArrayInputStream(new byte[0]);
    	} else {
    		ILargeObjectStore lob = getEngine().getLargeObjectStore();
			return lob.load(getContentMD5());
    	}
    }

    /**
     * Returns the content of this version as bytes, or null if there is no content stream.
     * @throws IOException
     */
    public byte[] getContent() throws IOException {
    	InputStream input = getContentStream();
        if (input == null) {
            return null;
        }
        try {
        	return org.apache.commons.io.IOUtils.toByteArray(input);
        } finally {
            input.close();
        }
    }

	/**
	 * Returns the content of this version split into lines, letting the
	 * MultiEncodingReader guess the charset.
	 *
	 * @return the content of this version as lines
	 */
	public String[] getContentAsLines() throws IOException {
		return versionImplHelper.getContentAsLines();
	}
	
	/**
	 * Return the content as lines, if using the provided content type to decode bytes.
	 *
	 * If the provided charset is NULL, it is up to the MultiEncodingReader to try to guess the charset.
	 *
	 * @see com.welvitro.ccollab.datamodel.VersionImplHelper#getContentAsLines(java.nio.charset.Charset)
	 *
	 * @param charset Which charset to use. NULL means the MultiEncodingReader will guess.
	 * @return the content lines
	 * @throws IOException
	 */
	public String[] getContentAsLines(Charset charset) throws IOException {
		return versionImplHelper.getContentAsLines(charset);
	}

    /**
     * Sets the content of this version.
     * If proxied, the content is sent to the server. If not proxied, the content
     * is stored in the datastore immediately and the metrics are updated.
     *
     * @param content the contents to set.
     */
	public void setContent(byte[] content) throws IOException
    {
		String md5 = Hashing.getMD5(content);
		if (getEngine().getImplProxy() != null) {
			save(true);  // ensure version id has been generated
			if (!getEngine().getImplProxy().versionSetContent(this, content)) {
				throw new IOException("Error saving content on "+ Product.current.getProductName() +" Server");
			}
			data.contentMd5 = md5;
			metrics = null;
			return;
		} else {
			getEngine().getLargeObjectStore().save(md5, new ByteArrayInputStream(content));
			data.contentMd5 = md5;
			updateMetrics(content);
			save();
		}
    }
	
	/**
	 * Sets content by using the corresponding MD5 hash rather than streaming bytes to the data store
	 * server process if it already exists there.
	 */
	public boolean setContentByMd5(String md5) {
		if (!StringUtils.isBlank(data.contentMd5) && !data.contentMd5.equals(md5) ) {
			throw new IllegalStateException("Version content already set.");
		}
			
		if (getEngine().getImplProxy() != null) {
			save(true);  // ensure version id has been generated
			boolean result = getEngine().getImplProxy().versionSetContentByMd5(this, md5);
			if (result) {
				data.contentMd5 = md5;
				metrics = null;
				getEngine().getLog().debug("Version data successfully set without upload.");				
			}
			return result;
		}
		try {
			ILargeObjectStore store = getEngine().getLargeObjectStore();
			if (store.exists(md5)) {
				if (StringUtils.isBlank(data.contentMd5)) {
					InputStream in = store.load(md5);
					byte[] content;
					try {
						content = IOUtils.toByteArray(in);
					} finally {
						IOUtils.closeQuietly(in);
					}
					data.contentMd5 = md5;
					updateMetrics(content);
					save();
				}
				getEngine().getLog().debug("Version data successfully set without upload.");				
				return true;
			} else {
				return false;
			}
		} catch (NullPointerException npe) {
			getEngine().getLog().warn("Content unavailable: " + md5, npe);
		} catch (IOException ioe) {
			getEngine().getLog().warn("Exception occurred accessing data store.", ioe);
		}
		return false;
	}
	
	private void updateMetrics(byte[] content) throws IOException {
		metrics = loadMetrics();
		if (metrics == null) {
			metrics = getEngine().fileMetricsCreate(this);
		}
		DocumentProvider documentProvider = getEngine().getDocumentProvider(); 
		if (documentProvider != null && documentProvider.isDocument(this)) {
			try {
				metrics.setMetricsForDocument(documentProvider.getPageCount(this));
			} catch (BinaryFileConversionException bfce) {
				getEngine().getLog().warn("Could not get page count for version " + this, bfce);
			}
		} else if (!isBinary() && !isImage() && !isRemoteUrl()){
			Version previous = getPreviousVersion();
			if (previous != null) {
				metrics.setMetricsForTwoVersions(previous.getContent(), content);
			} else if (getChangeType().equals(Version.TYPE_ADDED)) {
				metrics.setMetricsForFirstVersion(content);
			} else if (getChangeType().equals(Version.TYPE_UPLOADED)) {
				metrics.setMetricsForSingletonVersion(content);
			} else {
				metrics.setMetricsForSingletonVersion(content);
			}
		}
		FileMetricsCache.INSTANCE.invalidate(this);
		metrics.save();		
	}
	
	private Boolean binary  = null;
	/**
	 * Check if this file is a binary file.
	 */
	public boolean isBinary() {
		if(binary == null) {
			FilePatternList list;
			list = FilePatternList.fromString(getEngine().getSystemGlobals().getBinaryFilePatterns());
			binary = list.matches(getFilePath());
		}
		return binary;
	}

	private Boolean image = null;
	
	/**
	 * Check if this file is an image file.
	 */
	public boolean isImage() {
		if(image == null) {
			FilePatternList list;
			list = FilePatternList.fromString(getEngine().getSystemGlobals().getImageFilePatterns());
			image = list.matches(getFilePath());
		}
		return image;
	}

	public String toString() {
		return new StringBuilder(super.toString()).append(": ").append(getFilePath()).toString();
	}

	private FileMetrics metrics;

	/**
	 * Finds the version with the given filename inside <code>change</code>.
	 *
	 * @param filePath the file path to look for.
	 *
	 * @return The named version, or null if not found.
	 */
	public static Version findVersionByFilePath(Changelist change, String filePath, boolean caseSensitive) {
		if (caseSensitive) {
			if (filePath == null)
				return null;
			return change.getPathToVersionMap().get(filePath);
		} else {
			for (Version version : change.getVersions()) {
				if (0 == Strings.compareTo(version.getFilePath(), filePath, caseSensitive))
					return version;
			}
		}
		return null;
	}
    
    
	/**
	 * Find a version item whose normalized file path matches the given one
	 * @param versions collection of versions
	 * @param filePath the file path to look for
	 * @return Returns a version file with a matching file path
	 */
    public static Version findVersionByFilePathNormalized(Version[] versions, String filePath, boolean caseSensitive) {
		String normalized = PathUtils.normalize(filePath, caseSensitive, true);
        for (int v = 0; v < versions.length; v++) {
        	String normalizedPath = PathUtils.normalize(versions[v].getFilePath(), caseSensitive, true);
        	if (0 == CompareUtils.compareObjects(normalizedPath, normalized))
        		return versions[v];
        }
        return null;
    }
}
