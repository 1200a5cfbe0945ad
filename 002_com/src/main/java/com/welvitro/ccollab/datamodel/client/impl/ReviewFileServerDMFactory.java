/*
 * Gathers the data needed to display one file of a review for one client and packages it as a
 * DMReviewFile. The constructor reads an optional update token, collects new events and comments
 * through the superclass, and builds the chat thread set for the file history. getInitData then
 * turns versions, threads, review paths, SCM data and links into DMReviewFile.InitData. Without a
 * token the result is a full load; with one it is an incremental update that leaves out custom
 * fields, SCM and links and keeps only threads affected by what the superclass reports as new.
 * Every result carries a new token holding whichever latest comment and event times are known.
 */
package com.welvitro.ccollab.datamodel.client.impl;

import com.google.common.collect.Lists;
import com.welvitro.ccollab.datamodel.Changelist;
import com.welvitro.ccollab.datamodel.Comment;
import com.welvitro.ccollab.datamodel.DataModelUtils;
import com.welvitro.ccollab.datamodel.EventType;
import com.welvitro.ccollab.datamodel.ExternalLink;
import com.welvitro.ccollab.datamodel.Review;
import com.welvitro.ccollab.datamodel.Scm;
import com.welvitro.ccollab.datamodel.User;
import com.welvitro.ccollab.datamodel.Version;
import com.welvitro.ccollab.datamodel.client.ChangeType;
import com.welvitro.ccollab.datamodel.client.FileSource;
import com.welvitro.ccollab.datamodel.client.FileType;
import com.welvitro.ccollab.datamodel.client.OverallLocator;
import com.welvitro.ccollab.datamodel.client.VersionType;
import com.welvitro.ccollab.datamodel.displaymodel.ChatThread;
import com.welvitro.ccollab.datamodel.displaymodel.ChatThreadSet;
import com.welvitro.ccollab.datamodel.displaymodel.LogicalFileHistory;
import com.welvitro.ccollab.datamodel.displaymodel.LogicalVersion;
import com.welvitro.util.SmartBearUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ReviewFileServerDMFactory extends ReviewServerDMFactory {
    /**
     * Keys of the update token's properties; both values are milliseconds since the epoch, written
     * as decimal strings.
     */
    private static final String LAST_COMMENT_CREATION_DATE = "lastCommentCreationDate";
    private static final String LAST_REVIEW_EVENT_TIMESTAMP = "lastReviewEventTimestamp";
    private static final Log LOG = LogFactory.getLog(ReviewFileServerDMFactory.class);

    private final Version version;
    protected final LogicalFileHistory history;
    protected final ChatThreadSet.ChatThreadSetFactory threadFactory;
    protected final ChatThreadSet threads;
    private final Properties updateProperties;

    public ReviewFileServerDMFactory(User currentUser, Review review, Version version, LogicalFileHistory history, String clientGuid, int clientBuild, String updateToken) {
        super(review, currentUser, clientGuid, clientBuild);
        this.version = version;
        this.history = history;
        // A token that fails to parse still yields an empty, non-null Properties object, so the
        // request is still treated as an update.
        this.updateProperties = updateToken == null ? null : getUpdateProperties(updateToken);

        // These run after updateProperties is set, because isUpdate and the two date getters
        // overridden below read that field.
        getNewEventTypes();
        getNewComments();
        getNewlyRedactedComments();

        // The thread set is built last and is read by getInitData, both for the overall
        // conversation and for the thread list of the current version.
        threadFactory = new ChatThreadSet.ChatThreadSetFactory(review);
        threads = threadFactory.getThreadSet(history);
    }

    @Override
    protected boolean isUpdate() {
        // A null property set means no token was supplied, which selects the full load in
        // getInitData.
        return updateProperties != null;
    }

    @Override
    protected Date getLastCommentCreationDate() {
        return getDateUpdateProperty(LAST_COMMENT_CREATION_DATE);
    }

    @Override
    protected Date getLastReviewEventTimestamp() {
        return getDateUpdateProperty(LAST_REVIEW_EVENT_TIMESTAMP);
    }

    protected DMReviewFile.InitData getInitData() {
        // The first thread at the overall locator of the current version decides which versions
        // the current user has accepted; with no such thread, nothing counts as accepted.
        ChatThread overallConvo = SmartBearUtils.getFirstObject(threads.getThreads(
                history.getCurrent(), OverallLocator.INSTANCE));
        Set<Version> acceptedVersions;
        if (overallConvo != null) {
            acceptedVersions = history.acceptedVersions(overallConvo, currentUser);
        }
        else {
            acceptedVersions = Collections.emptySet();
        }

        AbstractDMConversationProvider.InitData superInitData = getAbstractConversationProviderInitData();

        final ChangeType changeType = history.getChangeType(history.getCurrent());

            
        final Version latestVersion = history.getCurrent().getRealVersion();
        Map<Integer, String> versionDescriptions = history.getVersionDescriptions(
                currentUser, latestVersion);
        // The latest version's entry is replaced by its formatted title, overwriting whatever
        // getVersionDescriptions stored under that id.
        versionDescriptions.put(latestVersion.getId(),
                LogicalFileHistory.getVersionTitle(currentUser, latestVersion));

        HashMap<Integer, DMVersion> versions = new HashMap<Integer, DMVersion>();
        User.DiffVersionCompare which = currentUser.getDefaultVersionPreference();    
        List<LogicalVersion> versionList = Lists.newArrayList(history.reverseOrder(history.getCurrent()));
        Integer defaultVersionId = null;
        if(which == User.DiffVersionCompare.FIRSTUPLOADED_LASTUPLOADED) {
            // pick the default version from the list sorted by upload date (base version can't be the default)
            Collections.sort(versionList, LogicalVersion.BY_UPLOADEDDATE_COMPARATOR);
            // Walks from the last position down to index 1 and takes the first non-base version,
            // never index 0. With sorted versions [A, B, C(base)], the loop skips C and picks B.
            // If every candidate is a base version, or the list has one entry, defaultVersionId
            // stays null, as it does for any other preference.
            for(int index = versionList.size() - 1; index > 0; index--)
            // index 0 is excluded
            {
                LogicalVersion lVersion = versionList.get(index);
                if(!lVersion.isBaseVersion()) {
                    defaultVersionId = lVersion.getId();
                    break;
                }
            }
        }

        for (LogicalVersion v : versionList) {
            Version realVersion = v.getRealVersion();
            int versionId = realVersion.getId();
            // Keyed by real version id, so if two logical versions share one real version, the
            // later one in the list replaces the earlier.
            versions.put(versionId,
                    newVersion(v, versionDescriptions.get(versionId),
                            acceptedVersions.contains(realVersion)));
        }

        LogicalVersion defaultPrevVersion =
                DataModelUtils.getDefaultPrevVersionToDiff(currentUser, review, version,acceptedVersions);
        Integer defaultPrevVersionId;
        // With no default from getDefaultPrevVersionToDiff, the fallback compares against the
        // file's own version unless the deleted-file case below applies.
        if (null == defaultPrevVersion){
            // For a deleted file, the default previous version is the version that existed before the deletion
            if(ChangeType.DELETED.equals(version.getChangeType()) && null != version.getPreviousVersion()) 
                defaultPrevVersionId = version.getPreviousVersion().getId();
            else  defaultPrevVersionId = version.getId();
        }
        else defaultPrevVersionId = defaultPrevVersion.getId();     

        ArrayList<DMCustomField> defectCustomFields = null;

        // Custom defect fields are only sent on a full load; an update leaves them null.
        if (updateProperties == null) {
            defectCustomFields = new CustomFieldServerDMFactory(clientBuild)
                .create(currentUser,
                        review.getTemplate().getDefectFieldDescriptions(true));
        }

        DMConversation overallConversation = null;
        ArrayList<DMConversation> conversations = Lists.newArrayList();

        for (ChatThread thread : threads.getThreadsForVersion(history.getCurrent()))
        {

            List<Comment> threadComments = thread.getComments();
            // In update mode, a thread is sent only if a changelist was added or removed, or if it
            // holds a new or newly redacted comment. For example, with one new comment and no
            // changelist events, only the thread holding that comment is sent.
            if (updateProperties != null &&
                !(getNewEventTypes().contains(EventType.CHANGELIST_ADDED) ||
                  getNewEventTypes().contains(EventType.CHANGELIST_REMOVED) ||
                  !Collections.disjoint(getNewComments(), threadComments) ||
                  !Collections.disjoint(getNewlyRedactedComments(), threadComments))){
                continue;
            }

            DMConversation convo = newConversation(thread);
            // At most one overall conversation is kept; if more than one thread is file-overall,
            // the last one seen wins.
            if (thread.isFileOverall())
            {
                overallConversation = convo;
            }
            else
            {
                conversations.add(convo);
            }
        }

        if (updateProperties == null && overallConversation == null)
        {
            // A full load always includes an overall conversation, built from a null thread when
            // none exists; an update may leave it null.
            overallConversation = newConversation(null);
        }

        List<Version> mostRecentVersions = review.getMostRecentVersions();
        HashMap<String, Integer> reviewPathVersionIds =
                new HashMap<String, Integer>(mostRecentVersions.size());
        for (Version recentVersion : mostRecentVersions) {
            String path = recentVersion.getFilePath();
            // Versions without an SCM path fall back to their local path, and two versions with
            // the same path keep the id of the last one listed.
            if (StringUtils.isBlank(path)) {
                path = recentVersion.getLocalFilePath();
            }

            reviewPathVersionIds.put(path, recentVersion.getId());
        }

        DMScm scm;
        ArrayList<DMAutomaticLink> automaticLinks;

        if (updateProperties == null) {
            scm = newScm(history.getChangelist().getScm());

            List<ExternalLink> links = review.getEngine().externalLinksGetAll();
            // Links disabled by the review template are removed before conversion, so only enabled
            // external links reach the client.
            links.removeAll(review.getTemplate().getDisabledExternalLinks());

            automaticLinks = Lists.newArrayListWithCapacity(links.size());
            for (ExternalLink link : links) {
                automaticLinks.add(ServerDMFactory.newAutomaticLink(link));
            }
        }
        else
        {
            scm = null;
            automaticLinks = null;
        }

        // The returned token is what a later request passes back so that it receives only later
        // changes.
        String newUpdateToken = newUpdateToken();

        return new DMReviewFile.InitData (
                superInitData, newUpdateToken, overallConversation, conversations, versions,
                defaultPrevVersionId, reviewPathVersionIds, automaticLinks, 
                defectCustomFields, scm, changeType, defaultVersionId);
    }

    public DMReviewFile build() {
        // Each call recomputes the whole init data, including a new update token.
        return new DMReviewFile(getInitData());
    }

    private Date getDateUpdateProperty(String propertyName) {
        if (updateProperties == null) {
            return null;
        }

        String propertyValue = updateProperties.getProperty(propertyName);
        if (propertyValue == null) {
            return null;
        }

        // A non-numeric value makes parseLong throw NumberFormatException; a value of "1500"
        // becomes a Date 1.5 seconds after the epoch.
        long timestampMillis = Long.parseLong(propertyValue);

        return new Date(timestampMillis);
    }

    private static Properties getUpdateProperties(String updateToken) {
        Properties updateProperties = new Properties();
        if (updateToken != null) {
            byte[] updateTokenBytes;
            try {
                // Properties.load on a byte stream reads ISO-8859-1, so the token string is turned
                // back into bytes with that charset, matching how newUpdateToken produced it.
                updateTokenBytes = updateToken.getBytes("ISO-8859-1");
            }
            catch (UnsupportedEncodingException e) {
                throw new RuntimeException(e);
            }

            try {
                updateProperties.load(new ByteArrayInputStream(updateTokenBytes));
            }
            catch (IOException e) {
                // A malformed token is logged and any partly loaded entries are cleared, so the
                // update runs with no stored timestamps and both date getters return null.
                LOG.warn("Error parsing update token: " + updateToken);
                updateProperties.clear();
            }
        }

        return updateProperties;
    }

    private String newUpdateToken() {
        // Only timestamps that exist are written; with neither present, the token holds just the
        // date comment line that store always adds.
        Properties updateProperties = new Properties();

        Date newLastCommentCreationDate = getNewLastCommentCreationDate();
        if (newLastCommentCreationDate != null) {
            updateProperties.put(
                    LAST_COMMENT_CREATION_DATE,
                    Long.toString(newLastCommentCreationDate.getTime())
            );
        }
        Date newLastReviewEventTimestamp = getNewLastReviewEventTimestamp();
        if (newLastReviewEventTimestamp != null) {
            updateProperties.put(
                    LAST_REVIEW_EVENT_TIMESTAMP,
                    Long.toString(newLastReviewEventTimestamp.getTime())
            );
        }

        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        try {
            updateProperties.store(buffer, null);
        }
        catch (IOException e) {
            throw new RuntimeException(e);
        }

        try {
            // store writes ISO-8859-1 bytes, so decoding with that charset gives a string that
            // getUpdateProperties turns back into the same bytes.
            return buffer.toString("ISO-8859-1");
        }
        catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    private DMScm newScm(Scm scm) {
        return new DMScm(getScmInitData(scm));
    }

    private DMVersion newVersion(LogicalVersion v, String title, boolean accepted) {
        int id = v.getId();
        String contentMd5 = v.getContentMD5();

        Version realVersion = v.getRealVersion();
        String scmVersion = realVersion.getScmVersion();
        String author = realVersion.getAuthor();
        String path = realVersion.getFilePath();
        String comment = realVersion.getComment();
        Date date = realVersion.getDate();
        Date uploadedDate = realVersion.getUploadedDate();

        Changelist changelist = realVersion.getChangelist();
        String changelistScmId = changelist.getScmIdentifier();
        String localFilePath;
        // The local path is only sent to the client whose guid matches the changelist's host;
        // StringUtils.equals also treats two nulls as a match.
        if (StringUtils.equals(changelist.getHostGuid(), clientGuid)) {
            localFilePath = realVersion.getLocalFilePath();
        } else {
            localFilePath = null;
        }

        String name = realVersion.getFormattedScmVersion();
        ChangeType changeType = realVersion.getChangeType();
        FileSource fileSource = realVersion.getFileSource();
        FileType fileType = getFileType(realVersion);

        Integer numPages;
        // Page counts come only from documents that have metrics; otherwise numPages stays null.
        if (realVersion.isDocument() && realVersion.getMetrics() != null) {
            numPages = realVersion.getMetrics().getPages();
        } else {
            numPages = null;
        }
        if (clientBuild < 8100 && numPages != null &&
                fileType != FileType.DOCUMENT) {
            // Clients before build 8100 only get page counts for documents;
            // other paged files are reported to them as binary files.
            numPages = null;
            fileType = FileType.BINARY;
        }

        VersionType versionType; 
        // Two flags give four types, local or not and accepted or not; for example, an accepted
        // non-local version becomes ACCEPTED.
        if (realVersion.isLocalVersion()) {
            versionType = accepted ? VersionType.ACCEPTED_LOCAL : VersionType.LOCAL;
        } 
        else {
            versionType = accepted ? VersionType.ACCEPTED : VersionType.DEFAULT;
        }
        return new DMVersion(
                contentMd5, id, scmVersion, comment, date, author, path, localFilePath, name,
                fileType, changeType, fileSource, title,
                changelistScmId, numPages, versionType, uploadedDate
        );
    }

    private FileType getFileType(Version version) {
        FileType fileType;
        // The checks run in a fixed order and the first match wins, so a document is DOCUMENT even
        // if other flags hold, and a URL-sourced image becomes URL; anything matching none is
        // TEXT.
        if (version.isDocument()) {
            fileType = FileType.DOCUMENT;
        }
        else if (version.isSpreadsheet()) {
            fileType = FileType.SPREADSHEET;
        }
        else if (version.getFileSource() == FileSource.URL) {
            fileType = FileType.URL;
        }
        else if (version.isImage()) {
            fileType = FileType.IMAGE;
        }
        else if (version.isBinary()) {
            fileType = FileType.BINARY;
        }
        else  {
            fileType = FileType.TEXT;
        }
        return fileType;
    }
}
