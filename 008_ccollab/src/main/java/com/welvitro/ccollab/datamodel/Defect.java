/*
 * Wraps a DefectData record as an engine object. The state is kept as a one-character code in the
 * data, while the external name and the user-defined fields such as Severity and Type live in
 * metadata. The package-private setters only change in-memory data or metadata, and nothing in
 * this class saves it. User-defined fields are read through the review's template, so getSeverity,
 * getType and the summary all need getReview to return a review with a template.
 * createSystemMetaData seeds the default field descriptions and select items through the engine,
 * and getDefectsByUser filters any defect list by creator.
 */
package com.welvitro.ccollab.datamodel;

import com.welvitro.ccollab.datamodel.api.IDefect;
import com.welvitro.ccollab.datamodel.api.IMetaDataDescription;
import com.welvitro.ccollab.datamodel.api.IUser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public final class Defect extends VersionLocatableEngineObjectBase<Defect, DefectData> implements IHasMetaData, IDefect {
    public static final Defect[] EMPTY_ARRAY = new Defect[0];

    public static final Character STATE_OPEN = 'O';
    public static final Character STATE_FIXED = 'F';
    public static final Character STATE_EXTERNAL = 'X';

    public Defect(Engine engine, DefectData data) {
        super(engine, data);
    }

    public Date getCreationDate() {
        return data.createdOn;
    }

    public User getCreator() {
        return getEngine().userById(data.userId);
    }

    @Override
    public String getText() {
        return data.text;
    }

    void setText(String text) {
        // Null or empty text is ignored and the previous text stays, so this method cannot clear
        // the text.
        if (text != null && text.length() > 0) {
            data.text = text;
        }
    }

    /**
     * Answers the name of the receiver: "D" followed by its id.
     *
     * @return a String representing the name of the receiver
     */
    @Override
    public String getName() {
        return "D" + getId();
    }

    /**
     * Answers the HTML name of this object, which is the same as its name.
     *
     * @return a String representing the html name of the receiver
     */
    public String getHtml() {
        return getName();
    }

    public boolean isMarkedFixed() {
        // States are compared with equals on Character, so a state read back from storage matches
        // even when it is not the same Character object as the constant.
        return data.state.equals(STATE_FIXED);
    }

    public boolean isMarkedExternal() {
        return data.state.equals(STATE_EXTERNAL);
    }

    public Character getState() {
        return data.state;
    }

    public String getExternalName() {
        // Returning null unless the state is external hides any stale name left in metadata,
        // because setMarkedOpen and setMarkedFixed do not clear it.
        if (!isMarkedExternal()) {
            return null;
        }

        return getMetaData(SYSTEM_DEFECT_FIELDS).getString("externalName");
    }

    void setMarkedExternal(String name) {
        data.state = Defect.STATE_EXTERNAL;
        // The name is stored under the system defect metadata category rather than in the data
        // record, using the description that createSystemMetaData creates.
        getMetaData(SYSTEM_DEFECT_FIELDS).setString("externalName", name);
    }

    void setMarkedOpen() {
        data.state = Defect.STATE_OPEN;
    }

    void setMarkedFixed() {
        data.state = Defect.STATE_FIXED;
    }

    public static final String userDefinedDefectFields = "AdminDefectFields";
    public static final String defectSeverity = "Severity";
    public static final String defectType = "Type";

    public MetaDataObject getUserDefinedFields() {
        return getReview().getTemplate().getUserDefinedDefectFields(this);
    }

    public static MetaDataObject getUserDefinedFieldDefaults(Review review) {
        return review.getTemplate().getUserDefinedDefectFieldDefaults();
    }

    public String getUserDefinedFieldsSummary() {
        StringBuilder result = new StringBuilder(100);

        MetaDataObject metaData = getUserDefinedFields();
        MetaDataDescription[] fields = metaData.getFields();
        boolean first = true;
        // Only active fields are joined, with " / " between them. If two active fields display
        // "Major" and "Algorithm", the result is "Major / Algorithm". With no active fields the
        // result is an empty string.
        for (MetaDataDescription description : fields) {
            if (description.isActive()) {
                if (!first) {
                    result.append(" / ");
                }
                result.append(metaData.getDisplayString(description.getTitle(), "", ", "));
                first = false;
            }
        }
        return result.toString();

    }

    public IDropDownItem getSeverity() {
        return getUserDefinedFields().getSelectItem(defectSeverity);
    }

    public IDropDownItem getType() {
        return getUserDefinedFields().getSelectItem(defectType);
    }

    static void createSystemMetaData(Engine engine) {

        MetaDataDescription[] descs = getUserDefinedFieldMetaData(engine);
        // Defaults are seeded only when no user-defined defect field descriptions exist yet, so
        // repeated calls do not duplicate Severity and Type. The trailing integers number the two
        // fields 1 and 2, and the items of each field from 1.
        if (descs.length == 0) {
            MetaDataDescription severityDef = ReviewTemplate.createUserDefinedDefectSelectValue(engine, defectSeverity,
                    null, 1, false);
            MetaDataDescription typeDef = ReviewTemplate.createUserDefinedDefectSelectValue(engine, defectType,
                    null, 2, false);
            engine.metaDataSelectItemCreate(severityDef, "Major",
                    "Significant problem, possibly with no work-around", 1);
            engine.metaDataSelectItemCreate(severityDef, "Minor",
                    "Small problem, work-around available", 2);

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

        // Unlike the defaults above, the external name description is requested on every call,
        // whatever fields already exist.
        engine.metaDataDescriptionCreate(SYSTEM_DEFECT_FIELDS, "externalName", IMetaDataDescription.Type.STRING, Defect.class);
    }

    static MetaDataDescription[] getUserDefinedFieldMetaData(Engine engine) {
        return engine.metaDataDescriptionsForCategory(userDefinedDefectFields);
    }

    public static final String SYSTEM_DEFECT_FIELDS = "SystemDefectFields";

    public static final String EXTERNAL_DEFECT_NAME = "externalName";

    public static final Defect[] emptyDefectList = new Defect[0];

    /**
     * Given a list of defects and a user, answers all defects created by the specified user from within the
     * receiver's list of defects.
     *
     * @param defects defects to filter
     * @param user User to filter for
     * @return a non-null list of defects representing all defects created by the user
     */
    public static <D extends IDefect> List<D> getDefectsByUser(List<D> defects, IUser user) {
        if (defects == null || user == null) {
            // A null list or null user gives the immutable Collections.emptyList, while the normal
            // path returns a new, mutable ArrayList.
            return Collections.emptyList();
        }

        List<D> userDefects = new ArrayList<D>(defects.size());
        for (D d : defects) {
            // Calling equals on the user rather than on the creator means a defect with a null
            // creator does not throw; it simply does not match.
            if (user.equals(d.getCreator())) {
                userDefects.add(d);
            }
        }
        return userDefects;
    }


}
