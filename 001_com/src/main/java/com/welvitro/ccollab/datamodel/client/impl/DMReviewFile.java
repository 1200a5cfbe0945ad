/*
 * Holds one file in a review: its versions and upstream versions keyed by version id, its
 * conversations and overall conversation, a path-to-version-id map, and change information. An
 * instance is built from InitData or by deserialization; in the second case initAfterDeserialize
 * must run so that versions and conversations point back to this file. updateFrom merges a newer
 * snapshot of the same file into this one. It changes the fields at once and returns IUpdate
 * callbacks that tell listeners about the change only when they are run. The change views group
 * versions into cached history buckets by content MD5, and each version merge drops that cache.
 */
package com.welvitro.ccollab.datamodel.client.impl;

import com.google.common.base.Function;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.gwt.user.client.rpc.GwtTransient;
import com.google.gwt.user.client.rpc.IsSerializable;
import com.welvitro.ccollab.datamodel.client.ChangeType;
import com.welvitro.ccollab.datamodel.client.IConversation;
import com.welvitro.ccollab.datamodel.client.IFileChangeData;
import com.welvitro.ccollab.datamodel.client.ILocator;
import com.welvitro.ccollab.datamodel.client.IReviewFile;
import com.welvitro.ccollab.datamodel.client.IScm;
import com.welvitro.ccollab.datamodel.client.IVersion;
import com.welvitro.ccollab.datamodel.client.listener.IConversationProviderListener;
import com.welvitro.ccollab.datamodel.client.listener.IReviewFileListener;
import com.welvitro.ccollab.datamodel.client.unversioned.QualifiedLocator;
import com.welvitro.convert.Convert;
import com.welvitro.convert.Convertible;
import com.welvitro.util.ListenerList;
import com.welvitro.util.ToStringBuilder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

@Convertible
public class DMReviewFile extends AbstractDMConversationProvider implements IReviewFile, IsSerializable, InitAfterDeserialize
{
    /**
     * Not serialized; every IUpdate returned by updateFrom reads the current listeners when it
     * runs, not when it is built.
     */
    private final @GwtTransient ListenerList<IReviewFileListener> listeners = new ListenerList<IReviewFileListener>();

    @Convert private Integer versionId;
    @Convert private String updateToken;
    @Convert private DMConversation overallConversation;
    @Convert private ArrayList<DMConversation> conversations;
    @Convert private Map<Integer, DMVersion> versions;
    @Convert private Map<Integer, DMVersion> upstreamVersions;
    @Convert private HashMap<String, Integer> reviewPathVersionIds;
    @Convert(since = 6012) private ArrayList<DMAutomaticLink> automaticLinks;
    @Convert private ArrayList<DMCustomField> defectCustomFields;
    @Convert(since = 6003) private DMScm scm;
    @Convert(since = 8404) private ChangeType changeType;
    @Convert(since = 11300) private String reviewOverview;
    @Convert(since = 11301) private DMDiffViewerOptions diffViewerOptions;

    /**
     * Cached result of getOrCreateHistoryBuckets; null means it must be rebuilt, and
     * updateVersions and updateUpstreamVersions reset it.
     */
    private @GwtTransient ArrayList<LinkedHashSet<Integer>> historyBuckets = null;
    @Convert private DMFileChangeInformation fileChangeInformation;
    @Convert private boolean deletedComment = false;
    @Convert private boolean deletedOverallComment = false;

    protected DMReviewFile()
    {

        // Only automaticLinks is set here; all other collections stay null until deserialization
        // or assignment fills them.
        automaticLinks = Lists.newArrayList();

    }

