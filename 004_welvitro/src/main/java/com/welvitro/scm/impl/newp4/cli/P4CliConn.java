/*
 * Runs Perforce queries and updates by building one command object per call and handing it to a
 * shared ScmCmdRunner, which parses the p4 output into the result types. Every call goes through
 * run or runText. These first set the executable and environment on the command, then, when a
 * login ticket exists, wrap the command so the ticket goes with it. The first command on a
 * connection fetches the ticket, and all later calls reuse it, so login state is shared by the
 * whole connection. A few calls swap P4CLIENT to look at another workspace without changing the
 * shared settings.
 */
package com.welvitro.scm.impl.newp4.cli;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.collections.Pair;
import com.welvitro.func.UnsafeLambda;
import com.welvitro.scm.cmd.impl.IScmStreamCmd;
import com.welvitro.scm.cmd.impl.IScmTextCmd;
import com.welvitro.scm.cmd.impl.ScmCmdRunner;
import com.welvitro.scm.impl.newp4.IP4Conn;
import com.welvitro.scm.impl.newp4.P4ChangeDescription;
import com.welvitro.scm.impl.newp4.P4ClientSpec;

import com.welvitro.scm.impl.newp4.P4ConnectionInfo;
import com.welvitro.scm.impl.newp4.P4Diff2;
import com.welvitro.scm.impl.newp4.P4FileLog;
import com.welvitro.scm.impl.newp4.P4Fstat;
import com.welvitro.scm.impl.newp4.P4Job;
import com.welvitro.scm.impl.newp4.P4OpenedFile;
import com.welvitro.scm.impl.newp4.P4ResolvedFile;
import com.welvitro.scm.impl.newp4.P4User;
import com.welvitro.util.SmartBearUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * A Perforce connection through the p4 executable. The settings go to p4 through its environment
 * (P4PORT, P4CLIENT, P4USER, P4PASSWD, P4CHARSET, P4COMMANDCHARSET); with a password, a ticket is
 * got once with "p4 login -p" and passed to every later command with "-P".
 */
public class P4CliConn implements IP4Conn
{
    private final ScmCmdRunner runner;
    private final String p4Exe;
    /**
     * Settings shared by every command; unmodifiable, so neither the commands nor envForClient can
     * change them.
     */
    private final Map<String, String> env;
    private final String client;
    private final String user;
    /**
     * Cached result of the login attempt; stays null when no password is set.
     */
    private String ticket;
    /**
     * Set before the login runs, so a connection tries to log in at most once, even when that
     * attempt fails.
     */
    private boolean loginTried;

    public P4CliConn( ScmCmdRunner runner, String p4Exe, String port, String client, String passwd, String user,
                      String charset, String commandCharset ) throws P4ConfigException
    {
        if( StringUtils.isBlank( p4Exe ) )
            throw new P4ConfigException( "No p4 executable is configured" );
        this.runner = runner;
        this.p4Exe = p4Exe;
        this.client = client;
        this.user = user;
        Map<String, String> e = Maps.newHashMap();
        // Blank settings are left out entirely rather than passed as empty variables. ticket()
        // relies on this, since P4PASSWD is present only when a non-blank password was given.
        putIfSet( e, "P4PORT", port );
        putIfSet( e, "P4CLIENT", client );
        putIfSet( e, "P4USER", user );
        putIfSet( e, "P4PASSWD", passwd );
        putIfSet( e, "P4CHARSET", charset );
        putIfSet( e, "P4COMMANDCHARSET", commandCharset );
        this.env = Collections.unmodifiableMap( e );
    }

    private static void putIfSet( Map<String, String> env, String name, String value )
    {
        if( StringUtils.isNotBlank( value ) )
            env.put( name, value );
    }

    private Map<String, String> envForClient( String otherClient )
    {
        // A null name or the connection's own client reuses the shared map. Another name gets a
        // copy with only P4CLIENT changed, e.g. otherClient "ws2" on a connection for "ws1" keeps
        // port and user but sets P4CLIENT=ws2.
        if( otherClient == null || otherClient.equals( client ) )
            return env;
        Map<String, String> e = Maps.newHashMap( env );
        e.put( "P4CLIENT", otherClient );
        return e;
    }

    /** The login ticket, got on first use when a password is set; null without one. */
    private String ticket() throws ScmCommunicationException
    {
        if( !loginTried )
        {
            loginTried = true;
            // Only a configured password starts "p4 login"; without one, commands run as they are.
            if( env.containsKey( "P4PASSWD" ) )
            {
                P4LoginCmd login = new P4LoginCmd();
                login.setExe( p4Exe );
                login.setEnv( env );
                // If this throws, loginTried is already true, so no later call logs in again and
                // ticket stays null.
                ticket = runner.run( login );
            }
        }
        return ticket;
    }

