/*
 * Repository identity on a remote system: UUID, full name, SCM system and URI.
 */
package com.welvitro.ccollab.datamodel.remotesystem.domain;

import com.welvitro.scm.IScmSystem;

public interface RemoteSystemRepository {

    String getUuid();

    String getFullName();

    IScmSystem getScmSystem();

    String getRepoUri();

}
