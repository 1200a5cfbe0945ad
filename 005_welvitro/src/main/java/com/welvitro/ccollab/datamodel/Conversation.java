package com.welvitro.ccollab.datamodel;

import com.welvitro.collections.FastReadList;
import com.welvitro.util.CompareUtils;

import java.util.Iterator;

/**
 * The class aggregates a set of conversation items (comments and defects)
 * that are about to certain version and line number combination in the Review.
 * The conversation list special lines as following:
 * <ul>
 * <li>'null' version and line number 0 signalize overall conversation</li>
 * <li>A certain version and line number 0 signalize conversation about the whole file</li>
 * <li>A certain version and line number -1 is an annotation for the file</li>
 * </ul>
 *
 */
public final class Conversation implements Comparable
{
   /** Comment state indicator: user has no visible comment in this conversation */
   public static final int USER_STATE_NO_COMMENT = 0;

   /** Comment state indicator: user has commented but not accepted */
   public static final int USER_STATE_CHATTING = 1;

   /** Comment state indicator: user's latest comment accepts the file */
   public static final int USER_STATE_ACCEPTED = 2;

   Conversation()
   {
   }

   @Override
   public String toString()
   {
      return "Conversation: " + getReview() + "; " + getVersion() + ": line " + getLineNumber();
   }

   /**
    * Orders by review, then version, then line number. Passing anything other than a Conversation
    * throws ClassCastException.
    */
   public int compareTo( Object x )
   {
      Conversation c = (Conversation)x;
      int cmp = this.getReview().compareTo(c.getReview());
      if (cmp == 0)
         cmp = CompareUtils.compareObjects(this.getVersion(), c.getVersion());
      if (cmp == 0)
         cmp = CompareUtils.compareObjects(this.getLineNumber(), c.getLineNumber());
      return cmp;
   }

   /**
    * Returns a new array when there are comments, otherwise the shared empty array.
    */
   public Comment[] getComments()
   {
      if (comments.size() > 0)
         return (Comment[])comments.toArray(new Comment[comments.size()]);
      return EMPTY_COMMENT_LIST;
   }

   public Defect[] getDefects()
   {
      if (defects.size() > 0)
         return (Defect[])defects.toArray(new Defect[defects.size()]);
      return Defect.emptyDefectList;
   }

   public int getNumDefects()
   {
      return defects.size();
   }

   public int getNumHumanComments()
   {
      int count = 0;
      for (Comment comment : comments)
      {
         if (comment.isHumanComment())
            count++;
      }
      return count;
   }

   public boolean hasDefects()
   {
      return defects.size() > 0;
   }

   public boolean hasVisibleComments()
   {
      for (Iterator iterComment = comments.iterator(); iterComment.hasNext();)
      {
         Comment comment = (Comment)iterComment.next();

         if (!comment.isHidden())
            return true;
      }

      return false;
   }

   public boolean hasDefect( int defectId )
   {
      // Walks the defects from the last one back to the first.
      for (int d = defects.size(); d > 0;)
      {
         final VersionLineSpecificEngineObjectBase localDefect = (VersionLineSpecificEngineObjectBase)defects
               .get(--d);
         if (localDefect.getId().intValue() == defectId)
         {
            return true;
         }
      }
      return false;
   }

   // ------------------------------------------
   // Caches
   // ------------------------------------------

   public Engine getEngine()
   {
      return getReview().getEngine();
   }

   public Review getReview()
   {
      return reviewCache;
   }

   public Version getVersion()
   {
      return versionCache;
   }

   public Integer getLineNumber()
   {
      return lineNumberCache;
   }

   // ------------------------------------------
   // Convenience methods
   // ------------------------------------------

   public boolean isOverall()
   {
      return getVersion() == null && getLineNumber().intValue() == 0;
   }

   public boolean isFileOverall()
   {
      return getVersion() != null && getLineNumber().intValue() == 0;
   }

   /**
    * Any negative line counts as special, including the -1 annotation line. Special conversations
    * are left out of line lists and chat checks.
    */
   public boolean isSpecial()
   {
      return getLineNumber().intValue() < 0;
   }

   public boolean isAnnotation()
   {
      return getVersion() != null && getLineNumber().intValue() == -1;
   }

   /** Return the index of the user's last comment, -1 if not found */
   public int getLastCommentByUser( User user, boolean includeHiddens )
   {
      if (user == null)
         return -1;

      // Searches from the newest comment, so the index returned is that of the user's latest
      // matching comment.
      for (int c = comments.size(); c-- > 0;)
      {
         Comment comment = (Comment)comments.get(c);
         if (user.equals(comment.getCreator()))
         {
            if (includeHiddens || !comment.isHidden())
            {
               return c;
            }
         }
      }
      return -1;
   }

   public Comment getLastComment()
   {
      return comments.size() > 0 ? (Comment)comments.get(comments.size() - 1) : null;
   }

