/*
 * Builds an 'accurev show -fx' command line and runs it without reading anything back. The
 * configured depot is added with -p when it is set, and the caller's arguments follow. The base
 * command supplies the executable, the depot name and the execution, so this class only chooses
 * the arguments and asks for a depot or a workspace.
 */
package com.welvitro.scm.impl.accurev;

import com.google.common.collect.Lists;
import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.scm.cmd.impl.IScmTextCmd;
import com.welvitro.streams.ITypedInputStream;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * Implementation of AccuRev 'show' command
 */
public class AccuRevCommandShow extends AccuRevCommand<Void> implements IScmTextCmd<Void> {

    public AccuRevCommandShow(AccuRevClientConfiguration clientConfig, String... userArgs) throws ScmCommunicationException {
        super(clientConfig);
        this.userArgs = userArgs;
    }

    /**
     * accurev show command supports workspaces and depots
     */
    protected ConfigRequirement getConfigRequirement() {
        return ConfigRequirement.DepotOrWorkspace;
    }

    public List<String> getCommand() {
        List<String> args = Lists.newArrayList(getExe());
        args.add("show");

        args.add("-fx"); // produce XML

        if (StringUtils.isNotEmpty(getDepotName())) {
            args.add("-p");
            args.add(getDepotName());
        }

        // User arguments come after the fixed options and the depot, in the order the caller
        // passed them.
        args.addAll(Arrays.asList(userArgs));

        return args;
    }

    /**
     * The body is empty, so stdout is not parsed and result() has nothing to return but null.
     */
    public void handleStdOut(ITypedInputStream<String> stdout) throws IOException, ScmCommunicationException {
    }

    public Void result() throws ScmCommunicationException {
        return null;
    }


    private final String[] userArgs;
}
