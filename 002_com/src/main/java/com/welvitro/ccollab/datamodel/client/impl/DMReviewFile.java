/*
 * Holds the client-side model of one file in a review: its versions keyed by id, its conversations
 * and overall conversation, a map from review path to version id, SCM details and defect custom
 * fields. An instance is built either from an InitData bundle or by deserialization; in the second
 * case initAfterDeserialize must run afterwards so that child versions and conversations point
 * back at this file. updateFrom merges a newer snapshot into this instance and returns deferred
 * IUpdate objects whose run methods notify the registered listeners. Versions are grouped lazily
 * into cached history buckets of adjacent versions with equal content MD5, and getChangedVersions
 * picks one version per bucket, newest bucket first.
 */
package com.welvitro.ccollab.datamodel.client.impl;

import com.google.common.base.Function;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.gwt.user.client.rpc.GwtTransient;
import com.google.gwt.user.client.rpc.IsSerializable;
import com.welvitro.ccollab.datamodel.client.ChangeType;
import com.welvitro.ccollab.datamodel.client.IConversation;
import com.welvitro.ccollab.datamodel.client.IReviewFile;
import com.welvitro.ccollab.datamodel.client.IScm;
import com.welvitro.ccollab.datamodel.client.IVersion;
import com.welvitro.ccollab.datamodel.client.listener.IConversationProviderListener;
import com.welvitro.ccollab.datamodel.client.listener.IReviewFileListener;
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
import java.util.Map;

@Convertible
public class DMReviewFile extends AbstractDMConversationProvider implements IReviewFile, IsSerializable, InitAfterDeserialize {

    // Changes notifier
    @GwtTransient
    private final ListenerList<IReviewFileListener> listeners = new ListenerList<IReviewFileListener>();

    // From DMReviewFile.InitData
    @Convert private String updateToken;
    /**
     * Holds a back reference to this file after initAfterDeserialize or the constructor's caller
     * sets it up; it is merged in place by updateFrom rather than replaced.
     */
    @Convert private DMConversation overallConversation;
    /**
     * Merged by updateFrom through DMConversation.updateMoved and then DMConversation.update,
     * which share one add handler.
     */
    @Convert private ArrayList<DMConversation> conversations;
    /**
     * Versions keyed by version id; getVersion and getDefaultVersion(int) look ids up here, and
     * getVersions returns the values sorted by descending id.
     */
    @Convert private HashMap<Integer, DMVersion> versions;
    /**
     * Used by getDefaultPrevVersion, and getChangedVersions takes this id as the chosen version
     * for the bucket that contains it.
     */
    @Convert private Integer defaultPrevVersionId;
    /**
     * Maps a review path to a version id; updateFrom compares these ids against the newer snapshot
     * and reports added and removed entries.
     */
    @Convert private HashMap<String, Integer> reviewPathVersionIds;
    @Convert(since=6012) private ArrayList<DMAutomaticLink> automaticLinks;
    @Convert private ArrayList<DMCustomField> defectCustomFields;
    @Convert(since=6003) private DMScm scm;
    @Convert(since=8404) private ChangeType changeType;
    /**
     * When non-null it overrides any id passed to getDefaultVersion(int), and so also the initial
     * version used by getChangedVersions.
     */
    @Convert(since=9101) private Integer defaultVersionId;

    /**
     * Lazy cache built by getOrCreateHistoryBuckets; null means not built yet, and updateFrom
     * resets it to null whenever the other snapshot carries versions. GwtTransient keeps it out of
     * GWT RPC serialization.
     */
    @GwtTransient
    private ArrayList<LinkedHashSet<Integer>> historyBuckets = null;

    /**
     * Leaves every other field null; only automaticLinks starts as an empty list.
     */
    protected DMReviewFile() {
        automaticLinks = Lists.newArrayList();
    }

    /**
     * Stores the references from initData as they are, so the collections are shared with whoever
     * built the InitData.
     */
    public DMReviewFile(DMReviewFile.InitData initData) {
        super(initData.superInitData);
        updateToken = initData.updateToken;
        overallConversation = initData.overallConversation;
        conversations = initData.conversations;
        versions = initData.versions;
        defaultPrevVersionId = initData.defaultPrevVersionId;
        reviewPathVersionIds = initData.reviewPathVersionIds;
        automaticLinks = initData.automaticLinks;
        defectCustomFields = initData.defectCustomFields;
        scm = initData.scm;
        changeType = initData.changeType;
        defaultVersionId = initData.defaultVersionId;
    }

