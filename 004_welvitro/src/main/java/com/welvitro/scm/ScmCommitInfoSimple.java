package com.welvitro.scm;

import com.welvitro.util.Strings;

import java.util.Date;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.builder.ToStringBuilder;

/**
 * A standard implementation of IScmCommitInfo that backs all information by simple java beans.  All fields have setters and getters,
 * and comment information has append-style methods to make it easy to build up messages.
 */
public class ScmCommitInfoSimple implements IScmCommitInfo {
    public ScmCommitInfoSimple() {

    }

    /**
     * The comment is copied into a new builder, so later appends on either object do not affect
     * the other.
     */
    public ScmCommitInfoSimple(ScmCommitInfoSimple c) {
        this.atomicTransactionId = c.atomicTransactionId;
        this.state = c.state;
        this.date = c.date;
        this.author = c.author;
        this.comment = new StringBuilder(c.comment);
    }

    /**
     * defaults must supply a non-null comment; StringBuilder throws NullPointerException on null.
     */
    public ScmCommitInfoSimple(IScmCommitInfo defaults) {
        this.atomicTransactionId = defaults.getAtomicTransactionId();
        this.state = defaults.getState();
        this.date = defaults.getDate();
        this.author = defaults.getAuthor();
        this.comment = new StringBuilder(defaults.getComment());
    }


    /// State property

    public void setState(State state) {
        this.state = state;
    }

    @Override
    public State getState() {
        return state;
    }

    private State state = State.UNKNOWN;


    /// Author property

    public void setAuthor(String author) {
        this.author = author;
    }

    @Override
    public String getAuthor() {
        return author;
    }

    private String author = null;


    /// Date property

    public void setDate(Date date) {
        this.date = date;
    }

    @Override
    public Date getDate() {
        return date;
    }

    private Date date = null;


    /// Comment property

    public void setComment(String comment) {
        // A null comment is stored as empty, so getComment never returns null.
        this.comment = new StringBuilder(StringUtils.defaultString(comment));
    }

    @Override
    public String getComment() {
        return comment.toString();
    }

    /**
     * 300 is only an initial capacity hint, not a limit.
     */
    private StringBuilder comment = new StringBuilder(300);


    /// atomic transaction id property

    public void setAtomicTransactionId(String atomicTransactionId) {
        this.atomicTransactionId = atomicTransactionId;
    }

    @Override
    public String getAtomicTransactionId() {
        return atomicTransactionId;
    }

    private String atomicTransactionId = null;

    /**
     * Stores a numeric atomic transaction id as its string form.
     *
     * @param atomicTransactionId the atomic transaction id of interest
     * @deprecated
     */
    @Deprecated()
    public void setAtomicTransactionId(int atomicTransactionId) {
        // For example, 42 is stored as "42".
        this.atomicTransactionId = String.valueOf(atomicTransactionId);
    }

    /// manipulators

    public void accumulateCommentLine(String line) {
        // The first line goes in without a leading newline; later lines are newline-separated.
        if (comment.length() == 0) {
            comment.append(line);
            Strings.limitLength(comment, 16384);
        } else {

            // Once the comment reaches 16384 characters, further lines are dropped. A line that
            // crosses the limit is passed to Strings.limitLength with the same bound.
            if (comment.length() >= 16384) {
                // Stop adding to the comment if we've simply got too much
                return;
            }

            comment.append('\n').append(line);
            Strings.limitLength(comment, 16384);
        }
    }

    public void addLocallyModifiedComment() {
        accumulateCommentLine("locally-modified");
    }

    /// Object handling

    @Override
    public String toString() {
        // Reflection lists every field, including the whole comment.
        return ToStringBuilder.reflectionToString(this);
    }
}
