/*
 * Represents one state of a file in an RTC repository as a generic SCM version, holding its
 * handle, path and commit info and fetching content on demand through the client configuration. A
 * predecessor link lets getHistory return this version and the one before it without any lookup.
 * Longer histories walk the versionable's change history from the configuration, matching each
 * change set against the previous before-state to chain older versions. A null handle marks a
 * version with no content, such as the removed side of a move.
 */
package com.welvitro.collaborator.rtc;

import com.ibm.team.repository.common.IContributor;
import com.ibm.team.scm.common.IChange;
import com.ibm.team.scm.common.IChangeHistoryEntryChange;
import com.ibm.team.scm.common.IChangeSet;
import com.ibm.team.scm.common.IChangeSetHandle;
import com.ibm.team.scm.common.IVersionableHandle;
import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.scm.IScmClientConfiguration;
import com.welvitro.scm.IScmCommitInfo;
import com.welvitro.scm.IScmVersion;
import com.welvitro.scm.ScmCommitInfoSimple;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;

/**
 * An SCM version
 */
public class RtcVersion implements IScmVersion
{
   final IRtcClientConfiguration config;
   final IScmCommitInfo commitInfo;
   final String path;
   final IVersionableHandle version;
   /**
    * Not final so a predecessor can be attached after construction through setPred; null means no
    * known earlier version, which stops getHistory at this version.
    */
   RtcVersion pred;

   RtcVersion( IRtcClientConfiguration config, IScmCommitInfo commitInfo, String path, IVersionableHandle version, RtcVersion pred )
   {
      this.config = config;
      this.commitInfo = commitInfo;
      this.path = path;
      this.version = version;
      this.pred = pred;
   }

   public void setPred( RtcVersion pred )
   {
      this.pred = pred;
   }

   public IVersionableHandle getVersionable()
   {
      return version;
   }

   public IScmClientConfiguration getClientConfiguration()
   {
      return config;
   }

   public IScmCommitInfo getCommitInfo( IProgressMonitor monitor ) throws ScmCommunicationException
   {
      return commitInfo;
   }

   /**
    * A null handle marks a version with no stored state, so there is nothing to fetch.
    */
   public byte[] getContent( int maxContentSize, IProgressMonitor monitor ) throws ScmCommunicationException
   {
      if( version == null )
         return null;

      return config.fetchContent( version, monitor );
   }

   public String getDepotPath()
   {
      return path;
   }

   public String getFullyQualifiedVersion()
   {
      return getVersion();
   }

   /**
    * This version always comes first. With a predecessor, a count of 2 appends it directly; any
    * other count except 1, including zero or negatives, walks the configuration's change history
    * instead.
    */
   public List<IScmVersion> getHistory( int numVersions, IProgressMonitor monitor ) throws ScmCommunicationException
   {
      List<IScmVersion> history = new ArrayList<IScmVersion>();
      history.add(this);

      if (numVersions == 1 || pred == null) {
         return history;
      }
      else if (numVersions == 2) {
         history.add(pred);
         return history;
      }
      else
      {
         try
         {
            List changeHistory = config.getHistoryForVersionable( version, numVersions );
            // The walk looks for a change to the same item as the predecessor, and after each
            // match moves to that change's before-state, so the next change set is matched against
            // it.
            IVersionableHandle beforeStateVersion = pred.getVersionable();

            // Index 0 is skipped; for example, three entries yield at most two older versions, one
            // for each entry whose change set holds a matching change.
            for( int index = 1; index < changeHistory.size(); index++ )
            {
               Object histObj = changeHistory.get( index );
               if( histObj instanceof IChangeHistoryEntryChange )
               {
                  IChangeHistoryEntryChange changeHistoryEntry = (IChangeHistoryEntryChange) histObj;
                  IChangeSetHandle changeSetHandle = changeHistoryEntry.changeSet();
                  IChangeSet changeSet = config.fetchChangeSet( changeSetHandle );

                  for( Object changeObj : changeSet.changes() )
                  {
                     if( changeObj instanceof IChange )
                     {
                        IChange change = (IChange) changeObj;
                        IVersionableHandle afterStateVersion = change.afterState();

                        // deletions have no after state and cannot match
                        if( afterStateVersion != null && afterStateVersion.sameItemId( beforeStateVersion ) )
                        {
                           ScmCommitInfoSimple info = new ScmCommitInfoSimple();
                           IContributor author = config.fetchContributor( changeSet.getAuthor(), new NullProgressMonitor() );

                           info.setAuthor( author.getName() );
                           info.setComment( changeSet.getComment() );
                           info.setDate( changeSet.getLastChangeDate() );
                           info.setState( IScmCommitInfo.State.CONTROLLED );
                           info.setAtomicTransactionId( changeSet.getItemId().getUuidValue() );

                           // Older versions are built with no predecessor and with this version's
                           // path.
                           history.add(new RtcVersion( config, info, path, afterStateVersion, null ));

                           beforeStateVersion = change.beforeState();

                           // Only the first matching change in each change set is used.
                           break;
                        }
                     }
                  }
               }
            }
         }
         catch( Exception e )
         {
            // Any failure, including a failed lookup, is logged and the versions gathered so far
            // are still returned.
            LOGGER.log( Level.SEVERE, "Error while fetching changeset history for version " + path, e );
         }

         return history;
      }
   }

   public File getLocalPath()
   {
      return null;
   }

   public String getVersion()
   {
      // A version without a handle, or whose commit state is DELETING, has an empty version
      // string; otherwise it is the UUID of the handle's state id.
      if( version == null || commitInfo.getState() == IScmCommitInfo.State.DELETING )
         return "";

      return version.getStateId().getUuidValue();
   }

   public boolean isLocalVersion()
   {
      return false;
   }


   Logger LOGGER = Logger.getLogger( RtcVersion.class.getName() );
}
