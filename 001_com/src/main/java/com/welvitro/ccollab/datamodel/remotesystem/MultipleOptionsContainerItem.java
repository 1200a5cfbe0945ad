/*
 * Describes one option item: its name, description and user-facing text.
 */
package com.welvitro.ccollab.datamodel.remotesystem;

public interface MultipleOptionsContainerItem {

    public String getName();

    public String getDescription();

    public String getDescriptionForUser();
}
