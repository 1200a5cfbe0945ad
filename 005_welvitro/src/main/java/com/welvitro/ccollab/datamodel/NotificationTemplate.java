/*
 * Wraps a stored notification template record, exposing its title text, message text, suppressed
 * flag and template type through the NotificationTemplateData fields it holds. TemplateType
 * enumerates the template kinds, each pairing a numeric code kept in the data with resource-bundle
 * keys for its default title and message and a display name for drop-down lists. The code stored
 * in a record is turned back into a type through a code-keyed map built once when the enum is
 * initialized. recreateDefaultNotificationTemplates walks every type, reads its default texts from
 * a resource bundle, and either overwrites and saves the engine's existing template or asks the
 * engine to create one.
 */
package com.welvitro.ccollab.datamodel;

import com.welvitro.ccollab.datamodel.internal.DataValidator;
import com.welvitro.collections.UnmodifiableFastFactory;

import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;

/**
 * Class representing a Notification Template
 *
 */
public class NotificationTemplate extends EngineObjectBase<NotificationTemplate, NotificationTemplateData> {

  /**
   * Shared with NotificationTemplateData, which registers this same instance as the validator for
   * its suppressed field.
   */
  static final DataValidator SUPPRESSED_VALIDATOR = new DataValidator(1, 1).setSince(612);

  public NotificationTemplate(Engine engine, NotificationTemplateData data) {
    super(engine, data);
  }

  public String getTitleTemplate() {
    return data.titleTemplate;
  }

  /**
   * The setters only assign the data field; recreateDefaultNotificationTemplates follows them with
   * save(true).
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
   * Only the stored CHAR_Y counts as suppressed; CHAR_N, any other value and a null field all read
   * as false.
   */
  public boolean isSuppressed() {
    return Engine.CHAR_Y.equals(data.suppressed);
  }

  /**
   * Stores the boolean as CHAR_Y or CHAR_N, so isSuppressed returns whatever was set here.
   */
  public void setSuppressed(boolean suppressed) {
    data.suppressed = suppressed ? Engine.CHAR_Y : Engine.CHAR_N;
  }

  /**
   * Looks the stored code up in TYPES_BY_CODE; the data default code 0 matches no constant, since
   * codes start at 1.
   */
  public TemplateType getTemplateType() {
    return TemplateType.fromCode(data.templateCode);
  }

  /**
  * the types of notifications that can be email
  *
  */
  public static enum TemplateType implements IDropDownItem {
    /**
     * Each first argument is both the code stored in NotificationTemplateData.templateCode and the
     * key in TYPES_BY_CODE, so codes must stay unique and unchanged: a repeated code makes the
     * later constant overwrite the earlier one in the map, and renumbering would misread records
     * already stored. Both resource keys must exist in the NotificationMessages bundle or
     * recreateDefaultNotificationTemplates fails.
     */
    AUTHOR_COMPLETE_NOCHECKIN(1, "author.complete.nocheckin.title", "author.complete.nocheckin.message", "Author Complete Nocheckin"),
    USER_COMPLETE_UNREAD(2, "user.complete.unread.title", "user.complete.unread.message", "User Complete Unread"),
    USER_INSPECTION_RESUME(3, "user.inspection.resume.title", "user.inspection.resume.message", "User Inspection Resume"),
    LIST_CANCEL(4, "list.cancel.title", "list.cancel.message", "List Cancel"),
    LIST_NEWFILES(5, "list.newfiles.title", "list.newfiles.message", "List New Files"),
    USER_NEWFILES(6, "user.newfiles.title", "user.newfiles.message", "User New Files"),
    LIST_COMPLETE_NOCHECKIN_UNREAD(7, "list.complete.nocheckin.unread.title", "list.complete.nocheckin.unread.message", "List Complete Nocheckin Unread"),
    LIST_INSPECTION_RESUME_CHAT(8, "list.inspection.resume.chat.title", "list.inspection.resume.chat.message", "List Inspection Resume Chat"),
    LIST_REWORK(9, "list.rework.title", "list.rework.message", "List Rework"),
    USER_WAITINGFAILED(10, "user.waitingfailed.title", "user.waitingfailed.message", "User Waiting Failed"),
    LIST_COMPLETE_CHECKIN_UNREAD(11, "list.complete.checkin.unread.title", "list.complete.checkin.unread.message", "List Complete Checkin Unread"),
    LIST_REVIEW_STALLED_REVIEWER_NOT_FINISHED(12, "list.review.stalled.reviewer.not.finished.title", "list.review.stalled.reviewer.not.finished.message", "List Review Stalled Reviewer Not Finished"),
    AUTHOR_COMPLETE_NOCHECKIN_UNREAD(13, "author.complete.nocheckin.unread.title", "author.complete.nocheckin.unread.message", "Author Complete Nocheckin Unread"),
    USER_INSPECTION_START(14, "user.inspection.start.title", "user.inspection.start.message", "User Inspection Start"),
    LIST_COMPLETE_CHECKIN(15, "list.complete.checkin.title", "list.complete.checkin.message", "List Complete Checkin"),
    LIST_INPROGRESS_USERADDED(16, "list.inprogress.useradded.title", "list.inprogress.useradded.message", "List In Progress User Added"),
    USER_INSPECTION_RESUME_CHAT(17, "user.inspection.resume.chat.title", "user.inspection.resume.chat.message", "User Inspection Resume Chat"),
    USER_REWORK(18, "user.rework.title", "user.rework.message", "User Rework"),
    USER_COMPLETE(19, "user.complete.title", "user.complete.message", "User Complete"),
    LIST_INSPECTION_RESUME(20, "list.inspection.resume.title", "list.inspection.resume.message", "List Inspection Resume"),
    LIST_INSPECTION_START(21, "list.inspection.start.title", "list.inspection.start.message", "List Inspection Start"),
    LIST_INPROGRESS_USERREMOVED(22, "list.inprogress.userremoved.title", "list.inprogress.userremoved.message", "List In Progress User Removed"),
    LIST_CONTINUE_PLANNING(23, "list.continue.planning.title", "list.continue.planning.message", "List Continue Planning"),
    AUTHOR_INSPECTION(24, "author.inspection.title", "author.inspection.message", "Author Inspection"),
    AUTHOR_COMPLETE_CHECKIN_UNREAD(25, "author.complete.checkin.unread.title", "author.complete.checkin.unread.message", "Author Complete Checkin Unread"),
    AUTHOR_COMPLETE_CHECKIN(26, "author.complete.checkin.title", "author.complete.checkin.message", "Author Complete Checkin"),
    LIST_COMPLETE_NOCHECKIN(27, "list.complete.nocheckin.title", "list.complete.nocheckin.message", "List Complete Nocheckin"),
    LIST_AUTHOR_FINISH_REVIEW_REQUIRED(28, "list.author.finish.review.required.title", "list.author.finish.review.required.message", "List Author Finish Review Required"),
    LIST_REVIEW_STALLED_AUTHOR_NOT_REWORKING(29, "list.review.stalled.author.not.reworking.title", "list.review.stalled.author.not.reworking.message", "List Review Stalled Author Not Reworking"),
    REVIEW_STALLED_AUTHOR_NOT_REWORKING(30, "review.stalled.author.not.reworking.title", "review.stalled.author.not.reworking.message", "Review Stalled Author Not Reworking"),
    REVIEW_STALLED_REVIEWER_NOT_FINISHED(31, "review.stalled.reviewer.not.finished.title", "review.stalled.reviewer.not.finished.message", "Review Stalled Reviewer Not Finished"),
    USER_CANCEL(32, "user.cancel.title", "user.cancel.message", "User Cancel"),
    LIST_INPROGRESS_USERCHANGED(33, "list.inprogress.userchanged.title", "list.inprogress.userchanged.message", "List In Progress User Changed"),
    AUTHOR_FINISH_REVIEW_REQUIRED(34, "author.finish.review.required.title", "author.finish.review.required.message", "Author Finish Review Required"),
    AUTHOR_CONTINUE_PLANNING(35, "author.continue.planning.title", "author.continue.planning.message", "Author Continue Planning"),
    AUTHOR_REWORK(36, "author.rework.title", "author.rework.message", "Author Rework"),
    USER_POKE(37, "user.poke.title", "user.poke.message", "Poke"),

