/*
 * Describes one file version by path, deletion flag, SCM version and boxed-byte content, with a
 * link to the previous version that lets versions form a chain.
 */
package com.welvitro.jsonrpc.triggers;

public interface VersionResponse
{
	String getFilePath();

	void setFilePath( String filePath );

	Boolean isDeleted();

	void setDeleted( Boolean isDeleted );

	String getScmVersion();

	void setScmVersion( String scmVersion );

	Byte [] getFileContent();

	void setFileContent( Byte [] fileContent );

	VersionResponse getPreviousVersion();

	void setPreviousVersion( VersionResponse previousVersion );
}
