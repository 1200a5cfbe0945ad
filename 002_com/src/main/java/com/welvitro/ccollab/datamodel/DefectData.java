/*
 * Holds a defect's stored fields: its state code, which defaults to open, and its text and
 * external name, which both default to empty, together with the limits the validators place on
 * text and external name.
 */
package com.welvitro.ccollab.datamodel;

import com.welvitro.ccollab.datamodel.client.DefectState;
import com.welvitro.ccollab.datamodel.client.ILocator;
import com.welvitro.ccollab.datamodel.internal.DataValidator;

import java.util.Map;
import java.util.Set;

final class DefectData extends VersionLocatableDataObjectBase<Defect, DefectData> {

	public Character state = DefectState.OPEN.getCode();

	public String text = "";

	public String externalName = "";

	private static final String FIELD_TEXT="text";

	@Override
	public void getValidators(Map<String, DataValidator> validators) {
		super.getValidators(validators);

		// Text is bounded by 0 and 16384.
		validators.put(FIELD_TEXT, new DataValidator(0, 16384));
		// The key "externalName" uses the same validator that Defect exposes publicly.
		validators.put("externalName", Defect.EXTERNAL_NAME_VALIDATOR);
	}

	@Override
	protected Set<String> getFieldsForHTMLEscaping() {
		return null;
	}

	public void initialize(Engine engine, User creator, Review review, Version version, ILocator locator, String text, String externalName, Conversation conversation) {

		// A null text or external name keeps the empty default instead of storing null.
		if (text != null)
			this.text = text;

		if (externalName != null)
			this.externalName = externalName;

		initializeBase(engine, creator, review, version, locator, conversation);
	}

	public DefectData() {}

}
