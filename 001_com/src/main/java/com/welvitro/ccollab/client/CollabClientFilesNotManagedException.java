package com.welvitro.ccollab.client;

import com.welvitro.collaborator.client.exceptions.CollabClientException;
import com.welvitro.scm.IScmSystem;
import com.welvitro.scm.ScmUtils;

import java.io.File;
import java.util.List;

public class CollabClientFilesNotManagedException extends CollabClientException {

	/**
	 * The directory of the files that could not be managed
	 */
	public final File				checkout;

	/**
	 * The list of SCM(s) tried during the search
	 */
	public final List<IScmSystem>	scmsTried;

	public CollabClientFilesNotManagedException( File checkout, List<IScmSystem> scmsTried ) {
		// The message names the checkout directory and the SCMs tried. The list is stored by
		// reference, so later changes to the caller's list show here.
		super( "Could not get SCM configuration for files at '" + checkout + "'.  Tried: " + ScmUtils.formatScmNames( scmsTried, false ) );
		this.checkout = checkout;
		this.scmsTried = scmsTried;
	}
}