    /**
     * Each null check lets a partly filled object be initialised without failing on the missing
     * parts.
     */
    @Override
    public void initAfterDeserialize() {
        // Init back references
        if (overallConversation != null) {
            overallConversation.initBackReferences(this);
        }
        if (versions != null) {
            for (DMVersion version : versions.values()) {
                version.initBackReferences(this);
            }
        }
        if (conversations != null) {
            for (DMConversation conversation : conversations) {
                conversation.initBackReferences(this);
            }
        }
    }

    /**
     * Steps run in a fixed order: superclass state, versions, overall conversation, conversations,
     * review paths, then the update token. Back references for added items are set right away,
     * while listener notifications only happen when the caller runs the returned IUpdate objects.
     */
    public ArrayList<IUpdate> updateFrom(final DMReviewFile other) throws IllegalArgumentException {
        ArrayList<IUpdate> updates = Lists.newArrayList();

        // Update from super class
        updates.addAll(super.updateFrom(other));

        // Update versions
        if (other.versions != null) {
            updates.addAll(DmUtils.update(versions, other.versions,
                    new Function<ArrayList<DMVersion>, IUpdate>() {
                        @Override
                        public IUpdate apply(final ArrayList<DMVersion> addedVersions) {
                            // Init back references
                            for (DMVersion version : addedVersions) {
                                // Back references are set here, when the diff is computed, so
                                // added versions are usable before any listener sees them.
                                version.initBackReferences(DMReviewFile.this);
                            }

                            return new IUpdate() {
                                @Override
                                public void run() {
                                    // Runs only when the caller executes the returned IUpdate, not
                                    // during updateFrom itself.
                                    for(IReviewFileListener listener : listeners.getListeners()) {
                                        listener.versionsAdded(DMReviewFile.this, addedVersions);
                                    }
                                }
                            };
                        }
                    },
                    new Function<ArrayList<DMVersion>, IUpdate>() {
                        @Override
                        public IUpdate apply(final ArrayList<DMVersion> removedVersions) {
                            return new IUpdate() {
                                @Override
                                public void run() {
                                    for(IReviewFileListener listener : listeners.getListeners()) {
                                        listener.versionsRemoved(DMReviewFile.this, removedVersions);
                                    }
                                }
                            };
                        }
                    }
            ));

            // The set of versions may have changed, so the cached buckets are rebuilt on the next
            // getChangedVersions call.
            historyBuckets = null;
        }

        // Update overall conversation
        if (other.overallConversation != null) {
            updates.addAll(overallConversation.updateFrom(other.overallConversation));
        }

        // Update conversations
        if (other.conversations != null) {
            // Handlers to emit add event
            Function<ArrayList<DMConversation>, IUpdate> addHandler = new Function<ArrayList<DMConversation>, IUpdate>() {
                // This handler is passed both to updateMoved and to the standard update, so
                // conversations added by either step get back references and raise
                // conversationsAdded.
                @Override
                public IUpdate apply(final ArrayList<DMConversation> newConvos) {
                    // Init back references
                    for (DMConversation convo : newConvos) {
                        convo.initBackReferences(DMReviewFile.this);
                    }

                    // Set handler to added events
                    return new IUpdate() {
                        @Override
                        public void run() {
                            for(IConversationProviderListener listener : getConversationProviderListeners()) {
                                listener.conversationsAdded(DMReviewFile.this, newConvos);
                            }
                        }
                    };
                }
            };

            // Update handlers to emit remove event
            Function<ArrayList<DMConversation>, IUpdate> removeHandler = new Function<ArrayList<DMConversation>, IUpdate>() {
                // Removed conversations also get their back references set to this file before the
                // conversationsRemoved event is queued.
                @Override
                public IUpdate apply(final ArrayList<DMConversation> removedConvos) {
                    // Init back references
                    for (DMConversation convo : removedConvos) {
                        convo.initBackReferences(DMReviewFile.this);
                    }

                    // Set handler to removed events
                    return new IUpdate() {
                        @Override
                        public void run() {
                            // Listeners come from the superclass through
                            // getConversationProviderListeners, not from the review file listener
                            // list.
                            for(IConversationProviderListener listener : getConversationProviderListeners()) {
                                listener.conversationsRemoved(DMReviewFile.this, removedConvos);
                            }
                        }
                    };
                }
            };

            // Update moved conversations
            updates.addAll(DMConversation.updateMoved(conversations, other.conversations, addHandler, removeHandler));

            // Update conversations with standard update algorithm
            updates.addAll(DMConversation.update(conversations, other.conversations, addHandler));
        }

        // Update reviewPathVersionIds
        if (other.reviewPathVersionIds != null) {
            // Snapshot of the map taken before the merge; the removal handler filters this copy
            // rather than the live map.
            final Map<String, Integer> oldReviewPathVersionIds = Maps.newHashMap(reviewPathVersionIds);

            updates.addAll(DmUtils.updateImmutable(reviewPathVersionIds, other.reviewPathVersionIds,
                    new Function<ArrayList<Integer>, IUpdate>() {
                        @Override
                        public IUpdate apply(ArrayList<Integer> addedVersionIds) {
                            // Compute added review path IDs
                            final Map<String, Integer> addedReviewPathVersionIds = Maps.newHashMap(reviewPathVersionIds);
                            // Removing through the values view drops every entry whose id is not
                            // in the added list; for example {a=1, b=2} with added [2] leaves
                            // {b=2}.
                            addedReviewPathVersionIds.values().retainAll(addedVersionIds);

                            return new IUpdate() {
                                @Override
                                public void run() {
                                    for(IReviewFileListener listener : listeners.getListeners()) {
                                        listener.reviewPathVersionIdsAdded(DMReviewFile.this, addedReviewPathVersionIds);
                                    }
                                }
                            };
                        }
                    },
                    new Function<ArrayList<Integer>, IUpdate>() {
                        @Override
                        public IUpdate apply(ArrayList<Integer> removedVersionIds) {
                            // Compute removed review path IDs
                            final Map<String, Integer> removedReviewPathVersionIds = Maps.newHashMap(oldReviewPathVersionIds);
                            // Same filtering applied to the pre-merge snapshot, so entries whose
                            // ids were removed can still be reported with their paths.
                            removedReviewPathVersionIds.values().retainAll(removedVersionIds);

                            return new IUpdate() {
                                @Override
                                public void run() {
                                    for(IReviewFileListener listener : listeners.getListeners()) {
                                        listener.reviewPathVersionIdsRemoved(DMReviewFile.this, removedReviewPathVersionIds);
                                    }
                                }
                            };
                        }
                    }
            ));
        }

        // Update local memory of update token
        updateToken = other.updateToken;

        // The update token was replaced with the other snapshot's token before returning, even
        // when that token is null.
        return updates;
    }