    public DMReviewFile(InitData initData)
    {
        // Every field is taken by reference from initData, so the file shares those collections
        // with the caller.
        super(initData.superInitData);

        versionId = initData.versionId;
        updateToken = initData.updateToken;

        overallConversation = initData.overallConversation;
        conversations = initData.conversations;
        versions = initData.versions;
        reviewPathVersionIds = initData.reviewPathVersionIds;
        automaticLinks = initData.automaticLinks;
        defectCustomFields = initData.defectCustomFields;
        scm = initData.scm;
        changeType = initData.changeType;
        fileChangeInformation = initData.fileChangeInformation;
        reviewOverview = initData.reviewOverview;
        diffViewerOptions = initData.diffViewerOptions;
        upstreamVersions = initData.upstreamVersions;
        deletedComment = initData.deletedComment;
        deletedOverallComment = initData.deletedOverallComment;
    }

    @Override
    public void initAfterDeserialize()
    {

        // Each part is skipped when its field is null, so a partly filled snapshot does not throw
        // here.
        if (overallConversation != null)
            overallConversation.initBackReferences(this);

        if (versions != null)
        {
            for (DMVersion version : versions.values())
            {
                version.initBackReferences(this);
            }
        }

        if (conversations != null)
        {
            for (DMConversation conversation : conversations)
            {
                conversation.initBackReferences(this);
            }
        }

    }

    private void updateVersions(DMReviewFile other, ArrayList<IUpdate> updates)
    {
        // When the incoming snapshot has no version map, nothing is merged and the bucket cache is
        // kept.
        if (other.versions == null)
            return;

        updates.addAll(DmUtils.update(versions, other.versions,
            new Function<ArrayList<DMVersion>, IUpdate>()
            {
                @Override
                public IUpdate apply(final ArrayList<DMVersion> addedVersions)
                {
                    // Back references of added versions are set during the merge itself; only the
                    // listener call waits for run.
                    for (DMVersion version : addedVersions)
                        version.initBackReferences(DMReviewFile.this);

                    return new IUpdate()
                    {
                        @Override
                        public void run()
                        {
                            for (IReviewFileListener listener : listeners.getListeners())
                                listener.versionsAdded(DMReviewFile.this, addedVersions);
                        }
                    };
                }
            },
            new Function<ArrayList<DMVersion>, IUpdate>()
            {
                @Override
                public IUpdate apply(final ArrayList<DMVersion> removedVersions)
                {
                    return new IUpdate()
                    {
                        @Override
                        public void run()
                        {
                            for (IReviewFileListener listener : listeners.getListeners())
                                listener.versionsRemoved(DMReviewFile.this, removedVersions);
                        }
                    };
                }
            }
        ));

        // Always clear the history buckets when the versions are updated
        historyBuckets = null;
    }

    /**
     * Same merge as updateVersions, applied to the upstream map and reported through the same
     * versionsAdded and versionsRemoved callbacks.
     */
    private void updateUpstreamVersions(DMReviewFile other, ArrayList<IUpdate> updates)
    {
        if (other.upstreamVersions == null)
            return;

        updates.addAll(DmUtils.update(upstreamVersions, other.upstreamVersions,
            new Function<ArrayList<DMVersion>, IUpdate>()
            {
                @Override
                public IUpdate apply(final ArrayList<DMVersion> addedVersions)
                {
                    for (DMVersion version : addedVersions)
                        version.initBackReferences(DMReviewFile.this);

                    return new IUpdate()
                    {
                        @Override
                        public void run()
                        {
                            for (IReviewFileListener listener : listeners.getListeners())
                                listener.versionsAdded(DMReviewFile.this, addedVersions);
                        }
                    };
                }
            },
            new Function<ArrayList<DMVersion>, IUpdate>()
            {
                @Override
                public IUpdate apply(final ArrayList<DMVersion> removedVersions)
                {
                    return new IUpdate()
                    {
                        @Override
                        public void run()
                        {
                            for (IReviewFileListener listener : listeners.getListeners())
                                listener.versionsRemoved(DMReviewFile.this, removedVersions);
                        }
                    };
                }
            }
        ));

        // Always clear the history buckets when the versions are updated
        historyBuckets = null;
    }

