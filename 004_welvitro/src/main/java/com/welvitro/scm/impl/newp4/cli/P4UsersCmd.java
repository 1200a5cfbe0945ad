/*
 * Lists the server's users by running the p4 executable with users and matching each stdout line
 * against patternUser. Every line must match, otherwise the whole command fails; each match
 * becomes a P4User built from the user name, the parenthesized text and the address between angle
 * brackets, which is set to null unless it looks like an e-mail address. result() returns the list
 * filled by the last handleStdOut call, or null before one. Any stderr output or a non-zero exit
 * code fails the command.
 */
package com.welvitro.scm.impl.newp4.cli;

import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.scm.cmd.impl.IScmTextCmd;
import com.welvitro.scm.cmd.impl.ScmCmds;
import com.welvitro.scm.impl.newp4.P4User;
import com.welvitro.streams.ITypedInputStream;
import com.welvitro.streams.ITypedOutputStream;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

public class P4UsersCmd extends ConfigableCmd implements IScmTextCmd<List<P4User>>
{
    private List<P4User> userList;

    private static Pattern patternUser =
            Pattern.compile( "(\\S+)\\s*<([^>]*)>\\s*\\((.*?)\\)\\s*accessed.*" );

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
        return Arrays.asList( p4exe, "users" );
    }

    @Override
    public void handleExit( int exitCode ) throws ScmCommunicationException
    {
        ScmCmds.throwIfNonZeroExitCode( exitCode );
    }

    @Override
    public List<P4User> result() throws ScmCommunicationException
    {
        return userList;
    }

    @Override
    public void handleStdOut( ITypedInputStream<String> stdout ) throws IOException,
            ScmCommunicationException
    {
        // A fresh list for each call, so lines from an earlier run are not kept.
        userList = new LinkedList<P4User>();
        for( String line = stdout.read(); line != null; line = stdout.read() )
        {
            Matcher matcher = patternUser.matcher( line );
            if( !matcher.matches() )
            {
                throw new ScmCommunicationException( "Unexpected output from `p4 users`: " + line );
            }
            String email = matcher.group( 2 );
            int atPos = StringUtils.indexOf( email, '@' );
            if( atPos <= 0 || email.indexOf( '.', atPos ) <= 0 )
            {
                email = null; // if email is not well formated
            }
            userList.add( new P4User( matcher.group( 1 ), matcher.group( 3 ), email ) );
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
}
