/*
 * Declares the setting catalogue for a phase diagram in a web UI theme. Each setting has a storage
 * key starting with "Phase_", a short title, a description and a default value written as a
 * CSS-style string. Layout settings come first: item height, item width, gap and two spike
 * lengths, all as pixel strings. Colour pairs follow, grouped by phase kind and by state (ahead,
 * next, active, passed). The interface then declares one String getter named after each key, and
 * leaves where the values come from to the classes that implement it.
 */
package com.welvitro.ccollab.datamodel.themes;

/**
 * Fields in an interface are implicitly public, static and final, so the explicit modifiers change
 * nothing, and implementers and callers share these as constants. Each setting uses four constants
 * built on one name stem: key, _TITLE, _DESCRIPTION and DEFAULT_. Because IWebUIBaseParts is
 * extended, implementers also inherit whatever that interface declares.
 */
public interface IWebUIPhaseDiagramParts extends IWebUIBaseParts
{
    /**
     * The four constants of a setting are tied together only by their shared name stem, e.g.
     * ITEM_HEIGHT, ITEM_HEIGHT_TITLE, ITEM_HEIGHT_DESCRIPTION and DEFAULT_ITEM_HEIGHT. Nothing in
     * the type system links them, so renaming or adding one means keeping all four in step by
     * hand.
     */
    final static String ITEM_HEIGHT = "Phase_ItemHeight";
    final static String ITEM_HEIGHT_TITLE = "Phase item height";
    final static String ITEM_HEIGHT_DESCRIPTION = "The height of the phase item.";
    /**
     * Size defaults keep their unit inside the string, 22px here, rather than being numbers.
     * Anything that does arithmetic on them has to separate the digits from the unit first.
     */
    final static String DEFAULT_ITEM_HEIGHT = "22px";

    final static String ITEM_WIDTH = "Phase_ItemWidth";
    final static String ITEM_WIDTH_TITLE = "Phase item width";
    final static String ITEM_WIDTH_DESCRIPTION = "The width of the phase item.";
    /**
     * The width default of 85px against the 22px height makes a default item roughly four times as
     * wide as it is tall.
     */
    final static String DEFAULT_ITEM_WIDTH = "85px";

    final static String ITEM_GAP = "Phase_ItemGap";
    final static String ITEM_GAP_TITLE = "Phase item gap";
    /**
     * The description tells users that the gap's minimum depends on the arrow spike width. This
     * interface only stores that text and enforces no minimum itself.
     */
    final static String ITEM_GAP_DESCRIPTION = "The extra space between phase items. Minimum value depends on arrow spike width.";
    /**
     * A 0px default adds no extra space between items unless a theme raises it.
     */
    final static String DEFAULT_ITEM_GAP = "0px";

    final static String ARROW_SPIKE_WIDTH = "Phase_ArrowSpikeWidth";
    final static String ARROW_SPIKE_WIDTH_TITLE = "Phase item arrow spike or tail width";
    final static String ARROW_SPIKE_WIDTH_DESCRIPTION = "Length of the classic arrow spike or tail.";
    /**
     * The 13px arrow spike default is the length used for both the spike and the tail, as the
     * title states.
     */
    final static String DEFAULT_ARROW_SPIKE_WIDTH = "13px";

    final static String CHISEL_SPIKE_WIDTH = "Phase_ChiselSpikeWidth";
    final static String CHISEL_SPIKE_WIDTH_TITLE = "Phase item chisel spike or tail width";
    final static String CHISEL_SPIKE_WIDTH_DESCRIPTION = "Length of the chisel like spike or tail.";
    /**
     * The chisel default of 26px is exactly twice the 13px arrow default, so the two spike styles
     * differ in length when both keep their defaults.
     */
    final static String DEFAULT_CHISEL_SPIKE_WIDTH = "26px";

    // *******************************************************************
    // Planning
    // *******************************************************************
    final static String PLANNING_ACTIVE_BACKGROUND_COLOR = "Phase_PlanningActiveBackgroundColor";
    /**
     * Planning is the only group limited to active and passed states, with no ahead or next
     * colours. From here on, each state gets a background key and a text key of its own.
     */
    final static String PLANNING_ACTIVE_BACKGROUND_COLOR_TITLE = "Planning active background color";
    final static String PLANNING_ACTIVE_BACKGROUND_COLOR_DESCRIPTION = "";
    /**
     * #00b2ff is the active background default for planning, annotation, inspection, rework,
     * completed and signature. All six therefore start with the same active background until a
     * theme overrides one. Terminal alone uses #ff0000 for its active background.
     */
    final static String DEFAULT_PLANNING_ACTIVE_BACKGROUND_COLOR = "#00b2ff";