    public String getUpdateToken() {
        return updateToken;
    }

    @Override
    public ArrayList<DMCustomField> getDefectCustomFields() {
        return defectCustomFields;
    }

    @Override
    public HashMap<String, Integer> getReviewPathVersionIds() {
        return reviewPathVersionIds;
    }

    @Override
    public ArrayList<DMAutomaticLink> getAutomaticLinks() {
        return automaticLinks;
    }

    @Override
    public DMVersion getDefaultVersion(){
    	// The highest-id version, since getVersions sorts by descending id; defaultVersionId plays
    	// no part here, and an empty version map makes get(0) throw IndexOutOfBoundsException.
    	return getVersions().get(0);
    }

    @Override
    public DMVersion getInitialVersion() {
        ArrayList<DMVersion> allVersions = getVersions();
        // The lowest-id version, the last entry of the descending list.
        return allVersions.get(allVersions.size()-1);
    }

    private ArrayList<LinkedHashSet<Integer>> getOrCreateHistoryBuckets() {
        if ( historyBuckets==null ) {
            ArrayList<DMVersion> versions = Lists.newArrayList(this.versions.values());
            // Versions are ordered by date, and versions with equal dates by ascending id, so
            // bucket order follows history order.
            Collections.sort(versions, new Comparator<DMVersion>() {
                @Override
                public int compare(DMVersion o1, DMVersion o2) {
                    int cmp = o1.getDate().compareTo(o2.getDate());
                    if (cmp == 0) {
                        cmp = o1.getId() - o2.getId();
                    }
                    return cmp;
                }
            });

            ArrayList<LinkedHashSet<Integer>> historyBuckets = new ArrayList<LinkedHashSet<Integer>>();
            String currentMD5 = null;
            LinkedHashSet<Integer> currentBucket = null;

            for ( DMVersion v : versions ) {
                int versionId = v.getId();
                String md5 = v.getContentMd5();
                // A new bucket starts whenever the MD5 differs from the previous version's. For
                // sorted versions A(x), B(x), C(y), D(x) this gives buckets {A, B}, {C}, {D}:
                // equal content separated by other content is not merged.
                if ( md5.equals(currentMD5) == false ) {
                    currentMD5 = md5;
                    if ( currentBucket != null ) {
                        historyBuckets.add(currentBucket);
                    }
                    currentBucket = new LinkedHashSet<Integer>();
                }
                currentBucket.add(versionId);
            }

            // Flushes the last open bucket; with no versions, currentBucket stays null and the
            // result is an empty list.
            if ( currentBucket != null ) {
                historyBuckets.add(currentBucket);
            }

            // Stored so later calls reuse the buckets until updateFrom clears them.
            this.historyBuckets = historyBuckets;
        }

        return historyBuckets;
    }

