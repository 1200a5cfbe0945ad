/*
 * Client-side view of one file version in a review, filled either field by field or from a
 * server-side LogicalVersion, and fixed afterwards except for its title. updateFrom accepts only a
 * version with the same id, changes the title at once and returns an IUpdate that tells
 * IVersionListener instances when run. initBackReferences links the version to its review file,
 * and clone and copy make shallow copies that share the listener list, the review file and the
 * Date objects. Equality and hash code use the id and the title together.
 */
package com.welvitro.ccollab.datamodel.client.impl;

import com.google.common.collect.Lists;
import com.welvitro.annotations.NoToString;
import com.welvitro.ccollab.datamodel.client.ChangeType;
import com.welvitro.ccollab.datamodel.Changelist;
import com.welvitro.ccollab.datamodel.client.FileSource;
import com.welvitro.ccollab.datamodel.client.FileType;
import com.welvitro.ccollab.datamodel.client.VersionType;
import com.welvitro.ccollab.datamodel.User;
import com.welvitro.ccollab.datamodel.Version;
import com.welvitro.ccollab.datamodel.client.IReviewFile;
import com.welvitro.ccollab.datamodel.client.IVersion;
import com.welvitro.ccollab.datamodel.client.listener.IVersionListener;
import com.welvitro.ccollab.datamodel.displaymodel.LogicalFileHistory;
import com.welvitro.ccollab.datamodel.displaymodel.LogicalVersion;
import com.welvitro.convert.Convert;
import com.welvitro.convert.Convertible;
import com.welvitro.util.ListenerList;
import com.welvitro.util.ReflectionToStringBuilder2;

import java.io.File;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

@Convertible
public class DMVersion implements IVersion, IUpdateable<DMVersion>, ICloneable<DMVersion> {
	@NoToString
    private final ListenerList<IVersionListener> listeners = new ListenerList<IVersionListener>();

    @NoToString
    private DMReviewFile reviewFile;
	@Convert
    private final String contentMd5;
	@Convert
    private final Integer id;
	@Convert
    private final String scmVersion;
	@Convert(since = 6003)
    private final String comment;
    @Convert(since = 6003)
    private final Date date;
    @Convert
    private final String author;
	@Convert
    private final String path;
	@Convert
    private final String localFilePath;
	@Convert
    private final String name;
	@Convert
    private final ChangeType changeType;
	@Convert
    private final FileSource fileSource;
	@Convert
    private String title;
	@Convert(since = 6003)
    private final String changelistScmId;
	@Convert(since = 6013)
	private final Integer numPages;
	@Convert
	private final FileType fileType;
	@Convert
	private final VersionType versionType;
	@Convert
	private final Date uploadedDate;
	

	public DMVersion(String contentMd5, Integer id, String scmVersion, String comment, Date date, String author,
			String path, String localFilePath, String name, FileType fileType, ChangeType changeType,
			FileSource fileSource, String title, String changelistScmId, Integer numPages,
			VersionType versionType, Date uploadedDate) {
		this.contentMd5 = contentMd5;
		this.id = id;
		this.scmVersion = scmVersion;
		this.comment = comment;
		this.date = date;
		this.author = author;
		this.path = path;
		this.localFilePath = localFilePath;
		this.name = name;
		this.fileType = fileType;
		this.changeType = changeType;
		this.fileSource = fileSource;
		this.title = title;
		this.changelistScmId = changelistScmId;
		this.numPages = numPages;
		this.versionType = versionType;
		this.uploadedDate = uploadedDate;
	}

	public DMVersion(LogicalVersion v, User currentUser, String clientGuid) {
        id = v.getId();
        contentMd5 = v.getContentMD5();
        
        Version realVersion = v.getRealVersion();

        scmVersion = realVersion.getScmVersion();
        author = realVersion.getAuthor();
        path = realVersion.getFilePath();
        comment = realVersion.getComment();
        date = realVersion.getDate();
        
        Changelist changelist = realVersion.getChangelist();
        changelistScmId = changelist.getScmIdentifier();

        // StringUtils.equals is null-safe, so two null GUIDs match; otherwise the local path is
        // kept only when the changelist's host GUID equals clientGuid.
        if (StringUtils.equals(changelist.getHostGuid(), clientGuid))
        	localFilePath = realVersion.getLocalFilePath();
        else
        	localFilePath = null;

        name = realVersion.getFormattedScmVersion();

        changeType = realVersion.getChangeType();
        fileSource = realVersion.getFileSource();

        title = LogicalFileHistory.getVersionTitle(currentUser, v.getRealVersion());

        // Pages are taken only for documents that have metrics; otherwise numPages stays null and
        // isDocument returns false.
        if (realVersion.isDocument() && realVersion.getMetrics() != null) {
            numPages = realVersion.getMetrics().getPages();
        } else {
        	numPages = null;
        }
        // This constructor never sets the file type or version type, so their getters return null
        // for versions built from a LogicalVersion.
        fileType = null;
        versionType = null;
        uploadedDate = realVersion.getUploadedDate();
    }