    private void updateOverallConversation(DMReviewFile other, ArrayList<IUpdate> updates)
    {
        // Merges into the existing overall conversation, so this file's overall conversation must
        // be non-null whenever the other's is.
        if (other.overallConversation != null)
            updates.addAll(overallConversation.updateFrom(other.overallConversation));
    }

    private void updateFileChangeInformation(DMReviewFile other, ArrayList<IUpdate> updates)
    {
        if (other.getFileChangeInformation() == null)
            return;

        // Copied because removeAll below mutates the list, and the other file's own change data
        // must stay untouched.
        List<IFileChangeData> otherFileChangeDataList = new ArrayList<IFileChangeData>(other.getFileChangeInformation().getFileChangeDataList());

        List<IFileChangeData> currentFileChangeDataList = getFileChangeInformation().getFileChangeDataList();
        // Whatever remains holds entries of the other file missing from the current list by
        // equals; for example, current [A, B] and other [B, C] leave [C] and cause replacement,
        // while other [A] leaves nothing and keeps the current object.
        otherFileChangeDataList.removeAll(currentFileChangeDataList);
        if (!otherFileChangeDataList.isEmpty())
        {
            // The whole change information object is replaced, not merged entry by entry; the
            // current one must be non-null for the comparison above.
            fileChangeInformation = other.fileChangeInformation;
            updates.add(new IUpdate()
            {
                @Override
                public void run()
                {
                    for (IReviewFileListener listener : listeners.getListeners())
                        listener.fileChangeInformationChanged(DMReviewFile.this, fileChangeInformation);
                }
            });
        }
    }

    private void updateConversations(DMReviewFile other, ArrayList<IUpdate> updates)
    {
        if (other.conversations == null)
            return;

        Function<ArrayList<DMConversation>, IUpdate> addHandler = new Function<ArrayList<DMConversation>, IUpdate>()
        {
            @Override
            public IUpdate apply(final ArrayList<DMConversation> newConvos)
            {
                for (DMConversation convo : newConvos)
                    convo.initBackReferences(DMReviewFile.this);

                return new IUpdate()
                {
                    @Override
                    public void run()
                    {
                        for (IConversationProviderListener listener : getConversationProviderListeners())
                            listener.conversationsAdded(DMReviewFile.this, newConvos);
                    }
                };
            }
        };

        Function<ArrayList<DMConversation>, IUpdate> removeHandler = new Function<ArrayList<DMConversation>, IUpdate>()
        {
            @Override
            public IUpdate apply(final ArrayList<DMConversation> removedConvos)
            {
                if (removedConvos.isEmpty())
                {
                    // An empty removal is reported to the listeners as null
                    return () -> {

                        for (IConversationProviderListener listener : getConversationProviderListeners())
                            listener.conversationsRemoved(DMReviewFile.this, null);

                    };
                }
                else
                {
                    // Removed conversations also get their back references set to this file before
                    // listeners see them.
                    for (DMConversation convo : removedConvos)
                        convo.initBackReferences(DMReviewFile.this);

                    return new IUpdate()
                    {
                        @Override
                        public void run()
                        {
                            for (IConversationProviderListener listener : getConversationProviderListeners())
                                listener.conversationsRemoved(DMReviewFile.this, removedConvos);
                        }
                    };
                }
            }
        };

        // The deleted-comment flags passed here were already copied from other in updateFrom, so
        // they are the incoming values.
        updates.addAll(DMConversation.updateMoved(other.overallConversation, conversations, other.conversations, deletedComment, deletedOverallComment, addHandler, removeHandler));

        // getVersion unboxes versionId, which updateFrom has not yet replaced, so this uses the
        // previous version id; when no version has that id, the second merge step is skipped.
        DMVersion version = this.getVersion();
        if(Objects.nonNull(version))
        {
            updates.addAll(DMConversation.update(version, conversations, other.conversations, addHandler));
        }
    }

