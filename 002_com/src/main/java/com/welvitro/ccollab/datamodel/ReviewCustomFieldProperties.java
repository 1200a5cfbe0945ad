/*
 * Reads and writes two integer settings in a review custom field's metadata: the phases in which
 * the field is visible, and the phase by which it is due. Each is a bit mask in which a phase sets
 * bit 1 << its db code, with -1 meaning any phase and 0 meaning none. The getters decode a mask
 * into a Phase or a drop-down item, and the setters write masks back. The static option builders
 * list the same PhaseSelection items a user picks from. createSystemMetaData registers both
 * settings with their defaults (visible in any phase, due by no phase), and
 * FieldIsVisiblePredicate wraps each field in an instance to test visibility.
 */
package com.welvitro.ccollab.datamodel;

import com.google.common.base.Predicate;
import com.welvitro.annotations.Immutable;
import com.welvitro.ccollab.datamodel.client.IDropDownItem;
import com.welvitro.ccollab.datamodel.client.Phase;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.Validate;

/**
 * Various properties of a custom field.
 */
public class ReviewCustomFieldProperties {

    public static final String METADATA_CATEGORY = "ReviewCustomFieldProperties";
    public static final String VISIBLE_PHASE = "Visible Phase";
    public static final String DUE_BY_PHASE = "Due By Phase";

    /**
     * -1 has every bit set, so it is checked explicitly before any bit test rather than being read
     * as a mask.
     */
    static final int ANY_PHASE = -1;
    private static final int NO_PHASE = 0;
    static final String ANY_PHASE_LABEL = "Any";
    static final String NO_PHASE_LABEL = "None";

    /**
     * The metadata for this field in METADATA_CATEGORY. Only getVisiblePhase and getDueByPhase
     * handle null here; the other methods dereference it directly.
     */
    private final MetaDataObject fieldMetaData;

    public ReviewCustomFieldProperties(MetaDataDescription reviewDescription) {
        this.fieldMetaData = reviewDescription.getMetaData(METADATA_CATEGORY);
    }

    /**
     * Rereads the stored mask once per phase through isVisibleInPhase, and the EnumSet keeps enum
     * order.
     */
    public Set<Phase> getVisiblePhases() {
        EnumSet<Phase> result = EnumSet.noneOf(Phase.class);
        for (Phase p : Phase.values()) {
            if (isVisibleInPhase(p)) {
                result.add(p);
            }
        }
        return result;
    }

    public boolean isVisibleInPhase(Phase p) {
        int visiblePhaseBits = fieldMetaData.getInt(VISIBLE_PHASE);
        if (ANY_PHASE == visiblePhaseBits) {
            return true;
        }
        if (NO_PHASE == visiblePhaseBits) {
            return false;
        }
        // A null phase is tested as PLANNING. Example: mask 6 (binary 110) and a phase with db
        // code 2 give 6 & 4 = 4, which is nonzero, so the field is visible.
        return p == null ? phaseInBits(Phase.PLANNING, visiblePhaseBits) : phaseInBits(p, visiblePhaseBits);
    }

    public boolean isVisibleOnlyInPhase(Phase phase) {
        int visiblePhaseBits = fieldMetaData.getInt(VISIBLE_PHASE);
        // Matches only a mask that has exactly this phase's single bit set, so -1, 0 or a mask
        // with several phases returns false.
        return visiblePhaseBits == phaseToBits(null == phase ? Phase.PLANNING : phase);
    }

    public IDropDownItem getVisiblePhase() {
        int visiblePhaseBits;
        if (fieldMetaData == null) {
            // Metadata that is absent is reported as the Any item.
            visiblePhaseBits = ANY_PHASE;
        } else {
            visiblePhaseBits = fieldMetaData.getInt(VISIBLE_PHASE);
        }

        if (visiblePhaseBits == ANY_PHASE) {
            return PhaseSelection.ANY;
        }
        if (visiblePhaseBits == NO_PHASE) {
            return PhaseSelection.NONE;
        }
        // numberOfTrailingZeros picks the lowest set bit, so mask 12 (binary 1100) yields db code
        // 2 and any higher bits are ignored.
        Phase phase = Phase.fromDbCode(Integer.numberOfTrailingZeros(visiblePhaseBits));
        if (phase == null) {
            throw new IllegalStateException("Illegal setting for review custom field visibility: " + visiblePhaseBits);
        }
        return new PhaseSelection(phase);
    }

    public boolean isAnyPhase(int visiblePhaseBits) {
        return visiblePhaseBits == ANY_PHASE;
    }

    public boolean isNonePhase(int visiblePhaseBits) {
        return visiblePhaseBits == NO_PHASE;
    }

    public void setVisiblePhaseItem(IDropDownItem visiblePhaseBits) {
        // The item's value string is the mask in decimal, as PhaseSelection builds it, for example
        // "-1" for Any. A non-numeric value makes Integer.valueOf throw NumberFormatException.
        setVisiblePhaseBits(Integer.valueOf(visiblePhaseBits.getValue()));
    }

