/*
 * Defines the kinds of review comment, each with a storage code, visible, audit and
 * caused-by-author flags, and a MessageFormat pattern for its text. The public getCommentText
 * turns the author, review, version and defect objects into plain strings and an id. It then
 * passes them to the package-level overload. Most constants put these values into their pattern,
 * while FILE_UPLOAD, FILES_REMOVED and DEFECT_DELETE override that step. getFromCode maps stored
 * codes back to constants.
 */
package com.welvitro.ccollab.datamodel;

import com.welvitro.collections.UnmodifiableFastFactory;
import com.welvitro.convert.ConvertDefault;
import com.welvitro.util.PathUtils;
import com.welvitro.util.Strings;
import org.apache.commons.lang3.ObjectUtils;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public enum CommentType {
	 
	/**
	 * Arguments are the storage code, the visible, audit and caused-by-author flags, then the
	 * pattern; "{0}" prints the user's comment as written.
	 */
	@ConvertDefault
	USER_COMMENT(
	    	"USER",
	    	true,
	    	false,
		    true,
	    	"{0}"),
    FILE_ANNOTATION("NOTE", true, false, true, "{0}"),
    ACCEPT("ACPT", true, false, true, "** Accepted **"), 
    MARK_READ("MRED", false, false, true, "**marked as read**"),
	/**
	 * With non-blank versionInfo the base pattern shows it at {1}; otherwise a multi-file summary
	 * is built, where the choice format gives "file" for a count of 1 and "files" above it, e.g.
	 * three paths give "uploaded 3 files".
	 */
	FILE_UPLOAD("UPLD", true, true, false,"** New version uploaded: {1} **") 
	{
		private static final String MULTI_FILE_UPLOAD_COMMENT = "** New versions uploaded: {0} uploaded {1} {1,choice,1#file|1<files}: {2} **";
		
		@Override
		String getCommentText(String authorName, String userComment, String versionInfo, Integer defectId, String defectText, String defectExternalName, List<String> pathList, String defectLabelSingular) 
		{
			if (StringUtils.isNotBlank(versionInfo))
			{
				return super.getCommentText(authorName, userComment, versionInfo, defectId, defectText, defectExternalName, pathList, defectLabelSingular);
			}
			if (StringUtils.isEmpty(authorName))
			{
				authorName = "Someone";
			}
			String paths = StringUtils.join(PathUtils.truncateToSmallestUniquePaths(pathList), ", ");
			return MessageFormat.format(MULTI_FILE_UPLOAD_COMMENT, authorName, pathList.size(), paths);
		}
	},
	FILES_REMOVED(
	    	"CDEL",
	    	true,
	    	true,
	   		false,
	    	"** File versions removed: {0} removed a version of {1} {1,choice,1#file|1<files}: {2} **")
			{
				@Override
				String getCommentText(String authorName, String userComment, String versionInfo, Integer defectId, String defectText, String defectExternalName, List<String> pathList, String defectLabelSingular)
				{
					if (StringUtils.isEmpty(authorName))
					{
						authorName = "Someone";
					}
					String paths = StringUtils.join(PathUtils.truncateToSmallestUniquePaths(pathList), ", ");
					// MessageFormat instances are not synchronized and this one is shared by every
					// caller of the constant, so formatting locks on it; the slots are {0} author,
					// {1} path count and {2} joined paths.
					synchronized (messageFormat) 
					{
						return messageFormat.format(new Object[]{authorName, pathList.size(), paths});
					}
				}
			},
	/**
	 * {2,number,#} prints the id with no grouping separators, so 1234 shows as "D1234"; {6} is the
	 * configured defect label.
	 */
	DEFECT_NEW("DNEW", true, true, true,"Created {6} D{2,number,#}: {3}"),
	DEFECT_CHANGE("DCHG", true, true, true, "Updated {6} D{2,number,#}: {3}"), 
	DEFECT_DELETE("DDEL", true, true, true, "") {
		@Override
		String getCommentText(String authorName, String userComment, String versionInfo, Integer defectId, String defectText, String defectExternalName, List<String> pathList, String defectLabelSingular) {
			// Builds the text directly because the pattern is empty; defectId is unboxed, so it
			// must be non-null, e.g. label "defect" and id 12 give "** Defect D12 deleted **".
			return "** " + StringUtils.capitalize(defectLabelSingular) + " D" + Integer.toString(defectId) + " deleted **"; 
		}
	},
	DEFECT_MARK_FIXED("DMFX", true, true, true, "Marked {6} fixed: D{2,number,#}"),
	DEFECT_MARK_OPEN("DMOP", true, true, true, "Marked {6} open: D{2,number,#}"),
	DEFECT_MARK_EXTERNAL("DMEX", true, true, true, "Tracked externally: D{2,number,#} as {4}"),
	DEFECT_MARK_NOT_EXTERNAL("DMNX", true, true, true, "No longer tracked externally: D{2,number,#}");
   
	private final String code;
    private final boolean visible;
    private final boolean audit;
    private final boolean causedByAuthor;
    
    /*
     * This MessageFormat is used internally and synchronized on to avoid cost of instantiating
     * in getCommentText().
     */
    protected final MessageFormat messageFormat;
    
    /**
     * Enum static fields are set up after the constants, so values() is complete when this map is
     * built.
     */
    private static final Map<String, CommentType> typesByCode = initializeTypesByCodeMap();
    
    private static Map<String, CommentType> initializeTypesByCodeMap()
    {
    	HashMap<String, CommentType> result = new HashMap<String, CommentType>();
    	for (CommentType type : CommentType.values())
    	{
    		result.put(type.getCode(), type);
    	}
    	return UnmodifiableFastFactory.unmodifiableMap(result);
    }
    
    private static final Log log = LogFactory.getLog(CommentType.class);

	public String getCode()
	{
		return code;
	}

	public boolean isVisible()
	{
		return visible;
	}

	public boolean isAuditMessage()
	{
		return audit;
	}
	
	/**
	 * Checked against the constants here, only USER_COMMENT and ACCEPT qualify: MARK_READ is
	 * hidden, FILE_UPLOAD, FILES_REMOVED and every DEFECT_ type are audits, and FILE_ANNOTATION is
	 * excluded by name.
	 */
	public boolean isCountedInMetricsSummary()
	{
		return (this.isVisible() && !this.isAuditMessage() && this != FILE_ANNOTATION);
	}
	
	public boolean isCausedByAuthor()
	{
		return causedByAuthor;
	}
	
	public boolean cancelsAcceptedStatus()
	{
		// Of the two counted types this leaves only USER_COMMENT.
		return this.isCountedInMetricsSummary() && this != ACCEPT;
	}

	public String getCommentText(User author, String userComment, Review review, Version version, Defect defect, List<String> pathList)
	{
		Integer defectId = null;
		String defectText = null;
		String defectExternalName = null;
		String defectLabelSingular = null;
		
		if (defect != null)
		{
			defectId = defect.getId();
			defectText = defect.getText();
			defectExternalName = defect.getExternalName();
			defectLabelSingular = defect.getEngine().getSystemGlobals().getDefectLabelSingular();
		}

		String versionInfo = null;
		if ((review != null) && (version != null))
		{
			// A local version is numbered as its count of related reviewable versions plus one,
			// e.g. two related versions give the ordinal text for 3 followed by " upload".
			if (version.isLocalVersion())
			{
				// Uploaded version
				int versionNum = review.getReviewableRelatedVersions(version, false).length + 1;
				versionInfo = Strings.getOrdinalText(versionNum) + " upload";
			}
			else
			{
				// Changeset
				versionInfo = version.getFormattedScmVersion();
			}
		}

		String authorName = null;
		if (author != null)
		{
			authorName = author.getDisplayName();
		}
		
		return getCommentText(authorName, userComment, versionInfo, defectId, defectText, defectExternalName, pathList, defectLabelSingular);
	}

	String getCommentText(String authorName, String userComment, String versionInfo, Integer defectId, String defectText, String defectExternalName, List<String> pathList, String defectLabelSingular)
	{
		// Slots are {0} user comment, {1} version info, {2} defect id, {3} defect text, {4}
		// external name, {5} author, {6} defect label; null strings become empty and a null id
		// becomes -1, shown as "D-1".
		synchronized (messageFormat) {
			return messageFormat.format(new Object[]{
					StringUtils.defaultString(userComment),
					StringUtils.defaultString(versionInfo),
					ObjectUtils.defaultIfNull(defectId, -1),
					StringUtils.defaultString(defectText),
					StringUtils.defaultString(defectExternalName),
					StringUtils.defaultString(authorName),
					StringUtils.defaultString(defectLabelSingular)
			});
		}
	}
	
	public static CommentType getFromCode(String code)
	{
		// Tries an exact match first, then a case-insensitive scan of every constant, so "acpt"
		// still gives ACCEPT; an unknown code returns null.
		CommentType result = typesByCode.get(code);
		if (result == null)
		{
			for (CommentType type : CommentType.values())
			{
				if (type.getCode().equalsIgnoreCase(code))
				{
					return type;
				}
			}
		}
		return result;
	}
	
	public static boolean isDefectAudit(CommentType commentType) {

		// True for the seven DEFECT_ constants and false for every other type.
		switch (commentType) {

			case DEFECT_NEW:
			case DEFECT_CHANGE:
			case DEFECT_DELETE:
			case DEFECT_MARK_EXTERNAL:
			case DEFECT_MARK_FIXED:
			case DEFECT_MARK_OPEN:
			case DEFECT_MARK_NOT_EXTERNAL:
				return true;

			default:
				return false;
		}

	}

	CommentType(String code,
                       boolean visible,
                       boolean audit,
                       boolean causedByAuthor,
                       String messageFormatPattern)
	{
		this.code = code;
		this.visible = visible;
		this.audit = audit;
		this.causedByAuthor = causedByAuthor;
		// Each pattern is compiled once here, and a malformed one makes MessageFormat throw while
		// the enum is being set up.
		this.messageFormat = new MessageFormat(messageFormatPattern);
	}
}