    @Override
    public ArrayList<? extends IVersion> getChangedVersions() {
        // With -1 and includeInitial false no initial version is required, and -1 fails the
        // positive-id check, unless defaultVersionId replaces it.
        return getChangedVersions(-1, false);
    }

    @Override
    public ArrayList<? extends IVersion> getChangedVersions(int initialVersionId) throws IllegalArgumentException {
        return getChangedVersions(initialVersionId, true);
    }

    /**
     * Walks the buckets from oldest to newest and prepends one or two versions per bucket, so the
     * result runs newest first. For buckets {1, 2}, {3}, {4, 5} with defaultPrevVersionId 2 and
     * initial id 4 the list becomes [4, 3, 2].
     */
    private ArrayList<? extends IVersion> getChangedVersions(int initialVersionIdInput, boolean includeInitial) {
        LinkedList<DMVersion> versions = new LinkedList<DMVersion>();
        boolean initialVersionAdded = false;
        int initialVersionId = initialVersionIdInput;

        if ( defaultVersionId != null ) {
            // When defaultVersionId is set, getDefaultVersion ignores its argument, so the
            // caller's initial id is replaced by the default version's id.
            initialVersionId = getDefaultVersion(initialVersionIdInput).getId();
        }

        for ( HashSet<Integer> bucket : getOrCreateHistoryBuckets() ) {
            boolean addedFromBucket = false;

            if ( bucket.contains(defaultPrevVersionId) ) {
                versions.addFirst(getDefaultPrevVersion());
                addedFromBucket = true;
            }

            // Only positive ids are looked for; a bucket can contribute both the default previous
            // version and the initial one, with the initial placed in front.
            if ( initialVersionId > 0 && bucket.contains(initialVersionId) ) {
                // Skipped when the initial version is the default previous version, which the step
                // above has already added.
                if ( initialVersionId != defaultPrevVersionId ) {
                    versions.addFirst(getVersion(initialVersionId));
                    addedFromBucket = true;
                }
                initialVersionAdded = true;
            }

            // Otherwise the bucket's first id is used; LinkedHashSet keeps insertion order, so
            // this is its earliest version by date.
            if ( !addedFromBucket ) {
                Integer firstVersionId = bucket.iterator().next();
                versions.addFirst(getVersion(firstVersionId));
            }
        }

        // The missing-initial error is raised only for the public overload that names an initial
        // version.
        if ( includeInitial && !initialVersionAdded ) {
            throw new IllegalArgumentException("initialVersionId was not found in the version list");
        }

        return Lists.newArrayList(versions);
    }

    @Override
    public DMVersion getDefaultPrevVersion() {
        return getVersion(defaultPrevVersionId);
    }

    /**
     * The versionId argument is used only when no defaultVersionId is set.
     */
    @Override
    public DMVersion getDefaultVersion(int versionId) {
        if ( defaultVersionId == null ) {
            return versions.get(versionId);
        } else {
            return versions.get(defaultVersionId);
        }
    }

    @Override
    public ArrayList<DMVersion> getVersions() {
        // A new list is built on each call, so callers may reorder it without touching the version
        // map.
        ArrayList<DMVersion> vers = new ArrayList<DMVersion>(versions.values());

        Collections.sort(vers, new Comparator<DMVersion>() {
        	@Override
        	public int compare(DMVersion o1, DMVersion o2) {
        		Integer id1 = o1.getId();
        		Integer id2 = o2.getId();
        		// Negating the comparison gives descending id order, highest id first.
        		return -1 * id1.compareTo(id2);
        	}
        });

        return vers;
    }

    @Override
    public DMVersion getVersion(int versionId) {
        return versions.get(versionId);
    }