    // Required for Converter
    @SuppressWarnings("unused")
    private DMVersion() {
    	// Initialize all final fields to null
    	contentMd5 = null;
        id = null;
        scmVersion = null;
        comment = null;
        date = null;
        author = null;
        path = null;
        localFilePath = null;
        name = null;
        changeType = null;
        fileSource = null;
        changelistScmId = null;
        numPages = null;
        fileType = null;
        versionType = null;
        uploadedDate = null;
    }

    public FileType getFileType() {
        return fileType;
    }

    public VersionType getVersionType() {
        return versionType;
    }

    public Date getUploadedDate() {
        return uploadedDate;
    }
    
    void initBackReferences(DMReviewFile reviewFile) {
    	this.reviewFile = reviewFile;
    }


	@Override
    public IReviewFile getReviewFile() {
        return reviewFile;
    }

	@Override
    public String getContentMd5() {
        return contentMd5;
    }

	@Override
    public int getId() {
        return id;
    }

	@Override
    public String getScmVersion() {
        return scmVersion;
    }

	@Override
    public String getComment() {
        return comment;
    }

	@Override
    public Date getDate() {
        return date;
    }

	@Override
    public String getChangelistScmId() {
        return changelistScmId;
    }

	@Override
    public String getAuthor() {
        return author;
    }

	@Override
    public String getName() {
        return name;
    }

	@Override
    public String getPath() {
        return path;
    }

	@Override
    public File getLocalFile() {
        // A null or blank path, including one dropped by the GUID check, gives null instead of a
        // File.
        return StringUtils.isNotBlank(localFilePath) ? new File(localFilePath) : null;
    }

	@Override
    public ChangeType getChangeType() {
        return changeType;
    }

	@Override
    public FileSource getFileSource() {
        return fileSource;
    }

	@Override
	public boolean isDocument() {
		// Zero pages counts as not a document, the same as null.
		return numPages != null && numPages > 0;
	}
	
	@Override
	public Integer getNumPages() {
		return numPages;
	}

	public List<IUpdate> updateFrom(final DMVersion other) throws IllegalArgumentException {
        if (other == null) {
            throw new IllegalArgumentException("updateFrom(null) not valid.");
        }

        // A version with a different id is refused rather than merged.
        if (other.getId() != this.getId()) {
        	throw new IllegalArgumentException("updateFrom(...) called with different version");
        }
        
		List<IUpdate> updates = Lists.newArrayListWithExpectedSize(1);
		
		// A null title in other means unchanged, and an equal title queues nothing.
		if (null != other.title && !other.title.equals(this.title)) {
			this.title = other.title;
            updates.add(new IUpdate() {
                @Override public void run() {
                    for (IVersionListener listener : listeners.getListeners()) {
                        // title is read when the update runs, so the listener sees the newest
                        // value even if it changed again before running.
                        listener.titleChanged(DMVersion.this, title);
                    }
                }
            });			
		}
		
		return updates; 
	}

	public DMVersion clone() {
		try {
			// super.clone here is Object.clone, a shallow field copy, so the clone shares
			// listeners, reviewFile and the Date fields with this instance;
			// CloneNotSupportedException is rethrown as a RuntimeException.
			return (DMVersion)super.clone();
		} catch (CloneNotSupportedException e) {
			throw new RuntimeException("Could not clone " + this.getClass().getName(), e);
		}
	}

	public DMVersion copy() {
		// Gives the same shallow clone, so a copied version shares its listeners with the
		// original.
		return clone();
	}

	
	@Override
	public boolean equals(Object other) {
		if(!(other instanceof IVersion)){
			return false;
		}
		
		// Any IVersion with the same id and a title equal under null-safe comparison counts as
		// equal.
		return this.getId() == ((IVersion)other).getId()
			   && StringUtils.equals(this.getTitle(), ((IVersion)other).getTitle());
	}
	
	@Override
	public int hashCode() {
		// Uses the same two values as equals; because updateFrom can replace title, an instance's
		// hash code changes when its title does.
		return new HashCodeBuilder().append(this.getId()).append(this.getTitle()).toHashCode(); 
	}
    
    @Override
    public String getTitle() {
        return title;
    }

    /**
     * Listeners get titleChanged only from updates that updateFrom returned and that have been
     * run.
     */
    public void addVersionListener(IVersionListener listener) {
        listeners.add(listener);
    }
    public void removeVersionListener(IVersionListener listener) {
        listeners.remove(listener);
    }

	@Override
	public String toString() {
		return new ReflectionToStringBuilder2(this, ToStringStyle.MULTI_LINE_STYLE).toString();
	}
}