    private void updateReviewPathVersionIds(DMReviewFile other, ArrayList<IUpdate> updates)
    {
        if (other.reviewPathVersionIds == null)
            return;
        // Snapshot taken before the merge so that the removal handler can still find the paths of
        // removed ids; the add handler filters the live map instead.
        final Map<String, Integer> oldReviewPathVersionIds = Maps.newHashMap(reviewPathVersionIds);
        updates.addAll(DmUtils.updateImmutable(reviewPathVersionIds, other.reviewPathVersionIds,
                new Function<ArrayList<Integer>, IUpdate>()
                {
                    @Override
                    public IUpdate apply(final ArrayList<Integer> addedVersionIds)
                    {
                        // values().retainAll drops every entry whose version id is not in the
                        // list; for example, {a:1, b:2} with added ids [2] leaves {b:2}.
                        final Map<String, Integer> addedReviewPathVersionIds = Maps.newHashMap(reviewPathVersionIds);
                        // Remove all paths that don't map to added versionIds
                        addedReviewPathVersionIds.values().retainAll(addedVersionIds);

                        return new IUpdate()
                        {
                            @Override
                            public void run()
                            {
                                for (IReviewFileListener listener : listeners.getListeners())
                                    listener.reviewPathVersionIdsAdded(DMReviewFile.this, addedReviewPathVersionIds);
                            }
                        };
                    }
                },
                new Function<ArrayList<Integer>, IUpdate>()
                {
                    @Override
                    public IUpdate apply(final ArrayList<Integer> removedVersionIds)
                    {
                        final Map<String, Integer> removedReviewPathVersionIds = Maps.newHashMap(oldReviewPathVersionIds);
                        // Remove all paths that don't map to removed versionIds
                        removedReviewPathVersionIds.values().retainAll(removedVersionIds);

                        return new IUpdate()
                        {
                            @Override
                            public void run()
                            {
                                for (IReviewFileListener listener : listeners.getListeners())
                                    listener.reviewPathVersionIdsRemoved(DMReviewFile.this, removedReviewPathVersionIds);
                            }
                        };
                    }
                }));
    }

    /**
     * Order matters: flags are copied before conversations are merged, versions are merged before
     * conversations attach to them, and versionId and updateToken change last. The returned
     * updates must be run by the caller for listeners to hear of any change.
     */
    public ArrayList<IUpdate> updateFrom(DMReviewFile other) throws IllegalArgumentException
    {
        ArrayList<IUpdate> updates = Lists.newArrayList();
        updates.addAll(super.updateFrom(other));

        deletedComment = other.deletedComment;
        deletedOverallComment = other.deletedOverallComment;

        updateVersions(other, updates);
        updateUpstreamVersions(other, updates);
        updateOverallConversation(other, updates);
        updateConversations(other, updates);
        updateReviewPathVersionIds(other, updates);
        updateFileChangeInformation(other, updates);

        versionId = other.versionId;
        updateToken = other.updateToken;

        return updates;
    }

    public String getUpdateToken()
    {
        return updateToken;
    }

    @Override
    public ArrayList<DMCustomField> getDefectCustomFields()
    {
        return defectCustomFields;
    }

    @Override
    public HashMap<String, Integer> getReviewPathVersionIds()
    {
        return reviewPathVersionIds;
    }

    @Override
    public ArrayList<DMAutomaticLink> getAutomaticLinks()
    {
        return automaticLinks;
    }

    @Override
    public DMVersion getDefaultVersion()
    {
        // Looks only in versions, not upstream versions, and returns null when the default id is
        // absent; fileChangeInformation must be set.
        int defaultVersionId = this.fileChangeInformation.getDefaultChangedData().getCurrentVersionId();
        return this.versions.get(defaultVersionId);
    }