    @Override
    public IScm getScm() {
        return scm;
    }

    public DMScm getDMScm() {
        return scm;
    }

    @Override
    public IConversation getOverallConversation() {
    	return overallConversation;
    }

    public DMConversation getDMOverallConversation() {
    	return overallConversation;
    }

    @Override
    public ArrayList<DMConversation> getConversations(){
    	return conversations;
    }

    @Override
    public String getName() {
        // Uses the path of the highest-id version and keeps only the part after its last
        // separator.
        return "Review ID " + getReviewId() + " - " + getName(getVersions().get(0).getPath());
    }

    @Override
    public boolean allowsNewConversations() {
        return true;
    }

    @Override
    public ChangeType getChangeType() {
        return changeType;
    }

    @Override
    public void addReviewFileListener(IReviewFileListener listener) {
        // Listeners added here are the ones notified when the IUpdate objects returned by
        // updateFrom are run.
        listeners.add(listener);
    }

    @Override
    public void removeReviewFileListener(IReviewFileListener listener) {
        listeners.remove(listener);
    }

    @Override
    public String toString() {
        // changeType, defaultVersionId and the bucket cache are not included in the output.
        ToStringBuilder builder = new ToStringBuilder(this);
        builder.append("toString()", super.toString());
        builder.append("updateToken", updateToken);
        builder.append("overallConversation", overallConversation);
        builder.append("conversations", conversations);
        builder.append("versions", versions);
        builder.append("defaultPrevVersionId", defaultPrevVersionId);
        builder.append("reviewPathVersionIds", reviewPathVersionIds);
        builder.append("automaticLinks", automaticLinks);
        builder.append("defectCustomFields", defectCustomFields);
        builder.append("scm", scm);
        return builder.toString();
    }

    /**
     * Checks both '/' and '\\' and takes the later one; for "a/b\\c.txt" this returns 3, and it
     * returns -1 when there is no separator or the name is null.
     */
    private static int indexOfLastSeparator(String filename) {
        if (filename == null) {
            return -1;
        } else {
            int lastUnixPos = filename.lastIndexOf('/');
            int lastWindowsPos = filename.lastIndexOf('\\');
            return Math.max(lastUnixPos, lastWindowsPos);
        }
    }

    private static String getName(String filename) {
        if (filename == null) {
            return null;
        } else {
            int index = indexOfLastSeparator(filename);
            // With no separator index is -1, so the whole string is returned; "src/Main.java"
            // becomes "Main.java".
            return filename.substring(index + 1);
        }
    }

    /**
     * Bundles every value the public constructor needs, including the superclass InitData, so the
     * file can be built in one step.
     */
    public static class InitData {

        // From AbstractDMConversationProvider.InitData
        private final AbstractDMConversationProvider.InitData superInitData;

        // From DMReviewFile.InitData
        private final String updateToken;
        private final DMConversation overallConversation;
        private final ArrayList<DMConversation> conversations;
        private final HashMap<Integer, DMVersion> versions;
        private final Integer defaultPrevVersionId;
        private final HashMap<String, Integer> reviewPathVersionIds;
        private final ArrayList<DMAutomaticLink> automaticLinks;
        private final ArrayList<DMCustomField> defectCustomFields;
        private final DMScm scm;
        private final ChangeType changeType;
        private Integer defaultVersionId;

        public InitData(AbstractDMConversationProvider.InitData superInitData,
                        String updateToken,
                        DMConversation overallConversation,
                        ArrayList<DMConversation> conversations,
                        HashMap<Integer, DMVersion> versions,
                        Integer defaultPrevVersionId,
                        HashMap<String, Integer> reviewPathVersionIds,
                        ArrayList<DMAutomaticLink> automaticLinks,
                        ArrayList<DMCustomField> defectCustomFields,
                        DMScm scm,
                        ChangeType changeType,
                        Integer defaultVersionId) {
            // Stores each argument as given, with no copies or null checks.
            this.superInitData = superInitData;
            this.updateToken = updateToken;
            this.overallConversation = overallConversation;
            this.conversations = conversations;
            this.versions = versions;
            this.defaultPrevVersionId = defaultPrevVersionId;
            this.reviewPathVersionIds = reviewPathVersionIds;
            this.automaticLinks = automaticLinks;
            this.defectCustomFields = defectCustomFields;
            this.scm = scm;
            this.changeType = changeType;
            this.defaultVersionId = defaultVersionId;
        }

    }

}
