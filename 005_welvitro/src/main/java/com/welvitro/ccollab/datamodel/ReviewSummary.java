package com.welvitro.ccollab.datamodel;

import com.welvitro.ccollab.datamodel.client.PublishState;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * This object is a wrapper around a Review which provides summary statistics (i.e., they are
 * computed once on construction, so later reads do not repeat that cost).
 *
 * Because the kLOC metric (thousands of lines of code) is so central to review data, this
 * generally will be done with methods which take a boolean "allVersions".  This reflects
 * which set of versions should be considered: all versions in the review or only current
 * versions in the review.
 *
 */
public class ReviewSummary  {

  /**
   * Sent counts toward metrics and redacted does not.
   */
  private static final PublishState.IPublishStateVisitor<Boolean> IS_COUNTED_FOR_METRICS =
    new PublishState.IPublishStateVisitor<Boolean>() {
      public Boolean visitSent() {
        return true;
      }

      public Boolean visitRedacted() {
        return false;
      }
  };

  /** Accessors **/
  public Review getReview() { return review; }
  public int getNumDefects() { return defects.size(); }
  /**
   * A read-only view of the stored list, so callers cannot add or remove defects through it.
   */
  public List<Defect> getDefects() { return Collections.unmodifiableList(defects); }
  /**
   * Arrays and dates are cloned so callers cannot change the stored summary.
   */
  public Assignment[] getAssignments() { return assignments == null ? null : assignments.clone(); }
  public Activity[] getActivity() { return activity == null ? null : activity.clone(); }
  public Date getFirstActivityDate() { return firstActivityDate == null ? null : (Date)firstActivityDate.clone(); }
  public Date getLastActivityDate() { return lastActivityDate == null ? null : (Date)lastActivityDate.clone(); }
  public long[] getManMsByAssignment() { return manMsByAssignment == null ? null : manMsByAssignment.clone(); }
  public int getLocTotal(boolean allVersions) { return allVersions ? allCodeMetrics.denominator : currentCodeMetrics.denominator; }
  public int getPages(boolean allVersions) { return allVersions ? allDocumentMetrics.denominator : currentDocumentMetrics.denominator; }
  public int getLocChanged(boolean allVersions) { return allVersions ? allCodeMetrics.changedDenominator : currentCodeMetrics.changedDenominator; }

  /** Accessors for computed metrics **/
  public double getKLocTotal(boolean allVersions) { return getLocTotal(allVersions) / 1000.0; }
  /**
   * Returns the same value as getPages.
   */
  public int getPagesTotal(boolean allVersions) {
    if (allVersions) {
      return allDocumentMetrics.denominator;
    }
    else {
      return currentDocumentMetrics.denominator;
    }
  }
  public double getKLocChanged(boolean allVersions) { return getLocChanged(allVersions) / 1000.0; }
  // milliseconds per hour
  public double getManHours() { return getReviewerActivityMs() / 3.6E06; }
  public long getTotalActivityMs() { return totalActivityMs; }
  public long getReviewerActivityMs() { return totalReviewerMs; }
  public long getWallClockDurationMs() { return wallClockDurationMs; }
  public int getNumCurrentChangelists() { return numCurrentChangelists; }
  public int getNumCurrentVersions() { return currentVersionsMetrics.versions; }
  public int getNumTotalVersions() { return allVersionsMetrics.versions; }
  public int getNumCodeVersions() { return allCodeMetrics.versions; }
  public int getNumCurrentCodeVersions() { return currentCodeMetrics.versions; }
  public int getNumUrlVersions() { return allUrlMetrics.versions; }
  public int getNumCurrentUrlVersions() { return currentUrlMetrics.versions; }
  public int getNumImageVersions() { return allImagesMetrics.versions; }
  public int getNumCurrentImageVersions() { return currentImagesMetrics.versions; }
  public int getNumDocumentVersions() { return allDocumentMetrics.versions; }
  public int getNumCurrentDocumentVersions() { return currentDocumentMetrics.versions; }
  public int getNumBinaryVersions() { return allBinaryMetrics.versions; }
  public int getNumCurrentBinaryVersions() { return currentBinaryMetrics.versions; }