    final static String PLANNING_ACTIVE_TEXT_COLOR = "Phase_PlanningActiveTextColor";
    final static String PLANNING_ACTIVE_TEXT_COLOR_TITLE = "Planning active text color";
    final static String PLANNING_ACTIVE_TEXT_COLOR_DESCRIPTION = "";
    final static String DEFAULT_PLANNING_ACTIVE_TEXT_COLOR = "#ffffff";

    final static String PLANNING_PASSED_BACKGROUND_COLOR = "Phase_PlanningPassedBackgroundColor";
    final static String PLANNING_PASSED_BACKGROUND_COLOR_TITLE = "Planning passed background color";
    final static String PLANNING_PASSED_BACKGROUND_COLOR_DESCRIPTION = "";
    /**
     * The passed pair here, #ffffff background with #cccccc text, matches the passed pair of
     * annotation, inspection and rework. It also matches the ahead pair of rework, completed and
     * signature.
     */
    final static String DEFAULT_PLANNING_PASSED_BACKGROUND_COLOR = "#ffffff";

    final static String PLANNING_PASSED_TEXT_COLOR = "Phase_PlanningPassedTextColor";
    final static String PLANNING_PASSED_TEXT_COLOR_TITLE = "Planning passed text color";
    final static String PLANNING_PASSED_TEXT_COLOR_DESCRIPTION = "";
    final static String DEFAULT_PLANNING_PASSED_TEXT_COLOR = "#cccccc";

    // *******************************************************************
    // Annotations
    // *******************************************************************
    final static String ANNOTATION_NEXT_BACKGROUND_COLOR = "Phase_AnnotationNextBackgroundColor";
    /**
     * Annotation adds a next state before active and passed, giving three states and six colour
     * keys.
     */
    final static String ANNOTATION_NEXT_BACKGROUND_COLOR_TITLE = "Annotation next background color";
    final static String ANNOTATION_NEXT_BACKGROUND_COLOR_DESCRIPTION = "";
    final static String DEFAULT_ANNOTATION_NEXT_BACKGROUND_COLOR = "#ffffff";

    final static String ANNOTATION_NEXT_TEXT_COLOR = "Phase_AnnotationNextTextColor";
    final static String ANNOTATION_NEXT_TEXT_COLOR_TITLE = "Annotation next text color";
    final static String ANNOTATION_NEXT_TEXT_COLOR_DESCRIPTION = "";
    /**
     * The next text default #00aa00 is shared by the annotation, inspection and completed next
     * states. Rework's next state uses #ff0000 instead.
     */
    final static String DEFAULT_ANNOTATION_NEXT_TEXT_COLOR = "#00aa00";

    final static String ANNOTATION_ACTIVE_BACKGROUND_COLOR = "Phase_AnnotationActiveBackgroundColor";
    final static String ANNOTATION_ACTIVE_BACKGROUND_COLOR_TITLE = "Annotation active background color";
    final static String ANNOTATION_ACTIVE_BACKGROUND_COLOR_DESCRIPTION = "";
    final static String DEFAULT_ANNOTATION_ACTIVE_BACKGROUND_COLOR = "#00b2ff";

    final static String ANNOTATION_ACTIVE_TEXT_COLOR = "Phase_AnnotationActiveTextColor";
    final static String ANNOTATION_ACTIVE_TEXT_COLOR_TITLE = "Annotation active text color";
    final static String ANNOTATION_ACTIVE_TEXT_COLOR_DESCRIPTION = "";
    final static String DEFAULT_ANNOTATION_ACTIVE_TEXT_COLOR = "#ffffff";

    final static String ANNOTATION_PASSED_BACKGROUND_COLOR = "Phase_AnnotationPassedBackgroundColor";
    final static String ANNOTATION_PASSED_BACKGROUND_COLOR_TITLE = "Annotation passed background color";
    final static String ANNOTATION_PASSED_BACKGROUND_COLOR_DESCRIPTION = "";
    final static String DEFAULT_ANNOTATION_PASSED_BACKGROUND_COLOR = "#ffffff";

    final static String ANNOTATION_PASSED_TEXT_COLOR = "Phase_AnnotationPassedTextColor";
    final static String ANNOTATION_PASSED_TEXT_COLOR_TITLE = "Annotation passed text color";
    final static String ANNOTATION_PASSED_TEXT_COLOR_DESCRIPTION = "";
    final static String DEFAULT_ANNOTATION_PASSED_TEXT_COLOR = "#cccccc";

