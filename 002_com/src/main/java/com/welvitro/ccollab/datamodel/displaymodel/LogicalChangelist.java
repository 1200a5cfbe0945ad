package com.welvitro.ccollab.datamodel.displaymodel;

import com.google.common.collect.Lists;
import com.welvitro.ccollab.datamodel.Changelist;
import com.welvitro.ccollab.datamodel.Scm;
import com.welvitro.ccollab.datamodel.Version;
import com.welvitro.util.CompareUtils;
import com.welvitro.util.Strings;
import org.apache.commons.lang3.ArrayUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * Groups several changelists into one logical changelist. File histories are built once, on first
 * request, and are not rebuilt if the changelists change later.
 */
public class LogicalChangelist {
    public static final LogicalChangelist[] EMPTY_ARRAY = {};

    /**
     * Linked sets keep first-seen order and drop duplicates for joined output.
     */
    private final LinkedHashSet<String> authors;
    private final LinkedHashSet<String> changeIds;
    private final LinkedHashSet<String> descriptions;
    private Date currentDate;
    private final Scm scm;
    private final List<Changelist> changelists;
    private final boolean consolidated;
    private Boolean hiddenRevertedFiles;
    
    private List<LogicalFileHistory> fileHistoriesCache;
    private HashMap<String, LogicalFileHistory> fileHistoriesByFilePath;

    LogicalChangelist(Scm scm, List<Changelist> changelists, boolean consolidated) {
        authors = new LinkedHashSet<String>();                
        changeIds = new LinkedHashSet<String>();        
        descriptions = new LinkedHashSet<String>();
        this.scm = scm;
        this.changelists = changelists;
        this.consolidated = consolidated;
    }

    public Scm getScm() {
        return scm;
    }

    public Boolean getHiddenRevertedFiles() {
    	return hiddenRevertedFiles;
    }
    
    public void setHiddenRevertedFiles(Boolean hiddenRevertedFiles) {
    	this.hiddenRevertedFiles = hiddenRevertedFiles;
    }

    public List<Changelist> getChangelists() {
        return changelists;
    }

    public boolean getConsolidated() {
        return consolidated;
    }

    public Date getDate() {
        // Returns a copy so callers cannot change the stored date.
        return currentDate == null ? null : (Date) currentDate.clone();
    }

    public List<String> getAuthors() {
        return Lists.newArrayList(authors);
    }

    public String getDescription() {
        return StringUtils.join(descriptions.toArray(ArrayUtils.EMPTY_STRING_ARRAY),
                "\n----------\n");
    }

    public String getLongChangeId() {
        return Strings.joinHumanReadable(changeIds, false);
    }

    public List<LogicalFileHistory> getNonCanonicalFileHistories()
    {
    	// When not consolidated, only histories whose latest real version belongs to the last
    	// changelist are returned. This requires at least one changelist.
    	if (consolidated) {
    		return getFileHistories();
    	} else {
    		List<LogicalFileHistory> fileHistories = new ArrayList<LogicalFileHistory>(getFileHistories());
    		filterVersionsByChangelist(fileHistories, changelists.get(changelists.size() - 1));
    		return fileHistories;
    	}
    }

    /**
     * Called once per changelist in list order. The order matters because later changelists cancel
     * or set the reverted and omitted state of earlier ones.
     */
    private void getFileHistoriesForChangelist(Changelist changelist,
			HashMap<String, Changelist> atomicLocalChangelists,
			HashSet<String> revertedVersions, HashSet<String> omittedVersions,
			HashMap<String, ArrayList<Version>> versionsByFileIdentifier) {
		// Iterate over all of the versions in the changelist just once
		HashSet<String> versionTokens = new HashSet<String>(30); 
		for (Version version : changelist.getVersions()) {
			String token = getVersionEquivalenceToken(version);
			
			// Any version that we encounter is not reverted at the moment we encounter it
			revertedVersions.remove(token);
			omittedVersions.remove(token);
			versionTokens.add(token);
			
			// Add the version for the file
			ArrayList<Version> versionsForFile = versionsByFileIdentifier.get(token);
			if( versionsForFile == null ) {
				versionsForFile = new ArrayList<Version>();
				versionsByFileIdentifier.put(token, versionsForFile);
			}
			
			versionsForFile.add(version);
		}
		
		// Collect all of the files that were affected in the previous local atomic changelist
		// Atomic changelists always incorporate all of the changes until the current point,
		// if there are another changes after an atomic one, it shows the history
		// if there were no additional changes, we assume that the file was reverted in between
		if( changelist.isAtomic() && changelist.isLocal() ) {
			
			// Atomic changelist - first hide any file registered as reverted:
			Changelist previousChangelist = atomicLocalChangelists.get(changelist.getScmIdentifier());
			if( previousChangelist != null ) {
				// Iterate over all of the files in the local changelist - if the newer one does not reference it, it means it was reverted
				for( Version previousVersion: previousChangelist.getVersions() ) {
					String versionEquivalenceToken = getVersionEquivalenceToken(previousVersion);
					if( !versionTokens.contains(versionEquivalenceToken) ) {
						revertedVersions.add(versionEquivalenceToken);
					}
				}
			}

			// Remember the atomic changelist for its SCM identifier
			atomicLocalChangelists.put(changelist.getScmIdentifier(), changelist);
		} else if( !consolidated && !changelist.isAtomic() && changelist.isLocal() ) {
			Changelist previousChangelist = atomicLocalChangelists.get(changelist.getScmIdentifier());
			
			if( previousChangelist != null ) {
				// Iterate over all of the versions in the previous local changelist 
				for( Version previousVersion: previousChangelist.getVersions() ) {
					String versionEquivalenceToken = getVersionEquivalenceToken(previousVersion);
					// if the older one was referenced, but not referenced in the current local changelist, do not add the older one to the logical changelist
					if( !versionTokens.contains(versionEquivalenceToken) ) {
						// Since there are no newer local versions, the version has not been reverted, we'd like just to forget about it instead
						omittedVersions.add(versionEquivalenceToken);
					}
				}
			}
			
			// In any case, remember this changelist for its SCM identifier
			atomicLocalChangelists.put(changelist.getScmIdentifier(), changelist);
		}
	}