  public int getNumCodeDefects() { return allCodeMetrics.defects; }
  public int getNumDocumentDefects() { return allDocumentMetrics.defects; }
  public int getNumUrlDefects() { return allUrlMetrics.defects; }
  public int getNumImageDefects() { return allImagesMetrics.defects; }
  public int getNumBinaryDefects() { return allBinaryMetrics.defects; }

  //defects per X's metrics --

  public double getDefectsPerManHour() { return allVersionsMetrics.defects / getManHours(); }

  /**
   * The code defect count always comes from the all-versions group; only the kLOC side follows the
   * flag. With 0 lines the result is Infinity, or NaN if there are also no defects.
   */
  public double getDefectsPerKLocTotal(boolean allVersions) { return getNumCodeDefects() / getKLocTotal(allVersions); }
  /**
   * Dividing by zero pages gives Infinity or NaN, not an exception, because of the double cast.
   */
  public double getDefectsPerDocumentPage(boolean allVersions) { return ((double)getNumDocumentDefects()) / (getPagesTotal(allVersions)); }
  public double getDefectsPerImage(boolean allVersions) {
    int versions = allVersions ? getNumImageVersions() : getNumCurrentImageVersions();
    // The defect count always comes from the all-versions group; only the version count follows
    // the flag.
    return ((double)allImagesMetrics.defects) / (versions);
  }
  public double getDefectsPerURL(boolean allVersions) {
    int versions = allVersions ? getNumUrlVersions() : getNumCurrentUrlVersions();
    return ((double)getNumUrlDefects()) / (versions);
  }
  public double getDefectsPerBinaryFile(boolean allVersions) {
    int versions = allVersions ? getNumBinaryVersions() : getNumCurrentBinaryVersions();
    return ((double)allBinaryMetrics.defects) / (versions);
  }

  public double getDefectsPerKLocChanged(boolean allVersions) { return getNumCodeDefects() / getKLocChanged(allVersions); }

  //X's per manhour metrics --

  public double getKLocTotalPerManHour(boolean allVersions) { return getKLocTotal(allVersions) / getManHours(); }
  public double getKLocChangedPerManHour(boolean allVersions) { return getKLocChanged(allVersions) / getManHours(); }

  /**
   * With zero man-hours the (long) cast turns Infinity into Long.MAX_VALUE and NaN into 0.
   */
  public long getLocTotalPerManHour(boolean allVersions) { return (long)(getLocTotal(allVersions) / getManHours()); }
  public long getLocChangedPerManHour(boolean allVersions) { return (long)(getLocChanged(allVersions) / getManHours()); }


  public double getPagesPerManHour(boolean allVersions) { return ((double)getPages(allVersions)) / getManHours(); }
  public double getImagesPerManHour(boolean allVersions) {
    int versions = allVersions ? getNumImageVersions() : getNumCurrentImageVersions();
    return ((double)versions) / getManHours();
  }
  public double getUrlsPerManHour(boolean allVersions) {
    int versions = allVersions ? getNumUrlVersions() : getNumCurrentUrlVersions();
    return ((double)versions) / getManHours();
  }
  public double getBinariesPerManHour(boolean allVersions) {
    int versions = allVersions ? getNumBinaryVersions() : getNumCurrentBinaryVersions();
    return ((double)versions) / getManHours();
  }

  public int getNumComments() { return numComments; }


