/*
 * Gives the remote system id and URLs to its work items.
 */
package com.welvitro.ccollab.datamodel.remotesystem;

public interface WorkItemRemoteSystemConfig {

    String computeUrlToWorkItem(String id);

    String computeUrlToWorkItem();

    Integer getRemoteSystemId();
}
