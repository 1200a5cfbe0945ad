/*
 * Lists ClearCase activities with cleartool lsact -long and parses them into ClearCaseActivity
 * objects. The private constructor builds the whole argument list once. The three static entry
 * points choose between all activities, named ones and the user's own (-me). processStdout stores
 * the parsed list, which the entry points return after execution.
 */
package com.welvitro.scm.impl.clearcase;

import com.welvitro.cmdline.CommandLine;
import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.scm.impl.common.IScmCommandLineText;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;

public class ClearCaseCommandLsactivity extends ClearCaseCommandLineBase implements IScmCommandLineText
{

    /**
     * Built once in the constructor and returned as is by getArgs.
     */
    private final List<String> args = new ArrayList<String>();

    /**
     * Null until processStdout has run.
     */
    private List<ClearCaseActivity> activities;

    static public List<ClearCaseActivity> getAllActivities(ClearCaseClientConfiguration clientConfig,
                                                           IProgressMonitor monitor) throws ScmCommunicationException
    {
        ClearCaseCommandLsactivity cmd = new ClearCaseCommandLsactivity(clientConfig, null);
        CommandLine.executeCommandLine(cmd, monitor);
        return cmd.getActivities();
    }

    /**
     * @param activityNames specified activity list
     */
    static public List<ClearCaseActivity> getActivities(ClearCaseClientConfiguration clientConfig,
            List<String> activityNames, IProgressMonitor monitor) throws ScmCommunicationException
    {
        // A null or empty name list adds no names, giving the same command as getAllActivities.
        ClearCaseCommandLsactivity cmd = new ClearCaseCommandLsactivity(clientConfig, activityNames);
        CommandLine.executeCommandLine(cmd, monitor);
        return cmd.getActivities();
    }

    static public List<ClearCaseActivity> getMyActivities(ClearCaseClientConfiguration clientConfig,
                                                           IProgressMonitor monitor) throws ScmCommunicationException
    {
        ClearCaseCommandLsactivity cmd = new ClearCaseCommandLsactivity(clientConfig, null, "-me");
        CommandLine.executeCommandLine(cmd, monitor);
        return cmd.getActivities();
    }

    private ClearCaseCommandLsactivity(ClearCaseClientConfiguration clientConfig,
            List<String> activityNames, String... options)
    {
        super(clientConfig);

        // Argument order is lsact -long, then options such as -me, then activity names.
        args.add("lsact");
        args.add("-long");

        for (String option : options) {
            args.add(option);
        }

        if (activityNames != null) {
            for (String activityName : activityNames) {
                args.add(activityName);
            }
        }
    }

    @Override
    public List<String> getArgs()
    {
        return args;
    }


    public void processStdout(String[] stdout, IProgressMonitor monitor) throws ScmCommunicationException
    {
        // Parsing is reported to the monitor as a single unit of work.
        monitor.beginTask("Querying activities", 1);
        activities = ClearCaseActivity.parseOutput(stdout);
        monitor.worked(1);
        monitor.done();
    }

    public List<ClearCaseActivity> getActivities()
    {
        return activities;
    }
}
