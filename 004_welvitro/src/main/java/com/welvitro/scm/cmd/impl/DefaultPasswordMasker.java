/*
 * Masking is driven by four sets that subclasses override. Each defaults to empty, so by default
 * the argument and environment methods return unchanged copies and the stream methods return the
 * stream they were given. The mask function is supplied by the caller, so the masked text's shape
 * is decided outside this class.
 */
package com.welvitro.scm.cmd.impl;

import com.google.common.base.Function;
import com.welvitro.scm.cmd.IPasswordMasker;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Masks nothing by itself. Subclasses name the secrets: the options whose next argument is
 * secret, the secret environment variables, and the command classes whose input or output is
 * secret.
 */
public class DefaultPasswordMasker implements IPasswordMasker {

    /**
     * Option names whose immediately following argument is secret.
     */
    public Set<String> getMaskedCmdArguments() {
        return Collections.emptySet();
    }

    public Set<String> getMaskedEnvVariables() {
        return Collections.emptySet();
    }

    public Set<Class<?>> getMaskedCmdInput() {
        return Collections.emptySet();
    }

    public Set<Class<?>> getMaskedCmdOutput() {
        return Collections.emptySet();
    }

    public List<String> maskCmdArguments(List<String> arguments, Function<String, String> mask) {
        Set<String> options = getMaskedCmdArguments();
        List<String> result = new ArrayList<String>(arguments.size());
        boolean maskNext = false;
        // Whether to mask is decided by the previous argument; e.g. with {"-P"},
        // ["login","-P","pw","-P"] gives ["login","-P",mask("pw"),"-P"]. A trailing option masks
        // nothing.
        for (String arg : arguments) {
            result.add(maskNext ? mask.apply(arg) : arg);
            maskNext = options.contains(arg);
        }
        return result;
    }

    public Map<String, String> maskEnvironment(Map<String, String> environment, Function<String, String> mask) {
        Set<String> names = getMaskedEnvVariables();
        // A LinkedHashMap keeps the input's iteration order, and unlisted variables are copied
        // unchanged.
        Map<String, String> result = new LinkedHashMap<String, String>();
        for (Map.Entry<String, String> e : environment.entrySet()) {
            result.put(e.getKey(), names.contains(e.getKey()) ? mask.apply(e.getValue()) : e.getValue());
        }
        return result;
    }

    public InputStream maskDebugCmdInput(Class<?> commandClass, InputStream input, DebugStreamTransformer transformer) throws IOException {
        // The transformer is called only when the set holds exactly this command class; otherwise
        // the same input stream is returned.
        return getMaskedCmdInput().contains(commandClass) ? transformer.transform(input) : input;
    }

    public InputStream maskDebugCmdOutput(Class<?> commandClass, InputStream output, DebugStreamTransformer transformer) throws IOException {
        return getMaskedCmdOutput().contains(commandClass) ? transformer.transform(output) : output;
    }
}
