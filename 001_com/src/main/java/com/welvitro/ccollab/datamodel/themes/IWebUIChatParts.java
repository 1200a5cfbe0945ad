/*
 * Declares the chat section of a web UI theme. Each themeable chat setting is a block of four
 * constants (a key, a title, a description and a default value) followed by a getter that returns
 * the setting's current value as a String. Every key starts with "Chat_", which keeps these keys
 * apart from the Control_ and Grid_ keys of the sibling part interfaces that reuse names such as
 * BackgroundColor. The settings cover message balloons in normal and unread states, text colors
 * for defect, file, checklist and sign-off events, defect form colors, and two opacity values.
 * Nothing here links a getter to its DEFAULT_ constant; whether a getter falls back to it is up to
 * the implementing class.
 */
package com.welvitro.ccollab.datamodel.themes;

/**
 * Extends IWebUIBaseParts, so an implementation must also satisfy whatever that base declares.
 * Like all interface fields, the constants below are public static final whether or not the
 * modifiers are written, and the getters are public and abstract.
 */
public interface IWebUIChatParts extends IWebUIBaseParts {

    /**
     * Key of the balloon background setting. The _TITLE and _DESCRIPTION constants that follow
     * read as the label and help text for the same setting, and the DEFAULT_ constant holds a hex
     * color string; every later block keeps this order.
     */
    static final String BALLOON_BACKGROUND_COLOR = "Chat_BalloonBackgroundColor";

    static final String BALLOON_BACKGROUND_COLOR_TITLE = "Balloon background color";

    static final String BALLOON_BACKGROUND_COLOR_DESCRIPTION = "The background color in the balloon a chat.";

    /**
     * This is the same string as DEFAULT_BALLOON_BORDER_COLOR, so with default values the fill and
     * the border of a balloon get identical colors. Each default is its own constant, so changing
     * one leaves the other unchanged.
     */
    static final String DEFAULT_BALLOON_BACKGROUND_COLOR = "#f1f1f3";

    /**
     * Returns text rather than a color type, so a caller gets a value such as "#f1f1f3" and any
     * parsing or checking is left to it.
     */
    public String getBalloonBackgroundColor();

    static final String BALLOON_BORDER_COLOR = "Chat_BalloonBorderColor";

    static final String BALLOON_BORDER_COLOR_TITLE = "Balloon border color";

    static final String BALLOON_BORDER_COLOR_DESCRIPTION = "The border color of the balloon a chat.";

    static final String DEFAULT_BALLOON_BORDER_COLOR = "#f1f1f3";

    public String getBalloonBorderColor();

    static final String BALLOON_TEXT_COLOR = "Chat_BalloonTextColor";

    static final String BALLOON_TEXT_COLOR_TITLE = "Balloon text color";

    static final String BALLOON_TEXT_COLOR_DESCRIPTION = "The text color of the balloon a chat.";

    static final String DEFAULT_BALLOON_TEXT_COLOR = "#000000";

    public String getBalloonTextColor();

    /**
     * This is the disabled variant of the balloon text color. It has its own key, so a theme can
     * set it apart from BALLOON_TEXT_COLOR.
     */
    static final String BALLOON_DISABLED_TEXT_COLOR = "Chat_BalloonDisabledTextColor";

    static final String BALLOON_DISABLED_TEXT_COLOR_TITLE = "Balloon disabled text color";

    static final String BALLOON_DISABLED_TEXT_COLOR_DESCRIPTION = "The disabled text color of the balloon a chat.";

    static final String DEFAULT_BALLOON_DISABLED_TEXT_COLOR = "#dfdfdf";

    public String getBalloonDisabledTextColor();

    /**
     * The four unread settings mirror the four normal balloon settings one to one, with Unread
     * inserted into the key; for example, Chat_BalloonBackgroundColor becomes
     * Chat_BalloonUnreadBackgroundColor. A new balloon property added here would need a matching
     * unread block to keep that symmetry.
     */
    static final String BALLOON_UNREAD_BACKGROUND_COLOR = "Chat_BalloonUnreadBackgroundColor";

    static final String BALLOON_UNREAD_BACKGROUND_COLOR_TITLE = "Balloon unread background color";

    static final String BALLOON_UNREAD_BACKGROUND_COLOR_DESCRIPTION = "The background color in the unread balloon a chat.";

    static final String DEFAULT_BALLOON_UNREAD_BACKGROUND_COLOR = "#ffff90";

    public String getBalloonUnreadBackgroundColor();

    static final String BALLOON_UNREAD_BORDER_COLOR = "Chat_BalloonUnreadBorderColor";

    static final String BALLOON_UNREAD_BORDER_COLOR_TITLE = "Balloon unread border color";

    static final String BALLOON_UNREAD_BORDER_COLOR_DESCRIPTION = "The border color in the unread balloon a chat.";

