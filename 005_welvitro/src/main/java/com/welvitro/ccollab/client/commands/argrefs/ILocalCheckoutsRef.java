/*
 * Declares a reference that resolves to SCM local checkouts from SCM options, a user prompt,
 * previously modified files and a progress monitor, and reports the file paths it resolved.
 */
package com.welvitro.ccollab.client.commands.argrefs;

import com.welvitro.collaborator.client.exceptions.CollabClientException;
import com.welvitro.beans.IAskUser;
import com.welvitro.beans.IScmOptions;
import com.welvitro.scm.IScmLocalCheckout;

import java.io.File;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;

public interface ILocalCheckoutsRef {

    List<IScmLocalCheckout> getCheckouts(IScmOptions options, IAskUser askUser, List<File> previouslyModifiedFiles,
            IProgressMonitor monitor) throws CollabClientException;

    List<File> getResolvedPaths();

}
