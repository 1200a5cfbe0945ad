/*
 * Enumerates the kinds of comment a review can hold, each tagged with a four-letter storage code
 * and three flags: visible, audit and caused-by-author. Callers turn stored codes back into
 * constants through getFromCode, which uses a code index built once when the class loads. They
 * branch on a constant either through the static switch helpers or through accept, where each
 * constant calls its own method on ICommentTypeVisitor. Metric counting and the loss of accepted
 * status both come from the flags plus a system property that is read once at class load.
 */
package com.welvitro.ccollab.datamodel.client;

import com.google.common.base.Function;
import com.google.common.collect.Maps;
import com.welvitro.convert.ConvertDefault;

import java.util.Arrays;
import java.util.Map;

import javax.annotation.Nonnull;

/**
 * Constructor arguments are code, visible, audit and causedByAuthor, in that order; each code must
 * be unique across constants, or building typesByCode fails.
 */
public enum CommentType {
	@ConvertDefault
	USER_COMMENT ("USER", true, false, true){
		@Override
		public <T> T accept( ICommentTypeVisitor<T> visitor ) {
			return visitor.visitUserComment();
		}
	},
	FILE_ANNOTATION ("NOTE", true, false, true){
		@Override
		public <T> T accept( ICommentTypeVisitor<T> visitor ) {
			return visitor.visitFileAnnotation();
		}
	},
	
	ACCEPT ("ACPT", true, false, true){
		@Override
		public <T> T accept( ICommentTypeVisitor<T> visitor ) {
			return visitor.visitAccept();
		}
	},
	
	/**
	 * The only constant with visible set to false, so it is never counted in metrics summaries.
	 */
	MARK_READ("MRED", false, false, true){
		@Override
		public <T> T accept( ICommentTypeVisitor<T> visitor ) {
			return visitor.visitMarkRead();
		}
	},

	/**
	 * Upload and removal entries are the only constants with causedByAuthor set to false.
	 */
	FILE_UPLOAD ("UPLD", true, true, false){
		@Override
		public <T> T accept( ICommentTypeVisitor<T> visitor ) {
			return visitor.visitFileUpload();
		}
	},
	FILES_REMOVED ("CDEL", true, true, false){
		@Override
		public <T> T accept( ICommentTypeVisitor<T> visitor ) {
			return visitor.visitFilesRemoved();
		}
	},

	DEFECT_NEW ("DNEW", true, true, true){
		@Override
		public <T> T accept( ICommentTypeVisitor<T> visitor ) {
			return visitor.visitDefectNew();
		}
	},
	DEFECT_CHANGE ("DCHG", true, true, true){
		@Override
		public <T> T accept( ICommentTypeVisitor<T> visitor ) {
			return visitor.visitDefectChange();
		}
	},
	DEFECT_DELETE ("DDEL", true, true, true){
		@Override
		public <T> T accept( ICommentTypeVisitor<T> visitor ) {
			return visitor.visitDefectDelete();
		}
	},
	DEFECT_MARK_FIXED ("DMFX", true, true, true){
		@Override
		public <T> T accept( ICommentTypeVisitor<T> visitor ) {
			return visitor.visitDefectMarkFixed();
		}
	},
	DEFECT_MARK_OPEN ("DMOP", true, true, true){
		@Override
		public <T> T accept( ICommentTypeVisitor<T> visitor ) {
			return visitor.visitDefectMarkOpen();
		}
	},
	DEFECT_MARK_EXTERNAL ("DMEX", true, true, true){
		@Override
		public <T> T accept( ICommentTypeVisitor<T> visitor ) {
			return visitor.visitDefectMarkExternal();
		}
	},
	DEFECT_MARK_NOT_EXTERNAL ("DMNX", true, true, true){
		@Override
		public <T> T accept( ICommentTypeVisitor<T> visitor ) {
			return visitor.visitDefectMarkNotExternal();
		}
	},

