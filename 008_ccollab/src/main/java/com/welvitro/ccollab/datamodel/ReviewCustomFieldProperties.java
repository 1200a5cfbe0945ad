/*
 * Stores and reads which review phases a custom field is shown in, as an int bit mask kept in the
 * field's metadata under the "Visible Phase" key. Each phase adds the bit 1 << phase id, while -1
 * means any phase and 0 means none. isVisibleInPhase and getVisiblePhase read the mask and the
 * setters write it. Dropdown items carry the same mask as their string value, so a chosen item can
 * be written back unchanged. createSystemMetaData registers the key with a default of any phase.
 */
package com.welvitro.ccollab.datamodel;

import com.welvitro.annotations.Immutable;
import com.welvitro.ccollab.datamodel.api.IMetaDataDescription;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections.Predicate;
import org.apache.commons.lang.Validate;

public class ReviewCustomFieldProperties
{
	public static final String METADATA_CATEGORY = "ReviewCustomFieldProperties";

	public static final String VISIBLE_PHASE = "Visible Phase";

	/**
	 * -1 has every bit set, so both readers test it before any per-phase bit test; NO_PHASE, 0,
	 * has no bits set.
	 */
	static final int ANY_PHASE = -1;
	private static final int NO_PHASE = 0;
	
	static final String ANY_PHASE_LABEL = "Any";
	static final String NO_PHASE_LABEL = "None";
	
	private final Engine engine;
	private final MetaDataObject fieldMetaData;

	public ReviewCustomFieldProperties(MetaDataDescription description)
	{
		engine = description.getEngine();
		fieldMetaData = description.getMetaData(METADATA_CATEGORY);
	}
	 	
	public boolean isVisibleInPhase(Phase phase)
	{
		int visiblePhaseBits = fieldMetaData.getInt(VISIBLE_PHASE);
		if (ANY_PHASE == visiblePhaseBits)
		{
			return true;
		}
		
		if (NO_PHASE == visiblePhaseBits)
		{
			return false;
		}
		
		// A null phase is checked as the engine's planning phase.
		if (phase == null)
		{
			return phaseInBits(engine.phaseGetPlanning(), visiblePhaseBits);
		}
		else
		{
			return phaseInBits(phase, visiblePhaseBits);
		}
	}
	
	/**
	 * Returns the visible phase property as a PhaseSelection for display in dropdown lists. 
	 */
	public IDropDownItem getVisiblePhase()
	{
		int visiblePhaseBits = ANY_PHASE;
		if (fieldMetaData == null)
		{
			// no phase meta data: treat the field as visible in any phase
			visiblePhaseBits = ANY_PHASE;
		}
		else
		{
			visiblePhaseBits = fieldMetaData.getInt(VISIBLE_PHASE);
		}
		
		if (visiblePhaseBits == ANY_PHASE)
		{
			return PhaseSelection.ANY;
		}

		if (visiblePhaseBits == NO_PHASE)
		{
			return PhaseSelection.NONE;
		}

		// Only the lowest set bit is read: a mask of 8 has 3 trailing zeros, so phase id 3 is
		// looked up, and a mask with several bits shows only its lowest phase.
		Phase phase = engine.phaseById(Integer.numberOfTrailingZeros(visiblePhaseBits));

		if (phase == null)
		{
			throw new IllegalStateException(
					"Illegal setting for review custom field visibility: " + visiblePhaseBits);
		}

		return new PhaseSelection(phase);
	}

	/**
	 * Sets the visible phase property from a PhaseSelection as usually entered in
	 * dropdown lists. 
	 */
	public void setVisiblePhaseItem(IDropDownItem selection)
	{
		// The item's value is the mask as a decimal string, such as "-1" for Any, "0" for None or
		// "8" for phase id 3, parsed back to an int.
		setVisiblePhaseBits(Integer.valueOf(selection.getValue()));
	}
	
	public void setVisiblePhaseBits(int visiblePhaseBits)
	{
		fieldMetaData.setInt(VISIBLE_PHASE, visiblePhaseBits);
	}
	
	public void setVisiblePhase(Phase phase)
	{
		setVisiblePhaseBits(phaseToBits(phase));
	}

	static int phaseToBits(Phase phase)
	{
		// Java masks an int shift count to five bits, so ids above 31 would wrap; id 31 yields
		// Integer.MIN_VALUE, which differs from ANY_PHASE.
		Validate.isTrue(phase.getId() <= 31, "Phase ID is is out of bit field range");
		return (1 << phase.getId());
	}
	
	static boolean phaseInBits(Phase phase, int bits)
	{
		return 0 != (bits & phaseToBits(phase));
	}
	
	@Immutable
	private static class PhaseSelection extends DropDownItem implements IDropDownItem
	{
		static final PhaseSelection ANY  = new PhaseSelection(ANY_PHASE_LABEL, ANY_PHASE);
		static final PhaseSelection NONE = new PhaseSelection(NO_PHASE_LABEL, NO_PHASE);
		
		private PhaseSelection(String displayName, int value)
		{
			super(String.valueOf(value), displayName);
		}
	
		public PhaseSelection(Phase phase)
		{
			super(String.valueOf(phaseToBits(phase)), phase.getName());
		}
	}
	
	/**
	 * Options run Any, then each active phase in the order the engine returns them, then None.
	 */
	public static List<IDropDownItem> getVisiblityOptions(Engine engine)
	{
		List<IDropDownItem> items = new ArrayList<IDropDownItem>();
		items.add(PhaseSelection.ANY);
		for (Phase phase : engine.phasesGetAll())
		{
			if (phase.isActive())
			{
				items.add(new PhaseSelection(phase));
			}
		}
		items.add(PhaseSelection.NONE);
		return items;
	}

	public static class FieldIsVisiblePredicate implements Predicate
	{
		private Phase phase;

		public FieldIsVisiblePredicate(Phase phase)
		{
			this.phase = phase;
		}

		public boolean evaluate(Object object)
		{
			// Any other object type counts as not visible.
			if (object instanceof MetaDataDescription)
			{
				return new ReviewCustomFieldProperties((MetaDataDescription)object).isVisibleInPhase(phase);
			}

			return false;
		}
	}

	/**
	 * (Re)creates the required system meta data and fills in its default data. 
	 */
	static void createSystemMetaData(Engine engine)
	{
		engine.metaDataDescriptionCreate(METADATA_CATEGORY, VISIBLE_PHASE, IMetaDataDescription.Type.INTEGER,
				MetaDataDescription.class);
		MetaDataObject defaults = MetaDataObject.createForDefaults(engine, METADATA_CATEGORY);
		defaults.setInt(VISIBLE_PHASE, ANY_PHASE);
	}

}
