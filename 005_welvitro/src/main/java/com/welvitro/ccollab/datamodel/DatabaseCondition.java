/*
 * Classifies the database's state for the data model. Each constant fixes two flags: whether the
 * data model can work with the database, which holds only for NOT_APPLICABLE and READY, and
 * whether an upgrade may run, which holds only for NOT_INITIALIZED and NEEDS_UPGRADE. accept sends
 * each constant to its own visitor method. getError builds on the compatibility flag.
 */
package com.welvitro.ccollab.datamodel;

public enum DatabaseCondition
{
   NOT_APPLICABLE
   {
      @Override
      public boolean isDataModelCompatible()
      {
         return true;
      }

      @Override
      public boolean isUpgradeAllowed()
      {
         return false;
      }

      @Override
      public <T> T accept( IDatabaseConditionVisitor<T> visitor )
      {
         return visitor.visitNotApplicable();
      }
   },
   NOT_AVAILABLE
   {
      @Override
      public boolean isDataModelCompatible()
      {
         return false;
      }

      @Override
      public boolean isUpgradeAllowed()
      {
         return false;
      }

      @Override
      public <T> T accept( IDatabaseConditionVisitor<T> visitor )
      {
         return visitor.visitNotAvailable();
      }
   },
   NOT_INITIALIZED
   {
      @Override
      public boolean isDataModelCompatible()
      {
         return false;
      }

      @Override
      public boolean isUpgradeAllowed()
      {
         return true;
      }

      @Override
      public <T> T accept( IDatabaseConditionVisitor<T> visitor )
      {
         return visitor.visitNotInitialized();
      }
   },
   NEEDS_UPGRADE
   {
      @Override
      public boolean isDataModelCompatible()
      {
         return false;
      }

      @Override
      public boolean isUpgradeAllowed()
      {
         return true;
      }

      @Override
      public <T> T accept( IDatabaseConditionVisitor<T> visitor )
      {
         return visitor.visitNeedsUpgrade();
      }
   },
   /**
    * The database is out of date, but unlike NEEDS_UPGRADE no upgrade may run.
    */
   NEEDS_UPGRADE_BUT_NOT_LICENSED
   {
      @Override
      public boolean isDataModelCompatible()
      {
         return false;
      }

      @Override
      public boolean isUpgradeAllowed()
      {
         return false;
      }

      @Override
      public <T> T accept( IDatabaseConditionVisitor<T> visitor )
      {
         return visitor.visitNeedsUpgradeButNotLicensed();
      }
   },
   READY
   {
      @Override
      public boolean isDataModelCompatible()
      {
         return true;
      }

      @Override
      public boolean isUpgradeAllowed()
      {
         return false;
      }

      @Override
      public <T> T accept( IDatabaseConditionVisitor<T> visitor )
      {
         return visitor.visitReady();
      }
   };

   public abstract boolean isDataModelCompatible();

   public abstract boolean isUpgradeAllowed();

   /**
    * Each constant calls exactly one visitor method, so adding a constant requires both abstract
    * flags and a new method on IDatabaseConditionVisitor.
    */
   public abstract <T> T accept( IDatabaseConditionVisitor<T> visitor );

   /**
    * Says why the database is not ready, or null when the data model can work with it.
    */
   public String getError()
   {
      if ( isDataModelCompatible() )
      {
         return null;
      }
      // Example: NEEDS_UPGRADE_BUT_NOT_LICENSED gives "The database is not ready (needs upgrade
      // but not licensed)."
      return "The database is not ready (" + name().toLowerCase().replace( '_', ' ' ) + ").";
   }

   /**
    * Has one method per constant, which lets a caller give a result for every state without a
    * switch.
    */
   public interface IDatabaseConditionVisitor<T>
   {
      T visitNotApplicable();

      T visitNotAvailable();

      T visitNotInitialized();

      T visitNeedsUpgrade();

      T visitNeedsUpgradeButNotLicensed();

      T visitReady();
   }
}
