/*
 * Exposes the user name held by a configuration.
 */
package com.welvitro.ccollab.datamodel.remotesystem.service;

public interface UsernameConfig {
    String getUser();
}
