/*
 * Wraps a stored notification template, giving typed access to its title and message templates,
 * suppressed flag and type. TemplateType lists every notification kind with a persisted numeric
 * code, the resource keys of its default texts and a display name, and maps codes back to
 * constants. createDefaultNotificationTemplates reads the NotificationMessages bundle and, for
 * each type, creates the missing template or, when asked, overwrites the texts of an existing one.
 */
package com.welvitro.ccollab.datamodel;

import com.welvitro.ccollab.datamodel.client.IDropDownItem;
import com.welvitro.ccollab.datamodel.internal.DataValidator;
import com.welvitro.collections.UnmodifiableFastFactory;

import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;

public class NotificationTemplate extends EngineObjectBase<NotificationTemplate,NotificationTemplateData>
{
    /**
     * Requires exactly one character for the suppressed column and is shared with
     * NotificationTemplateData's validators.
     */
    static final DataValidator SUPPRESSED_VALIDATOR =
        new DataValidator( 1, 1 ).setSince(612);
	public NotificationTemplate(Engine engine, NotificationTemplateData data)
	{
		super(engine, data);
	}

    /**
     * Raw text with placeholders; DataModelStringReplacements fills them when a notification is
     * built.
     */
    public String getTitleTemplate() {
        return data.titleTemplate;
    }

    /**
     * Only sets the field on data; createDefaultNotificationTemplates follows these setters with
     * save.
     */
    public void setTitleTemplate(String titleTemplate) {
        data.titleTemplate = titleTemplate;
    }

    public String getMessageTemplate() {
        return data.messageTemplate;
    }

    public void setMessageTemplate(String messageTemplate) {
        data.messageTemplate = messageTemplate;
    }

    /**
     * Only CHAR_Y counts as suppressed; any other stored value, including null, reads as not
     * suppressed.
     */
    public boolean isSuppressed() {
        return Engine.CHAR_Y.equals(data.suppressed);
    }

    /**
     * Stores Y or N, fitting the one-character limit of SUPPRESSED_VALIDATOR.
     */
    public void setSuppressed(boolean suppressed) {
        data.suppressed = suppressed ? Engine.CHAR_Y : Engine.CHAR_N;
    }

    /**
     * Returns null when the stored code matches no constant.
     */
    public TemplateType getTemplateType() {
        return TemplateType.fromCode(data.templateCode);
    }


