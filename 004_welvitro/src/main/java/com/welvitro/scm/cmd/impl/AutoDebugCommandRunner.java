package com.welvitro.scm.cmd.impl;

import com.welvitro.scm.cmd.CmdException;
import com.welvitro.scm.cmd.ICmd;
import com.welvitro.scm.cmd.ICmdRunner;
import com.welvitro.scm.cmd.IPasswordMasker;

import java.io.IOException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Runs commands through {@link DebugCommandRunner} while its debug log is on, and straight
 * through the wrapped runner otherwise. The check is made for every run.
 */
public class AutoDebugCommandRunner implements ICmdRunner {
    private static final Log LOG = LogFactory.getLog(DebugCommandRunner.class);

    private final ICmdRunner wrapped;
    private final DebugCommandRunner debugRunner;

    public AutoDebugCommandRunner(ICmdRunner wrapped) {
        this(wrapped, new DefaultPasswordMasker());
    }

    public AutoDebugCommandRunner(ICmdRunner wrapped, IPasswordMasker masker) {
        this.wrapped = wrapped;
        this.debugRunner = new DebugCommandRunner(wrapped, masker);
    }

    public void run(ICmd cmd) throws IOException, CmdException {
        if (LOG.isDebugEnabled()) {
            debugRunner.run(cmd);
        } else {
            wrapped.run(cmd);
        }
    }
}
