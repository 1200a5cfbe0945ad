/*
 * Push event carrying the pushing user, repository, branch and new head hash.
 */
package com.welvitro.ccollab.datamodel.remotesystem.domain;

public interface RemoteSystemPushPayload {

  String getUsername();

  RemoteSystemRepository getRepository();

  String getBranch();

  String getHeadHash();

}
