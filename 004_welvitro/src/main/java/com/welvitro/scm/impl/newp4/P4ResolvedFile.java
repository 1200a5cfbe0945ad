/*
 * Plain data holder for one resolve record, linking a source file and revision range to a target
 * file and range, with constants for three values of how.
 */
package com.welvitro.scm.impl.newp4;

import com.welvitro.util.DeepObject;

public class P4ResolvedFile extends DeepObject
{
	public static final String HOW_ADD_FROM = "add from";
	public static final String HOW_MOVED_FROM = "moved from";
	public static final String HOW_DELETE_FROM = "delete from";
	public String toFile;
	public String fromFile;
	public String startFromRev;
	public String endFromRev;
	public String startToRev;
	public String endToRev;
	public String path;
	public String how;
}