  public ReviewSummary(Review review) {

    // fetch the review data before setting in-memory values
    List<Assignment>  assignments = review.getAssignments();
    List<Defect>      defects     = review.getDefects();

    List<Changelist>  changelists = review.getChangelists();
    List<Version>     mostRecentVersions = review.getMostRecentVersions();
    List<Version>     allVersions = review.getAllVersions();

    List<Activity> activity = review.getActivity();
    Activity.Summary activitySummary = Activity.getSummary(activity);

    // initialize values from the summary
    this.review                  = review;
    this.defects                 = defects;
    this.activity                = activity.toArray(Activity.EMPTY_ARRAY);

    this.assignments             = assignments.toArray(Assignment.EMPTY_ARRAY);
    // Seconds are turned into milliseconds here, e.g. 90 author + 30 review + 0 passive seconds
    // gives 120,000 ms.
    totalActivityMs              = (activitySummary.secondsForAuthor +
                                      activitySummary.secondsForReview +
                                      activitySummary.secondsForPassive) * 1000L;
    // Only review seconds count, so getManHours and every per-man-hour rate leave out author and
    // passive time.
    totalReviewerMs              = (activitySummary.secondsForReview * 1000L);

    // Duration is 0 when no activity seconds were recorded, and the start and end dates are then
    // not read at all.
    wallClockDurationMs          = totalActivityMs > 0 ? activitySummary.endDate.getTime() - activitySummary.startDate.getTime() : 0;

    // update metric groups for all versions and latest versions
    numCurrentChangelists        = changelists.size();
    // These helpers add to the groups with ++ and +=, so each list must be passed only once per
    // flag or its counts double.
    setVersionCounts(mostRecentVersions, false);
    setVersionCounts(allVersions, true);

    // update metric groups for all versions and latest versions
    setDefectCounts(defects);

    firstActivityDate            = activitySummary.startDate;
    lastActivityDate             = activitySummary.endDate;

    // update metric groups per file versions for all versions and latest versions
    setDenominatorMetrics(allVersions, true);
    setDenominatorMetrics(mostRecentVersions, false);

    // Slot i matches assignments.get(i), and so getAssignments()[i].
    manMsByAssignment = new long[assignments.size()];

    // Each activity is credited to the first assignment whose user matches; the break stops a user
    // with several assignments from being counted twice. Activity by a user with no assignment
    // goes into no slot.
    for (Activity a : activity) {
      User currUser = a.getUser();
      for ( int assignIdx = 0; assignIdx < assignments.size(); assignIdx++ ) {
        if ( assignments.get( assignIdx ).getUser().equals( currUser ) ) {
          manMsByAssignment[assignIdx] += a.getDurationSeconds() * 1000L;
          break;
        }
      }
    }

    // A comment counts only if its type is counted in metrics and its publish state is sent, not
    // redacted.
    for (Comment comment : review.getComments()) {
      if ( comment.getType().isCountedInMetricsSummary() &&
           comment.getPublishState().accept(IS_COUNTED_FOR_METRICS) ) {
        numComments++;
      }
    }
  }

  /**
   * Adds each version's denominator metrics to the metric group for its file type.
   *
   * Document versions add their page counts, code versions add their line counts and lines
   * affected (when metrics exist), and binary, image and URL versions each add 1.
   */
  private void setDenominatorMetrics(List<Version> versions, boolean allVersions) {
    for (Version v : versions) {

      IFileMetrics metrics    = v.getMetrics();
      MetricsGroup group      = this.getFiletypeMetricsForVersion(v, allVersions);

      // Documents are tested first here, but getFiletypeMetricsForVersion tests image and URL
      // first, so the group picked always follows that method's order.
      if (v.isDocument()) {
        // document versions
        // only metric for a document is the number of pages
        if (metrics != null) {
          // A document with no metrics adds no pages but still counted as a version in
          // setVersionCounts.
          group.denominator += metrics.getPages();
        }
      }
      else if (v.isBinary() || v.isImage() || v.isRemoteUrl()) {
        // binary, image and URL versions
        // we do not have any associated version data, so just indicate that the
        // version was there
        group.denominator++;
      }
      else {
        // code versions
        if (metrics != null) {
          // Only code versions with metrics add lines, so getLocTotal and getLocChanged count no
          // other file type.
          group.denominator         += metrics.getLines();
          group.changedDenominator  += metrics.getLinesAffected();
        }
      }
    }
  }

  /**
   * Populates counts of versions in either the allVersions or latest versions metric group objects.
   *
   * Field versions refers to the number of distinct versions of the file considered. This
   * number could vary between allVersions and latest versions if there were version revisions.
   * e.g., if two versions are attached of the code file "Main.java," then one in the allVersions
   * list would show 2 versions and one in the latest versions list would show 1.
   */
  private void setVersionCounts(List<Version> versions, boolean allVersions) {

    // The overall group counts every version in the list, whatever its file type.
    if (allVersions) {
      this.allVersionsMetrics.versions      = versions.size();
    }
    else {
      this.currentVersionsMetrics.versions  = versions.size();
    }

    for (Version v : versions) {
      // Each version also counts once under its file type, so the file-type counts add up to the
      // overall count.
      this.getFiletypeMetricsForVersion(v, allVersions).versions++;
    }
  }

