/*
 * Builds a lazily computed, read-only diff model for one file in a review. The review and the
 * latest version are looked up by id once, and each call to getVersions recomputes the file's
 * history, its chat threads and its version titles. Each Version builds its conversation map only
 * when asked, and each conversation builds its comment list only when asked, so read flags and
 * thread state reflect the data at the time of that call. Every layer closes over the same user,
 * review and latest version.
 */
package com.welvitro.ccollab.datamodel.client2;

import com.welvitro.ccollab.datamodel.client.ILocator;
import com.welvitro.ccollab.datamodel.Review;
import com.welvitro.ccollab.datamodel.User;
import com.welvitro.ccollab.datamodel.client.UserThreadState;
import com.welvitro.ccollab.datamodel.displaymodel.ChatThread;
import com.welvitro.ccollab.datamodel.displaymodel.ChatThreadSet;
import com.welvitro.ccollab.datamodel.displaymodel.LogicalFileHistory;
import com.welvitro.ccollab.datamodel.displaymodel.LogicalVersion;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public enum FileDiffModelFactory {
    /**
     * With no constants, the enum cannot be instantiated and only holds the static factory method.
     */
    ;

    /**
     * theBottomID is resolved as the latest version of the file. Both lookups run eagerly here,
     * while history and threads wait for getVersions.
     */
    public static IFileDiffModel createFileDiffModel(final User user, int theReviewId, int theBottomID) {
        final Review review = user.getEngine().reviewById(theReviewId);
        final com.welvitro.ccollab.datamodel.Version latestVersion = user.getEngine().versionById(theBottomID);
        return new IFileDiffModel() {
            public List<Version> getVersions() {
                final LogicalFileHistory fileHistory = review.getCanonicalLogicalFileHistory(latestVersion);
                final ChatThreadSet chatThreadSet = new ChatThreadSet.ChatThreadSetFactory(review).getThreadSet(fileHistory);
                Map<Integer,String> versionDescriptions = fileHistory.getVersionDescriptions(user, latestVersion);
                // The latest version's title replaces any description the history gave for that
                // id, so the newest version is named by getVersionTitle.
                versionDescriptions.put(latestVersion.getId(),LogicalFileHistory.getVersionTitle(user,latestVersion));
                List<Version> versions = new ArrayList<Version>();
                // Versions are listed in the history's forward order, starting at its base.
                for (final LogicalVersion logicalVersion : fileHistory.forwardOrder(fileHistory.getBase())) {
                    versions.add(new Version() {
                        public String getPath() {
                            return logicalVersion.getRealVersion().getFilePath();
                        }

                        public String getName() {
                            // Looked up by the real version's id; an id missing from the map gives
                            // a null name.
                            return versionDescriptions.get(logicalVersion.getRealVersion().getId());
                        }

                        public Map<ILocator, IConversation> getConversations() {

                            Map<ILocator,IFileDiffModel.IConversation> conversations = new HashMap<ILocator,IFileDiffModel.IConversation>();
                            // Threads with no visible comments and annotation threads are left
                            // out. The rest are keyed by locator, so if two threads share a
                            // locator only the later one stays in the map.
                            for (final ChatThread chatThread : chatThreadSet.getThreadsForVersion(logicalVersion)) {
                                if (!chatThread.hasVisibleComments())
                                    continue;
                                if (chatThread.isAnnotation())
                                    continue;
                                IFileDiffModel.IConversation conversation = new IFileDiffModel.IConversation() {
                                    public UserThreadState getUserThreadState() {
                                        return chatThread.getUserState(user, false);
                                    }

                                    public List<Comment> getComments() {
                                        // This index points into the full server comment list, not
                                        // the filtered client list. A negative value makes every
                                        // comment count as read in isRead below.
                                        int firstUnreadIndex = chatThread.getFirstUnreadComment(user);
                                        List<Comment> clientComments = new ArrayList<Comment>();
                                        List<com.welvitro.ccollab.datamodel.Comment> serverComments = chatThread.getComments();
                                        for (int i = 0; i < serverComments.size(); i++) {
                                            final int index = i;
                                            final com.welvitro.ccollab.datamodel.Comment comment = serverComments.get(i);
                                            // Hidden comment types are dropped, but index still
                                            // counts them, so read state uses the unfiltered
                                            // positions. Example: with firstUnreadIndex 2 and
                                            // server comments 0, 1 and 2, comments 0 and 1 are
                                            // read and 2 is unread, even if 1 is hidden and never
                                            // shown.
                                            if (!comment.getType().isVisible()) continue;
                                            clientComments.add(new Comment() {
                                                public boolean isRead() {
                                                    return 0 > firstUnreadIndex || index < firstUnreadIndex;
                                                }

                                                public String getText() {
                                                    return comment.getText();
                                                }

                                                public String getAuthorInitials() {
                                                    return review.getUserAbbreviation(comment.getCreator());
                                                }
                                            });
                                        }
                                        return clientComments;
                                    }
                                };
                                conversations.put(chatThread.getLocator(),conversation);
                            }
                            return conversations;
                        }
                    });
                }
                return versions;
            }
        };
    }
}
