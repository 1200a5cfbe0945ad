/*
 * Supplies item sizes and per-phase, per-state colors for a phase diagram through
 * IWebUIPhaseDiagramParts. Each getter passes a fixed key starting with Phase_ and a literal to
 * getValueDef from WebUIBaseParts, and returns the string unchanged, so overrides come from the
 * theme parts map given to the constructor. Not every phase has every state. Planning has only
 * active and passed, annotation and inspection have next, active and passed, and signature lacks
 * next. Terminal has only active, and wait offers a text color alone.
 */
package com.welvitro.ccollab.datamodel.themes.client;

import com.welvitro.ccollab.datamodel.themes.IWebUIPhaseDiagramParts;
import com.welvitro.ccollab.datamodel.themes.IWebUIThemePart;

import java.util.Map;

/**
 * Default implementation of IWebUIPhaseDiagramParts
 *
 */
public class WebUIPhaseDiagramParts extends WebUIBaseParts implements IWebUIPhaseDiagramParts
{
    /**
     * The map is handed straight to the base class, and every getter below reads from it by key.
     */
    public WebUIPhaseDiagramParts(Map<String, IWebUIThemePart> themeParts)
    {
        super(themeParts);
    }

    public WebUIPhaseDiagramParts()
    {
        super();
    }

    /**
     * Sizes are length strings that keep their unit, for example 22px high and 85px wide. Nothing
     * here parses them, so a caller doing arithmetic has to strip the unit itself.
     */
    @Override
    public String getItemHeight()
    {
        return getValueDef("Phase_ItemHeight", "22px");
    }

    @Override
    public String getItemWidth()
    {
        return getValueDef("Phase_ItemWidth", "85px");
    }

    /**
     * The literal gap is 0px, unlike the nonzero lengths around it.
     */
    @Override
    public String getItemGap()
    {
        return getValueDef("Phase_ItemGap", "0px");
    }

    /**
     * The arrow and chisel spike widths are read from separate keys. With these literals the
     * chisel spike (26px) is twice the arrow spike (13px), but changing one does not change the
     * other.
     */
    @Override
    public String getArrowSpikeWidth()
    {
        return getValueDef("Phase_ArrowSpikeWidth", "13px");
    }

    @Override
    public String getChiselSpikeWidth()
    {
        return getValueDef("Phase_ChiselSpikeWidth", "26px");
    }

    /**
     * Active items in the planning, annotation, inspection, rework, completed and signature phases
     * all use the literal pair #00b2ff background with #ffffff text. Because each phase reads its
     * own key, a theme that recolors active items needs one entry per phase.
     */
    @Override
    public String getPlanningActiveBackgroundColor()
    {
        return getValueDef("Phase_PlanningActiveBackgroundColor", "#00b2ff");
    }

    @Override
    public String getPlanningActiveTextColor()
    {
        return getValueDef("Phase_PlanningActiveTextColor", "#ffffff");
    }

    /**
     * Passed planning uses a white background with #cccccc text, the same literal pair as passed
     * annotation, inspection and rework. Passed completed and passed signature use different
     * pairs.
     */
    @Override
    public String getPlanningPassedBackgroundColor()
    {
        return getValueDef("Phase_PlanningPassedBackgroundColor", "#ffffff");
    }

    @Override
    public String getPlanningPassedTextColor()
    {
        return getValueDef("Phase_PlanningPassedTextColor", "#cccccc");
    }

    /**
     * Next-state text for annotation, inspection and completed uses the green #00aa00. Rework's
     * next-state text uses the red #ff0000 instead, in getReworkNextTextColor.
     */
    @Override
    public String getAnnotationNextBackgroundColor()
    {
        return getValueDef("Phase_AnnotationNextBackgroundColor", "#ffffff");
    }

    @Override
    public String getAnnotationNextTextColor()
    {
        return getValueDef("Phase_AnnotationNextTextColor", "#00aa00");
    }

    @Override
    public String getAnnotationActiveBackgroundColor()
    {
        return getValueDef("Phase_AnnotationActiveBackgroundColor", "#00b2ff");
    }

    @Override
    public String getAnnotationActiveTextColor()
    {
        return getValueDef("Phase_AnnotationActiveTextColor", "#ffffff");
    }

    @Override
    public String getAnnotationPassedBackgroundColor()
    {
        return getValueDef("Phase_AnnotationPassedBackgroundColor", "#ffffff");
    }

    @Override
    public String getAnnotationPassedTextColor()
    {
        return getValueDef("Phase_AnnotationPassedTextColor", "#cccccc");
    }

    @Override
    public String getInspectionNextBackgroundColor()
    {
        return getValueDef("Phase_InspectionNextBackgroundColor", "#ffffff");
    }

    @Override
    public String getInspectionNextTextColor()
    {
        return getValueDef("Phase_InspectionNextTextColor", "#00aa00");
    }

    @Override
    public String getInspectionActiveBackgroundColor()
    {
        return getValueDef("Phase_InspectionActiveBackgroundColor", "#00b2ff");
    }