    /**
     * Breaks the file's version history into "buckets": consecutive versions with the same content MD5
     * share a bucket. The result is cached until the versions are updated.
     */
    private ArrayList<LinkedHashSet<Integer>> getOrCreateHistoryBuckets()
    {
        if (this.historyBuckets == null)
        {
            // Versions keep the map's iteration order unless the ClearCase branch below sorts
            // them. Example: ids 1, 2, 3, 4 with MD5s X, X, Y, X give buckets {1, 2}, {3}, {4},
            // because only neighbouring equal MD5s merge.
            ArrayList<DMVersion> versions = Lists.newArrayList(this.versions.values());
            ArrayList<LinkedHashSet<Integer>> historyBuckets = new ArrayList<LinkedHashSet<Integer>>();

            String currentMD5 = null;
            LinkedHashSet<Integer> currentBucket = null;

            if (scm != null && "clearcase".equalsIgnoreCase(scm.getToken()))
            {
                // Order ClearCase versions by date, then by id
                Collections.sort(versions, Comparator.comparing(DMVersion::getDate).thenComparing(DMVersion::getId));
            }

            // Consecutive versions with the same contentMd5 go into the same bucket
            for (DMVersion v : versions)
            {
                int versionId = v.getId();
                String md5 = v.getContentMd5();

                // The first version always opens a bucket because currentMD5 starts null; each
                // version needs a non-null content MD5, or equals throws.
                if (!md5.equals(currentMD5))
                {
                    currentMD5 = md5;

                    if (currentBucket != null)
                        historyBuckets.add(currentBucket);

                    currentBucket = new LinkedHashSet<Integer>();
                }

                currentBucket.add(versionId);
            }
            // Adds the last open bucket; with no versions no bucket is opened and the result is
            // empty.
            if (currentBucket != null)
                historyBuckets.add(currentBucket);

            this.historyBuckets = historyBuckets;
        }

        return this.historyBuckets;
    }

    @Override
    public ArrayList<? extends IVersion> getChangedVersions()
    {
        // One version is chosen per bucket, preferring the default previous and current versions.
        // Example: buckets {1, 2}, {3}, {4, 5} with previous 2 and current 5 pick 2, then 3, then
        // 5, and the front insertions give [5, 3, 2].
        int defaultPrevVersionId = this.fileChangeInformation.getDefaultChangedData().getPreviousVersionId();
        int defaultVersionId = this.fileChangeInformation.getDefaultChangedData().getCurrentVersionId();

        // Each version is added at the front, so the list ends up in reverse bucket order.
        LinkedList<DMVersion> versions = new LinkedList<DMVersion>();

        for (HashSet<Integer> bucket : getOrCreateHistoryBuckets())
        {
            boolean addedFromBucket = false;

            // Check to see if the default previous version is in this bucket
            if (bucket.contains(defaultPrevVersionId))
            {
                versions.addFirst(this.getDefaultPrevVersion());
                addedFromBucket = true;
            }

            // A default version id of zero means there is none.
            // Only include default current version if it is different from default prev version
            if (defaultVersionId > 0 && bucket.contains(defaultVersionId) && defaultVersionId != defaultPrevVersionId)
            {
                // When previous and current fall in the same bucket both are added, and the
                // current one ends up ahead of the previous one.
                versions.addFirst(this.getVersion(defaultVersionId));
                addedFromBucket = true;
            }

            // If neither of those versions were in this bucket, just grab one.
            if (!addedFromBucket)
                versions.addFirst(this.getVersion(bucket.iterator().next()));
        }

        return Lists.newArrayList(versions);
    }

    @Override
    public DMVersion getDefaultPrevVersion()
    {
        int defaultPreviousVersionId = this.fileChangeInformation.getDefaultChangedData().getPreviousVersionId();
        // Uses getVersion, so unlike getDefaultVersion it also finds upstream versions.
        return this.getVersion(defaultPreviousVersionId);
    }

    @Override
    public List<DMVersion> getUpstreamVersions()
    {
        // Returns a new list, so callers cannot change the map through it; upstreamVersions must
        // be non-null.
        return new ArrayList<DMVersion>(upstreamVersions.values());
    }

