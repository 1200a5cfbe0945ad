package com.welvitro.scm.cmd;

import com.google.common.base.Function;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

/**
 * Decides which parts of a command line, its environment and its streams are secret, and gives
 * copies of them with the secrets replaced, for logging.
 */
public interface IPasswordMasker {

    /**
     * Turns the content of a secret stream into what may be logged.
     */
    interface DebugStreamTransformer {
        InputStream transform(InputStream debugStream) throws IOException;
    }

    List<String> maskCmdArguments(List<String> arguments, Function<String, String> mask);

    Map<String, String> maskEnvironment(Map<String, String> environment, Function<String, String> mask);

    InputStream maskDebugCmdInput(Class<?> commandClass, InputStream input, DebugStreamTransformer transformer) throws IOException;

    InputStream maskDebugCmdOutput(Class<?> commandClass, InputStream output, DebugStreamTransformer transformer) throws IOException;
}
