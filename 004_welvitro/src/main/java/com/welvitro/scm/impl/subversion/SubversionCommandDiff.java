/*
 * Builds an "svn diff" command line from the caller's own arguments. The output goes either
 * through an external diff program with its arguments or, without one, through svn's built-in diff
 * with the unified-format flag. Stdin and the working directory are null.
 */
package com.welvitro.scm.impl.subversion;

import com.welvitro.util.Strings;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class SubversionCommandDiff extends SubversionCommand {

    final List<String> userArgs;
    final String shimExePath;
    final List<String> shimArgs;

    public SubversionCommandDiff(File svnExe, String username, String password, List<String> userArgs, String shimExePath,
            List<String> shimArgs, String clientCertPass) {
        super(svnExe, username, password, clientCertPass);
        this.userArgs = userArgs;
        this.shimExePath = shimExePath;
        this.shimArgs = shimArgs;
    }

    @Override
    public List<String> getArgs() {
        List<String> args = new ArrayList<String>(16);
        // Do not add a command we cannot use quotes on.
        // This command may need to be run on Unix and Windows with a Java shim.
        args.add("diff");
        appendLoginCredentials(args);
        args.add("--non-interactive");
        // With a shim, svn calls the given program and passes its arguments through -x as a single
        // string.
        if (shimExePath != null) {
            args.add("--diff-cmd");
            args.add(shimExePath);
            if (shimArgs != null && shimArgs.size() > 0) {
                args.add("-x");
                args.add(getInnerShimArgs(shimArgs.toArray(new String[shimArgs.size()])));
            }
        }
        // Without a shim, ask for unified diff output
        else {
            args.add("-x -u");
        }
        // The caller's arguments, such as paths or revisions, come after the generated options.
        args.addAll(userArgs);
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

    /**
     * Joins the arguments into one command-line string, then turns double quotes into single
     * quotes, so a quoted shim argument keeps its grouping inside the -x value.
     */
    static String getInnerShimArgs(String... shimArgs) {
        String args = Strings.joinCommandLine(shimArgs);
        return StringUtils.replace(args, "\"", "'");
    }
}
