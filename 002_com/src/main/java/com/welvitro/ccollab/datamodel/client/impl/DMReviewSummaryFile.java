/*
 * Holds one file's summary within a review changelist, filled from the server model through the
 * @Convert fields, and links to its owning changelist and to its conversations through
 * back-references. updateFrom merges a fresher copy of the same file. It writes changed fields at
 * once but returns the listener notifications as deferred IUpdate objects, so the caller decides
 * when listeners fire. copy builds a separate instance with copied conversations and the same
 * changelist back-reference. getChangelist returns null until initBackReferences has run on this
 * instance.
 */
package com.welvitro.ccollab.datamodel.client.impl;

import com.google.common.base.Function;
import com.google.common.base.Objects;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.gwt.user.client.rpc.GwtTransient;
import com.google.gwt.user.client.rpc.IsSerializable;
import com.welvitro.ccollab.datamodel.client.ChangeType;
import com.welvitro.ccollab.datamodel.client.FileSource;
import com.welvitro.ccollab.datamodel.client.IReviewSummaryFile;
import com.welvitro.ccollab.datamodel.client.listener.IReviewSummaryFileListener;
import com.welvitro.convert.Convert;
import com.welvitro.convert.Convertible;
import com.welvitro.util.ListenerList;
import com.welvitro.util.ToStringBuilder;

import java.io.File;
import java.util.ArrayList;

/**
 * A client-side model for a ReviewSummaryFile.
 */
@Convertible
public class DMReviewSummaryFile implements IReviewSummaryFile, IUpdateable<DMReviewSummaryFile>, IsSerializable {
    //----------------------------- ATTRIBUTES ------------------------------------------------------------------------

    /** Listeners for changes to this IReviewSummaryFile */
    @GwtTransient // client-only, not converted or serialized.
    private final ListenerList<IReviewSummaryFileListener> listeners = new ListenerList<IReviewSummaryFileListener>();

    /** The DMReviewSummaryChangelist this file belongs to */
    @GwtTransient // back-reference, not serialized
    private DMReviewSummaryChangelist changelist;

    //----------------- Pass-Thru from server-model...

    @Convert int versionId;

    @Convert private String path;

    @Convert private String localFilePath;

    @Convert private ChangeType changeType;

    @Convert private FileSource fileSource;

    /**
     * Boxed so that "no value" can be held; updateFrom compares these counts with Objects.equal,
     * so a null in the newer copy replaces a stored number.
     */
    @Convert(since = 7000) private Integer linesAdded;

    @Convert(since = 7000) private Integer linesModified;

    @Convert(since = 7000) private Integer linesDeleted;

    @Convert private String statusText;

    @Convert(since = 7000) private Integer numReworks;

    @Convert private String annotation;

    /**
     * May be null; initBackReferences, updateFrom and copy each check for null before iterating
     * it.
     */
    @Convert private ArrayList<DMConversationSummary> conversations;


    //----------------------------- CONSTRUCTORS ----------------------------------------------------------------------
    public DMReviewSummaryFile() {
        // for converters
    }

    /**
     * The int numReworks is autoboxed, so an instance built here never has a null numReworks. The
     * conversations list is stored as given, and the changelist back-reference is left unset.
     */
    public DMReviewSummaryFile(int latestVersionId, String filePath, String localFilePath, ChangeType changeType, FileSource fileSource,
                               Integer linesAdded, Integer linesModified, Integer linesDeleted, String statusText, int numReworks,
                               String annotation, ArrayList<DMConversationSummary> conversations) {
        this.versionId = latestVersionId;
        this.path = filePath;
        this.localFilePath = localFilePath;
        this.changeType = changeType;
        this.fileSource = fileSource;
        this.linesAdded = linesAdded;
        this.linesModified = linesModified;
        this.linesDeleted = linesDeleted;
        this.statusText = statusText;
        this.numReworks = numReworks;
        this.annotation = annotation;
        this.conversations = conversations;
    }

    /** Initializes back-references to the changelist and from the conversations to this file */
    protected void initBackReferences(DMReviewSummaryChangelist changelist) {
        this.changelist = changelist;
        // Each conversation gets this file as its parent, so after conversion or construction the
        // whole tree links upward.
        if (conversations != null) {
            for (DMConversationSummary convo : this.conversations) {
                convo.initBackReferences(this);
            }
        }
    }

