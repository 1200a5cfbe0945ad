/*
 * A command line that also exposes the configuration of its SCM client.
 */
package com.welvitro.scm.impl.common;

import com.welvitro.cmdline.ICommandLine;
import com.welvitro.scm.IScmClientConfiguration;

public interface IScmCommandLine extends ICommandLine
{
  IScmClientConfiguration getClientConfiguration();
}
