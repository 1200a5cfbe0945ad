// Stand-in for Subversive (Eclipse Team SVN) API (org.eclipse.team.svn.core.connector.ISVNConnector); only the members the project calls.
package org.eclipse.team.svn.core.connector;

import java.io.OutputStream;
import java.util.Map;

public interface ISVNConnector {
	void getInfo(SVNEntryRevisionReference reference, SVNDepth depth, long options, String[] changeLists,
			ISVNEntryInfoCallback callback, ISVNProgressMonitor monitor) throws SVNConnectorException;

	void listHistoryLog(SVNEntryReference reference, SVNRevisionRange[] revisionRanges, String[] revProps, long limit,
			long options, ISVNLogEntryCallback callback, ISVNProgressMonitor monitor) throws SVNConnectorException;

	void listEntries(SVNEntryRevisionReference reference, SVNDepth depth, int direntFields, long options,
			ISVNEntryCallback callback, ISVNProgressMonitor monitor) throws SVNConnectorException;

	void streamFileContent(SVNEntryRevisionReference reference, int bufferSize, OutputStream stream,
			ISVNProgressMonitor monitor) throws SVNConnectorException;

	void status(String path, SVNDepth depth, long options, String[] changeLists, ISVNEntryStatusCallback callback,
			ISVNProgressMonitor monitor) throws SVNConnectorException;

	void commit(String[] paths, String message, String[] changeLists, SVNDepth depth, long options,
			Map<String, String> revProps, ISVNProgressMonitor monitor) throws SVNConnectorException;

	void add(String path, SVNDepth depth, long options, ISVNProgressMonitor monitor) throws SVNConnectorException;
}
