/*
 * Declares the operations the newp4 code needs from a connection. These cover reading connection
 * and client information, resolving and printing file revisions, and describing pending, submitted
 * and shelved changes. They also cover querying file state, file logs, resolves, counters, jobs,
 * fixes and users, and editing or submitting a change. Results come back as the P4 value types of
 * this package, and every method reports failures as ScmCommunicationException.
 */
package com.welvitro.scm.impl.newp4;

import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.collections.Pair;
import com.welvitro.func.UnsafeLambda;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;

public interface IP4Conn
{
    P4ConnectionInfo connectionInfo() throws ScmCommunicationException;

    P4ClientSpec clientSpec() throws ScmCommunicationException;

    String resolveVersionSpecForDepotPath( String depotPath, String versionSpec ) throws ScmCommunicationException;

    /**
     * File content is not returned. It is handed to the reader callback, whose type is
     * parameterised with InputStream and IOException.
     */
    void print( String depotPath, String versionSpec, UnsafeLambda<Void, InputStream, IOException> reader ) throws ScmCommunicationException;

    List<P4ChangeDescription> listLocalChanges() throws ScmCommunicationException;

    P4ChangeDescription describe( String changeId ) throws ScmCommunicationException;

    /**
     * Returns just the nested P4ChangeInfo rather than a whole P4ChangeDescription.
     */
    P4ChangeDescription.P4ChangeInfo getChangelistInfo( String changeId ) throws ScmCommunicationException;

    P4ChangeDescription describeShelved( String changeId ) throws ScmCommunicationException;

    List<P4FileLog> fileLog( int maxResults, String depotPath ) throws ScmCommunicationException;

    List<P4OpenedFile> opened( String changeId, String depotPath ) throws ScmCommunicationException;

    P4Fstat fstat( String depotPath ) throws ScmCommunicationException;

    P4Fstat fstat( String depotPath, String versionSpec ) throws ScmCommunicationException;

    P4Fstat fstatInteg( String otherUser, String otherRepo, String ourDepot ) throws ScmCommunicationException;

    P4Fstat fstatShelved( String changeId, String depotPath ) throws ScmCommunicationException;

    /**
     * The multi-file forms take a collection of string pairs and return one list of P4Fstat; the
     * shelved variant also takes the change id.
     */
    List<P4Fstat> fstatShelvedMulti( String changeId, Collection<Pair<String, String>> pairs ) throws ScmCommunicationException;

    List<P4Fstat> fstatMulti( Collection<Pair<String, String>> pairs ) throws ScmCommunicationException;

    List<P4Fstat> fstatMulti( String versionSpec, Collection<Pair<String, String>> pairs ) throws ScmCommunicationException;

    List<P4ResolvedFile> resolved( String depotPath ) throws ScmCommunicationException;

    List<P4ResolvedFile> resolved( String depotPath, String acceptFlag ) throws ScmCommunicationException;

    List<String> listUnchanged() throws ScmCommunicationException;

    List<String> files( String depotPath ) throws ScmCommunicationException;

    Map<String, String> listCounters() throws ScmCommunicationException;

    String getCounter( String name ) throws ScmCommunicationException;

    List<P4Diff2> diff2( String... params ) throws ScmCommunicationException;

    P4Job job( String jobno ) throws ScmCommunicationException;

    Set<Integer> fixes( String changeId ) throws ScmCommunicationException;

    String submit( String changeId ) throws ScmCommunicationException;

    void setChangeDescription( String changeId, String description, IProgressMonitor monitor ) throws ScmCommunicationException;

    /**
     * The submit flag is a boxed Boolean, so callers may pass null as well as true or false.
     */
    void setChangeDescription( String changeId, String description, IProgressMonitor monitor, Boolean submit ) throws ScmCommunicationException;

    List<P4User> getUsers() throws ScmCommunicationException;
}
