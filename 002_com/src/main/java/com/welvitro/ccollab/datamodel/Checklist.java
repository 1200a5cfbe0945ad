/*
 * Wraps a checklist's stored data with getters and setters for its title, description and enabled
 * flag.
 */
package com.welvitro.ccollab.datamodel;

public class Checklist extends EngineObjectBase<Checklist, ChecklistData> {

    public Checklist(Engine engine, ChecklistData data) {
        super(engine, data);
    }

    public String getTitle() {
        return data.title;
    }

    public void setTitle(String title) {
        data.title = title;
    }

    /**
     * The flag is stored as a character code. Any stored value other than Engine.CHAR_Y, null
     * included, reads as disabled.
     */
    public boolean isEnabled() {
        return Engine.CHAR_Y.equals(data.enabled);
    }

    public void setEnabled(boolean enable) {
        data.enabled = (enable ? Engine.CHAR_Y : Engine.CHAR_N);
    }

    public String getDescription() {
        return data.description;
    }

    public void setDescription(String description) {
        data.description = description;
    }
}