    /**
     * Enum of the types of messages that exist, each with the resource keys
     * of its title and message.
     */
    public static enum TemplateType implements IDropDownItem {
        /**
         * The first argument is the code stored in templateCode and looked up by fromCode. The
         * next two are keys into the NotificationMessages bundle, and the last is the display name
         * shown in drop-downs and debug logs.
         */
        AUTHOR_COMPLETE_NOCHECKIN (1,"author.complete.nocheckin.title", "author.complete.nocheckin.message","Author Complete Nocheckin"),
        USER_COMPLETE_UNREAD (2,"user.complete.unread.title", "user.complete.unread.message","User Complete Unread"),
        USER_INSPECTION_RESUME (3,"user.inspection.resume.title", "user.inspection.resume.message","User Inspection Resume"),
        LIST_CANCEL (4,"list.cancel.title", "list.cancel.message","List Cancel"),
        LIST_NEWFILES (5,"list.newfiles.title", "list.newfiles.message","List New Files"),
        USER_NEWFILES (6,"user.newfiles.title", "user.newfiles.message","User New Files"),
        LIST_COMPLETE_NOCHECKIN_UNREAD (7,"list.complete.nocheckin.unread.title", "list.complete.nocheckin.unread.message","List Complete Nocheckin Unread"),
        LIST_INSPECTION_RESUME_CHAT (8,"list.inspection.resume.chat.title", "list.inspection.resume.chat.message","List Inspection Resume Chat"),
        LIST_REWORK (9,"list.rework.title", "list.rework.message","List Rework"),
        USER_WAITINGFAILED (10,"user.waitingfailed.title", "user.waitingfailed.message","User Waiting Failed"),
        LIST_COMPLETE_CHECKIN_UNREAD (11,"list.complete.checkin.unread.title", "list.complete.checkin.unread.message","List Complete Checkin Unread"),
        LIST_REVIEW_STALLED_REVIEWER_NOT_FINISHED (12,"list.review.stalled.reviewer.not.finished.title", "list.review.stalled.reviewer.not.finished.message","List Review Stalled Reviewer Not Finished"),
        AUTHOR_COMPLETE_NOCHECKIN_UNREAD (13,"author.complete.nocheckin.unread.title", "author.complete.nocheckin.unread.message","Author Complete Nocheckin Unread"),
        USER_INSPECTION_START (14,"user.inspection.start.title", "user.inspection.start.message","User Inspection Start"),
	    LIST_COMPLETE_CHECKIN (15,"list.complete.checkin.title", "list.complete.checkin.message","List Complete Checkin"),
        LIST_INPROGRESS_USERADDED (16,"list.inprogress.useradded.title", "list.inprogress.useradded.message","List In Progress User Added"),
        USER_INSPECTION_RESUME_CHAT (17,"user.inspection.resume.chat.title", "user.inspection.resume.chat.message","User Inspection Resume Chat"),
        USER_REWORK (18,"user.rework.title", "user.rework.message","User Rework"),
        USER_COMPLETE (19,"user.complete.title", "user.complete.message","User Complete"),
        LIST_INSPECTION_RESUME (20,"list.inspection.resume.title", "list.inspection.resume.message","List Inspection Resume"),
        LIST_INSPECTION_START (21,"list.inspection.start.title", "list.inspection.start.message","List Inspection Start"),
	    LIST_INPROGRESS_USERREMOVED (22,"list.inprogress.userremoved.title", "list.inprogress.userremoved.message","List In Progress User Removed"),
        LIST_CONTINUE_PLANNING (23,"list.continue.planning.title", "list.continue.planning.message","List Continue Planning"),
        AUTHOR_INSPECTION (24,"author.inspection.title", "author.inspection.message","Author Inspection"),
        AUTHOR_COMPLETE_CHECKIN_UNREAD (25,"author.complete.checkin.unread.title", "author.complete.checkin.unread.message","Author Complete Checkin Unread"),
        AUTHOR_COMPLETE_CHECKIN (26,"author.complete.checkin.title", "author.complete.checkin.message","Author Complete Checkin"),
        LIST_COMPLETE_NOCHECKIN (27,"list.complete.nocheckin.title", "list.complete.nocheckin.message","List Complete Nocheckin"),
        LIST_AUTHOR_FINISH_REVIEW_REQUIRED (28,"list.author.finish.review.required.title", "list.author.finish.review.required.message","List Author Finish Review Required"),
        LIST_REVIEW_STALLED_AUTHOR_NOT_REWORKING (29,"list.review.stalled.author.not.reworking.title", "list.review.stalled.author.not.reworking.message","List Review Stalled Author Not Reworking"),
        REVIEW_STALLED_AUTHOR_NOT_REWORKING (30,"review.stalled.author.not.reworking.title", "review.stalled.author.not.reworking.message","Review Stalled Author Not Reworking"),
    	REVIEW_STALLED_REVIEWER_NOT_FINISHED (31,"review.stalled.reviewer.not.finished.title", "review.stalled.reviewer.not.finished.message","Review Stalled Reviewer Not Finished"),
		USER_CANCEL (32,"user.cancel.title","user.cancel.message","User Cancel"),
		LIST_INPROGRESS_USERCHANGED (33,"list.inprogress.userchanged.title", "list.inprogress.userchanged.message","List In Progress User Changed"),
    	AUTHOR_FINISH_REVIEW_REQUIRED (34,"author.finish.review.required.title", "author.finish.review.required.message","Author Finish Review Required"),
		AUTHOR_CONTINUE_PLANNING (35,"author.continue.planning.title", "author.continue.planning.message","Author Continue Planning"),
		AUTHOR_REWORK (36,"author.rework.title", "author.rework.message","Author Rework"),
		USER_POKE(37,"user.poke.title","user.poke.message","Poke"),
		USER_REJECT (38,"user.reject.title", "user.reject.message","User Reject"),
		LIST_REJECT (39,"list.reject.title", "list.reject.message","List Reject"),
        /**
         * The message key here is user.annotating.message, without the start segment that the
         * title key has; the bundle must contain it under that name.
         */
        USER_ANNOTATING_START (40,"user.annotating.start.title", "user.annotating.message","User Annotating"),
        LIST_ANNOTATING_START (41,"list.annotating.start.title", "list.annotating.message","List Annotating"),
		REVIEW_STALLED_AUTHOR_FINISH_ANNOTATING (42,"review.stalled.author.finish.annotating.title", "review.stalled.author.finish.annotating.message","Review Stalled Author Finish Annotating"),
		USER_COMPLETE_SIGNATURE (43, "user.complete.signature.title", "user.complete.signature.message", "User Complete Signature"),
		LIST_COMPLETE_CHECKIN_WAITFORSIGNATURE (44, "list.complete.checkin.waitforsignature.title", "list.complete.checkin.waitforsignature.message", "List Complete Waiting for Signature"),
		REVIEW_SIGNATURE_DECLINED (45, "review.signature.declined.title", "review.signature.declined.message", "List Signature Declined"),
		AUTHOR_REVIEW_SIGNED_NOCHECKIN (46, "author.review.signed.nocheckin.title", "author.review.signed.nocheckin.message", "Author Review Signed"),
		AUTHOR_REVIEW_SIGNED_CHECKIN (47, "author.review.signed.checkin.title", "author.review.signed.checkin.message", "Author Review Signed CHECKIN"),
		REVIEW_POOL_PARTICIPANT_REQUIRED (48, "reviewpool.candidate.title", "reviewpool.candidate.message", "Review Pool Participant Required"),
		AUTHOR_USERADDED(49, "author.useradded.title", "author.useradded.message", "Author added to a Review"),
		LICENSE_USERS_EXCEEDING (50, "license.userexceeding.title", "license.userexceeding.message", "Admin notification about exceeding the users according to the License"),
        REVIEW_APPROCHING_DEADLINE_AUTHOR_FINISH_ANNOTATING (51,"review.approaching.deadline.author.finish.annotating.title", "review.approaching.deadline.author.finish.annotating.message","Review Approaching Deadline Author Finish Annotating"),
        REVIEW_APPROCHING_DEADLINE_AUTHOR_NOT_REWORKING (52,"review.approaching.deadline.author.not.reworking.title", "review.approaching.deadline.author.not.reworking.message","Review Approaching Deadline Author Not Reworking"),
        LIST_REVIEW_APPROCHING_DEADLINE_AUTHOR_NOT_REWORKING (53,"list.review.approaching.deadline.author.not.reworking.title", "list.review.approaching.deadline.author.not.reworking.message","List Review Approaching the Deadline Author Not Reworking"),
        REVIEW_APPROCHING_DEADLINE_REVIEWER_NOT_FINISHED (54,"review.approching.deadline.reviewer.not.finished.title", "review.appraching.deadline.reviewer.not.finished.message","Review Approaching Deadline Reviewer Not Finished"),
        LIST_REVIEW_APPROCHING_DEADLINE_REVIEWER_NOT_FINISHED (55,"list.review.approaching.deadline.reviewer.not.finished.title", "list.review.approaching.deadline.reviewer.not.finished.message","List Review Approaching Deadline Reviewer Not Finished"),
        LIST_CALENDAR_INVITE (56,"list.calendar.invite.title", "list.calendar.invite.message","List Calendar Invite"),
        REVIEW_DEADLINE_CHANGE (57,"review.deadline.change.title", "review.deadline.change.message","Review Deadline Change"),

