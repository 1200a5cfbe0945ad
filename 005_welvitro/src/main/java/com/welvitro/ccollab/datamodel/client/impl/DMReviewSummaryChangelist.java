/*
 * Models one changelist inside a review summary: its SCM id, name, authors, date, description and
 * files keyed by the real version id of each file's current version. It is built from a
 * LogicalChangelist or by Convert, after which initBackReferences points each file back at this
 * changelist. updateFrom merges a newer copy field by field and returns the listener notifications
 * as deferred IUpdate tasks. clone deep-copies the file map and rewires the copied files to the
 * clone.
 */
package com.welvitro.ccollab.datamodel.client.impl;

import com.google.common.base.Function;
import com.google.common.collect.Lists;
import com.welvitro.annotations.NoToString;
import com.welvitro.ccollab.datamodel.Review;
import com.welvitro.ccollab.datamodel.User;
import com.welvitro.ccollab.datamodel.client.IReviewSummaryChangelist;
import com.welvitro.ccollab.datamodel.client.IReviewSummaryChangelistListener;
import com.welvitro.ccollab.datamodel.displaymodel.LogicalChangelist;
import com.welvitro.ccollab.datamodel.displaymodel.LogicalFileHistory;
import com.welvitro.ccollab.datamodel.displaymodel.LogicalVersion;
import com.welvitro.convert.CallAfterConvert;
import com.welvitro.convert.Convert;
import com.welvitro.convert.Convertible;
import com.welvitro.util.ListenerList;
import com.welvitro.util.ReflectionToStringBuilder2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.builder.ToStringStyle;

@Convertible
public class DMReviewSummaryChangelist implements IReviewSummaryChangelist, IUpdateable<DMReviewSummaryChangelist> {
    @NoToString
    private final ListenerList<IReviewSummaryChangelistListener> listeners = new ListenerList<IReviewSummaryChangelistListener>();

    /**
     * Package-visible back-reference that no code in this class sets.
     */
    @NoToString
    DMScmMaterials scmMaterials;

    @Convert
    private final String scmId;

    @Convert
    private String name;

    @Convert
    private List<String> authors;

    @Convert
    private Date date;

    @Convert
    private String description;

    /**
     * A LinkedHashMap keeps files in the order of the logical changelist's file histories.
     */
    @Convert
    private Map<Integer, DMReviewSummaryFile> files;


    /** Required for Convert. */
    @SuppressWarnings("UnusedDeclaration")
    private DMReviewSummaryChangelist() {
        // scmId is final, so it needs a value here; the other fields stay null.
        scmId = null;
    }


    public DMReviewSummaryChangelist(String scmId, LogicalChangelist logicalChangelist, Review review, User currentUser, String clientGuid) {
        this.scmId = scmId;
        name = logicalChangelist.getLongChangeId();

        // An unmodifiable view over the logical changelist's author list; updateFrom later
        // replaces it with its own ArrayList copy.
        authors = Collections.unmodifiableList(logicalChangelist.getAuthors());

        date = logicalChangelist.getDate();
        description = logicalChangelist.getDescription();

        List<LogicalFileHistory> fileHistories = logicalChangelist.getFileHistories();
        files = new LinkedHashMap<Integer, DMReviewSummaryFile>(fileHistories.size());
        for (LogicalFileHistory fileHistory : fileHistories) {
            // Only the current version of each history is kept. If two histories share a real
            // version id, the later one overwrites the earlier.
            LogicalVersion version = fileHistory.getCurrent();
            files.put(version.getRealVersion().getId(), new DMReviewSummaryFile(version, review, currentUser, clientGuid));
        }
    }

    @CallAfterConvert
    @SuppressWarnings("UnusedDeclaration")
    protected void initBackReferences() {
        for (DMReviewSummaryFile file : files.values()) {
            file.changelist = this;
        }
    }

