/*
 * Runs one unit of work against a Rational Team Concert repository: run checks the subclass
 * preconditions, logs in through the shared RtcService connection, calls doRun, and logs out
 * afterwards whenever a repository is set. A TeamRepositoryException from login or doRun is logged
 * rather than thrown to the caller.
 */
package com.welvitro.ccollab.datamodel.rtc;

import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.welvitro.ccollab.datamodel.ScmConfig;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

abstract class AbstractTask {

    protected final ScmConfig config;
    /**
     * Set by run on each call and used by subclasses inside doRun; it stays null until the first
     * login.
     */
    protected ITeamRepository repository;
    private Log log;

    public AbstractTask(ScmConfig config) {
        this.config = config;
    }

    public abstract boolean checkPreconditions();

    public final void run() {
        if (!checkPreconditions()) {
            return;
        }

        try {
            repository = RtcService.INSTANCE.getConnection().login(config.getConfiguration());

            if (repository != null) {
                doRun();
            } else {
                getLog().error("Could not get a valid connection to the Rational Team Concert Repository");
            }
        } catch (TeamRepositoryException e) {
            getLog().error(e);
        } finally {
            if (repository != null) {
                repository.logout();
            }
        }
    }

    protected Log getLog() {
        if (log == null) {
            log = LogFactory.getLog(getClass());
        }
        return log;
    }

    protected abstract void doRun() throws TeamRepositoryException;
}
