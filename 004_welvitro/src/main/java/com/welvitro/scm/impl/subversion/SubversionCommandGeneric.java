/*
 * Passes a caller-given argument array to svn exactly as given and keeps stdout as lines of text.
 * No login options are added to the arguments, and stdin and the working directory are null.
 */
package com.welvitro.scm.impl.subversion;

import com.welvitro.cmdline.ICommandLineText;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;

public class SubversionCommandGeneric extends SubversionCommand implements ICommandLineText {

    public SubversionCommandGeneric(File svnExe, String username, String password, String[] args) {
        super(svnExe, username, password, null);
        clientArgs = args;
    }

    /**
     * Reads the output stored by processStdout, which must run first, as an unmodifiable list.
     */
    public List<String> getLines() {
        return Collections.unmodifiableList(Arrays.asList(result));
    }

    /**
     * Copies the arguments into a new list, so changes to that list do not reach clientArgs.
     */
    @Override
    public List<String> getArgs() {
        List<String> args = new ArrayList<String>(clientArgs.length + 8);
        args.addAll(Arrays.asList(clientArgs));
        return args;
    }

    @Override
    public String getStdin() {
        return null;
    }

    @Override
    public File getWorkingDirectory() {
        return null;
    }

    public void processStdout(String[] stdout, IProgressMonitor monitor) throws IOException {
        result = stdout;
    }

    private final String[] clientArgs;
    private String[] result = null;

}
