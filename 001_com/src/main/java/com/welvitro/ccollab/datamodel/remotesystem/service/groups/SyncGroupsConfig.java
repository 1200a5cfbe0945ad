/*
 * A getter and setter for a boxed Boolean group-sync setting, which can be null.
 */
package com.welvitro.ccollab.datamodel.remotesystem.service.groups;

public interface SyncGroupsConfig {

   void setSyncGroups(Boolean syncGroups);

   Boolean isSyncGroups();
}
