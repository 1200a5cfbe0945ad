package com.welvitro.scm.impl.newp4;

import com.welvitro.util.DeepObject;

import java.util.List;

/** P4FileLog corresponds to each item description of the output of a p4 filelog command. */
@SuppressWarnings("HardCodedStringLiteral")
public class P4FileLog extends DeepObject
{
	public String depotFile;
	public String changeId;
	public String rev;
	public String user;
	public String client;
	public String time;
	public String type;
	/**
	 * Typed with the same Action enum as fstat records.
	 */
	public P4Fstat.Action action;

	/**
	 * Integration records listed for this revision, each with its file, how and revision bounds.
	 */
	public List<Integration> integs;

	public static class Integration extends DeepObject
	{
		public String file;
		public String how;
		public String srev;
		public String erev;
	}
}
