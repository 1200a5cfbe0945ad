/*
 * Converts server-side data model objects (users, reviews, templates, changelists, versions,
 * comments, defects, SCMs and custom field descriptions) into client-side counterparts. Each
 * overloaded get checks a per-type map first, so a domain object is converted at most once per
 * factory and every reference to it shares one client instance. Converting a review pulls in its
 * creator, template, changelists, their versions, its comments and its defects, and several of
 * these point back to the review or to neighbouring versions. To end these cycles, the review,
 * changelist and version conversions store the new object before filling in the back-references.
 * Action items are the one type built afresh on every call.
 */
package com.welvitro.ccollab.datamodel.client;

import com.welvitro.ccollab.datamodel.ActionItem;
import com.welvitro.ccollab.datamodel.Assignment;
import com.welvitro.ccollab.datamodel.Changelist;
import com.welvitro.ccollab.datamodel.Comment;
import com.welvitro.ccollab.datamodel.Defect;
import com.welvitro.ccollab.datamodel.MetaDataDescription;
import com.welvitro.ccollab.datamodel.MetaDataSelectItem;
import com.welvitro.ccollab.datamodel.Review;
import com.welvitro.ccollab.datamodel.ReviewTemplate;
import com.welvitro.ccollab.datamodel.Role;
import com.welvitro.ccollab.datamodel.Scm;
import com.welvitro.ccollab.datamodel.ScmConfig;
import com.welvitro.ccollab.datamodel.User;
import com.welvitro.ccollab.datamodel.Version;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.SneakyThrows;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ClientFactory {
  private static final Log LOG = LogFactory.getLog(ClientFactory.class);

  /**
   * One cache per converted type, keyed by the domain object and filled lazily by the matching
   * get; nothing is ever removed, so entries live as long as the factory.
   */
  private final Map<User, ClientUser> users = new HashMap<User, ClientUser>();
  private final Map<MetaDataDescription, ClientMetaDataDescription> metaDataDescs = new HashMap<MetaDataDescription, ClientMetaDataDescription>();
  private final Map<MetaDataSelectItem, ClientMetaDataSelectItem> metaDataSelectItems = new HashMap<MetaDataSelectItem, ClientMetaDataSelectItem>();
  private final Map<ReviewTemplate, ClientReviewTemplate> templates = new HashMap<ReviewTemplate, ClientReviewTemplate>();
  private final Map<Review, ClientReview> reviews = new HashMap<Review, ClientReview>();
  private final Map<ScmConfig, ClientScmConfig> scmConfigs = new HashMap<ScmConfig, ClientScmConfig>();
  private final Map<Scm, ClientScm> scms = new HashMap<Scm, ClientScm>();
  private final Map<Changelist, ClientChangelist> changelists = new HashMap<Changelist, ClientChangelist>();
  private final Map<Version, ClientVersion> versions = new HashMap<Version, ClientVersion>();
  private final Map<Comment, ClientComment> comments = new HashMap<Comment, ClientComment>();
  private final Map<Defect, ClientDefect> defects = new HashMap<Defect, ClientDefect>();

  /**
   * The viewing user, passed to the review's permission checks when a defect is converted, so each
   * client defect records why this user may not fix or delete it.
   */
  private final User user;

  public ClientFactory(User user) {
    this.user = user;
  }

  /**
   * The parameter shadows the viewer field, so the user being converted supplies the id, display
   * name and version preference, not the viewer.
   */
  public ClientUser get(User user) {
    if (!users.containsKey(user)) {
      users.put(user, new ClientUser(user.getId(), user.getDisplayName(), user.getDefaultVersionPreference()));
    }
    return users.get(user);
  }

  /**
   * Null text fields become empty strings through defaultString, and every drop-down item is
   * converted, active or not, so the client object can filter them itself.
   */
  public ClientMetaDataDescription get(MetaDataDescription desc) {
    if (!metaDataDescs.containsKey(desc)) {
      metaDataDescs.put(desc, new ClientMetaDataDescription(desc.getId(), desc.isActive(), StringUtils.defaultString(desc.getTitle()),
          StringUtils.defaultString(desc.getDescription()), desc.getType(), desc.getMinimum(), desc.getMaximum(),
          StringUtils.defaultString(desc.getValidatorText()),
          getMetaDataSelectItems(Arrays.asList(desc.getDropDownMetaItems(false)))));
    }
    return metaDataDescs.get(desc);
  }

  /**
   * Converts each description through the cache and keeps the input order; an empty list gives an
   * empty list.
   */
  private List<ClientMetaDataDescription> getMetaDataDescriptions(List<MetaDataDescription> descs) {
    List<ClientMetaDataDescription> clientDescs = new ArrayList<ClientMetaDataDescription>(descs.size());
    for (MetaDataDescription desc : descs) {
      clientDescs.add(get(desc));
    }
    return clientDescs;
  }

  public ClientMetaDataSelectItem get(MetaDataSelectItem item) {
    if (!metaDataSelectItems.containsKey(item)) {
      metaDataSelectItems.put(item, new ClientMetaDataSelectItem(item.getId(), item.isEnabled(), item.getSequenceNumber(),
          StringUtils.defaultString(item.getTitle()), StringUtils.defaultString(item.getDescription())));
    }
    return metaDataSelectItems.get(item);
  }

  private List<ClientMetaDataSelectItem> getMetaDataSelectItems(List<MetaDataSelectItem> items) {
    List<ClientMetaDataSelectItem> clientItems = new ArrayList<ClientMetaDataSelectItem>(items.size());
    for (MetaDataSelectItem item : items) {
      clientItems.add(get(item));
    }
    return clientItems;
  }

  /**
   * Both the review and the defect field lists are copied with inactive entries included;
   * ClientReviewTemplate filters by activity when asked.
   */
  public ClientReviewTemplate get(ReviewTemplate template) {
    if (!templates.containsKey(template)) {
      templates.put(template, new ClientReviewTemplate(template.getId(), template.getName(), template.getDescription(),
          template.isDefault(), getMetaDataDescriptions(Arrays.asList(template.getReviewFieldDescriptions(false))),
          getMetaDataDescriptions(Arrays.asList(template.getDefectFieldDescriptions(false)))));
    }
    return templates.get(template);
  }

  /**
   * The creator, template and changelists are converted before the review exists, because none of
   * them refers back to the review in this code.
   */
  public ClientReview get(Review review) {
    if (!reviews.containsKey(review)) {
      // Abbreviations are keyed by client user, so ClientReview can answer lookups without the
      // domain objects.
      User[] contributors = review.getAllContributors();
      Map<ClientUser, String> userAbbreviations = new HashMap<ClientUser, String>(contributors.length);
      for (User contributor : contributors) {
        userAbbreviations.put(get(contributor), review.getUserAbbreviation(contributor));
      }
      ClientReview clientReview = new ClientReview(review.getId(), review.getTitle(), get(review.getCreator()), get(review.getTemplate()),
          review.isConsolidated(), review.getReviewAccess(), getChangelists(Arrays.asList(review.getChangelists())),
          userAbbreviations);
      // The review must be cached before its comments and defects are converted, because each of
      // them calls get on its review; without this, that call finds no entry and rebuilds the
      // review recursively without end.
      reviews.put(review, clientReview);
      clientReview.setComments(getComments(Arrays.asList(review.getComments())));
      clientReview.setDefects(getDefects(Arrays.asList(review.getDefects())));
    }
    return reviews.get(review);
  }

  public ClientScmConfig get(ScmConfig scmConfig) {
    if (!scmConfigs.containsKey(scmConfig)) {
      scmConfigs.put(scmConfig, new ClientScmConfig(scmConfig.getId(), scmConfig.getTitle()));
    }
    return scmConfigs.get(scmConfig);
  }

  /**
   * The SCM configuration is optional; null stays null instead of being passed to get(ScmConfig).
   */
  public ClientScm get(Scm scm) {
    if (!scms.containsKey(scm)) {
      scms.put(scm, new ClientScm(scm.getId(), scm.getTitle(), scm.getProvider(), scm.getScmConfig() == null ? null : get(scm.getScmConfig()),
          scm.getConnectionParams()));
    }
    return scms.get(scm);
  }

  /**
   * The owning user is optional and is converted only when present, while the SCM is always
   * converted.
   */
  public ClientChangelist get(Changelist changelist) {
    if (!changelists.containsKey(changelist)) {
      ClientChangelist clientChangelist = new ClientChangelist(changelist.getId(), changelist.getScmIdentifier(), changelist.isAtomic(),
          changelist.getFormattedIdentifier(), changelist.isLocal(), changelist.getDate(), changelist.getAuthor(),
          changelist.getUser() == null ? null : get(changelist.getUser()), changelist.getComment(), get(changelist.getScm()),
          changelist.getHostGuid());
      // Cached before its versions are converted, since each version calls
      // get(version.getChangelist()) and would otherwise start building this changelist again.
      changelists.put(changelist, clientChangelist);
      clientChangelist.setVersions(getVersions(Arrays.asList(changelist.getVersions())));
    }
    return changelists.get(changelist);
  }

  private List<ClientChangelist> getChangelists(List<Changelist> changelists) {
    List<ClientChangelist> clientChangelists = new ArrayList<ClientChangelist>(changelists.size());
    for (Changelist changelist : changelists) {
      clientChangelists.add(get(changelist));
    }
    return clientChangelists;
  }

  /**
   * SneakyThrows lets checked exceptions from the calls in this body escape without a throws
   * clause.
   */
  @SneakyThrows
  public ClientVersion get(final Version version) {
    if (!versions.containsKey(version)) {
      ClientVersion clientVersion = new ClientVersion(version.getId(), version.getDate(), version.getAuthor(), version.getComment(),
          version.getFilePath(), version.getLocalFilePath(), version.getScmVersion(), version.getFormattedScmVersion(), version.getChangeType(),
          version.isLocalVersion(), version.isRemoteUrl(), version.getContentMD5(), new ClientVersion.IContentAccessor() {
            // Content is not read during conversion; the accessor forwards to the domain version
            // each time the client asks for the stream.
            public InputStream getContentStream() throws IOException {
              return version.getContentStream();
            }
          }, version.getMetrics(), version.isContentAvailable(), version.isBinary(), version.isImage());
      // Stored before linking, because the changelist and the neighbouring versions lead back to
      // this one: when converting version A whose next version is B, get(B) asks for B's previous
      // version A, and that request now hits the cache instead of recursing.
      versions.put(version, clientVersion);


      clientVersion.setChangelist(get(version.getChangelist()));
      clientVersion.setPreviousVersion(version.getPreviousVersion() == null ? null : get(version.getPreviousVersion()));
      clientVersion.setNextVersion(version.getNextVersion() == null ? null : get(version.getNextVersion()));
    }
    return versions.get(version);
  }

  private List<ClientVersion> getVersions(List<Version> versions) {
    List<ClientVersion> clientVersions = new ArrayList<ClientVersion>(versions.size());
    for (Version comment : versions) {
      clientVersions.add(get(comment));
    }
    return clientVersions;
  }

  /**
   * A null version stays null and null text becomes an empty string; converting the review here
   * also converts all of that review's comments if the review is not cached yet.
   */
  public ClientComment get(Comment comment) {
    if (!comments.containsKey(comment)) {
      comments.put(comment, new ClientComment(comment.getId(), comment.getLocator(), get(comment.getReview()),
          comment.getVersion() == null ? null : get(comment.getVersion()), get(comment.getCreator()),
          StringUtils.defaultString(comment.getText()), comment.getType(), comment.getCreationDate()));
    }
    return comments.get(comment);
  }

  private List<ClientComment> getComments(List<Comment> comments) {
    List<ClientComment> clientVersions = new ArrayList<ClientComment>(comments.size());
    for (Comment comment : comments) {
      clientVersions.add(get(comment));
    }
    return clientVersions;
  }

  public ClientDefect get(Defect defect) {
    if (!defects.containsKey(defect)) {
      ClientDefect.State state;
      // External takes precedence: a defect marked both external and fixed is EXTERNAL, and only
      // one marked neither is OPEN.
      if (defect.isMarkedExternal()) {
        state = ClientDefect.State.EXTERNAL;
      } else if (defect.isMarkedFixed()) {
        state = ClientDefect.State.FIXED;
      } else {
        state = ClientDefect.State.OPEN;
      }
      // Only the active defect fields of the review's template are collected, and each value is
      // then looked up in the defect's user-defined fields by that field's title.
      List<ClientMetaDataDescription> customFields = getMetaDataDescriptions(Arrays
          .asList(defect.getReview().getTemplate().getDefectFieldDescriptions(true)));
      Map<ClientMetaDataDescription, Object> customFieldValues = new HashMap<ClientMetaDataDescription, Object>();
      for (ClientMetaDataDescription customField : customFields)
        customFieldValues.put(customField, defect.getUserDefinedFields().getObject(customField.getTitle()));
      // The fix and delete answers are computed here, once, for the factory's viewer rather than
      // for the defect's creator.
      defects.put(defect, new ClientDefect(defect.getId(), defect.getLocator(), get(defect.getReview()), defect.getVersion() == null ? null
          : get(defect.getVersion()), state, defect.getText(), defect.getCreationDate(), get(defect.getCreator()), defect.getExternalName(),
          defect.getUserDefinedFieldsSummary(), defect.getReview().whyIsNotAllowedToFixDefect(user, defect),
          defect.getReview().whyIsNotAllowedToDeleteDefect(user, defect), customFieldValues));
    }
    return defects.get(defect);
  }

  private List<ClientDefect> getDefects(List<Defect> defects) {
    List<ClientDefect> clientDefects = new ArrayList<ClientDefect>(defects.size());
    for (Defect defect : defects) {
      clientDefects.add(get(defect));
    }
    return clientDefects;
  }

  /**
   * Action items are not cached, so every call builds a new ClientActionItem.
   */
  public ClientActionItem get(ActionItem actionItem) {
    URL url;
    // A missing URL stays null; a malformed one is logged as a warning and also becomes null, so a
    // bad URL does not abort the conversion.
    try {
      url = actionItem.getUrl() == null ? null : new URL(actionItem.getUrl());
    } catch (MalformedURLException e) {
      LOG.warn("Could not parse URL for action item " + actionItem + ": " + actionItem.getUrl(), e);
      url = null;
    }
    Review review = actionItem.getReview();
    Integer reviewId = review == null ? null : review.getId();
    String reviewText = review == null ? null : review.getDisplayText(true);
    String roleText = null;
    // Role text needs a review, a user, that user's assignment and its role; if any link is
    // absent, the nested checks leave it null.
    if (review != null) {
      User user = actionItem.getUser();
      if (user != null) {
        Assignment assignment = review.getAssignmentForUser(user);
        if (assignment != null) {
          Role role = assignment.getRole();
          if (role != null) {
            roleText = role.getDisplayName();
          }
        }
      }
    }
    // Null becomes an empty string, so the action item always gets a non-null role text.
    roleText = StringUtils.defaultString(roleText);
    return new ClientActionItem(actionItem.getItemType(), url, reviewId, actionItem.getNextActionText(), reviewText, roleText);
  }
}
