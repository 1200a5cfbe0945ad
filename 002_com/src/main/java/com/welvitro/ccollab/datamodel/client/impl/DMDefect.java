/*
 * Client-side model of a defect: an id, text, state, external name, two reasons that deny modify
 * or delete, and custom field values keyed by field title. Fresh data arrives as another instance
 * passed to updateFrom. That method overwrites each changed field at once and returns deferred
 * IUpdate actions that notify registered IDefectListener objects. Custom field changes are
 * delegated to a CustomFieldTargetHelper bound to this defect, which also keeps per-field
 * listeners. Neither the listener list nor the helper is GWT-serialized, so each instance builds
 * its own at construction.
 */
package com.welvitro.ccollab.datamodel.client.impl;

import com.google.common.base.Objects;
import com.google.common.collect.Lists;
import com.google.gwt.user.client.rpc.GwtTransient;
import com.google.gwt.user.client.rpc.IsSerializable;
import com.welvitro.ccollab.datamodel.client.DefectState;
import com.welvitro.ccollab.datamodel.client.ICustomField;
import com.welvitro.ccollab.datamodel.client.IDefect;
import com.welvitro.ccollab.datamodel.client.listener.ICustomFieldListener;
import com.welvitro.ccollab.datamodel.client.listener.IDefectListener;
import com.welvitro.convert.Convert;
import com.welvitro.convert.Convertible;
import com.welvitro.util.ListenerList;
import com.welvitro.util.ToStringBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

/**
 * Model for a defect.
 */
@Convertible
public class DMDefect extends AbstractDMVersionLocatable implements IDefect, IUpdateable<DMDefect>, IsSerializable
{
	/**
	 * Marked GwtTransient, so listeners never travel with a serialized defect; each instance
	 * starts with its own empty list.
	 */
	@GwtTransient
	private final ListenerList<IDefectListener> listeners = new ListenerList<IDefectListener>();
    @GwtTransient
	private final CustomFieldTargetHelper customFieldsHelper = new CustomFieldTargetHelper(this);

	@Convert
	private Integer id;
	@Convert
	private String text;
	@Convert
	private DefectState state;
    @Convert(since=7001)
    private String externalName;
    @Convert
    private String whyNotAllowedToModify;
    @Convert
    private String whyNotAllowedToDelete;
    @Convert
    private HashMap<String, HashSet<String>> customFieldValues;

	public DMDefect(AbstractDMVersionLocatable.InitData superInitData, Integer id, String text, DefectState state, String externalName, String whyNotAllowedToModify, String whyNotAllowedToDelete, HashMap<String, HashSet<String>> customFieldValues)
	{
		super(superInitData);
		this.id = id;
		this.text = text;
		this.state = state;
        this.externalName = externalName;
        this.whyNotAllowedToModify = whyNotAllowedToModify;
        this.whyNotAllowedToDelete = whyNotAllowedToDelete;
        this.customFieldValues = customFieldValues;
	}

	/**
	 * No-argument constructor that GWT serialization needs for IsSerializable types;
	 * deserialization fills the fields afterwards.
	 */
	private DMDefect()
	{
		id = null;
	}

	/**
	 * Orders by numeric id: defect 3 is before defect 7, and a defect is never before itself.
	 */
	public boolean isBefore(DMDefect otherDefect)
	{
		return getId() < otherDefect.getId();
	}