    ;

    /**
     * Fixed per constant at construction; code doubles as the drop-down value and the lookup key.
     */
    private final int code;
    private final String titleResourceKey;
    private final String messageResourceKey;
    private final String displayName;

    private TemplateType(int code, String titleResourceKey, String messageResourceKey, String displayName) {
      this.code = code;
      this.titleResourceKey = titleResourceKey;
      this.messageResourceKey = messageResourceKey;
      this.displayName = displayName;
    }

    public int getTypeCode() {
      return code;
    }

    public String getTitleResourceKey() {
      return titleResourceKey;
    }

    public String getMessageResourceKey() {
      return messageResourceKey;
    }

    @Override
    public String getDisplayName() {
      return displayName;
    }

    @Override
    public String getHelpText() {
      // No constant has help text, so every item reports an empty string.
      return "";
    }

    @Override
    public String getValue() {
      // The drop-down value is the decimal code, e.g. USER_POKE gives "37".
      return String.valueOf(code);
    }

    /**
     * Package-private reverse of getTypeCode; the int is boxed to an Integer key, so fromCode(37)
     * yields USER_POKE.
     */
    static TemplateType fromCode(int code) {
      return TYPES_BY_CODE.get(code);
    }

    /**
     * Copies values() into a HashMap keyed by code and returns the result of
     * UnmodifiableFastFactory.unmodifiableMap, so callers cannot change the lookup.
     */
    private static Map<Integer, TemplateType> initializeTypesByCodeMap() {
      HashMap<Integer,TemplateType> result = new HashMap<Integer, TemplateType>();
      for(TemplateType tt : TemplateType.values()) {
        result.put(tt.getTypeCode(), tt);
      }
      return UnmodifiableFastFactory.unmodifiableMap(result);
    }

    /**
     * Enum static fields are set after all constants exist, so this initializer sees every type;
     * fromCode depends on it.
     */
    private static final Map<Integer, TemplateType> TYPES_BY_CODE = initializeTypesByCodeMap();
  }

  /**
   * Resets every template type to its bundle defaults: an existing template keeps its suppressed
   * flag but gets new title and message texts and is saved, while a missing one is created through
   * the engine with those texts.
   */
  public static void recreateDefaultNotificationTemplates(Engine engine) {
     
    // getBundle uses the default locale and throws MissingResourceException if the bundle cannot
    // be found, before any template is touched.
    ResourceBundle bundle = ResourceBundle.getBundle("com.welvitro.ccollab.datamodel.NotificationMessages");
    for(TemplateType tt : TemplateType.values()) {
      // getString throws MissingResourceException for an absent key; since types run in values()
      // order, templates handled before the failing type stay updated.
      String messageTemplate = bundle.getString(tt.getMessageResourceKey());
      String titleTemplate = bundle.getString(tt.getTitleResourceKey());
      NotificationTemplate template = engine.notificationTemplateByTemplateType(tt);
      if(template != null) {
        template.setTitleTemplate(titleTemplate);
        template.setMessageTemplate(messageTemplate);
        template.save(true);
      } else {
        engine.notificationTemplateCreate(tt, titleTemplate, messageTemplate);
      }
    }    
  }
}