    @Override
    public ArrayList<DMVersion> getVersions()
    {
        ArrayList<DMVersion> vers = new ArrayList<DMVersion>(versions.values());
        Collections.sort(vers, new Comparator<DMVersion>()
        {
            @Override
            public int compare(DMVersion o1, DMVersion o2)
            {
                Integer id1 = o1.getId();
                Integer id2 = o2.getId();
                // Negating the comparison sorts by id, highest first: ids 3, 1, 2 come back as 3,
                // 2, 1.
                return -1 * id1.compareTo(id2);
            }
        });
        return vers;

    }

    public DMVersion getVersion()
    {
        // versionId must be non-null, since intValue throws on null.
        return getVersion(versionId.intValue());
    }

    @Override
    public DMVersion getVersion(int versionId)
    {
        // versions is searched first, so an id present in both maps resolves to the version map;
        // null means neither map has it.
        if (versions.containsKey(versionId))
            return versions.get(versionId);

        if (upstreamVersions.containsKey(versionId))
            return upstreamVersions.get(versionId);

        return null;
    }

    @Override
    public IScm getScm()
    {
        return scm;
    }

    public DMScm getDMScm()
    {
        return scm;
    }

    @Override
    public IConversation getOverallConversation()
    {
        return overallConversation;
    }

    public DMConversation getDMOverallConversation()
    {
        return overallConversation;
    }

    @Override
    public ArrayList<DMConversation> getConversations()
    {
        return conversations;
    }

    @Override
    public DMConversation getConversation(IVersion version, final ILocator locator)
    {
        // Linear scan returning the first conversation whose locator in the given version compares
        // equal; conversations must be non-null.
        for (DMConversation conversation : conversations)
        {
            ILocator versionLocator = conversation.getLocator(version);

            if (versionLocator != null && versionLocator.compareTo(locator) == 0)
                return conversation;
        }

        return null;
    }

    @Override
    public DMConversation getConversation(QualifiedLocator locator)
    {
        DMConversation locatedConversation = null;

        for (DMConversation conversation : conversations)
        {
            // An exact origin match returns at once and wins over any earlier located match.
            if (conversation.getOriginVersionId().equals(locator.getOriginVersionId()) && conversation.getOriginLocator().compareTo(locator.getOriginLocator()) == 0)
                return conversation;

            // Otherwise remember the first conversation whose locator in the origin version matches
            if (locatedConversation == null)
            {
                // Fallback: the first conversation whose own locator in the requested origin
                // version equals the requested locator is kept, and returned only when no exact
                // origin match turns up later.
                ILocator originVersionLocator = conversation.getLocator(locator.getOriginVersionId());

                if (originVersionLocator != null && originVersionLocator.compareTo(locator.getOriginLocator()) == 0)
                    locatedConversation = conversation;
            }
        }

        return locatedConversation;
    }

    @Override
    public String getName()
    {
        // getVersions is sorted by id, highest first, so the name comes from the newest version's
        // path; a file with no versions throws IndexOutOfBoundsException.
        return "Review ID " + this.getReviewId() + " - " + getName(this.getVersions().get(0).getPath());
    }

    private static int indexOfLastSeparator(final String filename)
    {
        if (filename == null)
            return -1;

        final int lastUnixPos = filename.lastIndexOf('/');
        final int lastWindowsPos = filename.lastIndexOf('\\');
        // Taking the larger index handles mixed separators; with neither present the result is -1,
        // so getName returns the whole string.
        return Math.max(lastUnixPos, lastWindowsPos);
    }

    /**
     * Gets the name minus the path from a full filename.
     * <p/>
     * This method will handle a file in either Unix or Windows format. The text after the
     * last forward or backslash is returned.
     * <pre>
     * a/b/c.txt --> c.txt
     * d.txt --> d.txt
     * </pre>
     *
     * @param filename the filename to query, null returns null
     * @return the name of the file without the path
     */
    private static String getName(String filename)
    {
        if (filename == null)
            return null;

        final int index = indexOfLastSeparator(filename);
        return filename.substring(index + 1);
    }