    //----------------------------- Implementation --------------------------------------------------------------------
    @Override
    public ArrayList<IUpdate> updateFrom(DMReviewSummaryFile other) {
        if (other == null)
            throw new IllegalArgumentException("updateFrom(null) not valid.");

        ArrayList<IUpdate> updates = Lists.newArrayList();
        // Each block assigns the field before queuing its IUpdate, and run() reads the field when
        // it runs. If a later updateFrom changes the value before the queued update runs,
        // listeners receive the newer value.
        if (other.versionId != versionId) {
            versionId = other.versionId;
            updates.add(new IUpdate() {
                @Override
                public void run() {
                    for (IReviewSummaryFileListener listener : listeners.getListeners())
                        listener.latestVersionIdChanged(DMReviewSummaryFile.this, versionId);
                }
            });
        }

        // A null changeType or fileSource in the newer copy is ignored and the current value is
        // kept. Enum values are compared by identity.
        if (other.changeType != null && other.changeType != changeType) {
            changeType = other.changeType;
            updates.add(new IUpdate() {
                @Override
                public void run() {
                    for (IReviewSummaryFileListener listener : listeners.getListeners())
                        listener.changeTypeChanged(DMReviewSummaryFile.this, changeType);
                }
            });
        }

        if (other.fileSource != null && other.fileSource != fileSource) {
            fileSource = other.fileSource;
            updates.add(new IUpdate() {
                @Override
                public void run() {
                    for (IReviewSummaryFileListener listener : listeners.getListeners())
                        listener.fileSourceChanged(DMReviewSummaryFile.this, fileSource);
                }
            });
        }

        // Objects.equal treats two nulls as equal. For example, other.linesAdded null and
        // linesAdded 5 counts as a change: the field becomes null and listeners get null.
        if (!Objects.equal(other.linesAdded, linesAdded)) {
            linesAdded = other.linesAdded;
            updates.add(new IUpdate() {
                @Override
                public void run() {
                    for (IReviewSummaryFileListener listener : listeners.getListeners())
                        listener.linesAddedChanged(DMReviewSummaryFile.this, linesAdded);
                }
            });
        }

        if (!Objects.equal(other.linesModified, linesModified)) {
            linesModified = other.linesModified;
            updates.add(new IUpdate() {
                @Override
                public void run() {
                    for (IReviewSummaryFileListener listener : listeners.getListeners())
                        listener.linesModifiedChanged(DMReviewSummaryFile.this, linesModified);
                }
            });

        }

        if (!Objects.equal(other.linesDeleted, linesDeleted)) {
            linesDeleted = other.linesDeleted;
            updates.add(new IUpdate() {
                @Override
                public void run() {
                    for (IReviewSummaryFileListener listener : listeners.getListeners())
                        listener.linesDeletedChanged(DMReviewSummaryFile.this, linesDeleted);
                }
            });
        }

        // Unlike the line counts, a null statusText is skipped rather than copied. An empty string
        // is not null, so it does replace the text.
        if (other.statusText != null && !other.statusText.equals(statusText)) {
            statusText = other.statusText;
            updates.add(new IUpdate() {
                @Override
                public void run() {
                    for (IReviewSummaryFileListener listener : listeners.getListeners())
                        listener.statusTextChanged(DMReviewSummaryFile.this, statusText);
                }
            });
        }

        // A null in the newer copy is skipped. For example, other.numReworks 2 and numReworks null
        // gives equals false, so the field becomes 2 and one notification is queued.
        if (other.numReworks != null && !other.numReworks.equals(numReworks)) {
            numReworks = other.numReworks;
            updates.add(new IUpdate() {
                @Override
                public void run() {
                    for (IReviewSummaryFileListener listener : listeners.getListeners()) {
                        listener.numReworksChanged(DMReviewSummaryFile.this, numReworks);
                    }
                }
            });
        }

        // annotation follows the Objects.equal rule, so a null in the newer copy clears it.
        if (!Objects.equal(other.annotation, annotation)) {
            annotation = other.annotation;
            updates.add(new IUpdate() {
                @Override
                public void run() {
                    for (IReviewSummaryFileListener listener : listeners.getListeners())
                        listener.annotationChanged(DMReviewSummaryFile.this, annotation);
                }
            });
        }

        // The list merge is left to DMConversationSummary.update. Its callback receives only the
        // newly added conversations and links them to this file straight away, before any queued
        // IUpdate runs. Only their listener notification is deferred.
        if (other.conversations != null) {
            updates.addAll(DMConversationSummary.update(conversations, other.conversations, new Function<ArrayList<DMConversationSummary>, IUpdate>() {

                @Override
                public IUpdate apply(final ArrayList<DMConversationSummary> addedConversations) {
                    // link the newly added conversations back to this file
                    for (DMConversationSummary convo : addedConversations) {
                        convo.initBackReferences(DMReviewSummaryFile.this);
                    }
                    return new IUpdate() {
                        @Override
                        public void run() {
                            for (IReviewSummaryFileListener listener : listeners.getListeners())
                                listener.conversationsAdded(DMReviewSummaryFile.this, addedConversations);
                        }
                    };
                }
            }));
        }

        // Empty when nothing differs. No listener has been called yet; each returned IUpdate must
        // be run for its notification to happen.
        return updates;
    }

