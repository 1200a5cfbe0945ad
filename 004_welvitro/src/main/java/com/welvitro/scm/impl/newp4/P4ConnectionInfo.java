/*
 * Plain data holder for connection details. P4ClientConf reads the user name, client host, server
 * address and case handling from it.
 */
package com.welvitro.scm.impl.newp4;

import com.welvitro.util.DeepObject;

@SuppressWarnings("HardCodedStringLiteral")
public class P4ConnectionInfo extends DeepObject
{
	public String userName;
	public String clientName;
	public String clientHost;
	public String clientRoot;
	public String currentDirectory;
	public boolean clientUnknown;
	public String clientAddress;
	public String serverAddress;
	public String serverRoot;
	public String serverDate;

	public PerforceExeVersionSpec serverVersion;
	public String serverLicense;
	/**
	 * P4ClientConf.isCaseSensitive treats only the exact value "sensitive" as case-sensitive.
	 */
	public String caseHandling;

	public long serverDateMillis()
	{
		throw new UnsupportedOperationException();
	}
}
