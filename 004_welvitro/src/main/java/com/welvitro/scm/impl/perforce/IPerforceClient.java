package com.welvitro.scm.impl.perforce;

import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.scm.ScmConfigurationException;

import java.io.File;
import java.net.InetAddress;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Commands against one Perforce server for the configured client. Each call runs p4 and reports
 * progress on the monitor.
 */
public interface IPerforceClient {
	/**
	 * Chooses which set of workspace files diff returns.
	 */
	enum DiffOutputCriteria {
		OPENED_DIFFERENT_MISSING,

		OPENED_FOR_INTEGRATE,

		UNOPENED_MISSING,

		UNOPENED_DIFFERENT,

		OPENED_SAME;
	}

	void testConnection(IProgressMonitor monitor) throws ScmConfigurationException, ScmCommunicationException;

	String getDisplayableConfiguration();

	String getP4Port();

	String getServerAddress();

	/**
	 * Gets the detailed Perforce client object, a reflection of the response
	 * from the information from the following command:
	 * <p>
	 * <code>p4 -s -G client -o [clientName]</code>
	 * </p>
	 * 
	 * @param monitor
	 *            to indicate the progress on retrieving the info on the
	 *            client.
	 * @return The populated Perforce client info object.
	 * @throws ScmCommunicationException
	 *             if an error occurred while obtaining the info.
	 */
	IClient getP4Client(IProgressMonitor monitor) throws ScmCommunicationException;

	String getUserName();

	boolean isChangeContentTrigger();

	boolean ignoreIntegrationHistory();

	void logStatus(Log log, IProgressMonitor monitor) throws ScmCommunicationException;

	/**
	 * Takes either a File or a path string. Both return a list, so one argument can yield several
	 * entries.
	 */
	List<IFstat> fstat(File localPath, IProgressMonitor monitor) throws ScmCommunicationException;

	List<IFstat> fstat(String localPath, IProgressMonitor monitor) throws ScmCommunicationException;

	/**
	 * Every file opened in the client.
	 */
	List<IOpened> opened(IProgressMonitor monitor) throws ScmCommunicationException;

	/**
	 * The opened state of a single local file.
	 */
	IOpened opened(File localPath, IProgressMonitor monitor) throws ScmCommunicationException;

	/**
	 * Details of one changelist by number.
	 */
	IDescribe describe(int change, IProgressMonitor monitor) throws ScmCommunicationException;

	/**
	 * Performs a p4 diff2 -ds between two depot paths
	 */
	List<IDiff2> diff2(List<String> fromTo, IProgressMonitor monitor) throws ScmCommunicationException;

	/**
	 * Retrieves information from the Perforce users
	 * p4 -G users -o
	 */
	List<IPerforceUser> users(IProgressMonitor monitor) throws ScmCommunicationException;

	/**
	 * Submits the given changelist number.
	 */
	void submit(int changelistId, IProgressMonitor monitor) throws ScmCommunicationException;

	/**
	 * Updates a changelist with the given comment.
	 */
	void change(int ID, String comment, IProgressMonitor monitor) throws ScmCommunicationException;

	List<IResolved> resolved(String localPath, IProgressMonitor monitor)
			throws ScmCommunicationException;

	Collection<String> files(String path, IProgressMonitor monitor) throws ScmCommunicationException;

	/**
	 * maxCount caps how many history entries are returned.
	 */
	List<IFileLog> filelog(String localPath, int maxCount, IProgressMonitor monitor)
			throws ScmCommunicationException;

	/**
	 * Maps one local path, given as a string or File, to its locations.
	 */
	IWhere where(String localPath, IProgressMonitor monitor) throws ScmCommunicationException;

	IWhere where(File localPath, IProgressMonitor monitor) throws ScmCommunicationException;

	/**
	 * Gets the Perforce specified Protects using the following command:
	 * <p>
	 * <code>p4 protects -u [userName] -h [userHost] -m [depotPath]</code>
	 * </p>
	 * 
	 * @param depotPath
	 * @param userHost
	 *            The host to check for the user.
	 * @param userName
	 *            The user to check.
	 * @return The populated Perforce protects file.
	 */
	IProtects protects(String depotPath, InetAddress userHost, String userName, IProgressMonitor monitor)
			throws ScmCommunicationException;

	/**
	 * performs 'p4 print' on path depotPath,revision.
	 */
	byte[] print(String depotPath, int revision, IProgressMonitor monitor) throws ScmCommunicationException;

	/**
	 * convert jobname into modification date of the job
	 * p4 -G jobs -e "job===jobname"
	 */
	Date job(String jobName, IProgressMonitor monitor) throws ScmCommunicationException;

	/**
	 * convert changeset (depot path) into file specs depot path
	 * p4 -G fixes "change" (entire directory) 
	 */
	Set<Integer> fixes(String localPath, IProgressMonitor monitor) throws ScmCommunicationException;

	/**
	 * Local files that match the chosen criteria.
	 */
	List<File> diff(DiffOutputCriteria criteria, IProgressMonitor monitor) throws ScmCommunicationException;

	/**
	 * Fetches a named client spec; getP4Client reads the configured client instead.
	 */
	IClient client(String clientName, IProgressMonitor monitor) throws ScmCommunicationException;
}
