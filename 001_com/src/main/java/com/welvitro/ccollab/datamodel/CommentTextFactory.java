/*
 * Produces comment text for each CommentType through the visitor interface. The constructor
 * captures every input any variant might need, and the visit method for the type picks the ones it
 * uses. Most visit methods delegate to a package-level static doVisit formatter that takes plain
 * values, so the formatting can run without building a factory. Inputs a type doesn't use may be
 * null. The private getters turn a missing actor into "Someone", a missing defect or checklist
 * item into "" and a missing defect id into -1.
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

public class CommentTextFactory implements CommentType.ICommentTypeVisitor<String>
{
	/**
	 * The %s receives the changelist's formatted identifier, or "" when there is none, which
	 * leaves a trailing space.
	 */
	private static final String ACCEPTED_COMMENT = "** Accepted ** %s";
	public static final String CHEKLIST_ADDED_COMMENT = "** Checklist '%s' was added to review **";
	public static final String CHEKLIST_REMOVED_COMMENT = "** Checklist '%s' was deleted from review **";

	private final User actor;
	private final String comment;
	private final Review review;
	private final Version version;
	private final Defect defect;
	private final ReviewChecklistItem reviewChecklistItem;
	private final List<String> pathList;
	private final Changelist changelist;

	public CommentTextFactory(User actor, String comment, Review review, Version version, Defect defect, ReviewChecklistItem reviewChecklistItem, List<String> pathList, Changelist changelist)
	{

		this.actor = actor;
		this.comment = comment;
		this.review = review;
		this.version = version;
		this.defect = defect;
		this.reviewChecklistItem = reviewChecklistItem;
		this.pathList = pathList;
		this.changelist = changelist;
	}

	private static String getPathsText(final List<String> pathList)
	{
		// Paths are shortened by truncateToSmallestUniquePaths before being joined with ", ".
		return StringUtils.join(PathUtils.truncateToSmallestUniquePaths(pathList), ", ");
	}

	private String getActorName()
	{
		return actor == null ? "Someone" : actor.getDisplayName();
	}

	/**
	 * Produces the HTML text, followed by " : " and the user-defined field summary when that
	 * summary is non-empty. For example, text "Typo" with summary "Severity=Major" gives "Typo :
	 * Severity=Major".
	 */
	private String getDefectText()
	{
		if (defect == null)
			return "";
		String fields = defect.getUserDefinedFieldsSummary();
		if (!StringUtils.isEmpty(fields))
			fields = " : " + fields;

		return defect.getHTMLText() + fields;

	}

	private int getDefectId()
	{
		// -1 marks a missing defect, so the messages render it as "D-1".
		return defect == null ? -1 : defect.getId();
	}

	private String getChecklistItemTitle()
	{
		return reviewChecklistItem == null? "" : reviewChecklistItem.getTitle();
	}

	private String getChecklistTitle()
	{
		if (reviewChecklistItem == null || reviewChecklistItem.getChecklist() == null)
		{
			return "";
		}
		return reviewChecklistItem.getChecklist().getTitle();

	}

	private String getDefectLabelSingular()
	{
		// The label comes from the review's engine globals, so every defect message needs a
		// non-null review.
		return review.getEngine().getSystemGlobals().getDefectLabelSingular();
	}

	static String doVisitUserComment(String userComment)
	{
		return userComment;
	}

	@Override
	public String visitUserComment()
	{
		return doVisitUserComment(comment);
	}

	static String doVisitFileAnnotation(String userComment)
	{
		return userComment;
	}

	@Override
	public String visitFileAnnotation()
	{
		return doVisitFileAnnotation(comment);
	}

	static String doVisitAccept(String comment)
	{
		return comment;
	}

	@Override
	public String visitAccept()
	{
		final String comment = String.format(ACCEPTED_COMMENT,
				version != null && version.getChangelist() != null
				? version.getChangelist().getFormattedIdentifier()
				: "");

		return doVisitAccept(comment);
	}

	static String doVisitMarkRead()
	{
		// The asterisks are backslash-escaped, unlike the other status markers, so the stored text
		// contains literal backslashes.
		return "\\*\\* marked as read \\*\\*";
	}

	@Override
	public String visitMarkRead()
	{
		return doVisitMarkRead();
	}

	static String doVisitFileUpload(String actorName, String versionInfo, List<String> pathList, Changelist changelist)
	{
		// A non-blank versionInfo gives the single-version message. Otherwise the multi-file
		// message is built, and it calls changelist and pathList directly.
		if (StringUtils.isNotBlank(versionInfo))
		{
			return MessageFormat.format("** New version uploaded: {0} **", versionInfo);
		}

		return createFilesUploadComment(actorName, pathList, changelist);
	}

	private static String createFilesUploadComment(String actorName, List<String> pathList, Changelist changelist)
	{
		actorName = StringUtils.isBlank(actorName) ? "Someone" : actorName;

		// Uses the SCM identifier when it is non-empty, otherwise the changelist's numeric id.
		final String uploadIdentifier = StringUtils.isEmpty(changelist.getScmIdentifier()) ? changelist.getId().toString() : changelist.getScmIdentifier();


		// {2,choice,1#file|1<files} picks "file" for one path and "files" above one; a count of 0
		// also gets "file", since values below the first limit use the first choice. For example,
		// identifier "CL42", actor "Dev" and paths a and b give "** New versions uploaded (CL42):
		// Dev uploaded 2 files: **", then a newline and "a,\nb".
		return MessageFormat.format("** New versions uploaded ({0}): {1} uploaded {2} {2,choice,1#file|1<files}: **\n" +
				                            "{3}",
				uploadIdentifier, actorName, pathList.size(), StringUtils.join(pathList,",\n"));
	}

	@Override
	public String visitFileUpload()
	{
		String versionInfo = null;

		if (review != null && version != null)
		{

			// A local version is numbered from the count of related reviewable versions plus one;
			// three found gives the ordinal text of 4 followed by " upload". A non-local version
			// uses its formatted SCM version. Without a review or version, versionInfo stays null
			// and the multi-file message is used.
			if (version.isLocalVersion())
			{

				final int versionNum = review.getReviewableRelatedVersions(version, false).length + 1;
				versionInfo = Strings.getOrdinalText(versionNum) + " upload";
			}
			else
			{
				versionInfo = version.getFormattedScmVersion();
			}
		}

		return doVisitFileUpload(getActorName(), versionInfo, pathList, changelist);
	}

	static String doVisitFilesRemoved(String actorName, List<String> pathList)
	{
		// The count is the full list size, while the listed paths are the truncated forms from
		// getPathsText.
		return 	MessageFormat.format("** File versions removed: {0} removed a version of {1} {1,choice,1#file|1<files}: {2} **", actorName, pathList.size(), getPathsText(pathList));
	}

	@Override
	public String visitFilesRemoved()
	{
		return doVisitFilesRemoved(getActorName(), pathList);
	}

	static String doVisitDefectNew(String defectLabelSingular, int defectId, String defectText)
	{
		// The "#" pattern drops grouping separators, so id 12345 renders as "D12345" instead of
		// "D12,345".
		return MessageFormat.format( "Created {0} D{1,number,#}: {2}",
				defectLabelSingular,
				defectId,
				defectText
				);
	}

	@Override
	public String visitDefectNew()
	{
		return doVisitDefectNew(getDefectLabelSingular(), getDefectId(), getDefectText());
	}

	static  String doVisitDefectChange(String defectLabelSingular, int defectId, String defectText)
	{
		return MessageFormat.format("Updated {0} D{1,number,#}: {2}",
				defectLabelSingular,
				defectId,
				defectText);
	}

	@Override
	public String visitDefectChange()
	{
		return doVisitDefectChange(getDefectLabelSingular(), getDefectId(), getDefectText());
	}

	static String doVisitDefectDelete(String defectLabelSingular, int defectId)
	{
		// The label begins the message, so it is capitalized, e.g. "defect" becomes "Defect".
		return MessageFormat.format("** {0} D{1,number,#} deleted **",
				StringUtils.capitalize(defectLabelSingular),
				defectId);
	}

	@Override
	public String visitDefectDelete()
	{
		return doVisitDefectDelete(getDefectLabelSingular(), getDefectId());
	}

	static String doVisitDefectMarkFixed(String defectLabelSingular, int defectId)
	{
		return MessageFormat.format("Marked {0} fixed: D{1,number,#}",
				defectLabelSingular,
				defectId);
	}

	@Override
	public String visitDefectMarkFixed()
	{
		return doVisitDefectMarkFixed(getDefectLabelSingular(), getDefectId());
	}

	static String doVisitDefectMarkOpen(String defectLabelSingular, int defectId)
	{
		return MessageFormat.format("Marked {0} open: D{1,number,#}",
				defectLabelSingular,
				defectId);
	}

	@Override
	public String visitDefectMarkOpen()
	{
		return doVisitDefectMarkOpen(getDefectLabelSingular(), getDefectId());
	}

	static String doVisitDefectMarkExternal(int defectId, String externalName)
	{
		return MessageFormat.format("Tracked externally: D{0,number,#} as {1}",
				defectId,
				externalName);
	}

	@Override
	public String visitDefectMarkExternal()
	{
		// With no defect, the external name is "" and the id is -1.
		final String externalName = defect == null ? "" : defect.getExternalName();
		return doVisitDefectMarkExternal(getDefectId(), externalName);
	}

	static String doVisitDefectMarkNotExternal(int defectId)
	{
		return MessageFormat.format( "No longer tracked externally: D{0,number,#}",
				defectId);
	}

	@Override
	public String visitDefectMarkNotExternal()
	{
		return doVisitDefectMarkNotExternal(getDefectId());
	}

	static String doVisitSigned(String actorName, String date)
	{
		return MessageFormat.format("** SIGNED - {0} - {1} **",
				actorName,
				date);
	}

	@Override
	public String visitSigned()
	{
		// Stamps the current time at visit, in the JVM default time zone, not the comment's
		// creation date; a new formatter is built on each call.
		final DateFormat f = new SimpleDateFormat("yyyy-MM-dd - HH:mm:ss z");
		final Date date = new Date();
		return doVisitSigned(getActorName(), f.format(date));
	}

	static String doVisitDeclinedToSign(String actorName, String date)
	{
		return MessageFormat.format("** DECLINED - {0} - {1} **",
				actorName,
				date);
	}

	@Override
	public String visitDeclinedToSign()
	{
		final DateFormat f = new SimpleDateFormat("yyyy-MM-dd - HH:mm:ss z");
		final Date date = new Date();
		return doVisitDeclinedToSign(getActorName(), f.format(date));
	}

	static String doVisitChecklistItemChecked(String actorName, String itemTitle, String checklistTitle)
	{
		return MessageFormat.format("** {0} marked checklist item {1} as done for checklist {2} **",
				actorName,
				itemTitle,
				checklistTitle);
	}

	@Override
	public String visitChecklistItemChecked()
	{
		return doVisitChecklistItemChecked(getActorName(), getChecklistItemTitle(), getChecklistTitle());
	}

	@Override
	public String visitChecklistChanged() {
		// Checklist changes store the caller's text unchanged, with no added marker.
		return comment;
	}

	static String doVisitChecklistItemUnhecked(String actorName, String itemTitle, String checklistTitle)
	{
		return MessageFormat.format("** {0} unmarked checklist item {1} for checklist {2} **",
				actorName,
				itemTitle,
				checklistTitle);
	}

	@Override
	public String visitChecklistItemUnchecked()
	{
		return doVisitChecklistItemUnhecked(getActorName(), getChecklistItemTitle(), getChecklistTitle());
	}

	static String doVisitCommentMoved()
	{
		return "** Moved **";
	}

	@Override
	public String visitCommentMoved()
	{
		return doVisitCommentMoved();
	}

	/**
	 * Remote system, document conversion, rebase-squash and delete comments likewise return the
	 * constructor's comment as is.
	 */
	@Override
	public String visitRemoteSystemComment()
	{
		return comment;
	}

	@Override
	public String visitDocumentConversion()
	{
		return comment;
	}

	@Override
	public String visitRebaseSquashFileComment()
	{
		return comment;
	}

	@Override
	public String visitCommentDelete()
	{
		return comment;
	}
}