  /**
   * Populates counts of defects in both the allVersions and latest versions metric group objects and
   * in the file-type metric groups for all versions and latest versions.
   *
   * For each defect, metrics are incremented for the version to which the defect is associated
   * only; defects without a version are counted only in the overall totals.
   */
  private void setDefectCounts(List<Defect> defects) {

    this.allVersionsMetrics.defects      = defects.size();
    // The current group also gets every defect, with no check that the defect's version is a most
    // recent one.
    this.currentVersionsMetrics.defects  = defects.size();

    for (Defect defect : defects) {
      Version version = defect.getVersion();
      // A defect with no version counts only in the overall totals set above.
      if (version != null) {
        MetricsGroup all = this.getFiletypeMetricsForVersion(version, true);
        all.defects++;

        // The defect is filed under its version's type in the current group even if that version
        // is not most recent.
        MetricsGroup curr = this.getFiletypeMetricsForVersion(version, false);
        curr.defects++;
      }
    }
  }

  /** Returns the metric group object representing the type of the input version. **/
  private MetricsGroup getFiletypeMetricsForVersion(Version v, boolean allVersions) {

    // Checks run image, URL, document, binary, and the first match wins; a version matching none
    // of them counts as code.
    if (allVersions) {
      if (v.isImage()) {
        return this.allImagesMetrics;
      }
      else if (v.isRemoteUrl()) {
        return this.allUrlMetrics;
      }
      else if (v.isDocument()) {
        return this.allDocumentMetrics;
      }
      else if (v.isBinary()) {
        return this.allBinaryMetrics;
      }
      else {
        return this.allCodeMetrics;
      }
    }
    else {
      if (v.isImage()) {
        return this.currentImagesMetrics;
      }
      else if (v.isRemoteUrl()) {
        return this.currentUrlMetrics;
      }
      else if (v.isDocument()) {
        return this.currentDocumentMetrics;
      }
      else if (v.isBinary()) {
        return this.currentBinaryMetrics;
      }
      else {
        return this.currentCodeMetrics;
      }
    }
  }

  /**
   * In-memory object that houses various descriptive metrics for reviews.
   * These fields are package-private for internal access in the outer class.
   */
  private static class MetricsGroup {

    /**
     * Explicit zeros; every count starts here and is only ever added to.
     */
    MetricsGroup() {
      this.versions           = 0;
      this.denominator        = 0;
      this.changedDenominator = 0;
      this.defects            = 0;
    }

    int versions;           // number of distinct versions considered
    /**
     * Lines for code, pages for documents, one per version for binary, image and URL.
     */
    int denominator;        // lines, pages, or version count, depending on file type
    int changedDenominator; // number of lines affected in the versions
    int defects;            // number of defects in the versions
  }

  int numComments;

  int   numCurrentChangelists = 0;

  long   totalActivityMs;
  long   totalReviewerMs;
  long   wallClockDurationMs;
  Date   firstActivityDate;
  Date   lastActivityDate;

  Review           review;
  List<Defect>     defects;
  Activity[]       activity;
  Assignment[]     assignments;
  long[]           manMsByAssignment;

  private MetricsGroup allVersionsMetrics        = new MetricsGroup();
  private MetricsGroup currentVersionsMetrics    = new MetricsGroup();

  private MetricsGroup allBinaryMetrics          = new MetricsGroup();
  private MetricsGroup currentBinaryMetrics      = new MetricsGroup();

  private MetricsGroup allCodeMetrics            = new MetricsGroup();
  private MetricsGroup currentCodeMetrics        = new MetricsGroup();

  private MetricsGroup allDocumentMetrics        = new MetricsGroup();
  private MetricsGroup currentDocumentMetrics    = new MetricsGroup();

  private MetricsGroup allImagesMetrics          = new MetricsGroup();
  private MetricsGroup currentImagesMetrics      = new MetricsGroup();

  private MetricsGroup allUrlMetrics             = new MetricsGroup();
  private MetricsGroup currentUrlMetrics         = new MetricsGroup();
}
