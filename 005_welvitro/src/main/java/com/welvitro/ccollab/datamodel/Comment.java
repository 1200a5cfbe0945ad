/*
 * Presents one stored CommentData record as a comment with a type, creator, date and text. getType
 * resolves the stored type code on every call, and the isX predicates all build on it. The creator
 * is fetched from the engine by user id on first use and cached.
 */
package com.welvitro.ccollab.datamodel;

import java.util.Date;

public final class Comment extends VersionLocatableEngineObjectBase<Comment, CommentData> {
    public static final Comment[] EMPTY_ARRAY = new Comment[0];

    /**
     * Filled by the first getCreator call; transient keeps it out of Java serialization.
     */
    private transient User creator;

    public Comment(Engine engine, CommentData data) {
        super(engine, data);
    }

    @Override
    public String toString() {
        return getType() + ": " + getCreationDate() + " by " + getCreator().getDisplayName() + ": " + getText();
    }

    public CommentType getType() {
        CommentType type = CommentType.getFromCode(data.type);
        // An unknown code is logged rather than thrown, so callers always receive a type: any
        // stored code CommentType does not recognise reads as USER_COMMENT.
        if (type == null) {
            getEngine().getLog().error("Invalid comment type: `" + data.type + "`");
            type = CommentType.USER_COMMENT;
        }
        return type;
    }

    public boolean isHumanComment() {
        return !isHidden() && !isNewVersion();
    }

    public boolean isHidden() {
        return !getType().isVisible();
    }

    public boolean isSpecial() {
        return getType() == CommentType.FILE_ANNOTATION;
    }

    public boolean isAccepted() {
        return getType() == CommentType.ACCEPT;
    }

    public boolean isNewVersion() {
        return getType() == CommentType.FILE_UPLOAD;
    }

    public Date getCreationDate() {
        return data.createdOn;
    }

    public User getCreator() {
        if (creator == null) {
            creator = getEngine().userById(data.userId);
        }
        return creator;
    }

    /**
     * Returns true if the given user is the creator of the comment.
     *
     * @param user the user to check
     */
    public boolean isCreator(User user) {
        if (user == null) {
            // no user -- matches a comment created without a user
            return data.userId.intValue() == 0;
        }
        Integer id = user.getId();
        // A user whose id is still null matches no comment, not even one stored with the default
        // user id 0.
        return (id != null && data.userId.intValue() == id.intValue());
    }

    public String getText() {
        return data.text;
    }
}
