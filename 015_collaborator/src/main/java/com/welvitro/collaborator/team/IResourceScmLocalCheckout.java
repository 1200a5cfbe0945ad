/*
 * Local checkout that also exposes its workspace file.
 */
package com.welvitro.collaborator.team;

import com.welvitro.scm.IScmLocalCheckout;

import org.eclipse.core.resources.IFile;

public interface IResourceScmLocalCheckout extends IScmLocalCheckout
{

	IFile getLocalResource();
}
