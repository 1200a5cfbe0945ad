/*
 * Groups a review's comments and defects into Conversation objects, one per version and line
 * number, kept in a list sorted by version and then line so they can be found by binary search.
 * The constructor fills the set from the review, creating conversations on demand.
 * promoteConversations later copies conversations from older file versions onto the matching
 * version in the active changelists, remapping line numbers through file diffs. After either pass,
 * every conversation is finished for fast reads.
 */
package com.welvitro.ccollab.datamodel;

import com.welvitro.collections.FastReadList;
import com.welvitro.util.CompareUtils;
import com.welvitro.util.SetByCompare;

import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.ObjectUtils;

/**
 * A ConversationSet maintains all conversations within a review.
 */
public final class ConversationSet
{
   ConversationSet(Review review)
   {
      this.review = review;
      
      // Comments are added before defects. Each item goes to the conversation for its version and
      // line, which is created and inserted in sorted position when first seen.
      Comment[] comments = review.getComments();
      for (int k = 0; k < comments.length; k++)
         getConversation(comments[k].getVersion(), comments[k].getLineNumber(), true).addComment(comments[k]);

      Defect[] defects = review.getDefects();
      for (int k = 0; k < defects.length; k++)
         getConversation(defects[k].getVersion(), defects[k].getLineNumber(), true).addDefect(defects[k]);
      
      makeAllConversationsFast();
   }

   public Review getReview()
   {
   	return review;
   }

   /**
    * Get the conversations in this set. Conversations are sorted by version
    * and line number for reasonable display order.
    */
   public Conversation[] getConversations()
   {
      return (Conversation[])conversations.toArray(new Conversation[conversations.size()]);
   }

   public int size()
   {
      return conversations.size();
   }

   public Conversation getConversation( Version version, Integer lineNumber )
   {
      return getConversation(version, lineNumber, false);
   }

   private Conversation getConversation( Version version, Integer lineNumber, boolean createIfNotExist )
   {
      // A null line number is stored as zero, so lookups with null and with 0 reach the same
      // conversation. With a null version, that is the overall conversation.
      if (lineNumber == null)
         lineNumber = Engine.integerZero;

      // Shortcut for repeated lookups of the same version and line. It caches the object rather
      // than an index, so later insertions that shift list positions do not invalidate it.
      if (lastConversation != null && ObjectUtils.equals(version, lastConversation.getVersion())
            && ObjectUtils.equals(lineNumber, lastConversation.getLineNumber()))
         return lastConversation;

      int conversationIdx = getConversationIndex(version, lineNumber);
      if (conversationIdx >= 0)
      {
         lastConversation = (Conversation)conversations.get(conversationIdx);
         return lastConversation;
      }
      else if (createIfNotExist)
      {
         lastConversation = new Conversation();
         // A negative search result encodes the insertion point as ~index; for example -3 becomes
         // 2. Inserting there keeps the list sorted.
         conversations.add(~conversationIdx, lastConversation);
         return lastConversation;
      }
      else
         return null;
   }
   
   private int getConversationIndex( final Version version, final Integer lineNumber )
   {
   	// The key passed to binarySearch is null. The comparator ignores its second argument and
   	// compares each element against the captured version and line number, in the same
   	// version-then-line order the list is kept in.
   	return conversations.binarySearch(null, new Comparator()
      {
         @Override
			public int compare( Object x, Object y )
         {
            Conversation c = (Conversation)x;
            int cmp = CompareUtils.compareObjects(c.getVersion(), version);
            if (cmp == 0)
               cmp = CompareUtils.compareNumbers(c.getLineNumber(), lineNumber, Engine.integerZero);
            return cmp;
         }
      });
   }

   public Conversation getLatestConversation( Defect defect )
   {
      if (defect == null)
         return null;

      int defectId = defect.getId();

      // Scans from the end, so if a defect id appears in several conversations, the one that sorts
      // last is returned.
      for (int k = conversations.size(); k-- > 0;)
      {
         Conversation c = (Conversation)conversations.get(k);
         if (c.hasDefect(defectId))
         {
            return c;
         }
      }

      return null;
   }

   public Conversation getOverallConversation()
   {
      return getConversation(null, null);
   }
   
   public Conversation getAnnotationForVersion( Version version )
   {
   	return getConversation(version, Integer.valueOf(-1));
   }

   /**
    * Adds an annotation for a version in the review.
    */
   public void addAnnotationForVersion( Engine engine, User user, Version version, String annotation )
   {
      engine.commentCreate(review, user, version, -1, annotation);
   }

   public Integer[] getLineNumbersForVersion( Version version )
   {
      // Finds where this version's entries begin. A miss is turned into the insertion point by XOR
      // with all ones, which equals ~idx; for example -4 becomes 3.
      int idx = getConversationIndex(version, null);
      if (idx < 0)
         idx ^= 0xffffffff;
      
      SetByCompare lines = new SetByCompare(conversations.size() - idx);
      
      for (int count = conversations.size(); idx < count; idx++)
      {
         Conversation c = (Conversation)conversations.get(idx);
         // Relies on the sort order keeping all conversations of one version next to each other.
         // The scan stops at the first conversation of another version and skips special ones with
         // negative line numbers, such as annotations.
         if (!ObjectUtils.equals(version, c.getVersion()))
            break;
         if (!c.isSpecial())
            lines.add(c.getLineNumber());
      }
      
      return (Integer[])lines.toArray(new Integer[lines.size()]);
   }