    public void setVisiblePhaseBits(int visiblePhaseBits) {
        fieldMetaData.setInt(VISIBLE_PHASE, visiblePhaseBits);
    }

    public void setVisiblePhase(Phase visiblePhase) {
        setVisiblePhaseBits(phaseToBits(visiblePhase));
    }

    static int phaseToBits(Phase p) {
        // Throws IllegalArgumentException above 31, since an int has only 32 bits and a Java shift
        // uses only the low five bits of its count.
        Validate.isTrue(p.getDbCode() <= 31, "Phase ID is is out of bit field range");
        return 1 << p.getDbCode();
    }

    static boolean phaseInBits(Phase p, int field) {
        return 0 != (field & phaseToBits(p));
    }

    public static Phase getPhaseFromBits(int phaseBits) {
        // Unlike getVisiblePhase, this returns null rather than throwing when no phase has the
        // lowest set bit's code.
        return phaseBits == ANY_PHASE || phaseBits == NO_PHASE ? null : Phase.fromDbCode(Integer.numberOfTrailingZeros(phaseBits));
    }

    @Immutable
    private static class PhaseSelection extends DropDownItem implements IDropDownItem {
        static final PhaseSelection ANY = new PhaseSelection(ANY_PHASE_LABEL, ANY_PHASE);
        static final PhaseSelection NONE = new PhaseSelection(NO_PHASE_LABEL, 0);

        private PhaseSelection(String label, int value) {
            super(String.valueOf(value), label);
        }

        public PhaseSelection(Phase phase) {
            super(String.valueOf(phaseToBits(phase)), phase.getName());
        }
    }

    /**
     * Lists Any first, then the phases the filter accepts in enum order, then None last.
     */
    public static List<IDropDownItem> getVisiblityOptions(Engine engine, Predicate<Phase> phaseFilter) {
        List<IDropDownItem> phases = new ArrayList<IDropDownItem>();
        phases.add(PhaseSelection.ANY);
        for (Phase p : Phase.values()) {
            if (phaseFilter.apply(p))
                phases.add(new PhaseSelection(p));
        }
        phases.add(PhaseSelection.NONE);
        return phases;
    }

    public Phase getDueByPhase() {
        if (fieldMetaData == null) {
            return null;
        }

        int phaseBits = fieldMetaData.getInt(DUE_BY_PHASE);
        // Both 0 (the registered default) and -1 mean there is no due-by phase.
        if (phaseBits == NO_PHASE || phaseBits == ANY_PHASE) {
            return null;
        }
        Phase phase = Phase.fromDbCode(Integer.numberOfTrailingZeros(phaseBits));
        if (phase == null) {
            throw new IllegalStateException("Illegal setting for review custom field due by phase: " + phaseBits);
        }
        return phase;
    }

    public IDropDownItem getDueByPhaseItem() {
        Phase phase = getDueByPhase();
        if (phase == null) {
            // A missing, None or Any due-by setting is shown as the Any item.
            return PhaseSelection.ANY;
        } else {
            return new PhaseSelection(phase);
        }
    }

    public void setDueByPhaseBits(int dueByPhaseBits) {
        fieldMetaData.setInt(DUE_BY_PHASE, dueByPhaseBits);
    }

    /**
     * Offers Any plus the filtered members of Phase.DUE_BY_PHASE_PHASES, with no None item.
     */
    public static List<IDropDownItem> getDueByOptions(Predicate<Phase> phaseFilter) {
        List<IDropDownItem> phases = new ArrayList<IDropDownItem>();
        phases.add(PhaseSelection.ANY);
        for (Phase p : Phase.DUE_BY_PHASE_PHASES) {
            if (phaseFilter.apply(p))
                phases.add(new PhaseSelection(p));
        }

        return phases;
    }

    public static class FieldIsVisiblePredicate implements Predicate<MetaDataDescription> {
        private Phase phase;

        public FieldIsVisiblePredicate(Phase phase) {
            this.phase = phase;
        }

        public boolean apply(MetaDataDescription field) {
            // A hidden field is never visible, whatever its phase mask says.
            if (MetaDataUtilities.isHiddenCustomField(field)) {
                return false;
            }
            return new ReviewCustomFieldProperties(field).isVisibleInPhase(phase);
        }
    }

    /**
     * Must run before instances can read these settings, because it creates both integer
     * descriptions and the defaults that apply when a field has no value stored.
     */
    static void createSystemMetaData(Engine engine) {
        engine.metaDataDescriptionCreate(METADATA_CATEGORY, VISIBLE_PHASE, MetaDataDescription.Type.INTEGER, MetaDataDescription.class);
        engine.metaDataDescriptionCreate(METADATA_CATEGORY, DUE_BY_PHASE, MetaDataDescription.Type.INTEGER, MetaDataDescription.class);
        MetaDataObject defaults = MetaDataObject.createForDefaults(engine, METADATA_CATEGORY);
        defaults.setInt(VISIBLE_PHASE, ANY_PHASE);
        defaults.setInt(DUE_BY_PHASE, NO_PHASE);
    }
}
