/*
 * Builds the display text for a comment according to its type, as a visitor over CommentType with
 * one method per type. The constructor captures every input any type might need. Each visit method
 * picks the inputs it uses, substitutes fallbacks for a missing actor, defect or checklist item,
 * and passes plain values to a static doVisit helper that holds the message format. Those helpers
 * are package-level statics, so they can produce text without a factory instance. Several types
 * return the caller's userComment unchanged.
 */
package com.welvitro.ccollab.datamodel;

import com.welvitro.ccollab.datamodel.client.CommentType;
import com.welvitro.util.PathUtils;
import com.welvitro.util.Strings;

import java.text.DateFormat;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class CommentTextFactory implements CommentType.ICommentTypeVisitor<String> {

    private final List<String> pathList;
    private final User actor;
    private final String userComment;
    private final Review review;
    private final Version version;
    private final Defect defect;
    private final ReviewChecklistItem reviewChecklistItem;

    public CommentTextFactory(User actor, String userComment, Review review, Version version, Defect defect,
                              ReviewChecklistItem reviewChecklistItem, List<String> pathList) {
        this.actor = actor;
        this.userComment = userComment;
        this.review = review;
        this.version = version;
        this.defect = defect;
        this.reviewChecklistItem = reviewChecklistItem;
        this.pathList = pathList;
    }

    /**
     * The paths are shortened by PathUtils.truncateToSmallestUniquePaths and then joined with a
     * comma and a space.
     */
    private static String getPathsText(List<String> pathList) {
        return StringUtils.join(PathUtils.truncateToSmallestUniquePaths(pathList), ", ");
    }

    private String getActorName() {
        return actor == null ? "Someone" : actor.getDisplayName();
    }

    /**
     * Returns an empty string when there is no defect. Otherwise it returns the defect text, with
     * " : " and the user-defined fields summary appended only when that summary is non-empty. For
     * example, text "Null check" with summary "Severity: Major" gives "Null check : Severity:
     * Major".
     */
    private String getDefectText() {
        if (defect == null) return "";

        String fields = defect.getUserDefinedFieldsSummary();
        if (!StringUtils.isEmpty(fields)) {
            fields = " : " + fields;
        }
        return defect.getText() + fields;
    }

    /**
     * A missing defect yields -1, which the message formats below render as "D-1".
     */
    private int getDefectId() {
        return defect == null ? -1 : defect.getId();
    }

    private String getChecklistItemName() {
        return reviewChecklistItem == null ? "" : reviewChecklistItem.getTitle();
    }

    /**
     * review must be non-null whenever a defect message is built, because the label is read from
     * its engine's system globals on each call.
     */
    private String getDefectLabelSingular() {
        return review.getEngine().getSystemGlobals().getDefectLabelSingular();
    }

    static String doVisitUserComment(String userComment) {
        return userComment;
    }

    @Override
    public String visitUserComment() {
        return doVisitUserComment(userComment);
    }

    static String doVisitFileAnnotation(String userComment) {
        return userComment;
    }

    @Override
    public String visitFileAnnotation() {
        return doVisitFileAnnotation(userComment);
    }

    static String doVisitAccept() {
        return "** Accepted **";
    }

    @Override
    public String visitAccept() {
        return doVisitAccept();
    }

    static String doVisitMarkRead() {
        return "**marked as read**";
    }

    @Override
    public String visitMarkRead() {
        return doVisitMarkRead();
    }

    static String doVisitFileUpload(String actorName, String versionInfo, List<String> pathList) {
        // A blank actor name becomes "Someone". When versionInfo is present, only that is shown
        // and the actor and paths are ignored. Otherwise the path count drives the choice pattern:
        // 1 path gives "1 file" and 3 give "3 files". pathList must be non-null in that branch.
        actorName = StringUtils.isBlank(actorName) ? "Someone" : actorName;
        if (StringUtils.isNotBlank(versionInfo)) {
            return MessageFormat.format("** New version uploaded: {0} **", versionInfo);
        } else {
            return MessageFormat.format(
                    "** New versions uploaded: {0} uploaded {1} {1,choice,1#file|1<files}: {2} **",
                    actorName, pathList.size(), getPathsText(pathList));
        }

    }

    @Override
    public String visitFileUpload() {
        String versionInfo = null;
        // Without both a review and a version, versionInfo stays null and the actor-and-paths form
        // is used. A local version is numbered as the count of the review's related reviewable
        // versions plus one, so two earlier ones give 3, which becomes ordinal text followed by "
        // upload". SCM versions show their formatted SCM version instead.
        if (review != null && version != null) {
            if (version.isLocalVersion()) {
                int versionNum = review.getReviewableRelatedVersions(version, false).length + 1;
                versionInfo = Strings.getOrdinalText(versionNum) + " upload";
            } else {
                versionInfo = version.getFormattedScmVersion();
            }
        }

        return doVisitFileUpload(getActorName(), versionInfo, pathList);
    }
    
    /**
     * The actor name is used exactly as passed, with no blank-name fallback, unlike
     * doVisitFileUpload. The count and choice pattern work the same way, and pathList must be
     * non-null.
     */
    static String doVisitFilesRemoved(String actorName, List<String> pathList) {
        return MessageFormat.format(
                "** File versions removed: {0} removed a version of {1} {1,choice,1#file|1<files}: {2} **",
                actorName, pathList.size(), getPathsText(pathList));
    }

    @Override
    public String visitFilesRemoved() {
        return doVisitFilesRemoved(getActorName(), pathList);
    }

    /**
     * The "#" pattern prints the id without grouping separators, so 1234 appears as "D1234" rather
     * than "D1,234".
     */
    static String doVisitDefectNew(String defectLabelSingular, int defectId, String defectText) {
        return MessageFormat.format("Created {0} D{1,number,#}: {2}",
                defectLabelSingular, defectId, defectText);
    }

    @Override
    public String visitDefectNew() {
        return doVisitDefectNew(getDefectLabelSingular(), getDefectId(), getDefectText());
    }

    static String doVisitDefectChange(String defectLabelSingular, int defectId, String defectText) {
        return MessageFormat.format("Updated {0} D{1,number,#}: {2}",
                defectLabelSingular, defectId, defectText);
    }

    @Override
    public String visitDefectChange() {
        return doVisitDefectChange(getDefectLabelSingular(), getDefectId(), getDefectText());
    }

    static String doVisitDefectDelete(String defectLabelSingular, int defectId) {
        // The label starts the sentence, so it is capitalised: for example, "defect" becomes
        // "Defect".
        return MessageFormat.format("** {0} D{1,number,#} deleted **",
                StringUtils.capitalize(defectLabelSingular), defectId);
    }

    @Override
    public String visitDefectDelete() {
        return doVisitDefectDelete(getDefectLabelSingular(), getDefectId());
    }

    static String doVisitDefectMarkFixed(String defectLabelSingular, int defectId) {
        return MessageFormat.format("Marked {0} fixed: D{1,number,#}", defectLabelSingular, defectId);
    }

    @Override
    public String visitDefectMarkFixed() {
        return doVisitDefectMarkFixed(getDefectLabelSingular(), getDefectId());
    }

    static String doVisitDefectMarkOpen(String defectLabelSingular, int defectId) {
        return MessageFormat.format("Marked {0} open: D{1,number,#}", defectLabelSingular, defectId);
    }

    @Override
    public String visitDefectMarkOpen() {
        return doVisitDefectMarkOpen(getDefectLabelSingular(), getDefectId());
    }

    static String doVisitDefectMarkExternal(int defectId, String externalName) {
        return MessageFormat.format("Tracked externally: D{0,number,#} as {1}", defectId, externalName);
    }

    @Override
    public String visitDefectMarkExternal() {
        // A null defect gives an empty external name along with the id -1.
        String externalName = defect == null ? "" : defect.getExternalName();
        return doVisitDefectMarkExternal(getDefectId(), externalName);
    }

    static String doVisitDefectMarkNotExternal(int defectId) {
        return MessageFormat.format("No longer tracked externally: D{0,number,#}", defectId);
    }

    @Override
    public String visitDefectMarkNotExternal() {
        return doVisitDefectMarkNotExternal(getDefectId());
    }

    static String doVisitSigned(String actorName, String date) {
        return MessageFormat.format("** SIGNED - {0} - {1} **", actorName, date);
    }

    @Override
    public String visitSigned() {
        // The timestamp is the moment this text is built, in the JVM's default time zone, not a
        // time stored on the comment. A new SimpleDateFormat is created per call, so no formatter
        // instance is shared.
        final DateFormat f = new SimpleDateFormat("yyyy-MM-dd - HH:mm:ss z");
        final Date date = new Date();
        return doVisitSigned(getActorName(), f.format(date));
    }

    static String doVisitDeclinedToSign(String actorName, String date) {
        return MessageFormat.format("** DECLINED - {0} - {1} **", actorName, date);
    }

    @Override
    public String visitDeclinedToSign() {
        final DateFormat f = new SimpleDateFormat("yyyy-MM-dd - HH:mm:ss z");
        final Date date = new Date();
        return doVisitDeclinedToSign(getActorName(), f.format(date));
    }

    /**
     * An empty item name is used when no review checklist item was supplied.
     */
    static String doVisitChecklistItemChecked(String actorName, String itemName) {
        return MessageFormat.format("** {0} marked checklist item {1} as done **", actorName, itemName);
    }

    @Override
    public String visitChecklistItemChecked() {
        return doVisitChecklistItemChecked(getActorName(), getChecklistItemName());
    }

    static String doVisitChecklistItemUnhecked(String actorName, String itemName) {
        return MessageFormat.format("** {0} unmarked checklist item {1} **", actorName, itemName);
    }

    @Override
    public String visitChecklistItemUnchecked() {
        return doVisitChecklistItemUnhecked(getActorName(), getChecklistItemName());
    }

    static String doVisitCommentMoved() {
        return "** Moved **";
    }

    @Override
    public String visitCommentMoved() {
        return doVisitCommentMoved();
    }

    /**
     * These types generate no text of their own and return the caller-supplied userComment as is,
     * null included.
     */
    @Override
    public String visitChecklistChanged() {
        return userComment;
    }

    @Override
    public String visitRemoteSystemComment() {
        return userComment;
    }

    @Override
    public String visitDocumentConversion() {
        return userComment;
    }

    @Override
    public String visitRebaseSquashFileComment() {
        return userComment;
    }

    @Override
    public String visitCommentDelete() {
        return userComment;
    }
}
