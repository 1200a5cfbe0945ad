/*
 * Defines four levels of review access restriction, each deciding whether a user may see a
 * review's content and, if not, building an explanatory message. Static helpers narrow the levels
 * offered according to product features and system settings, map stored one-character codes back
 * to constants, and merge two restrictions into one. getWhyIsNotAllowedToAccessContent returns
 * null exactly when canAccessContent grants access.
 */
package com.welvitro.ccollab.datamodel;

import org.apache.commons.lang3.ObjectUtils;

import java.util.EnumSet;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

public enum ReviewAccess implements IDropDownItem
{
   ANYONE( "Anyone", 'N', "No restrictions on who can access reviews" )
   {
      public boolean canAccessContent( User user, Review review )
      {
         return true;
      }

      public String getWhyIsNotAllowedToAccessContent( User user, Review review )
      {
         return null;
      }
   },
   GROUP( "Group Based", 'G', "Users must have access to the review's associated group to access reviews" )
   {
      public boolean canAccessContent( User user, Review review )
      {
         // A null user is always denied; a review with no group is open to any non-null user;
         // administrators bypass the group check.
         if( user == null )
            return false;

         if( review.getGroup() == null )
            return true;

         if( user.isAdministrator() )
            return true;

         return review.getEngine().userCanAccessReviewsByGroup( user, review.getGroup() );
      }

      public String getWhyIsNotAllowedToAccessContent( User user, Review review )
      {
         // When a non-null user is denied, the review's group is non-null, because a review
         // without a group always grants access.
         return canAccessContent( user, review ) ? null :
                user.getDisplayName() + " does not have access to " + user.getEngine().getSystemGlobals().getGroupLabelSingular() + " '" + review.getGroup().getTitle() + "'";
      }
   },
   PARTICIPANTS( "Participants", 'Y', "Users must be participants in the review to access reviews" )
   {
      public boolean canAccessContent( User user, Review review )
      {
         if( user == null )
            return false;

         if( user.isAdministrator() )
            return true;

         // Either being the creator or holding any assignment on the review grants access.
         if( review.getCreator().equals( user ))
            return true;

         if( review.getAssignmentForUser( user ) != null )
            return true;

         return false;
      }

      public String getWhyIsNotAllowedToAccessContent( User user, Review review )
      {
         return canAccessContent( user, review ) ? null :
                user.getDisplayName() + " is not a participant in " + review.getDisplayText( false );
      }
   },
   GROUP_PARTICIPANTS( "Participants and Group Based", 'R', "Users must be participants in the review and currently have access to the review's associated group to access reviews" )
   {
      public boolean canAccessContent( User user, Review review )
      {
         // Both checks must pass, so a participant who has lost group access is denied.
         return PARTICIPANTS.canAccessContent( user, review ) && GROUP.canAccessContent( user, review );
      }

      public String getWhyIsNotAllowedToAccessContent( User user, Review review )
      {
         // The participant reason is reported first; the group reason is used only when the
         // participant check passed, so the result is null only when both pass.
         return StringUtils.defaultString(
                 PARTICIPANTS.getWhyIsNotAllowedToAccessContent( user, review ),
                 GROUP.getWhyIsNotAllowedToAccessContent( user, review ) );
      }
   };

   /**
    * Single-character persisted form, read back by fromCode.
    */
   final char code;
   private final String title;
   private final String helpText;

   ReviewAccess( String title, char code, String helpText )
   {
      this.code = code;
      this.title = title;
      this.helpText = helpText;
   }

   public abstract boolean canAccessContent( User user, Review review );

   public abstract String getWhyIsNotAllowedToAccessContent( User user, Review review );

   public String getDisplayName()
   {
      return title;
   }
   
   public String getHelpText()
   {
      return helpText;
   }

   /**
    * Drop-down items use the constant name as their value, not the one-character code.
    */
   public String getValue()
   {
      return name();
   }

   /**
    * Returns a new mutable set that getAllowedReviewSpecificAccess narrows further; ANYONE is
    * never removed here.
    */
   public static Set<ReviewAccess> getSupportedReviewAccessSet()
   {
      final Set<ReviewAccess> options = EnumSet.allOf( ReviewAccess.class );

      if( !Product.getFeatures().supportsGroups() )
      {
         options.remove( GROUP );
         options.remove( GROUP_PARTICIPANTS );
      }

      if( !Product.getFeatures().canRestrictAccessToReviewContent() )
      {
         options.remove( GROUP );
         options.remove( PARTICIPANTS );
         options.remove( GROUP_PARTICIPANTS );
      }

      return options;
   }

   public static ReviewAccess fromCode( final char code )
   {
      // '1' maps to PARTICIPANTS although no constant has that code, and any unmatched code falls
      // back to ANYONE rather than failing.
      if( code == '1' )
         return PARTICIPANTS;
      
      for( ReviewAccess ra : values() )
      {
         if( ra.code == code )
            return ra;
      }
      return ANYONE;
   }

   /**
    * The system-wide setting acts as a floor: with PARTICIPANTS, ANYONE and GROUP are dropped,
    * leaving PARTICIPANTS and, if supported and subscriptions are not mandatory,
    * GROUP_PARTICIPANTS.
    */
   public static Set<ReviewAccess> getAllowedReviewSpecificAccess( SystemGlobals systemGlobals )
   {
      final ReviewAccess minimumLimits = systemGlobals.getReviewAccessRestricted();
      final SystemGlobals.SubscriptionsMode subscriptionsMode = systemGlobals.getSubscriptionsMode();

      // The strictest setting leaves exactly one choice, even if the product features would not
      // list it.
      if( minimumLimits == GROUP_PARTICIPANTS )
         return EnumSet.of( GROUP_PARTICIPANTS );

      final Set<ReviewAccess> allowed = getSupportedReviewAccessSet();
      if( subscriptionsMode == SystemGlobals.SubscriptionsMode.MANDATORY )
      {
         allowed.remove( ReviewAccess.GROUP );
         allowed.remove( ReviewAccess.GROUP_PARTICIPANTS );
      }

      if( minimumLimits == ReviewAccess.ANYONE )
         return allowed;

      allowed.remove( ReviewAccess.ANYONE );
      if( minimumLimits == ReviewAccess.GROUP )
         allowed.remove( ReviewAccess.PARTICIPANTS );
      if( minimumLimits == ReviewAccess.PARTICIPANTS )
         allowed.remove( ReviewAccess.GROUP );

      return allowed;
   }

   /**
    * ANYONE acts as the identity, so combining ANYONE with GROUP gives GROUP. Any two different
    * restrictive levels, such as GROUP and PARTICIPANTS, yield GROUP_PARTICIPANTS, which also
    * absorbs every other restrictive level.
    */
   public static ReviewAccess combineAccessLimits( ReviewAccess a, ReviewAccess b )
   {
      if( a == ANYONE )
         return b;
      if( b == ANYONE )
         return a;
      if( ObjectUtils.equals( a, b ) )
         return a;
      return GROUP_PARTICIPANTS;
   }
}
