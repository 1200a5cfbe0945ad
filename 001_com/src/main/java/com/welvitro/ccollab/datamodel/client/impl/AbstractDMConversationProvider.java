/*
 * Keeps the review-wide state a client sees: the review id, refresh interval, contributors, and
 * the reason text for refusing certain actions. It can merge a newer copy of that state into
 * itself. updateFrom copies each changed value from another instance of the same review and
 * returns IUpdate callbacks that notify the registered listeners. Those callbacks read the fields
 * when they run, so listeners see the values current at that moment. The listener list is
 * GwtTransient, so it belongs to the local instance only and is not sent with the data.
 */
package com.welvitro.ccollab.datamodel.client.impl;

import com.google.common.base.Objects;
import com.google.common.collect.Lists;
import com.google.gwt.user.client.rpc.GwtTransient;
import com.google.gwt.user.client.rpc.IsSerializable;
import com.welvitro.ccollab.datamodel.client.IContributor;
import com.welvitro.ccollab.datamodel.client.IConversationProvider;
import com.welvitro.ccollab.datamodel.client.listener.IConversationProviderListener;
import com.welvitro.convert.Convert;
import com.welvitro.convert.Convertible;
import com.welvitro.util.ListenerList;
import com.welvitro.util.ToStringBuilder;

import java.util.ArrayList;

@Convertible
public abstract class AbstractDMConversationProvider implements IConversationProvider, IsSerializable {
    /**
     * Lowest client build given incremental results; AbstractReviewSummaryServerDMFactory ignores
     * an update token from any client below this build.
     */
    static final int BUILD_SUPPORTS_INCREMENTAL_RESULTS = 7023;

    @GwtTransient
    private final ListenerList<IConversationProviderListener> listeners = new ListenerList<IConversationProviderListener>();

    @Convert
    private int reviewId;

    @Convert(since = 6004)
    protected Integer refreshInterval;

    @Convert
    private ArrayList<DMContributor> allContributors;

    @Convert
    private String whyNotAllowedToCreateComment;

    @Convert
    private String whyNotAllowedToCreateDefect;

    @Convert
    private String whyNotAllowedToMarkRead;

    @Convert
    private String whyNotAllowedToUploadContent;


    /**
     * Every field except reviewId starts null here, so this form relies on the fields being filled
     * in later, for example by deserialization.
     */
    protected AbstractDMConversationProvider() {
        this.reviewId = 0;
    }

    /**
     * The contributor list is taken by reference, not copied, so this instance and whoever built
     * the InitData share the same list.
     */
    protected AbstractDMConversationProvider(InitData initData) {
        this.reviewId = initData.reviewId;
        this.refreshInterval = initData.refreshInterval;
        this.allContributors = initData.allContributors;
        this.whyNotAllowedToCreateComment = initData.whyNotAllowedToCreateComment;
        this.whyNotAllowedToCreateDefect = initData.whyNotAllowedToCreateDefect;
        this.whyNotAllowedToMarkRead = initData.whyNotAllowedToMarkRead;
        this.whyNotAllowedToUploadContent = initData.whyNotAllowedToUploadContent;
    }

    /**
     * A null argument or one for a different review id is rejected before anything changes. Each
     * changed field is assigned at once, but listeners hear of it only when the returned IUpdate
     * runs. If a later merge changes the field again before that, the callback reports the newer
     * value.
     */
    protected ArrayList<IUpdate> updateFrom(AbstractDMConversationProvider other) throws IllegalArgumentException {
        if (other == null) {
            throw new IllegalArgumentException("updateFrom(null) not valid.");
        }
        if (other.reviewId != this.reviewId) {
            throw new IllegalArgumentException("updateFrom(...) called with different review");
        }

        final ArrayList<IUpdate> updates = Lists.newArrayList();

        // A null interval in the other instance keeps the current one. For example, this 15 and
        // other 30 sets 30 and queues refreshIntervalChanged; other null queues nothing.
        if (other.refreshInterval != null && !other.refreshInterval.equals(this.refreshInterval)) {
            this.refreshInterval = other.refreshInterval;
            updates.add(new IUpdate() {
                @Override
                public void run() {
                    for (IConversationProviderListener listener : listeners.getListeners()) {
                        listener.refreshIntervalChanged(AbstractDMConversationProvider.this, refreshInterval);
                    }
                }
            });
        }

        if (other.allContributors != null) {
            // Contributors are merged by DmUtils.updateIndelible, and the updates it returns are
            // appended to this list. A null list in the other instance leaves the current
            // contributors alone.
            updates.addAll(DmUtils.updateIndelible(allContributors, other.allContributors, null, null));
        }


        // Unlike the refresh interval, null is a real value for the reason strings. Objects.equal
        // treats two nulls as equal, so a change from some text to null, or the reverse, also
        // queues a notification.
        if (!Objects.equal(other.whyNotAllowedToCreateComment, this.whyNotAllowedToCreateComment)) {
            this.whyNotAllowedToCreateComment = other.whyNotAllowedToCreateComment;
            updates.add(new IUpdate() {
                @Override
                public void run() {
                    for (IConversationProviderListener listener : listeners.getListeners()) {
                        listener.whyNotAllowedToCreateCommentChanged(AbstractDMConversationProvider.this, whyNotAllowedToCreateComment);
                    }
                }
            });
        }

        if (!Objects.equal(other.whyNotAllowedToCreateDefect, this.whyNotAllowedToCreateDefect)) {
            this.whyNotAllowedToCreateDefect = other.whyNotAllowedToCreateDefect;
            updates.add(new IUpdate() {
                @Override
                public void run() {
                    for (IConversationProviderListener listener : listeners.getListeners()) {
                        listener.whyNotAllowedToCreateDefectChanged(AbstractDMConversationProvider.this, whyNotAllowedToCreateDefect);
                    }
                }
            });
        }

        if (!Objects.equal(other.whyNotAllowedToMarkRead, this.whyNotAllowedToMarkRead)) {
            this.whyNotAllowedToMarkRead = other.whyNotAllowedToMarkRead;
            updates.add(new IUpdate() {
                @Override
                public void run() {
                    for (IConversationProviderListener listener : listeners.getListeners()) {
                        listener.whyNotAllowedToMarkReadChanged(AbstractDMConversationProvider.this, whyNotAllowedToMarkRead);
                    }
                }
            });
        }

        if (!Objects.equal(other.whyNotAllowedToUploadContent, this.whyNotAllowedToUploadContent)) {
            this.whyNotAllowedToUploadContent = other.whyNotAllowedToUploadContent;
            updates.add(new IUpdate() {
                @Override
                public void run() {
                    for (IConversationProviderListener listener : listeners.getListeners()) {
                        listener.whyNotAllowedToUploadContentChanged(AbstractDMConversationProvider.this, whyNotAllowedToUploadContent);
                    }
                }
            });
        }

        return updates;
    }


