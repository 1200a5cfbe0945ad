/*
 * Holds one review template's settings as converted from the server: its name, description,
 * default flag, roles, the custom field lists for reviews, participants and defects, the reject
 * reasons, the automatic links and the active flag. Fields are set once, either by the public
 * constructor or by a converter through the private no-argument constructor. No setter follows.
 * Identity rests on id alone: equals and hashCode read only that field.
 */
package com.welvitro.ccollab.datamodel.client.impl;

import com.google.common.base.Objects;
import com.google.gwt.user.client.rpc.GwtTransient;
import com.google.gwt.user.client.rpc.IsSerializable;
import com.welvitro.ccollab.datamodel.client.IReviewTemplate;
import com.welvitro.convert.Convert;
import com.welvitro.convert.Convertible;
import com.welvitro.util.ToStringBuilder;

import java.util.ArrayList;

/**
 * A client implementation of IReviewTemplate.
 */
@Convertible
public class DMReviewTemplate implements IReviewTemplate, IsSerializable {
    //----------------------------- ATTRIBUTES ------------------------------------------------------------------------
    @Convert(since = 8000)
    private int id;
    
    @Convert private String name;
    
    @Convert private String description;
    
    /**
     * This is the value isDefault() returns.
     */
    @Convert private boolean userDefault;
    
    @Convert private ArrayList<DMRole> roles;

    @Convert private ArrayList<DMCustomField> reviewCustomFields;

    @GwtTransient
    @Deprecated
    @Convert(deprecated = 7237)
    private DMCustomFieldSelection reviewRejectReasonsCustomField;

    /**
     * Holds the reject reasons as plain strings. Conversion of this field starts at 7237, the same
     * number at which the field above is marked deprecated.
     */
    @Convert(since = 7237)
    private ArrayList<String> reviewRejectReasons;

    @Convert private ArrayList<DMCustomField> participantCustomFields;

    @Convert private ArrayList<DMCustomField> defectCustomFields;

    @Convert private ArrayList<DMAutomaticLink> automaticLinks;

    @Convert(since = 8000)
    private boolean isActive;

    /**
     * The lists are stored as passed, not copied. The deprecated reviewRejectReasonsCustomField is
     * not set here.
     */
    public DMReviewTemplate(int id, String name, String description, boolean userDefault, ArrayList<DMRole> roles,
                            ArrayList<DMCustomField> reviewCustomFields, ArrayList<String> reviewRejectReasons,
                            ArrayList<DMCustomField> participantCustomFields,
                            ArrayList<DMCustomField> defectCustomFields,
                            ArrayList<DMAutomaticLink> automaticLinks,
                            boolean isActive)
    {
        this.id = id;
        this.name = name;
        this.description = description;
        this.userDefault = userDefault;
        this.roles = roles;
        this.reviewCustomFields = reviewCustomFields;
        this.reviewRejectReasons = reviewRejectReasons;
        this.participantCustomFields = participantCustomFields;
        this.defectCustomFields = defectCustomFields;
        this.automaticLinks = automaticLinks;
        this.isActive = isActive;
    }

    /** Default constructor for converters */
    private DMReviewTemplate() {
	}

    //----------------------------- ACCESSORS -------------------------------------------------------------------------

    @Override
    public int getId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public boolean isDefault() {
        return userDefault;
    }

    @Override
    public ArrayList<DMRole> getRoles() {
        return roles;
    }

    @Override
    public ArrayList<DMCustomField> getReviewCustomFields() {
        return reviewCustomFields;
    }

    @Override
    public ArrayList<String> getReviewRejectReasons() {
        return reviewRejectReasons;
    }

    @Override
    public ArrayList<DMCustomField> getParticipantCustomFields() {
		return participantCustomFields;
	}

    @Override
    public ArrayList<DMCustomField> getDefectCustomFields() {
		return defectCustomFields;
	}

    @Override
    public ArrayList<DMAutomaticLink> getAutomaticLinks() {
        return automaticLinks;
    }

    @Override
    public boolean isActive() {
        return isActive;
    }

    @Override
    public boolean equals(Object o) {
        // Only id is compared. Two templates with id 3 but different names or roles are equal. Any
        // object whose runtime type is DMReviewTemplate or a subclass passes the instanceof check.
        return o instanceof DMReviewTemplate && ((DMReviewTemplate)o).id == this.id;
    }

    @Override
    public int hashCode() {
        // Depends only on id, which keeps it consistent with equals. Objects.hashCode wraps the
        // single value in a varargs array.
        return Objects.hashCode(id);
    }

	@Override
	public String toString() {
		// Lists every converted field except the deprecated reviewRejectReasonsCustomField.
		ToStringBuilder builder = new ToStringBuilder(this);
		builder.append("id", id);
		builder.append("name", name);
		builder.append("description", description);
		builder.append("userDefault", userDefault);
		builder.append("roles", roles);
		builder.append("reviewCustomFields", reviewCustomFields);
		builder.append("reviewRejectReasons", reviewRejectReasons);
		builder.append("participantCustomFields", participantCustomFields);
		builder.append("defectCustomFields", defectCustomFields);
		builder.append("automaticLinks", automaticLinks);
		builder.append("isActive", isActive);
		return builder.toString();
	}
}