    /** Creates a copy of this file with copies of its conversations */
    @Override
    public DMReviewSummaryFile copy() {

        // A null list stays null. Otherwise each conversation is replaced by its copy() result,
        // so the new file does not share this file's list.
        ArrayList<DMConversationSummary> newConversations = null;
        if (conversations != null) {
            newConversations = Lists.newArrayListWithExpectedSize(conversations.size());
            for (DMConversationSummary conversation : conversations) {
                newConversations.add(conversation.copy());
            }
        }
        // getNumReworks() turns a null count into 0, so the copy holds 0 where this instance may
        // hold null. toString shows the difference: numReworks=null here and 0 in the copy.
        DMReviewSummaryFile newFile = new DMReviewSummaryFile(versionId, path, localFilePath, changeType, fileSource,
                linesAdded, linesModified, linesDeleted, statusText, getNumReworks(), annotation, newConversations);
        // The copy points at the same changelist, and initBackReferences makes its copied
        // conversations point at newFile rather than at this file.
        newFile.initBackReferences(changelist);
        return newFile;
    }

    //----------------------------- IReviewSummaryFile IMPLEMENTATION -------------------------------------------------

    @Override
    public DMReviewSummaryChangelist getChangelist() {
        return changelist;
    }

    @Override
    public int getLatestVersionId() {
        return versionId;
    }

    @Override
    public String getPath() {
        return path;
    }

    @Override
    public File getLocalFile() {
        // A null or empty path gives null; any other string is wrapped in a File without checking
        // that it exists.
        return Strings.isNullOrEmpty(localFilePath) ? null : new File(localFilePath);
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
    public Integer getLinesAdded() {
        return linesAdded;
    }

    @Override
    public Integer getLinesModified() {
        return linesModified;
    }

    @Override
    public Integer getLinesDeleted() {
        return linesDeleted;
    }

    @Override
    public String getStatusText() {
        return statusText;
    }

    @Override
    public int getNumReworks() {
        // Unboxes numReworks. Data converted from versions before 7000 leaves it null, which gives 0.
        return numReworks != null ? numReworks : 0;
    }

    @Override
    public String getAnnotation() {
        return annotation;
    }

    @Override
    public ArrayList<DMConversationSummary> getConversations() {
        return conversations;
    }

    @Override
    public void addFileListener(IReviewSummaryFileListener listener) {
        listeners.add(listener);
    }

    @Override
    public void removeFileListener(IReviewSummaryFileListener listener) {
        listeners.remove(listener);
    }

    //----------------------------- Object IMPLEMENTATION -------------------------------------------------------------
    @Override
    public String toString() {
        // Prints the raw numReworks field, so it can show null where getNumReworks() returns 0.
        ToStringBuilder builder = new ToStringBuilder(this);
        builder.append("versionId", versionId);
        builder.append("path", path);
        builder.append("localFilePath", localFilePath);
        builder.append("changeType", changeType);
        builder.append("fileSource", fileSource);
        builder.append("linesAdded", linesAdded);
        builder.append("linesModified", linesModified);
        builder.append("linesDeleted", linesDeleted);
        builder.append("statusText", statusText);
        builder.append("numReworks", numReworks);
        builder.append("annotation", annotation);
        builder.append("conversations", conversations);

        return builder.toString();
    }

}
