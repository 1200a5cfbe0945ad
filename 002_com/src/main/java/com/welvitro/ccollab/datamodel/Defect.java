/*
 * Wraps a stored defect record, exposing its text, state and external name, and derives severity
 * and type from the review template's user-defined defect fields. State is stored as a single
 * character code and turned into a DefectState through a lookup map built once from every enum
 * value. The package-private setters all change state through one private method, which clears the
 * external name and raises a state-changed review event. Static helpers filter defects by creator,
 * decode state codes strictly, and seed the default Severity and Type fields when none exist.
 */
package com.welvitro.ccollab.datamodel;

import com.google.common.base.Strings;
import com.welvitro.ccollab.datamodel.client.DefectState;
import com.welvitro.ccollab.datamodel.client.IDropDownItem;
import com.welvitro.ccollab.datamodel.internal.DataValidator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class Defect extends VersionLocatableEngineObjectBase<Defect, DefectData> implements IHasMetaData {

	public static final DataValidator EXTERNAL_NAME_VALIDATOR =
			new DataValidator(0, 255).setSince(725);

	public static final Defect[] EMPTY_ARRAY = {};

	/**
	 * Filled once at class load and unmodifiable afterwards.
	 */
	private static final Map<Character, DefectState> STATE_BY_CODE;
	static {
		Map<Character, DefectState> map = new HashMap<Character, DefectState>(DefectState.values().length);
		for (DefectState defectState : DefectState.values()) {
			map.put(defectState.getCode(), defectState);
		}
		STATE_BY_CODE = Collections.unmodifiableMap(map);
	}

	public Defect(Engine engine, DefectData data) {
		super(engine, data);
	}

	public String getText() {
		return data.text;
	}

	void setText(String text) {
		// Null or empty text is ignored, and the previous text stays in place.
		if (text != null && text.length() > 0)
			data.text = text;
	}

	public String getName() {
		// The id prefixed with D, so id 42 gives "D42".
		return "D" + getId();
	}

	public String getHtml() {
		return getName();
	}

	public boolean isMarkedFixed() {
		return getState() == DefectState.FIXED;
	}

	public boolean isMarkedExternal() {
		return getState() == DefectState.EXTERNAL;
	}

	public DefectState getState() {
		// Returns null for a code no state uses, unlike the static getState(Character), which
		// throws.
		return STATE_BY_CODE.get(data.state);
	}

	public String getExternalName() {
		// An empty stored name reads as null, so callers get null both before a name is set and
		// after a state change clears it.
		return Strings.emptyToNull(data.externalName);
	}

	private void setState(DefectState state) {
		// Clearing the name here means only setMarkedExternal, which assigns it after this call,
		// leaves a name in place.
		data.state = state.getCode();
		data.externalName = "";
		getEngine().reviewEventCreate(getReview(), EventType.DEFECT_STATE_CHANGED, this, state);
	}

	void setMarkedExternal(String name) {
		setState(DefectState.EXTERNAL);
		// Must follow setState, which would otherwise wipe the name just set.
		data.externalName = name;
	}

	void setMarkedOpen() {
		setState(DefectState.OPEN);
	}

	void setMarkedFixed() {
		setState(DefectState.FIXED);
	}

	@Override
	public MetaDataObject getUserDefinedFields() {
		return getReview().getTemplate().getUserDefinedDefectFields(this);
	}

	static public MetaDataObject getUserDefinedFieldDefaults(Review review) {
		return review.getTemplate().getUserDefinedDefectFieldDefaults();
	}

	/**
	 * Joins the display strings of active user-defined fields with " / " and skips inactive ones;
	 * active fields A and B give "A / B", and no active fields give an empty string.
	 */
	public String getUserDefinedFieldsSummary() {
		StringBuilder result = new StringBuilder(100);
		MetaDataObject metaData = getUserDefinedFields();
		List<MetaDataDescription> fields = metaData.getFields();
		boolean first = true;
		for (MetaDataDescription description : fields) {
			if (description.isActive()) {
				if (!first)
					result.append(" / ");
				result.append(metaData.getDisplayString(description.getTitle(), "", ", "));
				first = false;
			}
		}
		return result.toString();
	}

	public static final String DEFECT_CUSTOM_FIELDS = "AdminDefectFields";

	public static final String DEFECT_SEVERITY = "Severity";

	public static final String DEFECT_TYPE = "Type";

	public IDropDownItem getSeverity() {
		return getUserDefinedFields().getSelectItem(DEFECT_SEVERITY);
	}

	public IDropDownItem getType() {
		return getUserDefinedFields().getSelectItem(DEFECT_TYPE);
	}

	public static List<Defect> getDefectsByUser(List<Defect> defects, User user) {
		// A null list or user yields an immutable empty list.
		if (defects == null || user == null)
			return Collections.emptyList();

		List<Defect> userDefects = new ArrayList<Defect>(defects.size());
		for (Defect defect : defects) {
			// Matches on creator equality and keeps the input order.
			if (user.equals(defect.getCreator())) {
				userDefects.add(defect);
			}
		}
		return userDefects;
	}

	public static DefectState getState(Character databaseCode) throws IllegalArgumentException {
		DefectState state = STATE_BY_CODE.get(databaseCode);
		// Unknown codes fail fast here instead of returning null as the instance getState does.
		if (state == null) throw new IllegalArgumentException("Unrecognized defect state code: " + databaseCode);
		return state;
	}

	static void createSystemMetaData(Engine engine) {

		List<MetaDataDescription> descs = getUserDefinedFieldMetaData(engine);
		// Seeds defaults only when no defect custom field exists, so repeat calls leave existing
		// fields untouched.
		if (descs.isEmpty()) {

			// These literal titles match DEFECT_SEVERITY and DEFECT_TYPE, which getSeverity and
			// getType use for lookup; the sequence numbers order the fields and their items.
			MetaDataDescription severityDef = CustomFieldBuilder.defectField("Severity", CustomFieldBuilder.Type.SELECTION).setSequence(1).build(engine);

			MetaDataDescription typeDef = CustomFieldBuilder.defectField("Type", CustomFieldBuilder.Type.SELECTION).setSequence(2).build(engine);

			engine.metaDataSelectItemCreate(severityDef, "Major", "Significant problem, possibly with no work-around", 1);
			engine.metaDataSelectItemCreate(severityDef, "Minor", "Small problem, work-around available", 2);

			engine.metaDataSelectItemCreate(typeDef, "Algorithm", null, 1);
			engine.metaDataSelectItemCreate(typeDef, "Build", null, 2);
			engine.metaDataSelectItemCreate(typeDef, "Data Access", null, 3);
			engine.metaDataSelectItemCreate(typeDef, "Documentation", null, 4);
			engine.metaDataSelectItemCreate(typeDef, "Error-Handling", null, 5);
			engine.metaDataSelectItemCreate(typeDef, "Interface", null, 6);
			engine.metaDataSelectItemCreate(typeDef, "Maintainability", null, 7);
			engine.metaDataSelectItemCreate(typeDef, "Performance", null, 8);
			engine.metaDataSelectItemCreate(typeDef, "Robustness", null, 9);
			engine.metaDataSelectItemCreate(typeDef, "Style", null, 10);
			engine.metaDataSelectItemCreate(typeDef, "Testing", null, 11);
			engine.metaDataSelectItemCreate(typeDef, "Text", null, 12);

		}
	}

	static List<MetaDataDescription> getUserDefinedFieldMetaData(Engine engine) {
		return engine.metaDataDescriptionsForCategory(DEFECT_CUSTOM_FIELDS);
	}

}