    // *******************************************************************
    // Inspection
    // *******************************************************************
    final static String INSPECTION_NEXT_BACKGROUND_COLOR = "Phase_InspectionNextBackgroundColor";
    /**
     * Inspection repeats annotation's three states with identical defaults but under separate
     * keys, so a theme can change one group without touching the other.
     */
    final static String INSPECTION_NEXT_BACKGROUND_COLOR_TITLE = "Inspection next background color";
    final static String INSPECTION_NEXT_BACKGROUND_COLOR_DESCRIPTION = "";
    final static String DEFAULT_INSPECTION_NEXT_BACKGROUND_COLOR = "#ffffff";

    final static String INSPECTION_NEXT_TEXT_COLOR = "Phase_InspectionNextTextColor";
    final static String INSPECTION_NEXT_TEXT_COLOR_TITLE = "Inspection next text color";
    final static String INSPECTION_NEXT_TEXT_COLOR_DESCRIPTION = "";
    final static String DEFAULT_INSPECTION_NEXT_TEXT_COLOR = "#00aa00";

    final static String INSPECTION_ACTIVE_BACKGROUND_COLOR = "Phase_InspectionActiveBackgroundColor";
    final static String INSPECTION_ACTIVE_BACKGROUND_COLOR_TITLE = "Inspection active background color";
    final static String INSPECTION_ACTIVE_BACKGROUND_COLOR_DESCRIPTION = "";
    final static String DEFAULT_INSPECTION_ACTIVE_BACKGROUND_COLOR = "#00b2ff";

    final static String INSPECTION_ACTIVE_TEXT_COLOR = "Phase_InspectionActiveTextColor";
    final static String INSPECTION_ACTIVE_TEXT_COLOR_TITLE = "Inspection active text color";
    final static String INSPECTION_ACTIVE_TEXT_COLOR_DESCRIPTION = "";
    final static String DEFAULT_INSPECTION_ACTIVE_TEXT_COLOR = "#ffffff";

    final static String INSPECTION_PASSED_BACKGROUND_COLOR = "Phase_InspectionPassedBackgroundColor";
    final static String INSPECTION_PASSED_BACKGROUND_COLOR_TITLE = "Inspection passed background color";
    final static String INSPECTION_PASSED_BACKGROUND_COLOR_DESCRIPTION = "";
    final static String DEFAULT_INSPECTION_PASSED_BACKGROUND_COLOR = "#ffffff";

    final static String INSPECTION_PASSED_TEXT_COLOR = "Phase_InspectionPassedTextColor";
    final static String INSPECTION_PASSED_TEXT_COLOR_TITLE = "Inspection passed text color";
    final static String INSPECTION_PASSED_TEXT_COLOR_DESCRIPTION = "";
    final static String DEFAULT_INSPECTION_PASSED_TEXT_COLOR = "#cccccc";

    // *******************************************************************
    // Wait
    // *******************************************************************
    final static String WAIT_TEXT_COLOR = "Phase_WaitTextColor";
    /**
     * Wait has only a text colour and no background key. Its default #0000ff appears in no other
     * setting here.
     */
    final static String WAIT_TEXT_COLOR_TITLE = "Wait text color";
    final static String WAIT_TEXT_COLOR_DESCRIPTION = "";
    final static String DEFAULT_WAIT_TEXT_COLOR = "#0000ff";

    // *******************************************************************
    // Rework
    // *******************************************************************
    final static String REWORK_AHEAD_BACKGROUND_COLOR = "Phase_ReworkAheadBackgroundColor";
    /**
     * Rework and completed are the only groups with all four states (ahead, next, active, passed),
     * each with a background and text key, so eight keys apiece.
     */
    final static String REWORK_AHEAD_BACKGROUND_COLOR_TITLE = "Rework ahead background color";
    final static String REWORK_AHEAD_BACKGROUND_COLOR_DESCRIPTION = "";
    final static String DEFAULT_REWORK_AHEAD_BACKGROUND_COLOR = "#ffffff";

    final static String REWORK_AHEAD_TEXT_COLOR = "Phase_ReworkAheadTextColor";
    final static String REWORK_AHEAD_TEXT_COLOR_TITLE = "Rework ahead text color";
    final static String REWORK_AHEAD_TEXT_COLOR_DESCRIPTION = "";
    final static String DEFAULT_REWORK_AHEAD_TEXT_COLOR = "#cccccc";

