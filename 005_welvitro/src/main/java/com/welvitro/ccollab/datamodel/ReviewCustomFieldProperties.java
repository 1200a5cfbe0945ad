/*
 * Wraps the "ReviewCustomFieldProperties" metadata of one custom field and stores which review
 * phases the field is shown in as one int under "Visible Phase". Each phase sets bit 1 << its
 * database code, -1 means every phase and 0 means none. The query methods and the dropdown items
 * read this int, and the setters write it. getVisiblityOptions builds the dropdown list,
 * setVisiblePhaseItem parses a chosen item's value back into the int, and createSystemMetaData
 * registers the key with a default of -1.
 */
package com.welvitro.ccollab.datamodel;

import com.google.common.base.Predicate;
import com.welvitro.annotations.Immutable;
import com.welvitro.util.Objects;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.Validate;

public class ReviewCustomFieldProperties {
    public static final String METADATA_CATEGORY = "ReviewCustomFieldProperties";

    public static final String VISIBLE_PHASE = "Visible Phase";
    /**
     * -1 has every bit set, but it is checked explicitly so that no phase mask has to be built for
     * it.
     */
    static final int ANY_PHASE = -1;
    private static final int NO_PHASE = 0;
    static final String ANY_PHASE_LABEL = "Any";
    static final String NO_PHASE_LABEL = "None";

    private final MetaDataObject fieldMetaData;

    public ReviewCustomFieldProperties(MetaDataDescription description) {
        this.fieldMetaData = description.getMetaData(METADATA_CATEGORY);
    }

    public Set<Phase> getVisiblePhases() {
        EnumSet<Phase> phases = EnumSet.noneOf(Phase.class);
        for( Phase phase : Phase.values() ) {
            if( isVisibleInPhase(phase) ) {
                phases.add(phase);
            }
        }
        return phases;
    }

    public boolean isVisibleInPhase(Phase phase) {
        int visiblePhaseBits = fieldMetaData.getInt(VISIBLE_PHASE);
        if( ANY_PHASE == visiblePhaseBits ) {
            return true;
        } else if( NO_PHASE == visiblePhaseBits ) {
            return false;
        } else if( phase == null ) {
            return phaseInBits(Phase.PLANNING, visiblePhaseBits);
        } else {
            return phaseInBits(phase, visiblePhaseBits);
        }
    }

    public boolean isVisibleOnlyInPhase(Phase phase) {
        int visiblePhaseBits = fieldMetaData.getInt(VISIBLE_PHASE);
        // This is an exact match, so a mask with other phases also set, or -1 for any phase,
        // returns false.
        return visiblePhaseBits == phaseToBits((Phase) Objects.defaultIfNull(phase, Phase.PLANNING));
    }

    public IDropDownItem getVisiblePhase() {
        int visiblePhaseBits;
        // Missing metadata is shown as "Any" rather than failing.
        if( fieldMetaData == null ) {
            visiblePhaseBits = ANY_PHASE;
        } else {
            visiblePhaseBits = fieldMetaData.getInt(VISIBLE_PHASE);
        }
        if( visiblePhaseBits == ANY_PHASE ) {
            return PhaseSelection.ANY;
        } else if( visiblePhaseBits == NO_PHASE ) {
            return PhaseSelection.NONE;
        } else {
            // Only the lowest set bit is used. For example, bits 4 (binary 100) give 2 trailing
            // zeros, which is looked up as the phase with code 2.
            Phase phase = Phase.fromDbCode(Integer.numberOfTrailingZeros(visiblePhaseBits));
            if( phase == null ) {
                throw new IllegalStateException("Illegal setting for review custom field visibility: " + visiblePhaseBits);
            }
            return new PhaseSelection(phase);
        }
    }

    public void setVisiblePhaseItem(IDropDownItem selection) {
        // The item's value is the decimal string of the mask ("-1", "0" or a phase bit), so this
        // reverses the PhaseSelection constructors. A non-numeric value throws
        // NumberFormatException.
        setVisiblePhaseBits(Integer.valueOf(selection.getValue()));
    }

    public void setVisiblePhaseBits(int visiblePhaseBits) {
        fieldMetaData.setInt(VISIBLE_PHASE, visiblePhaseBits);
    }

    public void setVisiblePhase(Phase phase) {
        setVisiblePhaseBits(phaseToBits(phase));
    }

    static int phaseToBits(Phase phase) {
        // Each phase occupies one bit of an int, so only IDs up to 31 fit
        Validate.isTrue(phase.getDbCode() <= 31, "Phase ID is is out of bit field range");
        // Code 31 sets the sign bit, so its mask is Integer.MIN_VALUE, which is negative but
        // distinct from -1.
        return 1 << phase.getDbCode();
    }

    static boolean phaseInBits(Phase phase, int bits) {
        return 0 != (bits & phaseToBits(phase));
    }

    @Immutable
    private static class PhaseSelection extends DropDownItem implements IDropDownItem {
        static final PhaseSelection ANY = new PhaseSelection(ANY_PHASE_LABEL, ANY_PHASE);
        static final PhaseSelection NONE = new PhaseSelection(NO_PHASE_LABEL, NO_PHASE);

        private PhaseSelection(String displayName, int value) {
            super(String.valueOf(value), displayName);
        }

        public PhaseSelection(Phase phase) {
            super(String.valueOf(phaseToBits(phase)), phase.getName());
        }
    }

    /**
     * Lists "Any" first, then each phase accepted by the predicate in enum order, then "None"
     * last.
     */
    public static List<IDropDownItem> getVisiblityOptions(Engine engine, Predicate<Phase> phasePredicate) {
        List<IDropDownItem> items = new ArrayList<IDropDownItem>();
        items.add(PhaseSelection.ANY);
        for( Phase phase : Phase.values() ) {
            if( phasePredicate.apply(phase) ) {
                items.add(new PhaseSelection(phase));
            }
        }
        items.add(PhaseSelection.NONE);
        return items;
    }

    static void createSystemMetaData(Engine engine) {
        engine.metaDataDescriptionCreate(METADATA_CATEGORY, VISIBLE_PHASE, MetaDataDescription.Type.INTEGER, MetaDataDescription.class);
        MetaDataObject defaults = MetaDataObject.createForDefaults(engine, ReviewCustomFieldProperties.METADATA_CATEGORY);
        // New fields default to -1, so they are visible in every phase until changed.
        defaults.setInt(ReviewCustomFieldProperties.VISIBLE_PHASE, ReviewCustomFieldProperties.ANY_PHASE);
    }

    /**
     * Keeps only descriptions whose field is visible in the given phase. A null phase is checked
     * as PLANNING.
     */
    public static class FieldIsVisiblePredicate implements Predicate<MetaDataDescription> {
        private Phase phase;

        public FieldIsVisiblePredicate(Phase phase) {
            this.phase = phase;
        }

        public boolean apply(MetaDataDescription input) {
            return new ReviewCustomFieldProperties(input).isVisibleInPhase(phase);
        }
    }
}