	/**
	 * Copies each differing field from other into this defect immediately but defers notification:
	 * every changed field adds one IUpdate whose run() reports it to whichever listeners are
	 * registered when run is called. The closures read the field rather than a captured value, so
	 * they report what it holds at run time. For example, if only text and state differ, the list
	 * has two entries and no listener has been called yet; if nothing differs, it is empty.
	 */
	public ArrayList<IUpdate> updateFrom(DMDefect other)
	{
		ArrayList<IUpdate> updates = Lists.newArrayList();

		if (!Objects.equal(text, other.text))
		{
			text = other.text;
			updates.add(new IUpdate()
			{
				public void run()
				{
					for (IDefectListener listener : listeners.getListeners())
					{
						listener.textChanged(DMDefect.this, text);
					}
				}
			});
		}

		if (state != other.state)
		{
			state = other.state;
			updates.add(new IUpdate()
			{
				public void run()
				{
					for (IDefectListener listener : listeners.getListeners())
					{
						listener.stateChanged(DMDefect.this, state);
					}
				}
			});
		}

		if (!Objects.equal(externalName, other.externalName))
        {
            externalName = other.externalName;
            updates.add(new IUpdate()
            {
                @Override
                public void run()
                {
                    for (IDefectListener listener : listeners.getListeners())
                    {
                        listener.externalNameChanged(DMDefect.this, externalName);
                    }
                }
            });
        }

        if (!Objects.equal(other.whyNotAllowedToModify, whyNotAllowedToModify))
        {
            whyNotAllowedToModify = other.whyNotAllowedToModify;
            updates.add(new IUpdate()
            {
                @Override
                public void run()
                {
                    for (IDefectListener listener : listeners.getListeners())
                    {
                        listener.whyNotAllowedToModifyChanged(DMDefect.this, whyNotAllowedToModify);
                    }
                }
            });
        }

        if (!Objects.equal(other.whyNotAllowedToDelete, whyNotAllowedToDelete))
        {
            whyNotAllowedToDelete = other.whyNotAllowedToDelete;
            updates.add(new IUpdate()
            {
                @Override
                public void run()
                {
                    for (IDefectListener listener : listeners.getListeners())
                    {
                        listener.whyNotAllowedToDeleteChanged(DMDefect.this, whyNotAllowedToDelete);
                    }
                }
            });
        }

        // A null map in other counts as no custom field data and leaves this defect's values
        // untouched; otherwise the helper compares the two maps and its updates are appended after
        // the field updates.
        if (other.customFieldValues != null)
        {
            updates.addAll(customFieldsHelper.update(customFieldValues, other.customFieldValues));
        }

		return updates;
	}

    public int getId()
    {
        return id;
    }

    public String getText()
    {
        return text;
    }

    public DefectState getState()
	{
		return state;
	}

    public String getExternalName()
    {
        return externalName;
    }

    public String getWhyNotAllowedToModify()
    {
        return whyNotAllowedToModify;
    }

    /**
     * Marking a defect fixed is a state change, which the modify permission governs here.
     */
    public String getWhyNotAllowedToFix()
    {
        return whyNotAllowedToModify;
    }

    public String getWhyNotAllowedToDelete()
    {
        return whyNotAllowedToDelete;
    }

    /**
     * The copy gets the same init data and field values, including the same custom field map
     * instance, and receives this defect's conversation provider through initBackReferences;
     * listeners are not carried over.
     */
    public DMDefect copy()
	{
		DMDefect newDefect = new DMDefect(getInitData(), id, text, state, externalName, whyNotAllowedToModify, whyNotAllowedToDelete, customFieldValues);
		newDefect.initBackReferences(getConversationProvider());
		return newDefect;
	}

	/**
	 * Identity is the defect id, boxed back to Integer.
	 */
	public Integer getIdentityToken()
	{
		return getId();
	}

	public void addDefectListener(IDefectListener listener)
	{
		listeners.add(listener);
	}

	public void removeDefectListener(IDefectListener listener)
	{
		listeners.remove(listener);
	}

	public String getDebugName()
	{
		return "Defect " + getId();
	}

	/**
	 * Delegates to the helper, so custom field listeners are kept apart from the defect listeners
	 * above.
	 */
	public void addCustomFieldListener(ICustomField customField, ICustomFieldListener listener)
	{
        customFieldsHelper.addCustomFieldListener(customField, listener);
    }

    public void removeCustomFieldListener(ICustomField customField, ICustomFieldListener listener)
    {
        customFieldsHelper.removeCustomFieldListener(customField, listener);
    }

    public void setCustomFieldValue(ICustomField customField, HashSet<String> newValues)
    {
        //Not implemented
    }

    /**
     * Returns null when the map has no entry for the field's title.
     */
    public HashSet<String> getCustomFieldValue(ICustomField customField)
    {
        return customFieldValues.get(customField.getTitle());
    }


    public HashMap<String, HashSet<String>> getCustomFieldValue()
    {
        return customFieldValues;
    }

    /** The same map under the name ICustomFieldTarget gives it. */
    @Override
    public HashMap<String, HashSet<String>> getCustomFieldValues() {
        return getCustomFieldValue();
    }

    @Override
    public String toString()
    {
        ToStringBuilder builder = new ToStringBuilder(this);
        builder.append("super()", super.toString());
        builder.append("id", id);
        builder.append("text", text);
        builder.append("state", state);
        builder.append("externalName", externalName);
        builder.append("whyNotAllowedToModify", whyNotAllowedToModify);
        builder.append("whyNotAllowedToDelete", whyNotAllowedToDelete);
        builder.append("customFieldValues", customFieldValues);
        return builder.toString();
    }
}