    static final String DEFAULT_BALLOON_UNREAD_BORDER_COLOR = "#ffff90";

    public String getBalloonUnreadBorderColor();

    static final String BALLOON_UNREAD_TEXT_COLOR = "Chat_BalloonUnreadTextColor";

    static final String BALLOON_UNREAD_TEXT_COLOR_TITLE = "Balloon unread text color";

    static final String BALLOON_UNREAD_TEXT_COLOR_DESCRIPTION = "The text color in the unread balloon a chat.";

    static final String DEFAULT_BALLOON_UNREAD_TEXT_COLOR = "#000000";

    public String getBalloonUnreadTextColor();

    /**
     * This is the unread counterpart of BALLOON_DISABLED_TEXT_COLOR, and both default to
     * "#dfdfdf", so disabled text looks the same in read and unread balloons unless a theme
     * overrides one of them.
     */
    static final String BALLOON_UNREAD_DISABLED_TEXT_COLOR = "Chat_BalloonUnreadDisabledTextColor";

    static final String BALLOON_UNREAD_DISABLED_TEXT_COLOR_TITLE = "Balloon unread disabled text color";

    static final String BALLOON_UNREAD_DISABLED_TEXT_COLOR_DESCRIPTION = "The text color in the unread disabled balloon a chat.";

    static final String DEFAULT_BALLOON_UNREAD_DISABLED_TEXT_COLOR = "#dfdfdf";

    public String getBalloonUnreadDisabledTextColor();

    /**
     * Text colors for defect events start here. Created, opened, fixed, external, not external,
     * changed and deleted each get their own key. Several share a default string: created, opened
     * and not external all use "#bd0000".
     */
    static final String CREATED_DEFECT_TEXT_COLOR = "Chat_CreatedDefectTextColor";

    static final String CREATED_DEFECT_TEXT_COLOR_TITLE = "Created defect text color";

    static final String CREATED_DEFECT_TEXT_COLOR_DESCRIPTION = "The created defect text color in the chat.";

    static final String DEFAULT_CREATED_DEFECT_TEXT_COLOR = "#bd0000";

    public String getCreatedDefectTextColor();

    static final String OPENED_DEFECT_TEXT_COLOR = "Chat_OpenedDefectTextColor";

    static final String OPENED_DEFECT_TEXT_COLOR_TITLE = "Opened defect text color";

    static final String OPENED_DEFECT_TEXT_COLOR_DESCRIPTION = "The opened defect text color in the chat.";

    static final String DEFAULT_OPENED_DEFECT_TEXT_COLOR = "#bd0000";

    public String getOpenedDefectTextColor();

    static final String FIXED_DEFECT_TEXT_COLOR = "Chat_FixedDefectTextColor";

    static final String FIXED_DEFECT_TEXT_COLOR_TITLE = "Fixed defect text color";

    static final String FIXED_DEFECT_TEXT_COLOR_DESCRIPTION = "The fixed defect text color in the chat.";

    static final String DEFAULT_FIXED_DEFECT_TEXT_COLOR = "#009700";

    public String getFixedDefectTextColor();

    /**
     * The external and not-external keys differ only by the Not prefix, in both the key string and
     * the constant name, so check which of the two a change touches.
     */
    static final String EXTERNAL_DEFECT_TEXT_COLOR = "Chat_ExternalDefectTextColor";

    static final String EXTERNAL_DEFECT_TEXT_COLOR_TITLE = "External defect text color";

    static final String EXTERNAL_DEFECT_TEXT_COLOR_DESCRIPTION = "The external marked defect text color in the chat.";

    static final String DEFAULT_EXTERNAL_DEFECT_TEXT_COLOR = "#3FB3FF";

    public String getExternalDefectTextColor();

    static final String NOT_EXTERNAL_DEFECT_TEXT_COLOR = "Chat_NotExternalDefectTextColor";

    static final String NOT_EXTERNAL_DEFECT_TEXT_COLOR_TITLE = "Not external defect text color";

    static final String NOT_EXTERNAL_DEFECT_TEXT_COLOR_DESCRIPTION = "The not external marked defect text color in the chat.";

    static final String DEFAULT_NOT_EXTERNAL_DEFECT_TEXT_COLOR = "#bd0000";

    public String getNotExternalDefectTextColor();

    /**
     * Changed and deleted defects each have a default that no other defect text color uses.
     */
    static final String CHANGED_DEFECT_TEXT_COLOR = "Chat_ChangedDefectTextColor";

    static final String CHANGED_DEFECT_TEXT_COLOR_TITLE = "Changed defect text color";

    static final String CHANGED_DEFECT_TEXT_COLOR_DESCRIPTION = "The changed defect text color in the chat.";

    static final String DEFAULT_CHANGED_DEFECT_TEXT_COLOR = "#231f20";