   public boolean hasChat( Changelist changelist )
   {
      // Returns true as soon as any non-special conversation lies on a version of the changelist.
      // Negative-line conversations such as annotations do not count.
      Set versions = new SetByCompare(Arrays.asList(changelist.getVersions()));

      for (Iterator iter = conversations.iterator(); iter.hasNext();)
      {
         Conversation c = (Conversation)iter.next();
         if (!c.isSpecial() && versions.contains(c.getVersion()))
            return true;
      }
      return false;
   }

   public boolean hasNewConversations( User user, Version[] versions )
   {
      if( user == null )
         throw new IllegalArgumentException( "No user specified." );
      
      HashSet<Version> versionSet = new HashSet<Version>();
      versionSet.addAll( Arrays.asList( versions ) );
      
      for( Iterator iter = conversations.iterator(); iter.hasNext(); )
      {
         Conversation c = (Conversation)iter.next();
         
         // Conversations with a null version are checked whatever versions are passed; others are
         // checked only when their version is in the set. A non-negative first-unread index means
         // the user has something unread.
         if( c.getVersion() == null )
         {   
            if( c.getFirstUnreadComment( user ) >= 0 )
               return true;
         }
         else if( versionSet.contains( c.getVersion() ) )
         {
            if( c.getFirstUnreadComment( user ) >= 0 )
               return true;
         }
      }
      
      return false;
   }

   /**
    * Promotes all inactive conversations to corresponding active conversations
    * if they are associated with files in active changelists. If the active
    * changelists are not given, they are retrieved from the review.
    * 
    * @param activeChangelists If you know the set of active changelists for the review, add them here
    */
   void promoteConversations( Changelist[] activeChangelists )
   {
      if (activeChangelists == null)
         activeChangelists = getReview().getChangelistsActive(null);

      // To keep the loop simple, we want the newest active version for all filePaths for all active changelists
      Arrays.sort(activeChangelists);
      ArrayUtils.reverse(activeChangelists);
      HashMap filesToActiveVersions = new HashMap(); // Maps file path --> Version in active changelist
      for (int ac = 0; ac < activeChangelists.length; ac++)
      {
         Version[] versions = activeChangelists[ac].getVersions();
         for (int v = 0; v < versions.length; v++)
         {
            String filePath = versions[v].getFilePath();
            if (!filesToActiveVersions.containsKey(filePath))
            {
               filesToActiveVersions.put(filePath, versions[v]);
               if (versions[v].getLog().isDebugEnabled())
                  versions[v].getLog().debug("active file mapping: " + filePath + " --> " + versions[v]);
            }
         }
      }

      // Holds the diff of the last inactive/active version pair. Because conversations are sorted
      // by version, consecutive conversations on one file reuse it instead of diffing again.
      Version diffCacheInactiveVersion = null;
      Version diffCacheActiveVersion = null;
      DiffUtils.Diff[] diffCache = null;

      // Iterate over a snapshot, since conversations may be added during the loop.
      Conversation[] inactiveConversations = (Conversation[])conversations.toArray(new Conversation[conversations.size()]);

      for (int k = 0, numInactiveConversations = inactiveConversations.length; k < numInactiveConversations; k++)
      {
         Conversation inactiveConversation = inactiveConversations[k];
         Version inactiveVersion = inactiveConversation.getVersion();
         if (inactiveVersion != null)
         {
            Version activeVersion = (Version)filesToActiveVersions.get(inactiveVersion.getFilePath());
            // Conversations already on the active version, or on files with no active version, are
            // left alone.
            if (activeVersion != null && !activeVersion.equals(inactiveVersion))
            {
               Integer activeLineNumber = inactiveConversation.getLineNumber();
               if (activeLineNumber.intValue() > 0)
               {
                  try
                  {
                     if (inactiveVersion != diffCacheInactiveVersion || activeVersion != diffCacheActiveVersion)
                     {
                        diffCache = DiffUtils.versionDiffs(inactiveVersion, activeVersion);
                        diffCacheInactiveVersion = inactiveVersion;
                        diffCacheActiveVersion = activeVersion;
                     }

                     activeLineNumber = Math.min(DiffUtils.createLineNumberMapping(diffCache, activeLineNumber
                           .intValue()), 1000000);

                     if (activeLineNumber.intValue() < 1)
                        activeLineNumber = 1;
                  }
                  catch (IOException e)
                  {
                     // When file content cannot be loaded, the error is logged and the
                     // conversation is still copied with its unmapped line number. The diff cache
                     // is left unchanged, so the next conversation tries again.
                     activeVersion.getLog().error("promoting conversations: cannot load file content", e);
                  }
               }

               // Copies go into the conversation for the active version and line, created if
               // needed, so several older conversations can merge into one.
               Conversation activeConversation = getConversation(activeVersion, activeLineNumber, true);
               activeConversation.addCopy(activeVersion, activeLineNumber, inactiveConversation);
            }
         }
      }

      // New conversations and copied items were added above, so every conversation is finished
      // again.
      makeAllConversationsFast();
   }
   
   private void makeAllConversationsFast()
   {
   	conversations.makeReadsFast();
   	
   	for (int c = conversations.size(); c-- > 0;)
   		((Conversation)conversations.get(c)).finishedAddingItems();
   }
   
   /**
    * Kept sorted by version and then line number. Only getConversation inserts into it, always at
    * the binary-search insertion point.
    */
   private final FastReadList conversations = new FastReadList();
   private Conversation lastConversation = null;
   private Review review;
}
