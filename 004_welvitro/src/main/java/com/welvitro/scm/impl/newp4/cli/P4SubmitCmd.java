/*
 * Submits a numbered changelist by running the p4 executable with -G submit -c and the given
 * change id, then reports the change number given back. handleStdOut scans the parsed -G records
 * and keeps the submittedChange value of the first record that has one; result() returns it, or
 * null when no record carried that key. Any stderr output or a non-zero exit code fails the
 * command.
 */
package com.welvitro.scm.impl.newp4.cli;

import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.scm.cmd.impl.IScmStreamCmd;
import com.welvitro.scm.cmd.impl.ScmCmds;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class P4SubmitCmd extends ConfigableCmd implements IScmStreamCmd<String>
{
    private String changeId;
    /**
     * Set only by handleStdOut, so it stays null until stdout has been handled.
     */
    private String submittedChange;

    public P4SubmitCmd( String changeId )
    {
        this.changeId = changeId;
    }

    @Override
    public File getWorkingDirectory()
    {
        return null;
    }

    @Override
    public Map<String, String> getEnvironment()
    {
        return p4env;
    }

    @Override
    public List<String> getCommand()
    {
        return Arrays.asList( p4exe, "-G", "submit", "-c", changeId );
    }

    @Override
    public void handleStdErr( InputStream stderr )
            throws IOException, ScmCommunicationException
    {
        ScmCmds.throwIfNotEmpty( stderr );
    }

    @Override
    public void handleStdIn( OutputStream stdin )
            throws IOException, ScmCommunicationException
    {
        // nop
    }

    @Override
    public void handleStdOut( InputStream stdout )
            throws IOException, ScmCommunicationException
    {
        P4DashGParser parser = new P4DashGParser();
        List<Map<String, String>> maps = parser.parse( stdout );
        for( Map<String, String> map : maps )
        {
            if( map.containsKey( "submittedChange" ) )
            {
                submittedChange = map.get( "submittedChange" );
                // Only the first submittedChange is kept; later records are not looked at.
                break;
            }
        }
    }

    @Override
    public void handleExit( int exitCode ) throws ScmCommunicationException
    {
        ScmCmds.throwIfNonZeroExitCode( exitCode );
    }

    @Override
    public String result() throws ScmCommunicationException
    {
        return submittedChange;
    }
}