	CHECKLIST_CHANGED ("CCHG", true, true, true){
		@Override
		public <T> T accept( ICommentTypeVisitor<T> visitor ) {
			return visitor.visitChecklistChanged();
		}
	},
	CHECKLIST_ITEM_CHECKED ("CHKC", true, true, true){
		@Override
		public <T> T accept( ICommentTypeVisitor<T> visitor ) {
			return visitor.visitChecklistItemChecked();
		}
	},
	CHECKLIST_ITEM_UNCHECKED ("CHKU", true, true, true){
		@Override
		public <T> T accept( ICommentTypeVisitor<T> visitor ) {
			return visitor.visitChecklistItemUnchecked();
		}
	},

	SIGNED ("SIGN", true, true, true){
		@Override
		public <T> T accept( ICommentTypeVisitor<T> visitor ) {
			return visitor.visitSigned();
		}
	},
	DECLINED_TO_SIGN ("SIGX", true, true, true){
		@Override
		public <T> T accept( ICommentTypeVisitor<T> visitor ) {
			return visitor.visitDeclinedToSign();
		}
	},

	COMMENT_MOVED ("CMVD", true, false, true){
		@Override
		public <T> T accept( ICommentTypeVisitor<T> visitor ) {
			return visitor.visitCommentMoved();
		}
	},
	REMOTE_SYSTEM ("RSYS", true, false, true){
		@Override
		public <T> T accept( ICommentTypeVisitor<T> visitor ) {
			return visitor.visitRemoteSystemComment();
		}
	},
	DOCUMENT_CONVERSION ("DCNV", true, false, true){
		@Override
		public <T> T accept( ICommentTypeVisitor<T> visitor ) {
			return visitor.visitDocumentConversion();
		}
	},
	REBASE_SQUASH_FILE ("RSFL", true, true, true){
		@Override
		public <T> T accept( ICommentTypeVisitor<T> visitor ) {
			return visitor.visitRebaseSquashFileComment();
		}
	},
	COMMENT_DELETE( "COMD", true, true, true) {
		@Override
		public <T> T accept( ICommentTypeVisitor<T> visitor ) {
			return visitor.visitCommentDelete();
		}
	}
	;
	
	/**
	 * Read once when the class loads, so later changes to the system property have no effect. Only
	 * true, y or yes, in any case, drop ACCEPT from metric counts; any other value, or no property
	 * at all, keeps ACCEPT counted.
	 */
	private static final String IGNORE_ACCEPT_WHEN_REPORTING_PROP = System.getProperty( "smartbear.reports.ignore.accepted.comments", "" );
	/**
	 * Four-letter code stored for the type; it is also the key of typesByCode.
	 */
	private final String code;
	private final boolean visible;
	/**
	 * Marks audit entries, which are never counted in metrics summaries.
	 */
	private final boolean audit;
	private final boolean causedByAuthor;


	/**
	 * Guava's uniqueIndex yields an immutable map from code to constant and throws
	 * IllegalArgumentException during class initialization if two constants share a code.
	 */
	private static Map< String, CommentType > initializeTypesByCodeMap() {
		final Map< String, CommentType > comments;
		comments = Maps.uniqueIndex( Arrays.asList( CommentType.values() ), new Function< CommentType, String>(){

			@Override
			public String apply( @Nonnull CommentType commentType ){
				return commentType.getCode();
			}
		} );
		return comments;
	}
	
	/**
	 * Maps the String code of a Comment Type to the enum.
	 */
	private static final Map<String, CommentType> typesByCode = initializeTypesByCodeMap();
	
	public String getCode() {
		return code;
	}

	public boolean isVisible() {
		return visible;
	}

	public boolean isAuditMessage() {
		return audit;
	}
	
