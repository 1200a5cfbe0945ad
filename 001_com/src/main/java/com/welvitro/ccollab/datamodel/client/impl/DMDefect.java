/*
 * Holds one defect's client-side state and keeps it in step with newer copies of the same defect.
 * updateFrom overwrites changed fields right away but only queues listener notifications as
 * IUpdate objects, so the caller decides when listeners hear of the change. Custom field values
 * and their per-field listeners go through CustomFieldTargetHelper. The listener list and the
 * helper are GwtTransient, so GWT RPC does not carry them, while the @Convert fields hold the
 * defect's data. copy rebuilds an equal defect from the base class's init data and wires its back
 * references.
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

@Convertible
public class DMDefect extends AbstractDMVersionLocatable implements IDefect, IUpdateable<DMDefect>, IsSerializable {
    /**
     * Filled by addDefectListener. Each IUpdate returned from updateFrom walks this list when it
     * is run.
     */
    @GwtTransient
    private final ListenerList<IDefectListener> listeners = new ListenerList<>();
    @GwtTransient
    private final CustomFieldTargetHelper customFieldsHelper = new CustomFieldTargetHelper(this);

    @Convert
    private Integer id;
    @Convert
    private Boolean outdated;
    @Convert
    private String text;
    @Convert
    private DefectState state;
    @Convert(since = 7001)
    private String externalName;
    @Convert
    private String whyNotAllowedToFix;
    @Convert
    private String whyNotAllowedToModify;
    @Convert
    private String whyNotAllowedToDelete;
    /**
     * Maps a custom field's title to its set of selected values; see getCustomFieldValue.
     */
    @Convert
    private HashMap<String, HashSet<String>> customFieldValues;

    @SuppressWarnings({"NullableProblems"})
    public DMDefect(InitData superInitData, Integer id, String text, DefectState state, String externalName, String whyNotAllowedToFix, String whyNotAllowedToModify, String whyNotAllowedToDelete, Boolean outdated, HashMap<String, HashSet<String>> customFieldValues) {
        super(superInitData);
        this.id = id;
        this.text = text;
        this.state = state;
        this.externalName = externalName;
        this.whyNotAllowedToFix = whyNotAllowedToFix;
        this.whyNotAllowedToModify = whyNotAllowedToModify;
        this.whyNotAllowedToDelete = whyNotAllowedToDelete;
        this.customFieldValues = customFieldValues;
        this.outdated = outdated;
    }

    /**
     * Leaves id and every other converted field null. getId and isOutdated unbox their fields, so
     * both need values set before they are called.
     */
    private DMDefect() {
        id = null;
    }

    /**
     * Orders defects by numeric id: id 3 is before id 5, but no defect is before itself. Both ids
     * must be set, since they are unboxed.
     */
    public boolean isBefore(DMDefect otherDefect) {
        return getId() < otherDefect.getId();
    }

    @Override
    public ArrayList<IUpdate> updateFrom(final DMDefect other) {
        final ArrayList<IUpdate> updates = Lists.newArrayList();
        if (!Objects.equal(text, other.text)) {
            text = other.text;
            updates.add(new IUpdate() {
                @SuppressWarnings({"unchecked"})
                @Override
                public void run() {
                    for (IDefectListener listener : listeners.getListeners())
                        listener.textChanged(DMDefect.this, text);
                }
            });
        }
        // State is compared by reference rather than with equals.
        if (state != other.state) {
            state = other.state;
            updates.add(new IUpdate() {
                @SuppressWarnings({"unchecked"})
                @Override
                public void run() {
                    for (IDefectListener listener : listeners.getListeners())
                        listener.stateChanged(DMDefect.this, state);
                }
            });
        }
        if (!Objects.equal(externalName, other.externalName)) {
            externalName = other.externalName;
            updates.add(new IUpdate() {
                @SuppressWarnings({"unchecked"})
                @Override
                public void run() {
                    for (IDefectListener listener : listeners.getListeners())
                        listener.externalNameChanged(DMDefect.this, externalName);
                }
            });
        }

        if (!Objects.equal(other.whyNotAllowedToFix, whyNotAllowedToFix)) {
            whyNotAllowedToFix = other.whyNotAllowedToFix;
            updates.add(new IUpdate() {
                @SuppressWarnings({"unchecked"})
                @Override
                public void run() {
                    for (IDefectListener listener : listeners.getListeners())
                        listener.whyNotAllowedToFixChanged(DMDefect.this, whyNotAllowedToFix);
                }
            });
        }
        if (!Objects.equal(other.whyNotAllowedToModify, whyNotAllowedToModify)) {
            whyNotAllowedToModify = other.whyNotAllowedToModify;
            updates.add(new IUpdate() {
                @SuppressWarnings({"unchecked"})
                @Override
                public void run() {
                    for (IDefectListener listener : listeners.getListeners())
                        listener.whyNotAllowedToModifyChanged(DMDefect.this, whyNotAllowedToModify);
                }
            });
        }
        if (!Objects.equal(other.whyNotAllowedToDelete, whyNotAllowedToDelete)) {
            whyNotAllowedToDelete = other.whyNotAllowedToDelete;
            updates.add(new IUpdate() {
                @SuppressWarnings({"unchecked"})
                @Override
                public void run() {
                    for (IDefectListener listener : listeners.getListeners())
                        listener.whyNotAllowedToDeleteChanged(DMDefect.this, whyNotAllowedToDelete);
                }
            });
        }
        // A null map in other leaves the existing values untouched. Otherwise the helper compares
        // the old and new maps, and its updates are added after the field updates.
        if (other.customFieldValues != null)
            updates.addAll(customFieldsHelper.update(customFieldValues, other.customFieldValues));
        return updates;
    }

    @Override
    public int getId() {
        return id;
    }

    @Override
    public String getText() {
        return text;
    }

    @Override
    public DefectState getState() {
        return state;
    }

    @Override
    public String getExternalName() {
        return externalName;
    }

    @Override
    public String getWhyNotAllowedToFix() {
        return whyNotAllowedToFix;
    }

    @Override
    public String getWhyNotAllowedToModify() {
        return whyNotAllowedToModify;
    }

    @Override
    public String getWhyNotAllowedToDelete() {
        return whyNotAllowedToDelete;
    }

    @Override
    public boolean isOutdated() {
        return outdated;
    }

    @Override
    public DMDefect copy() {
        // The new defect shares this defect's customFieldValues map instance rather than a copy.
        // Its listener list starts empty, because listeners are initialized per instance.
        DMDefect newDefect = new DMDefect(getInitData(), id, text, state, externalName, whyNotAllowedToFix, whyNotAllowedToModify, whyNotAllowedToDelete, outdated, customFieldValues);
        newDefect.initBackReferences(getConversationProvider());
        return newDefect;
    }

    public Integer getIdentityToken() {
        return getId();
    }

    @Override
    public void addDefectListener(IDefectListener listener) {
        listeners.add(listener);
    }

    @Override
    public void removeDefectListener(IDefectListener listener) {
        listeners.remove(listener);
    }

    @Override
    public String getDebugName() {
        return "Defect " + getId();
    }

    @Override
    public void setCustomFieldValue(ICustomField customField, HashSet<String> values) {
        // intentionally a no-op
    }

    @Override
    public void addCustomFieldListener(ICustomField customField, ICustomFieldListener listener) {
        // Listeners registered here are held by the helper, not in the defect-level listener list.
        customFieldsHelper.addCustomFieldListener(customField, listener);
    }

    @Override
    public void removeCustomFieldListener(ICustomField customField, ICustomFieldListener listener) {
        customFieldsHelper.removeCustomFieldListener(customField, listener);
    }

    @Override
    public HashSet<String> getCustomFieldValue(ICustomField customField) {
        // Values are keyed by the field's title, so two fields with the same title share one
        // entry. Returns null when the defect has no entry for that title.
        return customFieldValues.get(customField.getTitle());
    }

    @Override
    public HashMap<String, HashSet<String>> getCustomFieldValues() {
       // Returns the live map, not a copy. Changes made through it alter this defect without
       // queuing any listener updates.
       return customFieldValues;
    }

    @Override
    public String toString() {
        // Puts the base class's toString output first, under the "super()" label.
        final ToStringBuilder builder = new ToStringBuilder(this);
        builder.append("super()", super.toString());
        builder.append("id", id);
        builder.append("text", text);
        builder.append("state", state);
        builder.append("externalName", externalName);
        builder.append("whyNotAllowedToFix", whyNotAllowedToFix);
        builder.append("whyNotAllowedToModify", whyNotAllowedToModify);
        builder.append("whyNotAllowedToDelete", whyNotAllowedToDelete);
        builder.append("customFieldValues", customFieldValues);
        builder.append("outdated", outdated);
        return builder.toString();
    }
}