    final static String REWORK_NEXT_BACKGROUND_COLOR = "Phase_ReworkNextBackgroundColor";
    final static String REWORK_NEXT_BACKGROUND_COLOR_TITLE = "Rework next background color";
    final static String REWORK_NEXT_BACKGROUND_COLOR_DESCRIPTION = "";
    final static String DEFAULT_REWORK_NEXT_BACKGROUND_COLOR = "#ffffff";

    final static String REWORK_NEXT_TEXT_COLOR = "Phase_ReworkNextTextColor";
    final static String REWORK_NEXT_TEXT_COLOR_TITLE = "Rework next text color";
    final static String REWORK_NEXT_TEXT_COLOR_DESCRIPTION = "";
    /**
     * Rework's next text default #ff0000 is the same value as the terminal active background.
     */
    final static String DEFAULT_REWORK_NEXT_TEXT_COLOR = "#ff0000";

    final static String REWORK_ACTIVE_BACKGROUND_COLOR = "Phase_ReworkActiveBackgroundColor";
    final static String REWORK_ACTIVE_BACKGROUND_COLOR_TITLE = "Rework active background color";
    final static String REWORK_ACTIVE_BACKGROUND_COLOR_DESCRIPTION = "";
    final static String DEFAULT_REWORK_ACTIVE_BACKGROUND_COLOR = "#00b2ff";

    final static String REWORK_ACTIVE_TEXT_COLOR = "Phase_ReworkActiveTextColor";
    final static String REWORK_ACTIVE_TEXT_COLOR_TITLE = "Rework active text color";
    final static String REWORK_ACTIVE_TEXT_COLOR_DESCRIPTION = "";
    final static String DEFAULT_REWORK_ACTIVE_TEXT_COLOR = "#ffffff";

    final static String REWORK_PASSED_BACKGROUND_COLOR = "Phase_ReworkPassedBackgroundColor";
    final static String REWORK_PASSED_BACKGROUND_COLOR_TITLE = "Rework passed background color";
    final static String REWORK_PASSED_BACKGROUND_COLOR_DESCRIPTION = "";
    final static String DEFAULT_REWORK_PASSED_BACKGROUND_COLOR = "#ffffff";

    final static String REWORK_PASSED_TEXT_COLOR = "Phase_ReworkPassedTextColor";
    final static String REWORK_PASSED_TEXT_COLOR_TITLE = "Rework passed text color";
    final static String REWORK_PASSED_TEXT_COLOR_DESCRIPTION = "";
    final static String DEFAULT_REWORK_PASSED_TEXT_COLOR = "#cccccc";

    // *******************************************************************
    // Completed
    // *******************************************************************
    final static String COMPLETED_AHEAD_BACKGROUND_COLOR = "Phase_CompletedAheadBackgroundColor";
    /**
     * Completed starts with the same ahead defaults as rework: #ffffff background and #cccccc
     * text.
     */
    final static String COMPLETED_AHEAD_BACKGROUND_COLOR_TITLE = "Completed ahead background color";
    final static String COMPLETED_AHEAD_BACKGROUND_COLOR_DESCRIPTION = "";
    final static String DEFAULT_COMPLETED_AHEAD_BACKGROUND_COLOR = "#ffffff";

    final static String COMPLETED_AHEAD_TEXT_COLOR = "Phase_CompletedAheadTextColor";
    final static String COMPLETED_AHEAD_TEXT_COLOR_TITLE = "Completed ahead text color";
    final static String COMPLETED_AHEAD_TEXT_COLOR_DESCRIPTION = "";
    final static String DEFAULT_COMPLETED_AHEAD_TEXT_COLOR = "#cccccc";

    final static String COMPLETED_NEXT_BACKGROUND_COLOR = "Phase_CompletedNextBackgroundColor";
    final static String COMPLETED_NEXT_BACKGROUND_COLOR_TITLE = "Completed next background color";
    final static String COMPLETED_NEXT_BACKGROUND_COLOR_DESCRIPTION = "";
    final static String DEFAULT_COMPLETED_NEXT_BACKGROUND_COLOR = "#ffffff";

    final static String COMPLETED_NEXT_TEXT_COLOR = "Phase_CompletedNextTextColor";
    final static String COMPLETED_NEXT_TEXT_COLOR_TITLE = "Completed next text color";
    final static String COMPLETED_NEXT_TEXT_COLOR_DESCRIPTION = "";
    final static String DEFAULT_COMPLETED_NEXT_TEXT_COLOR = "#00aa00";

