package com.welvitro.ccollab.datamodel;

import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.collect.Collections2;
import com.google.common.collect.Ordering;
import com.welvitro.ccollab.datamodel.client.IDropDownItem;
import com.welvitro.ccollab.datamodel.internal.DataValidator;
import com.welvitro.util.SmartBearUtils;

import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.lang.StringUtils;

/**
 * <h2>Groups and Reviewer Pools</h2>
 * Groups are hierarchical organizational structures, made up of users and/or other groups.<br>
 * <br>
 * Groups may have many parents, like folders in a file system.<br>
 * A group may also be used as a reviewer pool, and may be marked as reporting-only or inactive.<br>
 */
public class GroupDescription extends EngineObjectBase<GroupDescription, GroupDescriptionData> implements IDropDownItem {
  public static final GroupDescription[] EMPTY_ARRAY = new GroupDescription[0];
  public static final String DEFAULT_GROUP_TITLE = "Untitled Group";

  /**
   * A single-character Y/N field. GroupDescriptionData registers this same validator for
   * reviewPool.
   */
  public static final DataValidator FIELD_REVIEW_POOL_VALIDATOR = new DataValidator(1,1).setSince(726);


  /**
   * Maps a group to its guid for Guava transforms.
   */
  public static final Function<GroupDescription, String> TO_GUID = new Function<GroupDescription, String>() {
    @Override
    public String apply(GroupDescription from) {
      return from.getGuid();
    }
  };
  /**
   * Matches the built-in groups.
   */
  public static final Predicate<GroupDescription> IS_BUILTIN = new Predicate<GroupDescription>() {
    @Override
    public boolean apply(GroupDescription group) {
      return group.getType().isBuiltIn();
    }
  };

  /**
   * Orders groups by title, breaking ties by their natural order.
   */
  public static final Comparator<GroupDescription> ALPHA_BY_TITLE =  
  Ordering.from(new Comparator<GroupDescription>() {
    @Override
    public int compare(GroupDescription group1, GroupDescription group2) {
      // The natural-order tiebreak matters because TreeSets built with this comparator would
      // otherwise treat two groups with equal titles as one and drop one.
      return group1.getTitle().compareTo(group2.getTitle());
    }})
  .compound(Ordering.<GroupDescription>natural());

  public GroupDescription(Engine engine, GroupDescriptionData data) {
    super(engine, data);
  }

  /**
   * Access the Globally Unique IDentifier
   * @return guid to assign/query
   */
  public String getGuid() {
    return data.guid;
  }

  public GroupType getType() {
    return GroupType.fromCode(data.type);
  }

  public String getTitle() {
    return data.title;
  }

  public void setTitle(String title) {
    // Null or blank titles are ignored and the previous title stays, so this setter never blanks
    // the title.
    if (StringUtils.isNotBlank(title)) {
      data.title = title;
    }
  }

  public String getLdapDN() {
    return data.ldapDN;
  }

  public void setLdapDN(String ldapDN) {
    data.ldapDN = StringUtils.defaultString(ldapDN);
  }

  public GroupSource getSource() {
    return GroupSource.fromCode(data.source);
  }

  public void setSource(GroupSource source) {
    data.source = source.getCode();
  }

  public String getDescription() {
    return data.description;
  }

  public void setDescription(String description)
  {
    // Null is stored as an empty string.
    data.description = StringUtils.defaultString(description);
  }

  /**
   * @return true iff this group is for reporting only
   */
  public boolean isReportingOnly() {
    // Only Y reads as true. Any other stored character reads as false.
    return Engine.CHAR_Y.equals(data.reportingOnly);
  }

  public void setReportingOnly(boolean reportingOnly) {
    data.reportingOnly = reportingOnly ? Engine.CHAR_Y : Engine.CHAR_N;
  }

  public boolean isActive() {
    return Engine.CHAR_Y.equals(data.active);
  }

  public void setActive(boolean active) {
    data.active = active ? Engine.CHAR_Y : Engine.CHAR_N;
  }

  /**
   * @return true iff this group is a reviewer pool
   */
  public boolean isReviewPool() {
    return Engine.CHAR_Y.equals(data.reviewPool);
  }

  public void setReviewPool(boolean isReviewPool) {
    data.reviewPool = isReviewPool ? Engine.CHAR_Y : Engine.CHAR_N;
  }