        /**
         * Codes run 1 to 57 without gaps. A new constant needs an unused code, because stored
         * templates are matched to types by it.
         */
        ;
        private final int code;
        private final String titleResourceKey;
        private final String messageResourceKey;
        private final String displayName;
        
        private TemplateType( int code, String titleResourceKey, String messageResourceKey, String displayName )
        {
            this.code = code;
            this.titleResourceKey = titleResourceKey;
            this.messageResourceKey = messageResourceKey;
            this.displayName = displayName;
        }
        /**
         * Positive code persisted in templateCode; it must stay stable because fromCode maps
         * stored rows back through it.
         */
        public int getTypeCode()
        {
            return code;
        }
        /**
         * Key of the default title text in the NotificationMessages bundle.
         */
        public String getTitleResourceKey()
        {
            return titleResourceKey;

        }
        /**
         * Key of the default message text; it is looked up with getString, which throws if the
         * bundle lacks it.
         */
        public String getMessageResourceKey()
        {
            return messageResourceKey;

        }

        /**
         * The display name is a fixed English label, not read from the bundle.
         */
        @Override
        public String getDisplayName() {
			return displayName;
		}

		/**
		 * No help text is offered for drop-down items.
		 */
		@Override
		public String getHelpText() {
			return "";
		}

		/**
		 * The drop-down value is the code as text, for example "37" for USER_POKE.
		 */
		@Override
		public String getValue() {
			return String.valueOf( code );
		}

