/*
 * Lists the resolve records for one path by running the p4 executable with -G resolved and that
 * path, using the environment inherited from ConfigableCmd. handleStdOut only stores the parsed -G
 * records, handleStdErr fails on any stderr output and handleExit fails on a non-zero exit code;
 * result() then turns each stored record into a P4ResolvedFile. result() reads the records kept by
 * handleStdOut, so it must be called after stdout has been handled. Records coded info are parsed
 * from their text line, records coded stat are copied field by field, and any other code fails the
 * whole call.
 */
package com.welvitro.scm.impl.newp4.cli;

import com.google.common.collect.Lists;
import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.scm.cmd.impl.IScmStreamCmd;
import com.welvitro.scm.cmd.impl.ScmCmds;
import com.welvitro.scm.impl.newp4.P4ResolvedFile;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class P4ResolvedCmd extends ConfigableCmd implements IScmStreamCmd<List<P4ResolvedFile>>
{
    private String hostPath;
    /**
     * One map per parsed -G record; null until handleStdOut has run.
     */
    private List<Map<String, String>> maps;

    public P4ResolvedCmd( String hostPath )
    {
        this.hostPath = hostPath;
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
        return Arrays.asList( p4exe, "-G", "resolved", hostPath );
    }

    @Override
    public void handleStdOut( InputStream stdout ) throws IOException, ScmCommunicationException
    {
        maps = new P4DashGParser().parse( stdout );
    }

    @Override
    public void handleStdErr( InputStream stderr ) throws IOException, ScmCommunicationException
    {
        ScmCmds.throwIfNotEmpty( stderr );
    }

    @Override
    public void handleStdIn( OutputStream stdin ) throws IOException, ScmCommunicationException
    {
        // nop
    }

    @Override
    public void handleExit( int exitCode ) throws ScmCommunicationException
    {
        ScmCmds.throwIfNonZeroExitCode( exitCode );
    }

    @Override
    public List<P4ResolvedFile> result() throws ScmCommunicationException
    {
        List<P4ResolvedFile> results = Lists.newArrayList();

        for( Map<String, String> map : maps )
        {
            P4ResolvedFile r = new P4ResolvedFile();
            if( "info".equals( map.get( "code" ) ) )
            {
                // info: path - how depotFile#rev
                String data = map.get( "data" );
                // The search for ' - ' starts at the path's length, so the separator is found
                // after the path text. For hostPath '/ws/a.c' and data '/ws/a.c - merge from
                // //depot/a.c#3', dashPos is 7, depotPathPos is 21 and how is 'merge from'.
                int dashPos = data.indexOf( " - ", hostPath.length() );
                int depotPathPos = data.indexOf( "//", dashPos + 1 );
                String how = data.substring( dashPos + 3, depotPathPos ).trim();
                String vspec = data.substring( depotPathPos );
                // The revision follows the first '#'. fromRev keeps the '#', so "//depot/a.c#3"
                // gives fromFile "//depot/a.c" and endFromRev "#3"; a range "#2,#5" is split at
                // the comma into startFromRev and endFromRev.
                int hashPos = vspec.indexOf( '#' );
                String fromFile = vspec.substring( 0, hashPos );
                String fromRev = vspec.substring( hashPos );
                int commaPos = fromRev.indexOf( ',' );
                // Info records carry no path field, so hostPath is used. toFile and the to
                // revisions stay unset; startFromRev is set only for a range.
                r.path = hostPath;
                r.fromFile = fromFile;
                r.how = how;
                if( commaPos >= 0 )
                {
                    r.startFromRev = fromRev.substring( 0, commaPos );
                }
                // With no comma, commaPos is -1, so commaPos + 1 is 0 and endFromRev gets the
                // whole of fromRev.
                r.endFromRev = fromRev.substring( commaPos + 1 );
            }
            else if( "stat".equals( map.get( "code" ) ) )
            {
                // stat: path fromFile toFile how startFromRev endFromRev startToRev endToRev
                r.path = map.get( "path" );
                r.fromFile = map.get( "fromFile" );
                r.how = map.get( "how" );
                r.endFromRev = map.get( "endFromRev" );
                r.endToRev = map.get( "endToRev" );
                r.startFromRev = map.get( "startFromRev" );
                r.startToRev = map.get( "startToRev" );
                r.toFile = map.get( "toFile" );
            }
            else
            {
                // A single record with any other code throws away every result built so far.
                throw new ScmCommunicationException( "Unexpected output from `p4 resolved`: " + map );
            }

            results.add( r );
        }
        return results;
    }
}
