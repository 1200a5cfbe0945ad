/*
 * Describes the local copy of one CmvcScmVersion; the version's depot path is passed to the base
 * class and, in fromRootPath, also joined under rootPath with '/' as separator to form the local
 * file.
 */
package com.welvitro.scm.impl.cmvc;

import com.welvitro.scm.impl.common.ScmLocalCheckoutFile;
import com.welvitro.util.PathUtils;

import java.io.File;

public class CmvcLocalCheckout extends ScmLocalCheckoutFile
{
	public CmvcLocalCheckout( CmvcClientConfiguration clientConfig, File localPath, CmvcScmVersion version )
	{
		super( clientConfig, localPath, version.getDepotPath(), null, false, version );
	}

	public static CmvcLocalCheckout fromRootPath( CmvcClientConfiguration clientConfig, String rootPath, CmvcScmVersion version )
	{
		File localPath = new File( PathUtils.joinPaths( rootPath, version.getDepotPath(), '/' ) );
		return new CmvcLocalCheckout( clientConfig, localPath, version );
	}
}
