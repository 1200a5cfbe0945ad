/*
 * Identifies an SCM configuration by its id, a title and a token string.
 */
package com.welvitro.ccollab.datamodel.client.unversioned;

public interface IScmConfig {
    int getScmConfigId();

    String getTitle();

    String getScmToken();
}