    public List<IUpdate> updateFrom(DMReviewSummaryChangelist other) {
        if (other == null) {
            throw new IllegalArgumentException("updateFrom(null) not valid");
        }
        List<IUpdate> updates = Lists.newArrayList();

        // Example: authors [a, b] and other [b, c] give added [c] and deleted [a]. An order-only
        // change, [a, b] to [b, a], fails equals, so authors is replaced, but both diff lists are
        // empty and nothing is queued. removeAll drops every duplicate of a removed name.
        if (other.authors != null && !other.authors.equals(authors)) {
            // technically we should compare in any order...
            final List<String> addedAuthors = new ArrayList<String>(other.authors);
            addedAuthors.removeAll(authors);
            final List<String> deletedAuthors = new ArrayList<String>(authors);
            deletedAuthors.removeAll(other.authors);
            // Copies other's list so this object never shares it.
            authors = new ArrayList<String>(other.authors);
            if (!addedAuthors.isEmpty()) {
                updates.add(new IUpdate() {
                    @Override
                    public void run() {
                        for (IReviewSummaryChangelistListener listener : listeners.getListeners()) {
                            listener.authorsAdded(DMReviewSummaryChangelist.this, addedAuthors);
                        }
                    }
                });
            }
            if (!deletedAuthors.isEmpty()) {
                updates.add(new IUpdate() {
                    @Override
                    public void run() {
                        for (IReviewSummaryChangelistListener listener : listeners.getListeners()) {
                            listener.authorsDeleted(DMReviewSummaryChangelist.this, deletedAuthors);
                        }
                    }
                });
            }
        }
        // A null name, description or date in other means no change; the task reads the field when
        // it runs.
        if (other.name != null && !other.name.equals(name)) {
            name = other.name;
            updates.add(new IUpdate() {
                @Override
                public void run() {
                    for (IReviewSummaryChangelistListener listener : listeners.getListeners()) {
                        listener.nameChanged(DMReviewSummaryChangelist.this, name);
                    }
                }
            });
        }
        if (other.description != null && !other.description.equals(description)) {
            description = other.description;
            updates.add(new IUpdate() {
                @Override
                public void run() {
                    for (IReviewSummaryChangelistListener listener : listeners.getListeners()) {
                        listener.descriptionChanged(DMReviewSummaryChangelist.this, description);
                    }
                }
            });
        }
        if (other.date != null && !other.date.equals(date)) {
            date = other.date;
            updates.add(new IUpdate() {
                @Override
                public void run() {
                    for (IReviewSummaryChangelistListener listener : listeners.getListeners()) {
                        listener.dateChanged(DMReviewSummaryChangelist.this, date);
                    }
                }
            });
        }

        // Added files get their changelist back-reference at merge time; removed files only
        // produce a filesDeleted task.
        if (other.files != null) {
            updates.addAll(
                    DmUtils.update(files, other.files,
                            new Function<List<DMReviewSummaryFile>, IUpdate>() {
                                @Override
                                public IUpdate apply(final List<DMReviewSummaryFile> addedFiles) {
                                    for (DMReviewSummaryFile file : addedFiles) {
                                        file.changelist = DMReviewSummaryChangelist.this;
                                    }
                                    return new IUpdate() {
                                        @Override
                                        public void run() {
                                            for(IReviewSummaryChangelistListener listener : listeners.getListeners()) {
                                                listener.filesAdded(DMReviewSummaryChangelist.this, addedFiles);
                                            }
                                        }
                                    };
                                }
                            },
                            new Function<List<DMReviewSummaryFile>, IUpdate>() {
                                @Override
                                public IUpdate apply(final List<DMReviewSummaryFile> deletedFiles) {
                                    return new IUpdate() {
                                        @Override
                                        public void run() {
                                            for (IReviewSummaryChangelistListener listener : listeners.getListeners()) {
                                                listener.filesDeleted(DMReviewSummaryChangelist.this, deletedFiles);
                                            }
                                        }
                                    };

                                }
                            }
                    )
            );
        }
        return updates;
    }

    /**
     * super.clone copies shallowly, so the listener list, the authors list and the scmMaterials
     * reference stay shared with the original. Only the file map is rebuilt, with each file
     * cloned.
     */
    @Override
    public DMReviewSummaryChangelist clone() {
        DMReviewSummaryChangelist newChangelist;
        try {
            newChangelist = (DMReviewSummaryChangelist) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new RuntimeException("Could not clone DMChangelist", e);
        }

        newChangelist.files = new LinkedHashMap<Integer, DMReviewSummaryFile>(files.size());
        for (Map.Entry<Integer, DMReviewSummaryFile> fileEntry : files.entrySet()) {
            newChangelist.files.put(fileEntry.getKey(), fileEntry.getValue().clone());
        }

        // Points each cloned file at the new changelist instead of whatever changelist its own
        // clone carried over.
        newChangelist.initBackReferences();

        return newChangelist;
    }

    @Override
    public DMScmMaterials getScmMaterials() {
        return scmMaterials;
    }

    @Override
    public String getScmId() {
        return scmId;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public List<String> getAuthors() {
        // Returns the stored list itself, not a copy.
        return authors;
    }

    @Override
    public Date getDate() {
        return date;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public List<DMReviewSummaryFile> getFiles() {
        // A fresh list in the file map's insertion order.
        return new ArrayList<DMReviewSummaryFile>(files.values());
    }

    @Override
    public void addChangelistListener(IReviewSummaryChangelistListener listener) {
        listeners.add(listener);
    }

    @Override
    public void removeChangelistListener(IReviewSummaryChangelistListener listener) {
        listeners.remove(listener);
    }

    @Override
    public String toString() {
        return new ReflectionToStringBuilder2(this, ToStringStyle.MULTI_LINE_STYLE).toString();
    }

}