    final static String COMPLETED_ACTIVE_BACKGROUND_COLOR = "Phase_CompletedActiveBackgroundColor";
    final static String COMPLETED_ACTIVE_BACKGROUND_COLOR_TITLE = "Completed active background color";
    final static String COMPLETED_ACTIVE_BACKGROUND_COLOR_DESCRIPTION = "";
    final static String DEFAULT_COMPLETED_ACTIVE_BACKGROUND_COLOR = "#00b2ff";

    final static String COMPLETED_ACTIVE_TEXT_COLOR = "Phase_CompletedActiveTextColor";
    final static String COMPLETED_ACTIVE_TEXT_COLOR_TITLE = "Completed active text color";
    final static String COMPLETED_ACTIVE_TEXT_COLOR_DESCRIPTION = "";
    final static String DEFAULT_COMPLETED_ACTIVE_TEXT_COLOR = "#ffffff";

    final static String COMPLETED_PASSED_BACKGROUND_COLOR = "Phase_CompletedPassedBackgroundColor";
    final static String COMPLETED_PASSED_BACKGROUND_COLOR_TITLE = "Completed passed background color";
    final static String COMPLETED_PASSED_BACKGROUND_COLOR_DESCRIPTION = "";
    /**
     * Unlike the other passed backgrounds, completed passed defaults to #00b2ff with #ffffff text,
     * exactly the pair its active state uses. With defaults, a passed completed item therefore
     * carries the same colours as an active one.
     */
    final static String DEFAULT_COMPLETED_PASSED_BACKGROUND_COLOR = "#00b2ff";

    final static String COMPLETED_PASSED_TEXT_COLOR = "Phase_CompletedPassedTextColor";
    final static String COMPLETED_PASSED_TEXT_COLOR_TITLE = "Completed passed text color";
    final static String COMPLETED_PASSED_TEXT_COLOR_DESCRIPTION = "";
    final static String DEFAULT_COMPLETED_PASSED_TEXT_COLOR = "#ffffff";

    // *******************************************************************
    // Signature
    // *******************************************************************
    final static String SIGNATURE_AHEAD_BACKGROUND_COLOR = "Phase_SignatureAheadBackgroundColor";
    /**
     * Signature has ahead, active and passed states but no next state, so it has six keys.
     */
    final static String SIGNATURE_AHEAD_BACKGROUND_COLOR_TITLE = "Signature ahead background color";
    final static String SIGNATURE_AHEAD_BACKGROUND_COLOR_DESCRIPTION = "";
    final static String DEFAULT_SIGNATURE_AHEAD_BACKGROUND_COLOR = "#ffffff";

    final static String SIGNATURE_AHEAD_TEXT_COLOR = "Phase_SignatureAheadTextColor";
    final static String SIGNATURE_AHEAD_TEXT_COLOR_TITLE = "Signature ahead text color";
    final static String SIGNATURE_AHEAD_TEXT_COLOR_DESCRIPTION = "";
    final static String DEFAULT_SIGNATURE_AHEAD_TEXT_COLOR = "#cccccc";

    final static String SIGNATURE_ACTIVE_BACKGROUND_COLOR = "Phase_SignatureActiveBackgroundColor";
    final static String SIGNATURE_ACTIVE_BACKGROUND_COLOR_TITLE = "Signature active background color";
    final static String SIGNATURE_ACTIVE_BACKGROUND_COLOR_DESCRIPTION = "";
    final static String DEFAULT_SIGNATURE_ACTIVE_BACKGROUND_COLOR = "#00b2ff";

    final static String SIGNATURE_ACTIVE_TEXT_COLOR = "Phase_SignatureActiveTextColor";
    final static String SIGNATURE_ACTIVE_TEXT_COLOR_TITLE = "Signature active text color";
    final static String SIGNATURE_ACTIVE_TEXT_COLOR_DESCRIPTION = "";
    final static String DEFAULT_SIGNATURE_ACTIVE_TEXT_COLOR = "#ffffff";

    final static String SIGNATURE_PASSED_BACKGROUND_COLOR = "Phase_SignaturePassedBackgroundColor";
    final static String SIGNATURE_PASSED_BACKGROUND_COLOR_TITLE = "Signature passed background color";
    final static String SIGNATURE_PASSED_BACKGROUND_COLOR_DESCRIPTION = "";
    /**
     * Signature passed defaults to #00aa00 with #ffffff text. #00aa00 otherwise appears only as
     * the next-state text colour of annotation, inspection and completed.
     */
    final static String DEFAULT_SIGNATURE_PASSED_BACKGROUND_COLOR = "#00aa00";

