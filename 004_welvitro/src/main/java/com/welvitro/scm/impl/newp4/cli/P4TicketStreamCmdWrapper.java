/*
 * Every call other than getCommand is passed straight to the wrapped command, so the working
 * directory, environment, stream handling and result all come from it rather than from the
 * wrapper's own inherited settings. getCommand copies the wrapped argument list and puts '-P' and
 * the ticket right after the executable, ahead of the subcommand: [p4, -G, submit, -c, 7] becomes
 * [p4, -P, ticket, -G, submit, -c, 7].
 */
package com.welvitro.scm.impl.newp4.cli;

import com.google.common.collect.Lists;
import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.scm.cmd.impl.IScmStreamCmd;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Map;

/**
 * In order to add -P (password) option to Perforce commands,
 * {@code P4TicketStreamCmdWrapper} was created as a wrapper of Perforce commands which overrides
 * {@code getCommand()} method.
 */
public class P4TicketStreamCmdWrapper<T, R extends IScmStreamCmd<T>> extends ConfigableCmd
        implements IScmStreamCmd<T>
{
    private R command;
    private String ticket;

    public P4TicketStreamCmdWrapper( R command, String ticket )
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
        // The copy is needed because the command lists shown here come from Arrays.asList, which
        // is fixed-size, so adding to it directly would throw UnsupportedOperationException.
        List<String> cmd = Lists.newArrayList();
        cmd.addAll( command.getCommand() );
        // Inserting at index 1 needs the wrapped list to hold at least the executable; an empty
        // list throws IndexOutOfBoundsException.
        cmd.add( 1, "-P" );
        cmd.add( 2, ticket );
        return cmd;
    }

    @Override
    public void handleStdOut( InputStream stdout )
            throws IOException, ScmCommunicationException
    {
        command.handleStdOut( stdout );
    }

    @Override
    public void handleStdErr( InputStream stderr )
            throws IOException, ScmCommunicationException
    {
        command.handleStdErr( stderr );
    }

    @Override
    public void handleStdIn( OutputStream stdin )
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