  /**
   * @param actor user who wants to delete the group
   * @return whyCannotDelete message, or null otherwise
   */
  public String getWhyCanNotDelete(User actor) {
    // Administrators skip the group-admin and child-group checks. The review and pool checks below
    // apply to everyone.
    if (!actor.isAdministrator()) {

      // Is user a Group Admin of this Group?
      if (!this.getEngine().usersGroupAdmins(this).contains(actor)) {
        return "You are not a Group Administrator of this group";
      }

      // Does Group have child groups?  If so, only a full Administrator can delete it.
      if (!this.getEngine().groupsByParentGroup(this).isEmpty()) {
        return "Only a full Administrator can delete a group that has child groups";
      }
    }

    // Does this group have associated reviews?  If so, tell user which ones.
    List<Review> reviews = this.getEngine().reviewsFind(50, null, null, null, null, null, this);
    if (!SmartBearUtils.isEmpty(reviews)) {
      StringBuilder builder = new StringBuilder()
        .append("Group ").append('\'').append(getTitle()).append('\'')
        .append(" is associated with ").append(reviews.size())
        .append(reviews.size() == 1 ? " Review" : " Reviews").append(":\n");

      for (Review review : reviews) {
        builder.append(review.getDisplayText(true)).append("\n");
      }
      return builder.toString();
    }

    // Is this group used by review pool assignments?
    List<Assignment> unassigned = this.getEngine().assignmentsFindReviewPools(this, false, 100000);
    if (!SmartBearUtils.isEmpty(unassigned)) {
      // Tell the user exactly which reviews use this pool.
      Set<Review> blockingReviews = new LinkedHashSet<Review>();
      for (Assignment assignment : unassigned) {
        Review r = assignment.getReview();
        if (r != null) {
          blockingReviews.add(r);
        }
      }

      StringBuilder sb = new StringBuilder("Cannot delete a Group used by Review Pool " +
        "assignments in Review");
      // For reviews 12 and 15 the message ends "in Reviews: #12,15". A single review ends "in
      // Review #12".
      if (blockingReviews.size() > 1) {
        sb.append("s: #");
      }
      else {
        sb.append(" #");
      }
      sb.append(Joiner.on(',').join(
        Collections2.transform(blockingReviews, new Function<Review, String>() {
          @Override
          public String apply(Review r) {
            return String.valueOf(r.getId());
          }
        })));
      return sb.toString();
    }

    return null;
  }


  @Override
  protected void deleteParts() {
    // Removes parent links, admin links, child links, members and the self-ancestry row, then
    // detaches review pool assignments.
    super.deleteParts();

    // Drop this group from its parent groups
    Engine engine = getEngine();
    for (GroupDescription parent : engine.groupsByChildGroup(this)) {
      engine.groupMemberRemove(parent, this);
    }

    // Drop user/admin associations
    for (User admin : this.getEngine().usersGroupAdmins(this)) {
      this.getEngine().groupMemberAdminRemove(this, admin);
    }

    // Drop child groups of this group
    for (GroupDescription child : engine.groupsByParentGroup(this)) {
      engine.groupMemberRemove(this, child);
    }

    // Drop members of this group
    for (User user : engine.usersByGroup(this)) {
      engine.groupMemberRemove(this, user);
    }

    // Drop ancestor/child (row relating group to self)
    engine.getImplData().getStoredProcedures().removeGroupAncestry(this.getId(), this.getId());
    
    // Pool assignments are kept but lose their link to this group. Each one is saved as it is
    // changed.
    List<Assignment> reviewPoolAssignments = engine.assignmentsFindReviewPools(this, true, 100000);
    for (Assignment assignment : reviewPoolAssignments) {
      assignment.removePoolGroupAssociation();
      assignment.save(true);
    }
  }

  @Override
  public String toString() {
    return super.toString() + "(" + getTitle() + ")";
  }

  // Implements IDropDownItem ################################################

  @Override
  public String getDisplayName() {
    return this.getTitle();
  }

  @Override
  public String getHelpText() {
    return this.getDescription();
  }

  @Override
  public String getValue() {
    // The drop-down value is the numeric id as text.
    return Integer.toString(this.getId());
  }

  /**
   * @param parentGraph mapping from each group to the set of its parent groups
   * @return mapping from parent to a <i>sorted</i> set of groups for which they are a parent, plus one additional mapping
   *         from <strong>null</strong> to the <i>sorted</i> set of all roots
   */
  public static HashMap<GroupDescription, Set<GroupDescription>> toTree(Map<GroupDescription, Set<GroupDescription>> parentGraph,
                                                                        boolean alwaysIncludeReportingOnly, boolean alwaysIncludeDisabled,
                                                                        GroupDescription alwaysIncludeGroup) {
    // Start by accepting every group. Each disabled option narrows the filter.
    Predicate<GroupDescription> predicate = Predicates.alwaysTrue();
    if (!alwaysIncludeReportingOnly) {
      predicate = Predicates.and(predicate, new Predicate<GroupDescription>() {
        @Override
        public boolean apply(GroupDescription group) {
          return !group.isReportingOnly();
        }
      });
    }

    if (!alwaysIncludeDisabled) {
      predicate = Predicates.and(predicate, new Predicate<GroupDescription>() {
        @Override
        public boolean apply(GroupDescription group) {
          return group.isActive();
        }
      });
    }
    if (alwaysIncludeGroup != null) {
      // ORed in last, so this group passes even when it is reporting-only or inactive.
      predicate = Predicates.or(Predicates.equalTo(alwaysIncludeGroup), predicate);
    }
    return toTree(parentGraph, predicate);
  }

