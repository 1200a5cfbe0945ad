/*
 * Connects to a Rational Team Concert repository using the given options: login returns a
 * logged-in repository, and testConnection reports failure as ScmCommunicationException.
 */
package com.welvitro.ccollab.datamodel.rtc;

import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.welvitro.beans.IScmOptions;
import com.welvitro.cmdline.ScmCommunicationException;

public interface RtcConnection {
    ITeamRepository login(IScmOptions config) throws TeamRepositoryException;

    void testConnection(IScmOptions config) throws ScmCommunicationException;
}
