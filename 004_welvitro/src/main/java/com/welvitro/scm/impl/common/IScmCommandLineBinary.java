/*
 * Combines the SCM command line with the binary command line contract.
 */
package com.welvitro.scm.impl.common;

import com.welvitro.cmdline.ICommandLineBinary;

public interface IScmCommandLineBinary extends IScmCommandLine, ICommandLineBinary
{
}