    public String getChangedDefectTextColor();

    static final String DELETED_DEFECT_TEXT_COLOR = "Chat_DeletedDefectTextColor";

    static final String DELETED_DEFECT_TEXT_COLOR_TITLE = "Deleted defect text color";

    static final String DELETED_DEFECT_TEXT_COLOR_DESCRIPTION = "The deleted defect text color in the chat.";

    static final String DEFAULT_DELETED_DEFECT_TEXT_COLOR = "#808184";

    public String getDeletedDefectTextColor();

    /**
     * File events have two text colors, uploaded and removed. Their defaults equal the fixed and
     * opened defect text colors respectively ("#009700" and "#bd0000").
     */
    static final String UPLOADED_FILE_TEXT_COLOR = "Chat_UploadedFileTextColor";

    static final String UPLOADED_FILE_TEXT_COLOR_TITLE = "Uploaded file text color";

    static final String UPLOADED_FILE_TEXT_COLOR_DESCRIPTION = "The uploaded file text color in the chat.";

    static final String DEFAULT_UPLOADED_FILE_TEXT_COLOR = "#009700";

    public String getUploadedFileTextColor();

    static final String REMOVED_FILE_TEXT_COLOR = "Chat_RemovedFileTextColor";

    static final String REMOVED_FILE_TEXT_COLOR_TITLE = "Removed file text color";

    static final String REMOVED_FILE_TEXT_COLOR_DESCRIPTION = "The removed file text color in the chat.";

    static final String DEFAULT_REMOVED_FILE_TEXT_COLOR = "#bd0000";

    public String getRemovedFileTextColor();

    /**
     * Checklist items follow the same split: checked defaults to "#009700" and unchecked to
     * "#bd0000".
     */
    static final String CHECKED_CHECKLIST_ITEM_TEXT_COLOR = "Chat_CheckedChecklistItemTextColor";

    static final String CHECKED_CHECKLIST_ITEM_TEXT_COLOR_TITLE = "Checked checklist item text color";

    static final String CHECKED_CHECKLIST_ITEM_TEXT_COLOR_DESCRIPTION = "The checked checklist item text color in the chat.";

    static final String DEFAULT_CHECKED_CHECKLIST_ITEM_TEXT_COLOR = "#009700";

    public String getCheckedChecklistItemTextColor();

    static final String UNCHECKED_CHECKLIST_ITEM_TEXT_COLOR = "Chat_UncheckedChecklistItemTextColor";

    static final String UNCHECKED_CHECKLIST_ITEM_TEXT_COLOR_TITLE = "Unchecked checklist item text color";

    static final String UNCHECKED_CHECKLIST_ITEM_TEXT_COLOR_DESCRIPTION = "The unchecked checklist item text color in the chat.";

    static final String DEFAULT_UNCHECKED_CHECKLIST_ITEM_TEXT_COLOR = "#bd0000";

    public String getUncheckedChecklistItemTextColor();

    /**
     * Sign-off states begin here. Signed, declined-to-sign and moved all default to "#c9c8c8",
     * while accepted defaults to "#009700".
     */
    static final String SIGNED_TEXT_COLOR = "Chat_SignedTextColor";

    static final String SIGNED_TEXT_COLOR_TITLE = "Signed text color";

    static final String SIGNED_TEXT_COLOR_DESCRIPTION = "The signed text color in the chat.";

    static final String DEFAULT_SIGNED_TEXT_COLOR = "#c9c8c8";

    public String getSignedTextColor();

    static final String ACCEPTED_TEXT_COLOR = "Chat_AcceptedTextColor";

    static final String ACCEPTED_TEXT_COLOR_TITLE = "Accepted text color";

    static final String ACCEPTED_TEXT_COLOR_DESCRIPTION = "The accepted text color in the chat.";

    static final String DEFAULT_ACCEPTED_TEXT_COLOR = "#009700";

    public String getAcceptedTextColor();

    static final String DECLINED_TO_SIGN_TEXT_COLOR = "Chat_DeclinedToSignTextColor";

    static final String DECLINED_TO_SIGN_TEXT_COLOR_TITLE = "Declined to sign text color";

    static final String DECLINED_TO_SIGN_TEXT_COLOR_DESCRIPTION = "The declined to sign text color in the chat.";

    static final String DEFAULT_DECLINED_TO_SIGN_TEXT_COLOR = "#c9c8c8";

    public String getDeclinedToSignTextColor();

    static final String MOVED_TEXT_COLOR = "Chat_MovedTextColor";

    static final String MOVED_TEXT_COLOR_TITLE = "Moved text color";

    static final String MOVED_TEXT_COLOR_DESCRIPTION = "The moved text color in the chat.";

    static final String DEFAULT_MOVED_TEXT_COLOR = "#c9c8c8";