   public int getUserState( User user )
   {
      if (user == null)
         return USER_STATE_NO_COMMENT;

      // A new-version marker from someone else, posted after the user's latest comment, turns
      // ACCEPTED into CHATTING. Example: the user accepts, then another user posts a new version,
      // and the result is CHATTING.
      boolean foundNewVersion = false;

      // Iterate items from latest
      for (int c = comments.size(); c-- > 0;)
      {
         Comment comment = (Comment)comments.get(c);

         // Hidden comments are skipped whether or not they are the user's.
         if (comment.isHidden())
            continue;

         if (comment.isNewVersion())
         {
            if (!user.equals(comment.getCreator()))
               foundNewVersion = true;
            continue;
         }

         if (user.equals(comment.getCreator()))
         {
            // Set appropriate state and return
            return (comment.isAccepted() && !foundNewVersion) ? USER_STATE_ACCEPTED : USER_STATE_CHATTING;
         }
      }
      return USER_STATE_NO_COMMENT;
   }

   /** Returns index of first comment that contains new information, i.e. that is not creator comment. */
   public int getFirstUnreadComment( User user )
   {
      if( user == null )
         return -1;
      
      int firstUnread = -1;
      int numComments = comments.size();
      for( int c = 0; c < numComments; c++ )
      {
         Comment comment = (Comment)comments.get( c );
         
         if( comment.isSpecial() )
            continue;
         
         // A comment by the user, human or hidden, marks everything before it as read. Example:
         // other, user, other returns 2.
         if( user.equals( comment.getCreator() ) && (comment.isHumanComment() || comment.isHidden()))
            // User has commented since, so earlier comments count as read
            firstUnread = -1;
         else if( comment.isHumanComment() && !comment.isAccepted() && comment.getText().length() > 0 )
            // A comment has been made that user didn't create
            if( firstUnread < 0 )
               firstUnread = c;
      }
      
      return firstUnread;
   }
   
   /** Decide if the user is allowed to accept her view of the file. */
   public boolean isAllowedToAccept( User user )
   {
      // Cannot accept if version has been accepted
      int state = getUserState(user);
      if (state == USER_STATE_ACCEPTED)
         return false;

      // The user cannot accept while any defect they created is not marked fixed.
      for (Iterator defectIter = defects.iterator(); defectIter.hasNext();)
      {
         Defect defect = (Defect)defectIter.next();
         if (!defect.isMarkedFixed() && defect.getCreator().equals(user))
         {
            return false;
         }
      }

      // Passed all tests, can accept.
      return true;
   }

   private final FastReadList<Comment> comments = new FastReadList();
   private final FastReadList<Defect> defects = new FastReadList();
   private Review reviewCache;
   private Version versionCache;
   private Integer lineNumberCache = Engine.integerZero;
   private static final Comment[] EMPTY_COMMENT_LIST = new Comment[0];

   /**
    * Review, version and line are taken from the first item added only. Later items are assumed to
    * share that key.
    */
   private void itemAdded( VersionLineSpecificEngineObjectBase item )
   {
      if (reviewCache == null)
      {
         reviewCache = item.getReview();
         versionCache = item.getVersion();
         lineNumberCache = item.getLineNumber();
      }
   }

   /**
    * Call once all items are added, before the lists are read.
    */
   void finishedAddingItems()
   {
      comments.makeReadsFast();
      defects.makeReadsFast();
   }

   void addComment( Comment comment )
   {
      comments.add(comment);
      itemAdded(comment);
   }

   void addDefect( Defect defect )
   {
      defects.add(defect);
      itemAdded(defect);
   }

   /**
    * Adds a copy of the conversation c to this conversation.
    */
   void addCopy( Version version, Integer lineNumber, Conversation c )
   {
      Engine engine = c.getEngine();
      // Without an engine nothing is copied.
      if (engine != null)
      {
         addCopies(engine, version, lineNumber, c.getComments(), comments);
         addCopies(engine, version, lineNumber, c.getDefects(), defects);
      }
   }

   /**
    * Copies are disconnected from their source and moved to the given version and line. A null
    * line becomes 0. The version must be non-null because its id is read. The list is sorted
    * afterwards so the copies take their place among existing items.
    */
   private void addCopies( Engine engine, Version version, Integer lineNumber, VersionLineSpecificEngineObjectBase[] objs,
         FastReadList list )
   {
      VersionLineSpecificEngineObjectBase[] newObjs = (VersionLineSpecificEngineObjectBase[])engine
            .createDisconnectedCopy(objs);
      for (int k = 0; k < newObjs.length; k++)
      {
         VersionLineSpecificEngineObjectBase obj = newObjs[k];
         obj.getRawDataVersionLine().versionId = version.getId();
         obj.getRawDataVersionLine().lineNumber = lineNumber == null ? Engine.integerZero : lineNumber;
         list.add(obj);
         itemAdded(obj);
      }
      list.sort();
   }
}
