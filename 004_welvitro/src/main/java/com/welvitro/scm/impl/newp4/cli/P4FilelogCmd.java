/*
 * Runs `p4 -G -x - filelog -m <n>` over a list of file specs and flattens the reply into one
 * P4FileLog per revision. The specs go to p4's standard input one per line, because "-x -" reads
 * arguments from there. handleStdOut keeps every parsed record, and the stderr and exit handlers
 * reject error text or a nonzero exit. result() then walks each file record. P4CmdUtil.slurpAll
 * gathers each per-revision value into a list, and slurpSubLevel gathers integration values
 * grouped by revision position. These are zipped together into P4FileLog objects with nested
 * Integration entries.
 */
package com.welvitro.scm.impl.newp4.cli;

import com.google.common.base.Function;
import com.google.common.collect.Lists;
import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.collections.Pair;
import com.welvitro.scm.cmd.impl.IScmStreamCmd;
import com.welvitro.scm.cmd.impl.ScmCmds;
import com.welvitro.scm.impl.newp4.P4FileLog;
import com.welvitro.scm.impl.newp4.P4Fstat;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * ScmCmd wrapping the p4 filelog command
 */
public class P4FilelogCmd extends ConfigableCmd implements IScmStreamCmd<List<P4FileLog>> {
    /**
     * Passed as given as the argument after -m.
     */
    private final String numRevisionsWanted;
    /**
     * Each pair is a path plus an optional suffix joined directly to it. For example,
     * ("//depot/a.c", "#3") writes the line //depot/a.c#3, and a null suffix writes the path
     * alone.
     */
    private final List<Pair<String, String>> specs;
    /**
     * One map per file record, set by handleStdOut and read by result().
     */
    private List<Map<String, String>> maps;

    public P4FilelogCmd(String numRevisionsWanted, List<Pair<String, String>> specs) {
        this.numRevisionsWanted = numRevisionsWanted;
        this.specs = specs;
    }

    @Override
    public File getWorkingDirectory() {
        return null;
    }

    @Override
    public Map<String, String> getEnvironment() {
        return p4env;
    }

    @Override
    public List<String> getCommand() {
        return Arrays.asList(p4exe, "-G", "-x", "-", "filelog", "-m", numRevisionsWanted);
    }

    @Override
    public void handleStdOut(InputStream stdout) throws IOException, ScmCommunicationException {
        maps = new P4DashGParser().parse(stdout);
    }

    @Override
    public void handleStdErr(InputStream stderr) throws IOException, ScmCommunicationException {
        ScmCmds.throwIfNotEmpty(stderr);
    }

    @Override
    public void handleStdIn(OutputStream stdin) throws IOException, ScmCommunicationException {
        PrintStream wrap = new PrintStream(stdin, false, StandardCharsets.UTF_8.displayName());
        for (Pair<String, String> spec : specs) {
            if (spec.getB() == null) {
                wrap.println(spec.getA());
            } else {
                wrap.println(spec.getA() + spec.getB());
            }
        }
        wrap.flush();
    }

    @Override
    public void handleExit(int exitCode) throws ScmCommunicationException {
        ScmCmds.throwIfNonZeroExitCode(exitCode);
    }

    @Override
    public List<P4FileLog> result() throws ScmCommunicationException {
        //TODO this is a gigantic method
        List<P4FileLog> results = Lists.newArrayListWithCapacity(maps.size());
        for (Map<String, String> log : maps) {
            // All seven iterators move together, one step per revision, for as long as revs has
            // values. Every other list must therefore hold at least as many entries as revs, or
            // next() throws NoSuchElementException.
            Iterator<String> revs = P4CmdUtil.slurpAll("rev", log).iterator();
            Iterator<String> changes = P4CmdUtil.slurpAll("change", log).iterator();
            // Lists.transform gives a lazy view, so each action string is converted by
            // P4Fstat.Action.fromString only when next() reaches it.
            Iterator<P4Fstat.Action> actions = Lists.transform(P4CmdUtil.slurpAll("action", log), new Function<String, P4Fstat.Action>() {
                @Override
                public P4Fstat.Action apply(String input) {
                    return P4Fstat.Action.fromString(input);
                }
            }).iterator();
            Iterator<String> types = P4CmdUtil.slurpAll("type", log).iterator();
            Iterator<String> times = P4CmdUtil.slurpAll("time", log).iterator();
            Iterator<String> users = P4CmdUtil.slurpAll("user", log).iterator();
            Iterator<String> clients = P4CmdUtil.slurpAll("client", log).iterator();

            // Key i holds the integration values of the i-th revision in this record. Only erevs
            // decides whether to read a revision and how far, so the four maps must share keys and
            // list lengths.
            Map<Integer, List<String>> erevs = P4CmdUtil.slurpSubLevel("erev", log);
            Map<Integer, List<String>> files = P4CmdUtil.slurpSubLevel("file", log);
            Map<Integer, List<String>> hows = P4CmdUtil.slurpSubLevel("how", log);
            Map<Integer, List<String>> srevs = P4CmdUtil.slurpSubLevel("srev", log);

            // The depot path appears once per record and is copied into every revision built from
            // it.
            String depotFile = log.get("depotFile");

            // i counts revisions within this record only, matching the keys of the sub-level maps,
            // and starts again at 0 for each file.
            int i = 0;
            while (revs.hasNext()) {
                P4FileLog fileLog = new P4FileLog();
                fileLog.rev = revs.next();
                fileLog.changeId = changes.next();
                fileLog.action = actions.next();
                fileLog.type = types.next();
                fileLog.time = times.next();
                fileLog.user = users.next();
                fileLog.client = clients.next();
                fileLog.depotFile = depotFile;

                // A revision with no erev entry leaves integs unassigned here.
                if (erevs.containsKey(i)) {
                    fileLog.integs = Lists.newArrayList();
                    Iterator<String> erevIt = erevs.get(i).iterator();
                    Iterator<String> fileIt = files.get(i).iterator();
                    Iterator<String> howIt = hows.get(i).iterator();
                    Iterator<String> srevIt = srevs.get(i).iterator();
                    while (erevIt.hasNext()) {
                        P4FileLog.Integration integration = new P4FileLog.Integration();
                        integration.erev = erevIt.next();
                        integration.srev = srevIt.next();
                        integration.file = fileIt.next();
                        integration.how = howIt.next();
                        fileLog.integs.add(integration);
                    }
                }

                // Results keep output order: files in record order, and within each file,
                // revisions in the order slurpAll returned them.
                results.add(fileLog);
                i++;
            }
        }
        return results;
    }
}
