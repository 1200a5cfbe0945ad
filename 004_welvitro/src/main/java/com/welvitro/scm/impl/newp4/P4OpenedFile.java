/*
 * Plain data holder for one opened file; P4ClientConf counts these to size the default changelist.
 */
package com.welvitro.scm.impl.newp4;

import com.welvitro.util.DeepObject;

@SuppressWarnings("HardCodedStringLiteral")
public class P4OpenedFile extends DeepObject
{
	public String depotFile;
	public String clientFile;

	public String rev;
	public String change;

	public String type;

	public String action;

	public String user;

	public String client;
}
