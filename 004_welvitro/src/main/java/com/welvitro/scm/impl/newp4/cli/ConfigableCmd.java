/*
 * Holds the executable name and environment shared by command subclasses. They default to "p4" and
 * an empty map until the setters replace them.
 */
package com.welvitro.scm.impl.newp4.cli;

import com.welvitro.scm.cmd.ICmdProcess;

import java.util.Collections;
import java.util.Map;

abstract public class ConfigableCmd {
    protected String p4exe = "p4";
    protected Map<String, String> p4env = Collections.emptyMap();

    public void setExe(String exe) {
        p4exe = exe;
    }

    public void setEnv(Map<String, String> env) {
        p4env = env;
    }

    public void setProcess(ICmdProcess process) {
    }
}