	public List<LogicalFileHistory> getFileHistories()
    {
        // Built once; the path index below is derived from this same list.
        if( fileHistoriesCache == null ) {
            // local changelists map SCM identifier -> Changelist
            HashMap<String, Changelist> atomicLocalChangelists = new HashMap<String, Changelist>(30);
            
            // Set of all skipped versions
            HashSet<String> revertedVersions = new HashSet<String>();
            HashSet<String> omittedVersions = new HashSet<String>();
    
            // A version map that collects versions by their identifier
            HashMap<String, ArrayList<Version>> versionsByFileIdentifier = new HashMap<String, ArrayList<Version>>(30);
            
            //
            // Traverse all of the changelists, tracking which files have been seen, and adding new files to the list
            //
            for (Changelist changelist : changelists) {
            	getFileHistoriesForChangelist(changelist, atomicLocalChangelists, revertedVersions, omittedVersions, versionsByFileIdentifier);
            }
    
            //
            // Arrange all of the file versions into a list of file histories
            //
            fileHistoriesCache = Lists.newArrayListWithExpectedSize(versionsByFileIdentifier.size());
            for (Map.Entry<String, ArrayList<Version>> versions : versionsByFileIdentifier.entrySet()) {
            	// Omitted paths are dropped only when not consolidated. Reverted paths are kept
            	// but flagged.
            	if( consolidated || !omittedVersions.contains(versions.getKey()) ) {
	                LogicalFileHistory history = LogicalFileHistory.fromVersionList(this, versions.getValue(), revertedVersions.contains(versions.getKey()));
	                fileHistoriesCache.add(history);
            	}
            }
        }
        return fileHistoriesCache;
    }

    
    private static String getVersionEquivalenceToken(Version version) {
        // in different changelists, versions with the same path are assumed to be the same file regardless of revision number.
        // So use the file path to determine equivalence.
        return version.getFilePath();
    }

    public LogicalFileHistory getFileHistory(LogicalFileHistory lfh) {
        // A history already belonging to this changelist is returned as is. Otherwise it is looked
        // up by path and may be null.
        if (this.equals(lfh.getChangelist())) {
            return lfh;
        } else {
            String filePath = lfh.getFilePath();
    
            return getFileHistory(filePath);        
        }
    }

    public LogicalFileHistory getFileHistory(Version version) {
        LogicalFileHistory fileHistory = getFileHistory(version.getFilePath());
    
        // Null when the history for the path does not contain this particular version.
        if (fileHistory != null && fileHistory.getLogicalVersion(version) == null)
            fileHistory = null;
        
        return fileHistory;
    }
    
    private LogicalFileHistory getFileHistory(String filePath) {
        if (fileHistoriesByFilePath == null) {
            fileHistoriesByFilePath = new HashMap<String, LogicalFileHistory>();
            
            for (LogicalFileHistory history : getFileHistories()) {
                fileHistoriesByFilePath.put(history.getFilePath(), history);
            }
        }
        return fileHistoriesByFilePath.get(filePath);
    }

    //
    // Construction methods
    //

    void setDateIfLater(Date date) {
        // Only moves the date forward; null dates are ignored.
        if (date != null && CompareUtils.compareDates(date, currentDate) > 0) {
            this.currentDate = date;
        }
    }

    void addAuthor(String author) {
        if (author != null) {
            this.authors.add(author);
        }
    }

    void addDescription(String description) {
        // Null is accepted here; StringUtils.join renders a null element as empty text.
        this.descriptions.add(description);
    }

    void addChangeId(String changeId) {
        if (StringUtils.isNotBlank(changeId)) {
            this.changeIds.add(changeId);
        }        
    }

    @Override
    public String toString() {
        return "description: " + getDescription() + "  authors: " + authors;
    }
    
    private void filterVersionsByChangelist(List<LogicalFileHistory> fileHistories, Changelist changelist) {
		Iterator<LogicalFileHistory> logicalFileHistoriesIterator = fileHistories.iterator();
        while (logicalFileHistoriesIterator.hasNext()) {
			LogicalFileHistory fileHistory = logicalFileHistoriesIterator.next();
			List<Version> versions = fileHistory.getRealVersions();
			// The last real version decides, so each history must have at least one version.
			Version current = versions.get(versions.size() - 1);
			if (!current.getChangelist().getId().equals(changelist.getId())) {
				logicalFileHistoriesIterator.remove();
			}
		}
    }
}
