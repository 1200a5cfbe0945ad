// Stand-in for IBM Rational Team Concert / Jazz API (com.ibm.team.filesystem.client.IFileContentManager); only the members the project calls.
package com.ibm.team.filesystem.client;

import com.ibm.team.filesystem.common.IFileContent;
import com.ibm.team.filesystem.common.IFileItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import java.io.OutputStream;
import org.eclipse.core.runtime.IProgressMonitor;

public interface IFileContentManager {
	void retrieveContent(IFileItemHandle item, IFileContent content, OutputStream target, IProgressMonitor monitor)
			throws TeamRepositoryException;
}
