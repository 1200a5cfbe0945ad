/*
 * Logs in to a Rational Team Concert repository with the URI and credentials from the options,
 * starting the Team Platform on first use. testConnection performs a full login and logs out
 * again, turning a TeamRepositoryException into ScmCommunicationException.
 */
package com.welvitro.ccollab.datamodel.rtc;

import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.client.TeamPlatform;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.welvitro.beans.IScmOptions;
import com.welvitro.cmdline.ScmCommunicationException;

class RtcConnectionImpl implements RtcConnection {

    @Override
    public ITeamRepository login(IScmOptions config) throws TeamRepositoryException {
        initTeamPlatform();
        ITeamRepository repo = TeamPlatform.getTeamRepositoryService()
                .getTeamRepository(config.getRtcRepositoryURI());
        String user = config.getRtcUsername();
        String password = config.getRtcPassword();
        repo.registerLoginHandler(new LoginHandler(user, password));
        // The credentials come from the LoginHandler registered just above; null is passed as the
        // progress monitor.
        repo.login(null);
        return repo;
    }


    @Override
    public void testConnection(IScmOptions config) throws ScmCommunicationException {
        ITeamRepository repository = null;
        try {
            repository = login(config);
        } catch (TeamRepositoryException e) {
            throw new ScmCommunicationException(e);
        } finally {
            if (repository != null) {
                repository.logout();
            }
        }
    }


    /**
     * Synchronized so concurrent first logins do not both start the platform; the shutdown hook is
     * registered only by the call that performs startup.
     */
    private synchronized void initTeamPlatform() {
        if (TeamPlatform.isStarted()) {
            return;
        }

        TeamPlatform.startup();

        // Makes sure the platform is shut down when the JVM exits
        Runtime.getRuntime().addShutdownHook(new Thread() {
            @Override
            public void run() {
                if (TeamPlatform.isStarted()) {
                    TeamPlatform.shutdown();
                }
            }
        });
    }
}
