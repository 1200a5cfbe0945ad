/*
 * Client-side view of a review, holding its title, creator, template, access setting, changelists
 * and user abbreviations; ClientFactory attaches the comments and defects afterwards. The other
 * methods derive data on demand: logical changelists built from all the changelists, the comments
 * and defects tied to chosen versions, display text and the default version to diff against.
 * Nothing derived is cached, so each call recomputes it from the stored lists.
 */
package com.welvitro.ccollab.datamodel.client;

import com.welvitro.ccollab.datamodel.DataModelUtils;
import com.welvitro.ccollab.datamodel.ReviewAccess;
import com.welvitro.ccollab.datamodel.api.IChangelist;
import com.welvitro.ccollab.datamodel.api.IComment;
import com.welvitro.ccollab.datamodel.api.IDefect;
import com.welvitro.ccollab.datamodel.api.IReview;
import com.welvitro.ccollab.datamodel.api.IUser;
import com.welvitro.ccollab.datamodel.api.IVersion;
import com.welvitro.ccollab.datamodel.displaymodel.ChatThreadSet;
import com.welvitro.ccollab.datamodel.displaymodel.LogicalChangelist;
import com.welvitro.ccollab.datamodel.displaymodel.LogicalChangelistFactory;
import com.welvitro.ccollab.datamodel.displaymodel.LogicalFileHistory;
import com.welvitro.ccollab.datamodel.displaymodel.ScmConsolidationMethod;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ClientReview extends ClientModelObject implements IReview {
  private final String title;
  private final ClientUser creator;
  private final ClientReviewTemplate template;
  private final boolean consolidated;
  private final ReviewAccess reviewAccess;
  /**
   * Not final: both start empty and are replaced through the package-private setters once the
   * factory has cached the review, which lets comments and defects refer back to it.
   */
  private List<ClientComment> comments;
  private List<ClientDefect> defects;
  private final List<ClientChangelist> changelists;
  /**
   * Keyed by ClientUser, whose equality uses class and id, so a lookup with a ClientUser of the
   * same id finds the entry.
   */
  private final Map<ClientUser, String> userAbbreviations;

  public ClientReview(int id, String title, ClientUser creator, ClientReviewTemplate template, boolean consolidated,
                      ReviewAccess reviewAccess, List<ClientChangelist> changelists, Map<ClientUser, String> userAbbreviations) {
    super(id);
    this.title = title;
    this.creator = creator;
    this.template = template;
    this.consolidated = consolidated;
    this.reviewAccess = reviewAccess;
    this.comments = Collections.emptyList();
    this.defects = Collections.emptyList();
    this.changelists = changelists;
    this.userAbbreviations = userAbbreviations;
  }

  public String getTitle() {
    return title;
  }

  public ClientUser getCreator() {
    return creator;
  }

  public ClientReviewTemplate getTemplate() {
    return template;
  }

  public boolean isConsolidated() {
    return consolidated;
  }

  public ReviewAccess getReviewAccess() {
    return reviewAccess;
  }

  void setComments(List<ClientComment> comments) {
    this.comments = comments;
  }

  public ClientComment[] getComments() {
    return comments.toArray(ClientComment.EMPTY_ARRAY);
  }

  void setDefects(List<ClientDefect> defects) {
    this.defects = defects;
  }

  public ClientDefect[] getDefects() {
    return defects.toArray(ClientDefect.EMPTY_ARRAY);
  }

  public ClientChangelist[] getChangelists() {
    return changelists.toArray(ClientChangelist.EMPTY_ARRAY);
  }

  /**
   * Creates a new factory and consolidates all the changelists again on every call.
   */
  public Iterable<LogicalChangelist> getCanonicalLogicalChangelists() {
    LogicalChangelistFactory factory = new LogicalChangelistFactory();
    return factory.createLogicalChangelists(ScmConsolidationMethod.CONSOLIDATE_ALL, getChangelists());
  }

  /**
   * Searches the freshly built logical changelists in order and returns the first one that
   * contains the given changelist; if none does, it throws IllegalArgumentException.
   */
  public com.welvitro.ccollab.datamodel.displaymodel.LogicalChangelist getCanonicalLogicalChangelist(final IChangelist changelist) {
    for (com.welvitro.ccollab.datamodel.displaymodel.LogicalChangelist logicalChangelist : getCanonicalLogicalChangelists()) {
      if (logicalChangelist.getChangelists().contains(changelist))
        return logicalChangelist;
    }

    throw new IllegalArgumentException("Changelist not in this review");
  }

  /**
   * Both failure paths, a version whose changelist is not in the review and a logical changelist
   * with no history for the version, surface as IllegalArgumentException.
   */
  public LogicalFileHistory getCanonicalLogicalFileHistory(final IVersion version) {
    LogicalChangelist changelist;
    try {
      changelist = getCanonicalLogicalChangelist(version.getChangelist());
    } catch (IllegalArgumentException iae) {
      throw new IllegalArgumentException("The provided version in not included in this review.", iae);
    }

    LogicalFileHistory result = changelist.getFileHistory(version);
    if (result == null) {
      throw new IllegalArgumentException("The provided version is not included in this review.");
    }

    return result;
  }

  public List<? extends IComment> getCommentsForVersions(Set<Integer> versionIds) {
    return getVersionLocatableForVersions(versionIds, comments);
  }

  public com.welvitro.ccollab.datamodel.displaymodel.ChatThreadSet getConversations() {
    return com.welvitro.ccollab.datamodel.displaymodel.ChatThreadSet.getAllThreadsForReview(this);
  }

  public List<? extends IDefect> getDefectsForVersions(Set<Integer> versionIds) {
    return getVersionLocatableForVersions(versionIds, defects);
  }

  /**
   * Keeps only entries that have a version whose id is in versionIds, then sorts them by BY_ID;
   * with ids {3}, comments on version 3, on version 4 and on no version give just the first. It
   * returns a new list, never the stored one.
   */
  private static <V extends ClientVersionLocatable> List<V> getVersionLocatableForVersions(Set<Integer> versionIds, List<V> versionLocatables) {
    List<V> forVersions = new ArrayList<V>(versionLocatables.size());
    for (V versionLocatable : versionLocatables) {
      if (versionLocatable.getVersion() != null && versionIds.contains(versionLocatable.getVersion().getId())) {
        forVersions.add(versionLocatable);
      }
    }
    Collections.sort(forVersions, BY_ID);
    return forVersions;
  }

  /**
   * Id 12 with title Fix gives Review #12: "Fix" when withTitle is set, and Review #12 when it is
   * not.
   */
  public String getDisplayText(boolean withTitle) {
    String text = "Review #" + getId();
    if (withTitle)
      text += ": \"" + getTitle() + "\"";
    return text;
  }

  /**
   * Returns null for users absent from the abbreviation map.
   */
  public String getUserAbbreviation(IUser user) {
    return userAbbreviations.get(user);
  }

  /**
   * Delegates to DataModelUtils and casts the result to ClientVersion; the cast throws
   * ClassCastException if the helper returns another IVersion type.
   */
  public com.welvitro.ccollab.datamodel.client.ClientVersion getDefaultPrevVersionToDiff(IUser user, IVersion version) {
    return (com.welvitro.ccollab.datamodel.client.ClientVersion) DataModelUtils.getDefaultPrevVersionToDiff(user, this, version);
  }

}