  /**
   * The include predicate only chooses the starting groups. Ancestors reached from them are added
   * to the forest whether or not they pass it. Every parent that appears must also be a key of
   * parentGraph, or traversal fails on a null parent set.
   */
  public static HashMap<GroupDescription, Set<GroupDescription>> toTree(Map<GroupDescription, Set<GroupDescription>> parentGraph, Predicate<GroupDescription> include) {
    /* Copy the parent sets in title order, protecting the original map, since
     * traversal may remove edges.
     */
    Map<GroupDescription, Set<GroupDescription>> dup = new HashMap<GroupDescription, Set<GroupDescription>>();
    for (Map.Entry<GroupDescription, Set<GroupDescription>> entry : parentGraph.entrySet()) {
      // Sorting parents by title makes the traversal order, and so the cycle edges that get
      // dropped, deterministic.
      Set<GroupDescription> parents = new TreeSet<GroupDescription>(GroupDescription.ALPHA_BY_TITLE);
      parents.addAll(entry.getValue());
      dup.put(entry.getKey(), parents);
    }
    parentGraph = dup;

    /* Resultant forest; the null key maps to the roots.
     */
    HashMap<GroupDescription, Set<GroupDescription>> forest = new HashMap<GroupDescription, Set<GroupDescription>>();
    forest.put(null, new TreeSet<GroupDescription>(ALPHA_BY_TITLE));

    /* Now build rooted trees
     */
    Set<GroupDescription> visited = new HashSet<GroupDescription>();
    for (GroupDescription group : parentGraph.keySet()) { // Must not use the forest key set, it is modified during traversal.
      if (!include.apply(group)) continue;
      assert visited.isEmpty();
      visited.clear();
      traverse(group, visited, parentGraph, forest);
    }
    return forest;
  }

  private static void traverse(GroupDescription vertex,
                               Set<GroupDescription> visited,
                               Map<GroupDescription, Set<GroupDescription>> graph,
                               HashMap<GroupDescription, Set<GroupDescription>> forest) {
    // Depth-first walk upward through parents. visited holds only the current path: a vertex is
    // added before recursing and removed afterwards.
    for (Iterator<GroupDescription> itr=graph.get(vertex).iterator(); itr.hasNext();) {
      GroupDescription parent=itr.next();
      if (visited.contains(parent)) {
        // The edge is removed from the copy, so later traversals no longer see it. The remaining
        // parents of this vertex are still walked.
        itr.remove(); // Cycle detected; drop the edge.
        continue;
      }
      if (!forest.containsKey(parent)) {
        forest.put(parent, new TreeSet<GroupDescription>(ALPHA_BY_TITLE));
      }
      // A group with several parents is added under each parent. Repeat visits are absorbed by the
      // set.
      forest.get(parent).add(vertex);
      visited.add(vertex);
      traverse(parent, visited, graph, forest);
      visited.remove(vertex);
    }
    // A group with no parents left, including one whose only edge closed a cycle, becomes a root.
    // toTree always creates the null entry.
    if (graph.get(vertex).isEmpty()) {
      forest.get(null).add(vertex);
    }
  }

  public enum GroupType {
    ADMIN('A', false),
    SYNC('S', false), /* Synchronized group */
    ALL_USERS('E', true); /* Built-in group that contains all of the users */

    private final char code;
    private final boolean builtIn;
    private static final Map<Character, GroupType> typesByCode = new HashMap<Character, GroupType>();

    static {
      for (GroupType type : GroupType.values()) {
        if (typesByCode.containsKey(type.code)) {
          throw new RuntimeException("Each group type must have a unique type code");
        }
        typesByCode.put(type.code, type);
      }
    }

    GroupType(char code, boolean builtIn) {
      this.code = code;
      this.builtIn = builtIn;
    }

    public char getCode() {
      return this.code;
    }

    public boolean isBuiltIn() {
      return this.builtIn;
    }

    public static GroupType fromCode(char code) {
      // Returns null for an unrecognised code.
      return typesByCode.get(code);
    }
  }

  /**
   * Where a group comes from: made here, or synchronized from a remote system's groups.
   */
  public enum GroupSource {
    LOCAL('L'),
    REMOTE_SYSTEM('R');

    private final char code;

    GroupSource(char code) {
      this.code = code;
    }

    public char getCode() {
      return this.code;
    }

    public static GroupSource fromCode(Character code) {
      for (GroupSource source : values()) {
        if (code != null && source.code == code.charValue()) {
          return source;
        }
      }
      return LOCAL;
    }
  }
}
