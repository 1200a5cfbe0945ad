/*
 * Wraps a line-based command in the same way as the stream wrapper: getCommand copies the wrapped
 * argument list and inserts '-P' and the ticket after the executable, turning [p4, users] into
 * [p4, -P, ticket, users]. Every other call, including result(), is forwarded unchanged to the
 * wrapped command, so the wrapper's own ConfigableCmd settings are not consulted.
 */
package com.welvitro.scm.impl.newp4.cli;

import com.google.common.collect.Lists;
import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.scm.cmd.impl.IScmTextCmd;
import com.welvitro.streams.ITypedInputStream;
import com.welvitro.streams.ITypedOutputStream;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;

public class P4TicketTextCmdWrapper<T, R extends IScmTextCmd < T >> extends
        ConfigableCmd implements IScmTextCmd < T >
{
    private R command;
    private String ticket;

    public P4TicketTextCmdWrapper( R command, String ticket )
    {
        this.command = command;
        this.ticket = ticket;
    }

    @Override
    public File getWorkingDirectory()
    {
        return command.getWorkingDirectory();
    }

    @Override
    public Map<String, String> getEnvironment()
    {
        return command.getEnvironment();
    }

    @Override
    public List<String> getCommand()
    {
        // Copying leaves the wrapped command's list untouched and avoids adding to a fixed-size
        // Arrays.asList list; inserting at index 1 needs a non-empty list.
        List<String> cmd = Lists.newArrayList();
        cmd.addAll( command.getCommand() );
        cmd.add( 1, "-P" );
        cmd.add( 2, ticket );
        return cmd;
    }

    @Override
    public void handleStdOut( ITypedInputStream<String> stdout )
            throws IOException, ScmCommunicationException
    {
        command.handleStdOut( stdout );
    }

    @Override
    public void handleStdErr( ITypedInputStream<String> stderr )
            throws IOException, ScmCommunicationException
    {
        command.handleStdErr( stderr );
    }

    @Override
    public void handleStdIn( ITypedOutputStream<String> stdin )
            throws IOException, ScmCommunicationException
    {
        command.handleStdIn( stdin );
    }

    @Override
    public void handleExit( int exitCode ) throws ScmCommunicationException
    {
        command.handleExit( exitCode );
    }

    @Override
    public T result() throws ScmCommunicationException
    {
        return command.result();
    }

}
