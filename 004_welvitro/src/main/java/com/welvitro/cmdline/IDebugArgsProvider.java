package com.welvitro.cmdline;

import java.util.List;
import java.util.Map;

/**
 * A command that gives masked copies of its arguments and environment for the debug log, so that
 * passwords never reach it.
 */
public interface IDebugArgsProvider {

  List<String> getDebugArgs();

  Map<String, String> getDebugEnvironmentVariables();
}
