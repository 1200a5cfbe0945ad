package com.welvitro.scm.impl.newp4;

import com.welvitro.util.DeepObject;

import java.util.Date;

/** P4Job corresponds to the output from a p4 job command. */
@SuppressWarnings("HardCodedStringLiteral")
public class P4Job extends DeepObject
{
	public String job;
	public String status;
	public String user;
	/**
	 * Typed as a Date and returned directly by P4ClientConf.getJob.
	 */
	public Date date;
	public String description;
}
