/*
 * Turns one RTC change inside a changelist into the generic SCM versions shown for it.
 * loadVersions derives the commit state from the change's kind bits, builds a predecessor from the
 * newest of the before and merge states, and links it to the current version; a move also yields a
 * DELETING entry at the old path. File items are fetched through the client configuration without
 * a progress monitor.
 */
package com.welvitro.collaborator.rtc;

import com.ibm.team.filesystem.common.IFileItem;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.scm.common.IChange;
import com.ibm.team.scm.common.IVersionableHandle;
import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.scm.IScmChangelist;
import com.welvitro.scm.IScmCommitInfo;
import com.welvitro.scm.IScmVersion;
import com.welvitro.scm.ScmCommitInfoSimple;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;

/**
 * Factory for instantiating RTC version objects
 */
public final class RtcVersionFactory
{
   private static final IProgressMonitor NO_MONITOR = new NullProgressMonitor();

   public static List<IScmVersion> loadVersions(IRtcClientConfiguration config, IScmChangelist changeSet, IChange change, String path, String prevPath) throws ScmCommunicationException
   {
      List<IScmVersion> versions = new ArrayList<IScmVersion>();

      // A change with neither state has nothing to show and yields an empty list.
      if (change.afterState() == null && change.beforeState() == null)
      {
         return versions;
      }

      final IScmCommitInfo.State state = getState(change);

      ScmCommitInfoSimple commitInfo = new ScmCommitInfoSimple(changeSet.getCommitInfo());
      commitInfo.setState(state);
      // When there is an after state, its file timestamp replaces the changelist date; otherwise
      // the changelist's date is kept.
      IFileItem after = fetchFileItem(config, change.afterState());
      if (after != null) {
         commitInfo.setDate(after.getFileTimestamp());
      }

      RtcVersion pred = null;

      if (change.beforeState() != null)
      {
         ScmCommitInfoSimple predCommitInfo = new ScmCommitInfoSimple(changeSet.getCommitInfo());

         IFileItem previousFile = getPreviousFile( config, change );
         predCommitInfo.setDate( previousFile.getFileTimestamp() );
         predCommitInfo.setComment( "" );
         IContributor author = config.fetchContributor(previousFile.getModifiedBy(), NO_MONITOR);
         // The predecessor records the modifier's user id and a blank comment, copying the rest of
         // the changelist's commit info.
         predCommitInfo.setAuthor(author.getUserId());
         predCommitInfo.setState(IScmCommitInfo.State.CONTROLLED);

         pred = new RtcVersion(config, predCommitInfo, prevPath, previousFile, null);

         if (isRename(change))
         {
            ScmCommitInfoSimple movedInfo = new ScmCommitInfoSimple(commitInfo);
            movedInfo.setState(IScmCommitInfo.State.DELETING);

            // For a move the list becomes the removed entry at prevPath with no handle, then the
            // current entry at path, both sharing the same predecessor.
            versions.add(new RtcVersion(config, movedInfo, prevPath, null, pred));

         }
      }

      if (path == null)
         path = prevPath;

      // For a deletion afterState is null, so this entry has no handle and its getVersion returns
      // an empty string.
      RtcVersion currentVersion = new RtcVersion(config, commitInfo, path, change.afterState(), pred);
      versions.add(currentVersion);
      return versions;
   }

   /**
    * Order matters: the move bits win over the add bit, which wins over 0x10; for example kind
    * 0x14 gives ADDING, 0x11 gives ADDING, 0x10 gives DELETING and 0 gives CONTROLLED.
    */
   private static IScmCommitInfo.State getState(IChange change)
   {
      if (isRename(change)) {
         return IScmCommitInfo.State.ADDING;
      }

      //check for the first bit of data element
      if ( (change.kind() & 1) != 0) {
         return IScmCommitInfo.State.ADDING;
      }

      //check for the fifth bit of data element
      if ( (change.kind() & 0x10) != 0) {
         return IScmCommitInfo.State.DELETING;
      }

      return IScmCommitInfo.State.CONTROLLED;
   }

   // a move is flagged by the third or fourth bit of the kind
   private static boolean isRename(IChange change) {
      return (change.kind() & 0xc) != 0;
   }

   /**
    * Collects the before state and every merge-state handle, then returns the file item with the
    * latest timestamp; with T1 earlier than T2, the negated comparison sorts T2 first.
    */
   private static IFileItem getPreviousFile(IRtcClientConfiguration config, IChange change) throws ScmCommunicationException {
      if (change.beforeState() == null) {
         return null;
      }

      List<IFileItem> versions = new ArrayList<IFileItem>();
      versions.add(fetchFileItem(config, change.beforeState()));

      List mergeStates = change.mergeStates();
      if (mergeStates != null && !mergeStates.isEmpty())
      {
         for (Object mergeState : mergeStates)
         {
            if (mergeState instanceof IVersionableHandle) {
               versions.add(fetchFileItem(config, (IVersionableHandle)mergeState));
            }
         }
      }

      if (versions.isEmpty())
      {
         return null;
      }

      Collections.sort(versions, new Comparator<IFileItem>()
      {
         public int compare(IFileItem o1, IFileItem o2)
         {
            return - o1.getFileTimestamp().compareTo(o2.getFileTimestamp());
         }

      });

      return versions.get(0);
   }

   private static IFileItem fetchFileItem(IRtcClientConfiguration config, IVersionableHandle handle) throws ScmCommunicationException {
      if (handle == null) {
         return null;
      }

      return config.fetchFileItem(handle, NO_MONITOR);
   }
}
