/*
 * Reads the p4 executable's own version by running it with -V and keeping the text after 'Rev. '
 * on the one stdout line that starts with it; other lines are ignored. result() hands that text to
 * PerforceExeVersionSpec.parse, so it must follow handleStdOut, and it passes null when no line
 * matched. A second 'Rev. ' line, any stderr output or a non-zero exit code fails the command.
 */
package com.welvitro.scm.impl.newp4.cli;

import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.scm.cmd.impl.IScmTextCmd;
import com.welvitro.scm.cmd.impl.ScmCmds;
import com.welvitro.scm.impl.newp4.PerforceExeVersionSpec;
import com.welvitro.streams.ITypedInputStream;
import com.welvitro.streams.ITypedOutputStream;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class P4VersionCmd extends ConfigableCmd implements IScmTextCmd<PerforceExeVersionSpec>
{
    private static final String VSPEC_PREFIX = "Rev. ";
    /**
     * Never reset, so handling stdout twice on the same instance reports multiple version specs.
     */
    private String vspec;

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
        return Arrays.asList( p4exe, "-V" );
    }

    @Override
    public void handleStdOut( ITypedInputStream<String> stdout ) throws IOException,
            ScmCommunicationException
    {
        for( String line = stdout.read(); line != null; line = stdout.read() )
        {
            if( line.startsWith( VSPEC_PREFIX ) )
            {
                if( vspec != null )
                {
                    throw new ScmCommunicationException( "Unexpected multiple version specs" );
                }
                // Drops the five-character prefix, so the line 'Rev. X' leaves 'X'.
                vspec = line.substring( VSPEC_PREFIX.length() );
            }
        }
    }

    @Override
    public void handleStdErr( ITypedInputStream<String> stderr ) throws IOException,
            ScmCommunicationException
    {
        ScmCmds.throwIfNotEmpty( stderr );
    }

    @Override
    public void handleStdIn( ITypedOutputStream<String> stdin ) throws IOException,
            ScmCommunicationException
    {
        // nop
    }

    @Override
    public void handleExit( int exitCode ) throws ScmCommunicationException
    {
        ScmCmds.throwIfNonZeroExitCode( exitCode );
    }

    @Override
    public PerforceExeVersionSpec result() throws ScmCommunicationException
    {
        return PerforceExeVersionSpec.parse( vspec );
    }

}
