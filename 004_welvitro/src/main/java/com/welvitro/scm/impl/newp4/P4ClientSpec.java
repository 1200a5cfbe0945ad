/*
 * Plain data holder for a client workspace spec. P4ClientConf reads its client name for display
 * and for the opened-files query.
 */
package com.welvitro.scm.impl.newp4;

import com.welvitro.util.DeepObject;

import java.util.List;

@SuppressWarnings("HardCodedStringLiteral")
public class P4ClientSpec extends DeepObject
{
	public String client;
	public String host;
	public String owner;
	public String root;
	public String update;
	public String options;

	public String lineEnd;
	public List<String> view;
	public String description;
	public boolean isLocked;

	public String access;
	public String submitOptions;
}
