/*
 * Runs the File executable's extract operation with -stdout to fetch one file version as raw
 * bytes, keeping at most maxContentSize of them.
 */
package com.welvitro.scm.impl.cmvc;

import com.welvitro.scm.impl.common.IScmCommandLineBinary;

import java.io.IOException;
import java.util.Arrays;

import org.eclipse.core.runtime.IProgressMonitor;

public class CmvcCommandFileExtract extends CmvcCommandBase implements IScmCommandLineBinary {
    public CmvcCommandFileExtract(CmvcClientConfiguration clientConfig,
                                  String relativePath, String version, String release, int maxContentSize) {
        super(clientConfig, clientConfig.getFileExe());
        super.addArgs(Arrays.asList("-extract", relativePath, "-version", version,
                "-release", release, "-stdout"));
        this.maxContentSize = maxContentSize;
    }

    public void processStdout(byte[] stdout, IProgressMonitor monitor) throws IOException {
        //
        // ignore stdout after maxContentSize
        //
        if (maxContentSize > 0 && stdout.length > maxContentSize) {
            output = new byte[maxContentSize];
            System.arraycopy(stdout, 0, output, 0, maxContentSize);
        }
        else
            output = stdout;
    }

    /**
     * Null until processStdout has run.
     */
    public byte[] getOutput() {
        return output;
    }

    private byte[] output;
    private int maxContentSize;
}
