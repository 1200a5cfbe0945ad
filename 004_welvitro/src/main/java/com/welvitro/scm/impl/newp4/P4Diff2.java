package com.welvitro.scm.impl.newp4;

import com.welvitro.util.DeepObject;

/** P4Diff2 corresponds to the output of a diff2 p4 command. */
@SuppressWarnings("HardCodedStringLiteral")
public class P4Diff2 extends DeepObject
{
	public static final String RIGHT_ONLY_STATUS = "right only";
	public static final String LEFT_ONLY_STATUS = "left only";
	public static final String CONTENT_STATUS = "content";
	// status - left only, right only or content
	public String status;
	/**
	 * P4ClientConf reads a null leftFile or rightFile as that side missing from the diff.
	 */
	public String leftFile;
	public String leftRevision;
	public String leftType;

	/**
	 * Is null for left only records, and such records may be dropped when their path also appears
	 * here.
	 */
	public String rightFile;
	public String rightRevision;
	public String rightType;
}
