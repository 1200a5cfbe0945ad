/*
 * Holds the Azure connection settings that AzureAPI is built from, plus a minimal validation step
 * and the owning remote system id.
 */
package com.welvitro.ccollab.datamodel.remotesystem.azure.workitem;

public interface AzureConfig {

    void setRepoURI(String repo);

    String getRepoURI();

    void setUser(String user);

    String getUser();

    String getPassword();

    String getRepoUri();

    String validateMinimum();

    Integer getRemoteSystemId();

}
