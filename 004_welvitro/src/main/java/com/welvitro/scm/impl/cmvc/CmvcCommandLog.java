/*
 * Passes a username and password to the given log executable with -in and -noprompt. Stdout is
 * ignored, so success depends only on the base class's stderr check.
 */
package com.welvitro.scm.impl.cmvc;

import com.welvitro.scm.impl.common.IScmCommandLineText;

import java.io.IOException;
import java.util.Arrays;

import org.eclipse.core.runtime.IProgressMonitor;

public class CmvcCommandLog extends CmvcCommandBase implements IScmCommandLineText {
    public CmvcCommandLog(CmvcClientConfiguration clientConfig, String logExe, String username, String password) {
        super(clientConfig, logExe);
        super.addArgs(Arrays.asList("-in", username, "-noprompt", password));
    }

    public void processStdout(String[] stdout, IProgressMonitor monitor) throws IOException {
        // do nothing - this command only provides status info
    }


}