    /**
     * The intersection type lets one method both configure the command (ConfigableCmd) and return
     * its typed result (IScmStreamCmd). cmdEnv lets callers put in another client's environment.
     */
    private <T, C extends ConfigableCmd & IScmStreamCmd<T>> T run( C cmd, Map<String, String> cmdEnv ) throws ScmCommunicationException
    {
        // Exe and environment are set on the inner command before any wrapping, so the wrapper
        // runs a command that is already configured.
        cmd.setExe( p4Exe );
        cmd.setEnv( cmdEnv );
        // The first command on a connection triggers the login, so that call can fail with a login
        // error rather than one of its own.
        String t = ticket();
        return t == null ? runner.run( cmd ) : runner.run( new P4TicketStreamCmdWrapper<T, C>( cmd, t ) );
    }

    private <T, C extends ConfigableCmd & IScmStreamCmd<T>> T run( C cmd ) throws ScmCommunicationException
    {
        return run( cmd, env );
    }

    /**
     * Same steps as run, for commands whose output is read as text; these always use the
     * connection's own client environment.
     */
    private <T, C extends ConfigableCmd & IScmTextCmd<T>> T runText( C cmd ) throws ScmCommunicationException
    {
        cmd.setExe( p4Exe );
        cmd.setEnv( env );
        String t = ticket();
        return t == null ? runner.run( cmd ) : runner.run( new P4TicketTextCmdWrapper<T, C>( cmd, t ) );
    }

    public P4ConnectionInfo connectionInfo() throws ScmCommunicationException
    {
        return runText( new P4InfoCmd() );
    }

    public P4ClientSpec clientSpec() throws ScmCommunicationException
    {
        return run( new P4ClientCmd() );
    }

    /**
     * A revision spec such as "#head" or "@1234" turned into the file revision it names ("#7").
     */
    public String resolveVersionSpecForDepotPath( String depotPath, String versionSpec ) throws ScmCommunicationException
    {
        // Example: versionSpec "@1234" asks fstat for the file as of change 1234; a headRev of 7
        // in the answer comes back as "#7".
        P4Fstat fstat = fstat( depotPath, versionSpec );
        // A file p4 does not know yields a P4Fstat with no fields set (see P4CmdUtil.parseFstat),
        // so the headRev check covers that case as well as a missing record.
        if( fstat == null || fstat.headRev == null )
            throw new ScmCommunicationException( "No revision " + versionSpec + " of " + depotPath );
        return "#" + fstat.headRev;
    }

    public void print( String depotPath, String versionSpec, UnsafeLambda<Void, InputStream, IOException> reader ) throws ScmCommunicationException
    {
        // The reader consumes the file content from the stream; nothing is returned.
        run( new P4PrintCmd( depotPath, versionSpec, reader ) );
    }

    public List<P4ChangeDescription> listLocalChanges() throws ScmCommunicationException
    {
        // Only pending changes of this connection's client and user are listed.
        return run( new P4ChangesCmd( client, user, P4ChangeDescription.PENDING_STATUS ) );
    }

    public P4ChangeDescription describe( String changeId ) throws ScmCommunicationException
    {
        return run( new P4DescribeCmd( changeId ) );
    }

    public P4ChangeDescription.P4ChangeInfo getChangelistInfo( String changeId ) throws ScmCommunicationException
    {
        return run( new P4GetChangelistInfoCmd( changeId ) );
    }

    public P4ChangeDescription describeShelved( String changeId ) throws ScmCommunicationException
    {
        return run( new P4DescribeShelvedCmd( changeId ) );
    }

    public List<P4FileLog> fileLog( int maxResults, String depotPath ) throws ScmCommunicationException
    {
        List<Pair<String, String>> specs = Lists.newArrayList();
        // A single spec with a null version, so the path goes without a revision spec; maxResults
        // is passed on as text.
        specs.add( Pair.<String, String>of( depotPath, null ) );
        return run( new P4FilelogCmd( Integer.toString( maxResults ), specs ) );
    }

    public List<P4OpenedFile> opened( String openedClient, String changeId ) throws ScmCommunicationException
    {
        return run( new P4OpenedCmd( openedClient, changeId ) );
    }

    public P4Fstat fstat( String depotPath ) throws ScmCommunicationException
    {
        return fstat( depotPath, null );
    }

    public P4Fstat fstat( String depotPath, String versionSpec ) throws ScmCommunicationException
    {
        // Wraps the one path into the batch form and takes the first result.
        return SmartBearUtils.getFirstObject( fstatMulti( Collections.singletonList( Pair.of( depotPath, versionSpec ) ) ) );
    }