        /**
         * Returns null for codes with no constant, such as 0, the default templateCode.
         */
        static TemplateType fromCode( int code )
        {
            return TYPES_BY_CODE.get( code );
        }
        
        /**
         * Declared after the constants, so it is initialized once all of them exist and values()
         * is complete; enum constructors can't read it.
         */
        private static final Map<Integer,TemplateType> TYPES_BY_CODE = initializeTypesByCodeMap();

        /**
         * Puts each constant under its code; if two constants shared a code, the later one in
         * values() order would replace the earlier.
         */
        private static Map<Integer, TemplateType> initializeTypesByCodeMap() {
            HashMap<Integer,TemplateType> result = new HashMap<Integer,TemplateType>();
            for ( TemplateType type : TemplateType.values() ) {
                result.put( type.getTypeCode(), type );
            }
            return UnmodifiableFastFactory.unmodifiableMap( result );
        }
    }


	/**
	 * Recreates the default notification templates from the properties file
	 */
	public static void recreateDefaultNotificationTemplates(Engine engine)
	{
		// Overwrites the title and message of every stored template with the bundle defaults, and
		// creates any that are missing.
		createDefaultNotificationTemplates( engine, true );
	}
	
	/**
	 * With resetExisting false, only missing templates are created and edited ones are left alone;
	 * existing templates keep their suppressed flag either way.
	 */
	public static void createDefaultNotificationTemplates(Engine engine, boolean resetExisting)
	{
		// Loaded for the JVM's default locale.
		ResourceBundle bundle = ResourceBundle.getBundle("com.welvitro.ccollab.datamodel.NotificationMessages");

		for (TemplateType tt : TemplateType.values()) 
		{
			// Both texts are read before the template lookup, so a key missing from the bundle
			// throws MissingResourceException even for types whose template already exists and is
			// kept.
			String messageTemplate = bundle.getString(tt.getMessageResourceKey());
			String titleTemplate = bundle.getString(tt.getTitleResourceKey());
			// Returns null when no template exists yet for this type.
			NotificationTemplate template = engine.notificationTemplateByTemplateType(tt);
			if (template != null)
            {
                if ( resetExisting )
                {
                    template.setTitleTemplate(titleTemplate);
                    template.setMessageTemplate(messageTemplate);
                    // Each reset template is saved on its own inside the loop.
                    template.save(true);
                }
            }
			else {
				// Creates a template for this type from the bundle texts.
				engine.notificationTemplateCreate(
						tt,
						titleTemplate,
						messageTemplate
				);
			}
		}
	}

}