    @Override
    public String getInspectionActiveTextColor()
    {
        return getValueDef("Phase_InspectionActiveTextColor", "#ffffff");
    }

    @Override
    public String getInspectionPassedBackgroundColor()
    {
        return getValueDef("Phase_InspectionPassedBackgroundColor", "#ffffff");
    }

    @Override
    public String getInspectionPassedTextColor()
    {
        return getValueDef("Phase_InspectionPassedTextColor", "#cccccc");
    }

    /**
     * Wait has only a text color; this class has no background getter for it.
     */
    @Override
    public String getWaitTextColor()
    {
        return getValueDef("Phase_WaitTextColor", "#0000ff");
    }

    /**
     * Rework and completed are the only two phases here that define all four states: ahead, next,
     * active and passed. Their ahead pairs use white behind #cccccc.
     */
    @Override
    public String getReworkAheadBackgroundColor()
    {
        return getValueDef("Phase_ReworkAheadBackgroundColor", "#ffffff");
    }

    @Override
    public String getReworkAheadTextColor()
    {
        return getValueDef("Phase_ReworkAheadTextColor", "#cccccc");
    }

    @Override
    public String getReworkNextBackgroundColor()
    {
        return getValueDef("Phase_ReworkNextBackgroundColor", "#ffffff");
    }

    @Override
    public String getReworkNextTextColor()
    {
        return getValueDef("Phase_ReworkNextTextColor", "#ff0000");
    }

    @Override
    public String getReworkActiveBackgroundColor()
    {
        return getValueDef("Phase_ReworkActiveBackgroundColor", "#00b2ff");
    }

    @Override
    public String getReworkActiveTextColor()
    {
        return getValueDef("Phase_ReworkActiveTextColor", "#ffffff");
    }

    @Override
    public String getReworkPassedBackgroundColor()
    {
        return getValueDef("Phase_ReworkPassedBackgroundColor", "#ffffff");
    }

    @Override
    public String getReworkPassedTextColor()
    {
        return getValueDef("Phase_ReworkPassedTextColor", "#cccccc");
    }

    @Override
    public String getCompletedAheadBackgroundColor()
    {
        return getValueDef("Phase_CompletedAheadBackgroundColor", "#ffffff");
    }

    @Override
    public String getCompletedAheadTextColor()
    {
        return getValueDef("Phase_CompletedAheadTextColor", "#cccccc");
    }

    @Override
    public String getCompletedNextBackgroundColor()
    {
        return getValueDef("Phase_CompletedNextBackgroundColor", "#ffffff");
    }

    @Override
    public String getCompletedNextTextColor()
    {
        return getValueDef("Phase_CompletedNextTextColor", "#00aa00");
    }

    @Override
    public String getCompletedActiveBackgroundColor()
    {
        return getValueDef("Phase_CompletedActiveBackgroundColor", "#00b2ff");
    }

    @Override
    public String getCompletedActiveTextColor()
    {
        return getValueDef("Phase_CompletedActiveTextColor", "#ffffff");
    }

    /**
     * Passed completed reuses the active literal pair #00b2ff with #ffffff. With no theme entries,
     * a passed completed item is therefore colored the same as an active one.
     */
    @Override
    public String getCompletedPassedBackgroundColor()
    {
        return getValueDef("Phase_CompletedPassedBackgroundColor", "#00b2ff");
    }

    @Override
    public String getCompletedPassedTextColor()
    {
        return getValueDef("Phase_CompletedPassedTextColor", "#ffffff");
    }

    @Override
    public String getSignatureAheadBackgroundColor()
    {
        return getValueDef("Phase_SignatureAheadBackgroundColor", "#ffffff");
    }

    @Override
    public String getSignatureAheadTextColor()
    {
        return getValueDef("Phase_SignatureAheadTextColor", "#cccccc");
    }

    @Override
    public String getSignatureActiveBackgroundColor()
    {
        return getValueDef("Phase_SignatureActiveBackgroundColor", "#00b2ff");
    }

    @Override
    public String getSignatureActiveTextColor()
    {
        return getValueDef("Phase_SignatureActiveTextColor", "#ffffff");
    }

    /**
     * Passed signature uses #00aa00 as a background, the same hex value that other phases use for
     * next-state text.
     */
    @Override
    public String getSignaturePassedBackgroundColor()
    {
        return getValueDef("Phase_SignaturePassedBackgroundColor", "#00aa00");
    }

    @Override
    public String getSignaturePassedTextColor()
    {
        return getValueDef("Phase_SignaturePassedTextColor", "#ffffff");
    }

    /**
     * Terminal defines only an active pair: red #ff0000 behind white #ffffff text.
     */
    @Override
    public String getTerminalActiveBackgroundColor()
    {
        return getValueDef("Phase_TerminalActiveBackgroundColor", "#ff0000");
    }

    @Override
    public String getTerminalActiveTextColor()
    {
        return getValueDef("Phase_TerminalActiveTextColor", "#ffffff");
    }
}