    /**
     * The pending integration and resolve records of a file, as the given client sees it.
     */
    public P4Fstat fstatInteg( String otherClient, String depotPath, String changeId ) throws ScmCommunicationException
    {
        List<Pair<String, String>> specs = Lists.newArrayList();
        specs.add( Pair.<String, String>of( depotPath, null ) );
        // Runs under the other client's P4CLIENT, so the records of that workspace are returned,
        // not those of this connection's client.
        return SmartBearUtils.getFirstObject( run( new P4FstatIntegCmd( specs ), envForClient( otherClient ) ) );
    }

    public P4Fstat fstatShelved( String changeId, String depotPath ) throws ScmCommunicationException
    {
        return SmartBearUtils.getFirstObject( fstatShelvedMulti( changeId, Collections.singletonList( Pair.<String, String>of( depotPath, null ) ) ) );
    }

    public List<P4Fstat> fstatShelvedMulti( String changeId, Collection<Pair<String, String>> pairs ) throws ScmCommunicationException
    {
        return run( new P4FstatShelvedCmd( changeId, pairs ) );
    }

    public List<P4Fstat> fstatMulti( Collection<Pair<String, String>> pairs ) throws ScmCommunicationException
    {
        return run( new P4FstatCmd( pairs ) );
    }

    public List<P4Fstat> fstatMulti( String versionSpec, Collection<Pair<String, String>> pairs ) throws ScmCommunicationException
    {
        // Keeps each pair's path but replaces its version with the shared one, e.g. (//a, #3) and
        // (//b, null) with "@100" become (//a, @100) and (//b, @100).
        List<Pair<String, String>> specs = Lists.newArrayListWithCapacity( pairs.size() );
        for( Pair<String, String> pair : pairs )
            specs.add( Pair.of( pair.getA(), versionSpec ) );
        return fstatMulti( specs );
    }

    public List<P4ResolvedFile> resolved( String depotPath ) throws ScmCommunicationException
    {
        return run( new P4ResolvedCmd( depotPath ) );
    }

    /**
     * The resolve records of a file as the given client sees it.
     */
    public List<P4ResolvedFile> resolved( String resolvedClient, String path ) throws ScmCommunicationException
    {
        // Same query as resolved(depotPath), but under another client's environment.
        return run( new P4ResolvedCmd( path ), envForClient( resolvedClient ) );
    }

    public List<String> listUnchanged() throws ScmCommunicationException
    {
        return runText( new P4DiffDashSRCmd() );
    }

    public List<String> files( String depotPath ) throws ScmCommunicationException
    {
        return run( new P4FilesCmd( depotPath ) );
    }

    public Map<String, String> listCounters() throws ScmCommunicationException
    {
        return run( new P4CountersCmd() );
    }

    public String getCounter( String name ) throws ScmCommunicationException
    {
        return run( new P4CounterCmd( name ) );
    }

    public List<P4Diff2> diff2( String... params ) throws ScmCommunicationException
    {
        return run( new P4Diff2Cmd( params ) );
    }

    public P4Job job( String jobno ) throws ScmCommunicationException
    {
        return run( new P4JobDumpCmd( jobno ) );
    }

    public Set<Integer> fixes( String jobName ) throws ScmCommunicationException
    {
        return run( new P4FixesCmd( jobName ) );
    }

    public String submit( String changeId ) throws ScmCommunicationException
    {
        return run( new P4SubmitCmd( changeId ) );
    }

    public void setChangeDescription( String changeId, String description, IProgressMonitor monitor ) throws ScmCommunicationException
    {
        // A null superAccess leaves the change command at its default.
        setChangeDescription( changeId, description, monitor, null );
    }

    /**
     * Rewrites the description of a change, keeping its files, jobs and status; superAccess (when
     * given) chooses between "change -f" and "change -u" for submitted changes.
     */
    public void setChangeDescription( String changeId, String description, IProgressMonitor monitor, Boolean superAccess ) throws ScmCommunicationException
    {
        // The current spec is read first because the rewritten spec is sent whole: its files, jobs
        // and status are copied so they survive the description change.
        P4ChangeDescription current = describe( changeId );
        // A change that names no client is written back under this connection's client.
        P4ChangeDashICmd cmd = new P4ChangeDashICmd( changeId, current.info.client != null ? current.info.client : client,
                description, current.files, current.jobs, current.info.status );
        if( superAccess != null )
            cmd.setUpdateWithSuperAccess( superAccess );
        // The text result is not used; the command succeeds or throws.
        runText( cmd );
        // The monitor is marked done only after the change is written; a failure leaves it
        // untouched.
        if( monitor != null )
            monitor.done();
    }

    public List<P4User> getUsers() throws ScmCommunicationException
    {
        return runText( new P4UsersCmd() );
    }
}
