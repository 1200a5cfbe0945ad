/*
 * Reads the client's settings by running the p4 executable with set and turning each NAME=value
 * line of stdout into a map entry. handleStdOut builds the map in a local variable and stores it
 * in p4Env only after every line has parsed, so result() returns null if stdout was never handled
 * or parsing threw. Lines without '=' are logged and skipped, a trailing parenthesized note is
 * stripped from values, and a repeated key fails the command. Any stderr output or a non-zero exit
 * code also fails it.
 */
package com.welvitro.scm.impl.newp4.cli;

import com.google.common.collect.Maps;
import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.scm.cmd.impl.IScmTextCmd;
import com.welvitro.scm.cmd.impl.ScmCmds;
import com.welvitro.streams.ITypedInputStream;
import com.welvitro.streams.ITypedOutputStream;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class P4SetCmd extends ConfigableCmd implements IScmTextCmd<Map<String, String>>
{
    private static final Log LOG = LogFactory.getLog( P4SetCmd.class );
    /**
     * The first group is greedy, so only the last ' (...)' suffix is removed: 'a (b) (c)' becomes
     * 'a (b)'.
     */
    private static final Pattern IMPORTED_VALUE = Pattern.compile( "(.*) \\(.*\\)$" );

    @Override
    public File getWorkingDirectory()
    {
        return null;
    }

    @Override
    public List<String> getCommand()
    {
        return Arrays.asList( p4exe, "set" );
    }

    @Override
    public Map<String, String> getEnvironment()
    {
        return p4env;
    }

    /**
     * The parsed settings returned by result(); separate from the inherited p4env that is passed
     * to the process.
     */
    private Map<String, String> p4Env = null;

    @Override
    public void handleStdOut( ITypedInputStream<String> stdout )
            throws IOException, ScmCommunicationException
    {
        Map<String, String> parsedEnv = Maps.newHashMap();
        for( String line = stdout.read(); line != null; line = stdout.read() )
        {
            // Splitting at the first '=' lets values contain '=': 'A=b=c' gives key 'A' and value
            // 'b=c'.
            int equalsPos = line.indexOf( '=' );
            if( equalsPos < 0 )
            {
                LOG.warn( "Unable to distinguish key from value in line (ignoring):"
                        + StringEscapeUtils.escapeJava( line ) );
                continue;
            }
            String key = line.substring( 0, equalsPos );
            String value = line.substring( equalsPos + 1 );
            // `p4 set` may set both value and imported value
            if( value.contains( "(" ) )
            {
                Matcher m = IMPORTED_VALUE.matcher( value );
                if( m.find() )
                {
                    value = m.group(1);
                }
            }
            // put returns the earlier value stored for the key, so a non-null result means the key
            // appeared twice.
            String replaced = parsedEnv.put( key, value );
            if( replaced != null )
            {
                throw new ScmCommunicationException( "Unexpected duplicate key, " + "replaced '"
                    + StringEscapeUtils.escapeJava( key ) + "' => '"
                    + StringEscapeUtils.escapeJava( replaced ) + "' in " + parsedEnv );
            }
        }
        p4Env = parsedEnv;
    }

    @Override
    public void handleStdErr( ITypedInputStream<String> stderr )
            throws IOException, ScmCommunicationException
    {
        ScmCmds.throwIfNotEmpty( stderr );
    }

    @Override
    public void handleStdIn( ITypedOutputStream<String> stdin )
            throws IOException, ScmCommunicationException
    {
        // nop
    }

    @Override
    public void handleExit( int exitCode ) throws ScmCommunicationException
    {
        ScmCmds.throwIfNonZeroExitCode( exitCode );
    }

    @Override
    public Map<String, String> result()
    {
        return p4Env;
    }

}