    final static String SIGNATURE_PASSED_TEXT_COLOR = "Phase_SignaturePassedTextColor";
    final static String SIGNATURE_PASSED_TEXT_COLOR_TITLE = "Signature passed text color";
    final static String SIGNATURE_PASSED_TEXT_COLOR_DESCRIPTION = "";
    final static String DEFAULT_SIGNATURE_PASSED_TEXT_COLOR = "#ffffff";

    // *******************************************************************
    // Terminal
    // *******************************************************************
    final static String TERMINAL_ACTIVE_BACKGROUND_COLOR = "Phase_TerminalActiveBackgroundColor";
    /**
     * Terminal has only an active state. Its #ff0000 background differs from the #00b2ff active
     * background of every other group, while its #ffffff text matches theirs.
     */
    final static String TERMINAL_ACTIVE_BACKGROUND_COLOR_TITLE = "Terminal active background color";
    final static String TERMINAL_ACTIVE_BACKGROUND_COLOR_DESCRIPTION = "";
    final static String DEFAULT_TERMINAL_ACTIVE_BACKGROUND_COLOR = "#ff0000";

    final static String TERMINAL_ACTIVE_TEXT_COLOR = "Phase_TerminalActiveTextColor";
    final static String TERMINAL_ACTIVE_TEXT_COLOR_TITLE = "Terminal active text color";
    final static String TERMINAL_ACTIVE_TEXT_COLOR_DESCRIPTION = "";
    final static String DEFAULT_TERMINAL_ACTIVE_TEXT_COLOR = "#ffffff";

    /**
     * Every getter returns String, matching the string defaults, so sizes come back with their
     * unit and colours as hex text. The interface says nothing about null results or about falling
     * back to the DEFAULT_ constants.
     */
    String getItemHeight();

    String getItemWidth();

    String getItemGap();

    String getArrowSpikeWidth();

    String getChiselSpikeWidth();

    /**
     * Getters run in the same group and state order as the constants above. Each name is the key's
     * stem in camel case, e.g. PLANNING_ACTIVE_BACKGROUND_COLOR pairs with
     * getPlanningActiveBackgroundColor.
     */
    String getPlanningActiveBackgroundColor();

    String getPlanningActiveTextColor();

    String getPlanningPassedBackgroundColor();

    String getPlanningPassedTextColor();

    String getAnnotationNextBackgroundColor();

    String getAnnotationNextTextColor();

    String getAnnotationActiveBackgroundColor();

    String getAnnotationActiveTextColor();

    String getAnnotationPassedBackgroundColor();

    String getAnnotationPassedTextColor();

    String getInspectionNextBackgroundColor();

    String getInspectionNextTextColor();

    String getInspectionActiveBackgroundColor();

    String getInspectionActiveTextColor();

    String getInspectionPassedBackgroundColor();

    String getInspectionPassedTextColor();

    /**
     * This is the only wait getter, matching the single wait key.
     */
    String getWaitTextColor();

    /**
     * As with the keys, rework and completed each get eight getters, one per state and colour
     * role.
     */
    String getReworkAheadBackgroundColor();

    String getReworkAheadTextColor();

    String getReworkNextBackgroundColor();

    String getReworkNextTextColor();

    String getReworkActiveBackgroundColor();

    String getReworkActiveTextColor();

    String getReworkPassedBackgroundColor();

    String getReworkPassedTextColor();

    String getCompletedAheadBackgroundColor();

    String getCompletedAheadTextColor();

    String getCompletedNextBackgroundColor();

    String getCompletedNextTextColor();

    String getCompletedActiveBackgroundColor();

    String getCompletedActiveTextColor();

    String getCompletedPassedBackgroundColor();

    String getCompletedPassedTextColor();

    String getSignatureAheadBackgroundColor();

    String getSignatureAheadTextColor();

    String getSignatureActiveBackgroundColor();

    String getSignatureActiveTextColor();

    String getSignaturePassedBackgroundColor();

    String getSignaturePassedTextColor();

    /**
     * The terminal getters close the list: 46 keys and 46 getters in all. Adding a setting here
     * means four constants plus a getter, and every concrete implementing class must then
     * implement the new getter or it will not compile.
     */
    String getTerminalActiveBackgroundColor();

    String getTerminalActiveTextColor();
}