    // region Protected Implementation Members

    protected ArrayList<IConversationProviderListener> getConversationProviderListeners() {
        // Returns a new list, so a caller may iterate it or change it without affecting the
        // registered listeners.
        return Lists.newArrayList(listeners.getListeners());
    }

    // endregion


    // region IConversationProvider Implementation

    @Override
    public int getReviewId() {
        return reviewId;
    }

    @Override
    public int getRefreshInterval() {
        // Null after the no-argument constructor or for data converted from before 6004; the
        // server's default of 15 seconds is given then.
        return refreshInterval != null ? refreshInterval : 15;
    }

    @Override
    public ArrayList<? extends IContributor> getContributors() {
        return allContributors;
    }

    public ArrayList<DMContributor> getDMContributors() {
        return allContributors;
    }

    /**
     * Linear search by id that throws instead of returning null when no contributor matches.
     * AbstractDMVersionLocatable.getCreator calls it only for positive ids.
     */
    public DMContributor getUser(int userId) {
        for (DMContributor user : allContributors) {
            if (user.getId() == userId) {
                return user;
            }
        }
        throw new RuntimeException("No contributor with user id " + userId);
    }

    @Override
    public String getWhyNotAllowedToCreateComment() {
        return this.whyNotAllowedToCreateComment;
    }

    @Override
    public String getWhyNotAllowedToCreateDefect() {
        return this.whyNotAllowedToCreateDefect;
    }


    @Override
    public String getWhyNotAllowedToMarkRead() {
        return this.whyNotAllowedToMarkRead;
    }

    @Override
    public String getWhyNotAllowedToUploadContent() {
        return this.whyNotAllowedToUploadContent;
    }

    @Override
    public void addConversationProviderListener(IConversationProviderListener listener) {
        this.listeners.add(listener);
    }

    @Override
    public void removeConversationProviderListener(IConversationProviderListener listener) {
        this.listeners.remove(listener);
    }


    // endregion


    @Override
    public String toString() {
        ToStringBuilder b = new ToStringBuilder(this);
        b.append("reviewId", reviewId);
        b.append("refreshInterval", refreshInterval);
        b.append("allContributors", allContributors);
        b.append("whyNotAllowedToCreateComment", whyNotAllowedToCreateComment);
        b.append("whyNotAllowedToCreateDefect", whyNotAllowedToCreateDefect);
        b.append("whyNotAllowedToMarkRead", whyNotAllowedToMarkRead);
        b.append("whyNotAllowedToUploadContent", whyNotAllowedToUploadContent);
        return b.toString();
    }


    /**
     * Immutable bundle of the constructor arguments, so a subclass can pass all of the base state
     * through one parameter.
     */
    public static class InitData {
        private final int reviewId;
        private final Integer refreshInterval;
        private final ArrayList<DMContributor> allContributors;
        private final String whyNotAllowedToCreateComment;
        private final String whyNotAllowedToCreateDefect;
        private final String whyNotAllowedToMarkRead;
        private final String whyNotAllowedToUploadContent;

        public InitData(int reviewId,
                        Integer refreshInterval,
                        ArrayList<DMContributor> allContributors,
                        String whyNotAllowedToCreateComment,
                        String whyNotAllowedToCreateDefect,
                        String whyNotAllowedToMarkRead,
                        String whyNotAllowedToUploadContent) {
            this.reviewId = reviewId;
            this.refreshInterval = refreshInterval;
            this.allContributors = allContributors;
            this.whyNotAllowedToCreateComment = whyNotAllowedToCreateComment;
            this.whyNotAllowedToCreateDefect = whyNotAllowedToCreateDefect;
            this.whyNotAllowedToMarkRead = whyNotAllowedToMarkRead;
            this.whyNotAllowedToUploadContent = whyNotAllowedToUploadContent;
        }
    }
}