    @Override
    public boolean allowsNewConversations()
    {
        return true;
    }

    @Override
    public ChangeType getChangeType()
    {
        return changeType;
    }

    @Override
    public void addReviewFileListener(IReviewFileListener listener)
    {
        listeners.add(listener);
    }

    @Override
    public void removeReviewFileListener(IReviewFileListener listener)
    {
        listeners.remove(listener);
    }

    @Override
    public DMFileChangeInformation getFileChangeInformation()
    {
        return fileChangeInformation;
    }

    @Override
    public String getReviewOverview()
    {
        return reviewOverview;
    }

    public DMDiffViewerOptions getDiffViewerOptions()
    {
        return diffViewerOptions;
    }

    @Override
    public String toString()
    {
        ToStringBuilder builder = new ToStringBuilder(this);
        builder.append("toString()", super.toString());
        builder.append("updateToken", updateToken);
        builder.append("overallConversation", overallConversation);
        builder.append("conversations", conversations);
        builder.append("versions", versions);
        builder.append("upstreamVersions", upstreamVersions);
        builder.append("reviewPathVersionIds", reviewPathVersionIds);
        builder.append("automaticLinks", automaticLinks);
        builder.append("defectCustomFields", defectCustomFields);
        builder.append("scm", scm);
        builder.append("reviewOverview", reviewOverview);
        return builder.toString();
    }

    /**
     * Constructor argument bundle for DMReviewFile; the file stores each of these references as
     * given, and superInitData goes to the superclass.
     */
    public static class InitData
    {
        private final AbstractDMConversationProvider.InitData superInitData;
        private final Integer versionId;
        private final String updateToken;
        private final DMConversation overallConversation;
        private final ArrayList<DMConversation> conversations;
        private final Map<Integer, DMVersion> versions;
        private final Map<Integer, DMVersion> upstreamVersions;
        private final HashMap<String, Integer> reviewPathVersionIds;
        private final ArrayList<DMAutomaticLink> automaticLinks;
        private final ArrayList<DMCustomField> defectCustomFields;
        private final DMScm scm;
        private final ChangeType changeType;
        private DMFileChangeInformation fileChangeInformation;
        private final String reviewOverview;
        private final DMDiffViewerOptions diffViewerOptions;
        private final boolean deletedComment;
        private final boolean deletedOverallComment;

        public InitData(AbstractDMConversationProvider.InitData superInitData, Integer versionId, String updateToken,
                        DMConversation overallConversation, ArrayList<DMConversation> conversations, Map<Integer,
                        DMVersion> versions, Map<Integer,DMVersion> upstreamVersions,
                        HashMap<String, Integer> reviewPathVersionIds, ArrayList<DMAutomaticLink> automaticLinks,
                        ArrayList<DMCustomField> defectCustomFields, DMScm scm, ChangeType changeType,
                        DMFileChangeInformation fileChangeInformation, String reviewOverview,
                        DMDiffViewerOptions diffViewerOptions, boolean deletedComment, boolean deletedOverallComment)
        {
            this.superInitData = superInitData;
            this.versionId = versionId;
            this.updateToken = updateToken;
            this.overallConversation = overallConversation;
            this.conversations = conversations;
            this.versions = versions;
            this.upstreamVersions = upstreamVersions;
            this.reviewPathVersionIds = reviewPathVersionIds;
            this.automaticLinks = automaticLinks;
            this.defectCustomFields = defectCustomFields;
            this.scm = scm;
            this.changeType = changeType;
            this.fileChangeInformation = fileChangeInformation;
            this.reviewOverview = reviewOverview;
            this.diffViewerOptions = diffViewerOptions;
            this.deletedComment = deletedComment;
            this.deletedOverallComment = deletedOverallComment;
        }
    }
}
