/*
 * Combines the SCM command line with the text command line contract.
 */
package com.welvitro.scm.impl.common;

import com.welvitro.cmdline.ICommandLineText;

public interface IScmCommandLineText extends IScmCommandLine, ICommandLineText
{
}