    public String getMovedTextColor();

    /**
     * Defect form colors come in background and border pairs for opened, fixed and external forms.
     * These keys name form colors, not text colors, and each border default differs from its
     * background default.
     */
    static final String OPENED_DEFECT_BACKGROUND_COLOR = "Chat_OpenedDefectBackgroundColor";

    static final String OPENED_DEFECT_BACKGROUND_COLOR_TITLE = "Opened defect form background color";

    static final String OPENED_DEFECT_BACKGROUND_COLOR_DESCRIPTION = "The opened defect form background color.";

    static final String DEFAULT_OPENED_DEFECT_BACKGROUND_COLOR = "#f9dcde";

    public String getOpenedDefectBackgroundColor();

    static final String OPENED_DEFECT_BORDER_COLOR = "Chat_OpenedDefectBorderColor";

    static final String OPENED_DEFECT_BORDER_COLOR_TITLE = "Opened defect form border color";

    static final String OPENED_DEFECT_BORDER_COLOR_DESCRIPTION = "The opened defect form border color.";

    static final String DEFAULT_OPENED_DEFECT_BORDER_COLOR = "#e8d3d2";

    public String getOpenedDefectBorderColor();

    static final String FIXED_DEFECT_BACKGROUND_COLOR = "Chat_FixedDefectBackgroundColor";

    static final String FIXED_DEFECT_BACKGROUND_COLOR_TITLE = "Fixed defect form background color";

    static final String FIXED_DEFECT_BACKGROUND_COLOR_DESCRIPTION = "The fixed defect form background color.";

    static final String DEFAULT_FIXED_DEFECT_BACKGROUND_COLOR = "#cdebcf";

    public String getFixedDefectBackgroundColor();

    static final String FIXED_DEFECT_BORDER_COLOR = "Chat_FixedDefectBorderColor";

    static final String FIXED_DEFECT_BORDER_COLOR_TITLE = "Fixed defect form border color";

    static final String FIXED_DEFECT_BORDER_COLOR_DESCRIPTION = "The fixed defect form border color.";

    static final String DEFAULT_FIXED_DEFECT_BORDER_COLOR = "#c5ddc7";

    public String getFixedDefectBorderColor();

    static final String EXTERNAL_DEFECT_BACKGROUND_COLOR = "Chat_ExternalDefectBackgroundColor";

    static final String EXTERNAL_DEFECT_BACKGROUND_COLOR_TITLE = "External defect form background color";

    static final String EXTERNAL_DEFECT_BACKGROUND_COLOR_DESCRIPTION = "The external defect form background color.";

    static final String DEFAULT_EXTERNAL_DEFECT_BACKGROUND_COLOR = "#e1e9fc";

    public String getExternalDefectBackgroundColor();

    static final String EXTERNAL_DEFECT_BORDER_COLOR = "Chat_ExternalDefectBorderColor";

    static final String EXTERNAL_DEFECT_BORDER_COLOR_TITLE = "External defect form border color";

    static final String EXTERNAL_DEFECT_BORDER_COLOR_DESCRIPTION = "The external defect form border color.";

    static final String DEFAULT_EXTERNAL_DEFECT_BORDER_COLOR = "#d4deea";

    public String getExternalDefectBorderColor();

    /**
     * The opacity settings follow the same key, title, description and default pattern but hold a
     * number in text form. The 0 to 1 range appears only in the description string, and nothing in
     * this interface enforces it.
     */
    static final String DEFECTS_OPACITY_VALUE = "Chat_DefectsOpacityValue";

    static final String DEFECTS_OPACITY_VALUE_TITLE = "Defects forms opacity value";

    static final String DEFECTS_OPACITY_VALUE_DESCRIPTION = "The defects forms opacity value(0 - invisible, 1 - full visible).";

    /**
     * Kept as the String "0.4" to match the String getter, so a caller that needs a number has to
     * parse it.
     */
    static final String DEFAULT_DEFECTS_OPACITY_VALUE = "0.4";

    public String getDefectsOpacityValue();

    /**
     * This is a separate opacity key for defect form borders. It defaults to "0.8", against "0.4"
     * for the forms themselves, and the two can be set independently.
     */
    static final String DEFECTS_BORDER_OPACITY_VALUE = "Chat_DefectsBorderOpacityValue";

    static final String DEFECTS_BORDER_OPACITY_VALUE_TITLE = "Defects forms border opacity value";

    static final String DEFECTS_BORDER_OPACITY_VALUE_DESCRIPTION = "The defects forms border opacity value(0 - invisible, 1 - full visible).";

    static final String DEFAULT_DEFECTS_BORDER_OPACITY_VALUE = "0.8";

    /**
     * Returns the border opacity as text, in the same form as getDefectsOpacityValue.
     */
    public String getDefectsBorderOpacityValue();

}