	/**
	 * Counts only visible, non-audit types, except that FILE_ANNOTATION is always excluded and
	 * ACCEPT is excluded when the reporting property is set. With the property unset, this gives
	 * true for USER_COMMENT, ACCEPT, COMMENT_MOVED, REMOTE_SYSTEM and DOCUMENT_CONVERSION.
	 */
	public boolean isCountedInMetricsSummary() {
		if ( this == FILE_ANNOTATION ) {
			return false;
		}
		if ( this == ACCEPT && ( "true".equalsIgnoreCase( IGNORE_ACCEPT_WHEN_REPORTING_PROP )
				|| "y".equalsIgnoreCase( IGNORE_ACCEPT_WHEN_REPORTING_PROP )
				|| "yes".equalsIgnoreCase( IGNORE_ACCEPT_WHEN_REPORTING_PROP ) ) ) {
			return false;
		}
		return isVisible() && !isAuditMessage();
	}
	
	public boolean isCausedByAuthor(){
		return causedByAuthor;
	}
	
	/**
	 * True for every counted type other than ACCEPT. With the current flags, USER_COMMENT,
	 * COMMENT_MOVED, REMOTE_SYSTEM and DOCUMENT_CONVERSION cancel accepted status whatever the
	 * property says, because the property only affects ACCEPT.
	 */
	public boolean cancelsAcceptedStatus() {
		return isCountedInMetricsSummary() && this != ACCEPT;
	}
	
	/**
	 * Tries an exact lookup first, then falls back to a case-insensitive scan, so "dnew" still
	 * resolves to DEFECT_NEW. An unknown code or null gives null rather than an exception.
	 */
	public static CommentType getFromCode( String code ) {
		CommentType result = typesByCode.get( code );
		if ( result == null ) {
			for ( CommentType type : values() ) {
				if ( type.getCode().equalsIgnoreCase( code ) ) {
					return type;
				}
			}
		}
		return result;
	}

	/**
	 * True for the seven defect audit constants only; a null argument throws NullPointerException
	 * from the enum switch.
	 */
	public static boolean isDefectAudit( CommentType commentType ) {
		switch ( commentType ) {
			case DEFECT_NEW:
			case DEFECT_CHANGE:
			case DEFECT_DELETE:
			case DEFECT_MARK_EXTERNAL:
			case DEFECT_MARK_FIXED:
			case DEFECT_MARK_OPEN:
			case DEFECT_MARK_NOT_EXTERNAL:
				return true;
		}
		return false;
	}
	/**
	 * True only for USER_COMMENT, REMOTE_SYSTEM and ACCEPT; null throws NullPointerException, as
	 * above.
	 */
	public static boolean isUserChatDriven( CommentType commentType ){
		switch ( commentType ) {
			case USER_COMMENT:
			case REMOTE_SYSTEM:
			case ACCEPT:
				return true;
		}
		return false;
	}

	private CommentType(String code, boolean visible, boolean audit, boolean causedByAuthor) {
		this.code = code;
		this.visible = visible;
		this.audit = audit;
		this.causedByAuthor = causedByAuthor;
	}
	
	/**
	 * Each constant body must override this to call its own visitor method. A new constant
	 * therefore needs an override here and a matching method in the visitor.
	 */
	public abstract <T> T accept(ICommentTypeVisitor<T> visitor);
	
	/**
	 * One method per constant; accept returns whatever value of type T the chosen method produces.
	 */
	public interface ICommentTypeVisitor<T>{

		T visitUserComment();

		T visitFileAnnotation();
		
		T visitAccept();
		
		T visitMarkRead();

		T visitFileUpload();
		
		T visitFilesRemoved();

		T visitDefectNew();

		T visitDefectChange();

		T visitDefectDelete();

		T visitDefectMarkFixed();
		
		T visitDefectMarkOpen();
		
		T visitDefectMarkExternal();
		
		T visitDefectMarkNotExternal();
		
		T visitChecklistItemUnchecked();
		
		T visitChecklistItemChecked();
		
		T visitChecklistChanged();
		
		T visitSigned();
		
		T visitDeclinedToSign();
		
		T visitCommentMoved();
		
		T visitRemoteSystemComment();
		
		T visitDocumentConversion();

		T visitRebaseSquashFileComment();

		T visitCommentDelete();
	}
}
