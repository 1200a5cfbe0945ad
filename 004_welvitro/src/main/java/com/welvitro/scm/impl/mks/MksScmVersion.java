/*
 * Represents one revision of an MksMember as both the version and its commit record, so
 * getCommitInfo returns the object itself. The constructor stores the given fields and derives
 * rename once from the description. File content and history are fetched on demand through
 * MksCommandProjectCo and MksCommandViewHistory, using the stored configuration, member and
 * revision. The exceptions are the DELETING state, and for history also ADDING, which are answered
 * locally. The static getVersion looks up a single revision by requesting a one-entry history.
 */
package com.welvitro.scm.impl.mks;

import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.scm.IScmClientConfiguration;
import com.welvitro.scm.IScmCommitInfo;
import com.welvitro.scm.IScmVersion;
import com.welvitro.scm.ScmUtils;
import com.welvitro.util.SmartBearUtils;

import java.io.File;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.builder.ReflectionToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;
import org.eclipse.core.runtime.IProgressMonitor;

public class MksScmVersion implements IScmVersion, IScmCommitInfo
{
    /**
     * Group 1 is the old member name and group 2 the project. The first group is greedy, so if "
     * to " occurs more than once it extends to the last " to " that still has " in project" after
     * it.
     */
    private static final Pattern PATTERN_RENAME = Pattern.compile( "Member renamed from (.*) to .* in project (.*)" );
    private final MksClientConfiguration clientConfig;
    private final MksMember member;
    private final String revision;
    private final State state;
    private final Date date;
    private final String author;
    private final String description;
    private final String rename;

    public MksScmVersion( MksClientConfiguration clientConfig, MksMember member, String revision, State state, Date date, String author, String description )
    {
        this.clientConfig = clientConfig;
        this.member = member;
        this.revision = revision;
        this.state = state;
        this.date = date;
        this.author = author;
        this.description = description;
        // Computed once here; it is null when the description is empty or holds no rename message.
        rename = getRenameFromDescription( description );
    }

    @Override
    public IScmClientConfiguration getClientConfiguration()
    {
        return clientConfig;
    }

    @Override
    public IScmCommitInfo getCommitInfo( IProgressMonitor monitor )
    {
        return this;
    }

    @Override
    public byte[] getContent( int maxContentSize, IProgressMonitor monitor ) throws ScmCommunicationException
    {
        // A deleting revision has no content, so an empty array is returned without a server call.
        if( state == State.DELETING )
        {
            return ArrayUtils.EMPTY_BYTE_ARRAY;
        }

        return MksCommandProjectCo.getContent( clientConfig, member, getVersion(), maxContentSize, monitor );
    }

    @Override
    public String getDepotPath()
    {
        return member.getServerPath();
    }

    @Override
    public String getFullyQualifiedVersion()
    {
        return getVersion();
    }

    @Override
    public String getVersion()
    {
        return revision;
    }

    @Override
    public List<IScmVersion> getHistory( int numVersions, IProgressMonitor monitor ) throws ScmCommunicationException
    {
        // For deleting or adding revisions the result is just this version, and no history command
        // is run.
        if( state == State.DELETING || state == State.ADDING )
        {
            return Collections.<IScmVersion>singletonList( this );
        }

        return MksCommandViewHistory.getHistory( clientConfig, member, revision, numVersions, monitor );
    }

    @Override
    public File getLocalPath()
    {
        return member.getLocalPath();
    }

    @Override
    public boolean isLocalVersion()
    {
        return false;
    }

    @Override
    public State getState()
    {
        return state;
    }

    @Override
    public String getAuthor()
    {
        return author;
    }

    @Override
    public Date getDate()
    {
        return date;
    }

    @Override
    public String getComment()
    {
        // Never null: a null description becomes an empty string.
        return StringUtils.defaultString( description );
    }

    @Override
    public String getAtomicTransactionId()
    {
        return null;
    }

    public MksMember getMember()
    {
        return member;
    }

    public String getRename()
    {
        return rename;
    }

    @Override
    public String toString()
    {
        return ReflectionToStringBuilder.toString( this, ToStringStyle.MULTI_LINE_STYLE );
    }

    public static String getRenameFromDescription( String description )
    {
        if( StringUtils.isNotEmpty( description ) )
        {
            final Matcher matcher = PATTERN_RENAME.matcher( description );

            // find() accepts the message anywhere in the text. For example, "Member renamed from
            // a.c to b.c in project /p/x.pj" gives group 1 "a.c" and group 2 "/p/x.pj", which are
            // passed to MksMember to build the server path.
            if( matcher.find() )
            {
                return new MksMember( matcher.group( 1 ), matcher.group( 2 ) ).getServerPath();
            }
        }

        return null;
    }

    public static MksScmVersion getVersion( MksClientConfiguration clientConfig, MksMember member, String revision, IProgressMonitor monitor ) throws ScmCommunicationException
    {
        // Requests a history of one entry for the given revision.
        final List<IScmVersion> versions = MksCommandViewHistory.getHistory( clientConfig, member, revision, 1, monitor );

        // A missing revision is only logged at debug level; it is not raised as an error here.
        if( versions == null || versions.isEmpty() )
        {
            if( ScmUtils.getLog().isDebugEnabled() )
            {
                ScmUtils.getLog().debug( "Revision " + revision + " not found for " + member );
            }
        }

        // The first element is cast, so every entry the history command returns must be an
        // MksScmVersion or a ClassCastException follows.
        return ( MksScmVersion )SmartBearUtils.getFirstObject( versions );
    }
}
