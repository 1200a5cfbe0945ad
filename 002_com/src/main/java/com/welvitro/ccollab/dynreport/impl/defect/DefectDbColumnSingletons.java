/*
 * Defines the columns a defect report can show and the extra tables those columns need joined.
 * Each column pairs a display column, which sets the header and formatting, with an SQL field
 * qualified by the alias of the table it reads from. Some columns also turn raw stored codes into
 * readable names after the query. The table objects supply the join conditions that link the
 * creator user, review group and activity summary back to the defect or review alias.
 * getAllColumns builds the ordered list offered to users, adding some columns only when product
 * features or engine settings allow.
 */
package com.welvitro.ccollab.dynreport.impl.defect;

import com.welvitro.ccollab.datamodel.Activity;
import com.welvitro.ccollab.datamodel.Defect;
import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.GroupDescription;
import com.welvitro.ccollab.datamodel.Product;
import com.welvitro.ccollab.datamodel.Review;
import com.welvitro.ccollab.datamodel.SystemGlobals;
import com.welvitro.ccollab.datamodel.client.DefectState;
import com.welvitro.ccollab.datamodel.client.LocatorType;
import com.welvitro.ccollab.dynreport.DynReportUtils;
import com.welvitro.ccollab.dynreport.IDbColumn;
import com.welvitro.ccollab.dynreport.IDbTable;
import com.welvitro.ccollab.dynreport.impl.AbstractDbColumn;
import com.welvitro.ccollab.dynreport.impl.DbColumnReviewCreationDate;
import com.welvitro.ccollab.dynreport.impl.DbColumnReviewGroupTitle;
import com.welvitro.ccollab.dynreport.impl.DbColumnReviewIdSecret;
import com.welvitro.ccollab.dynreport.impl.DbColumnUserFullName;
import com.welvitro.ccollab.dynreport.impl.DbColumnUserLogin;
import com.welvitro.ccollab.dynreport.impl.DbTableUser;
import com.welvitro.ccollab.dynreport.impl.review.DbColumnReviewCompletionDate;
import com.welvitro.ccollab.dynreport.impl.review.DbColumnReviewId;
import com.welvitro.ccollab.dynreport.impl.review.DbTableActivitySummary;
import com.welvitro.database.DialectTable;
import com.welvitro.database.IDatabaseDialect;
import com.welvitro.html.table.DataColumn;
import com.welvitro.html.table.DataColumnDateTime;
import com.welvitro.html.table.DataColumnDefectId;
import com.welvitro.html.table.DataColumnFormatted;
import com.welvitro.html.table.DataColumnNumeric;
import com.welvitro.html.table.DataColumnPath;
import com.welvitro.html.table.IDataColumn;
import com.welvitro.util.DateFormats;
import org.apache.commons.lang3.ObjectUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public final class DefectDbColumnSingletons {

  /**
   * Passed to both defect creator user columns as their title prefix.
   */
  private static final String DEFECT_CREATOR_TITLE_PREFIX = "Creator ";

  /**
   * Group names passed as the second constructor argument to the columns below, sorting them into
   * defect, creator, location and review sets.
   */
  public static final String GROUP_DEFECT = "Defect";
  public static final String GROUP_DEFECT_CREATOR = "Defect Creator";
  public static final String GROUP_DEFECT_LOCATION = "Defect Location";
  public static final String GROUP_DEFECT_REVIEW = "Defect Review";

  /**
   * The field SQL is the defect table's alias joined to the column name, so an alias a yields
   * a.defect_id; the other plain columns below follow the same pattern against their own table
   * singleton.
   */
  public static final IDbColumn DEFECT_ID = new AbstractDbColumn("defectId", GROUP_DEFECT, DbTableDefect.SINGLETON) {
    public IDataColumn getDataColumn() {
      return new DataColumnDefectId("{Defect} ID");
    }

    public String getFieldSql(IDatabaseDialect dialect) {
      return getTable().getAlias() +".defect_id";
    }
  };

  public static final IDbColumn DEFECT_CREATION_DATE = new AbstractDbColumn("defectCreatedOn", GROUP_DEFECT, DbTableDefect.SINGLETON) {
    public IDataColumn getDataColumn() {
      // Shown in the reporting time zone, with the zone name included in the formatted value.
      return new DataColumnDateTime("Created", DynReportUtils.REPORTING_TIMEZONE, DateFormats.DATETIME_WITH_TZ_NAME);
    }
    public String getFieldSql(IDatabaseDialect dialect) {
      return getTable().getAlias() +".defect_createdon";
    }
  };

  /**
   * User table under its own alias, dCreat, linked by the defect's user id; the alias string
   * appears both as the first argument and inside the join condition, so the two must be changed
   * together.
   */
  public static final IDbTable SINGLETON_DEFECT_CREATOR = //
          new DbTableUser("dCreat", //
                  DbTableDefect.SINGLETON.getAlias() + ".defect_userid = dCreat.user_id");

  /**
   * The login and full-name columns share the id defectCreator and the same dCreat table, so both
   * read the creator's user row.
   */
  public static final IDbColumn DEFECT_CREATOR_LOGIN = new DbColumnUserLogin("defectCreator", GROUP_DEFECT_CREATOR, SINGLETON_DEFECT_CREATOR, DEFECT_CREATOR_TITLE_PREFIX);

  public static final IDbColumn DEFECT_CREATOR_FULL_NAME = new DbColumnUserFullName("defectCreator", GROUP_DEFECT_CREATOR, SINGLETON_DEFECT_CREATOR, DEFECT_CREATOR_TITLE_PREFIX);
  
  public static final IDbColumn DEFECT_STATE = new AbstractDbColumn("defectState", GROUP_DEFECT, DbTableDefect.SINGLETON) {
    public IDataColumn getDataColumn() {
      return new DataColumn("State");
    }

    public String getFieldSql(IDatabaseDialect dialect) {
      return getTable().getAlias() +".defect_state";
    }

    // Maps a one-character stored state code to its DefectState name; null becomes "" through
    // ObjectUtils.toString and is returned as "", and any value longer than one character is
    // returned unchanged.
    public Object postProcess(Object data) {
      String asString = ObjectUtils.toString(data, "");
      if (asString.length() == 1) {
        Character stateChar = asString.charAt(0);
        DefectState state = Defect.getState(stateChar);
        return state.getName();
      } else {
        return asString;
      }
    }
  };


  /**
   * Stores a one-character code that postProcess maps to the LocatorType display name.
   */
  public static final IDbColumn DEFECT_LOCATOR_TYPE = new AbstractDbColumn("defectLocatorType", GROUP_DEFECT, DbTableDefect.SINGLETON) {
    public IDataColumn getDataColumn() {
      return new DataColumn("LocatorType");
    }

    public String getFieldSql(IDatabaseDialect dialect) {
      return getTable().getAlias() +".defect_locatortype";
    }
    // Same conversion rule as the state column: only a single-character value is looked up, and
    // empty or longer values pass through as strings.
    public Object postProcess(Object data) {
      String asString = ObjectUtils.toString(data, "");
      if (asString.length() == 1) {
        Character stateChar = asString.charAt(0);
        LocatorType locatorType = LocatorType.getFromCode(stateChar);
        return locatorType.getDisplayName();
      } else {
        return asString;
      }
    }
  };

   /**
    * Reads from the version table rather than the defect table, so choosing this column requires
    * that table's join.
    */
   public static final IDbColumn DEFECT_FILE = new AbstractDbColumn("defectFile", GROUP_DEFECT_LOCATION, DbTableVersion.SINGLETON) {
    public IDataColumn getDataColumn() {
      return new DataColumnPath("File");
    }

    public String getFieldSql(IDatabaseDialect dialect) {
      return getTable().getAlias() +".version_filepath";
    }
  };

   public static final IDbColumn DEFECT_FILE_VERSION = new AbstractDbColumn("defectFileVersion", GROUP_DEFECT_LOCATION, DbTableVersion.SINGLETON) {
    public IDataColumn getDataColumn() {
      return new DataColumn("File Version");
    }

    public String getFieldSql(IDatabaseDialect dialect) {
      return getTable().getAlias() +".version_scmversionname";
    }
  };

   /**
    * Changelist columns read the changelist table singleton; this one reports the SCM's own
    * identifier string.
    */
   public static final IDbColumn DEFECT_FILE_CHANGELIST_ID = new AbstractDbColumn("defectChangeId", GROUP_DEFECT_LOCATION, DbTableChangelist.SINGLETON) {
    public IDataColumn getDataColumn() {
      return new DataColumn("Changelist ID");
    }

    public String getFieldSql(IDatabaseDialect dialect) {
      return getTable().getAlias() +".changelist_scmidentifier";
    }
  };

   /**
    * The changelist date uses the same reporting time zone and format as the defect creation date.
    */
   public static final IDbColumn DEFECT_FILE_CHANGELIST_DATE = new AbstractDbColumn("defectChangeDate", GROUP_DEFECT_LOCATION, DbTableChangelist.SINGLETON) {
    public IDataColumn getDataColumn() {
      return new DataColumnDateTime("Changelist Date", DynReportUtils.REPORTING_TIMEZONE, DateFormats.DATETIME_WITH_TZ_NAME);
    }

    public String getFieldSql(IDatabaseDialect dialect) {
      return getTable().getAlias() +".changelist_date";
    }
  };

   public static final IDbColumn DEFECT_FILE_CHANGELIST_AUTHOR = new AbstractDbColumn("defectChangeAuthor", GROUP_DEFECT_LOCATION, DbTableChangelist.SINGLETON) {
    public IDataColumn getDataColumn() {
      return new DataColumn("Changelist Author");
    }

    public String getFieldSql(IDatabaseDialect dialect) {
      return getTable().getAlias() +".changelist_author";
    }
  };

   public static final IDbColumn DEFECT_FILE_CHANGELIST_COMMENT = new AbstractDbColumn("defectChangeComment", GROUP_DEFECT_LOCATION, DbTableChangelist.SINGLETON) {
    public IDataColumn getDataColumn() {
      return new DataColumnFormatted("Changelist Comment");
    }

    public String getFieldSql(IDatabaseDialect dialect) {
      return getTable().getAlias() +".changelist_comment";
    }
  };

   /**
    * Reads the provider name from the SCM table singleton.
    */
   public static final IDbColumn DEFECT_FILE_SCM_PROVIDER = new AbstractDbColumn("defectScmProvider", GROUP_DEFECT_LOCATION, DbTableScm.SINGLETON) {
    public IDataColumn getDataColumn() {
      return new DataColumnFormatted("SCM Type");
    }

    public String getFieldSql(IDatabaseDialect dialect) {
      return getTable().getAlias() +".scm_provider";
    }
  };


  /**
   * Numeric column over defect_linenumber, so the value is formatted as a number.
   */
  public static final IDbColumn DEFECT_LOCATION = new AbstractDbColumn("defectLocation", GROUP_DEFECT_LOCATION, DbTableDefect.SINGLETON) {
    public IDataColumn getDataColumn() {
      return new DataColumnNumeric("Location");
    }

    public String getFieldSql(IDatabaseDialect dialect) {
      return getTable().getAlias() +".defect_linenumber";
    }
  };

   /**
    * Free-text defect comment, shown through a formatted column.
    */
   public static final IDbColumn DEFECT_TEXT = new AbstractDbColumn("defectText", GROUP_DEFECT, DbTableDefect.SINGLETON) {
    public IDataColumn getDataColumn() {
      return new DataColumnFormatted("Comment");
    }

    public String getFieldSql(IDatabaseDialect dialect) {
      return getTable().getAlias() +".defect_text";
    }
  };

   public static final IDbColumn DEFECT_EXTERNAL_NAME = new AbstractDbColumn("defectExternalName", GROUP_DEFECT, DbTableDefect.SINGLETON) {
    public IDataColumn getDataColumn() {
      return new DataColumnFormatted("External Name");
    }

    public String getFieldSql(IDatabaseDialect dialect) {
      return getTable().getAlias() +".defect_externalname";
    }
  };

  /**
   * Reads review_id from the defect review table, using the review-ID display column from
   * DbColumnReviewId.
   */
  public static final IDbColumn DEFECT_REVIEW_ID = new AbstractDbColumn("defectReviewId", GROUP_DEFECT_REVIEW, DbTableDefectReview.SINGLETON) {
    public IDataColumn getDataColumn() {
      return new DbColumnReviewId.DataColumnReviewId("Review ID");
    }

    public String getFieldSql(IDatabaseDialect dialect) {
      return getTable().getAlias() +".review_id";
    }
  };

  /**
   * Uses the same id, defectReviewId, as DEFECT_REVIEW_ID; getAllColumns adds it only under the
   * permission-respecting report access setting.
   */
  public static final IDbColumn DEFECT_REVIEW_ID_SECRET = new DbColumnReviewIdSecret("defectReviewId", GROUP_DEFECT_REVIEW, DbTableDefectReview.SINGLETON);

  
  public static final IDbColumn DEFECT_REVIEW_TITLE = new AbstractDbColumn("defectReviewTitle", GROUP_DEFECT_REVIEW, DbTableDefectReview.SINGLETON) {
    public IDataColumn getDataColumn() {
      return new DataColumnFormatted("Review Title");
    }

    public String getFieldSql(IDatabaseDialect dialect) {
      return getTable().getAlias() +".review_title";
    }

  };

  /**
   * Review creation date, read through the defect review table.
   */
  public static final IDbColumn DEFECT_REVIEW_CREATED = new DbColumnReviewCreationDate("reviewCreated", GROUP_DEFECT_REVIEW, DbTableDefectReview.SINGLETON);

  /**
   * Group-description table under alias g; it is not a subquery and lists the defect review table
   * as its dependant, whose alias its join condition uses.
   */
  public static final IDbTable TABLE_GROUP = new IDbTable() {
    public boolean isSubquery() {
      return false;
    }

    public String getAlias() {
      return "g";
    }

    public Collection<IDbTable> getDependants() {
      return Collections.singleton(DbTableDefectReview.SINGLETON);
    }

    public String getTableSql(IDatabaseDialect dialect) {
      // The table name comes from the dialect's normalized form of the GroupDescription class
      // name.
      return dialect.getNormalizedTableName(GroupDescription.class.getName());
    }

    // Resolves the dialect's column names for Review.groupId and GroupDescription.id under their
    // aliases, giving a condition of the form reviewAlias.groupColumn = g.idColumn.
    public String getTableJoinSql(IDatabaseDialect dialect) {
      DialectTable review = new DialectTable(dialect, Review.class);
      review.setAlias(DbTableDefectReview.SINGLETON.getAlias());

      DialectTable group = new DialectTable(dialect, GroupDescription.class);
      group.setAlias(getAlias());

      return review.getFieldWithAlias("groupId") + " = " + group.getFieldWithAlias("id");
    }
  };


  /**
   * Takes groupId straight from the review row through the dialect, so this column needs only the
   * defect review table and not TABLE_GROUP.
   */
  public static final IDbColumn DEFECT_REVIEW_GROUP_ID = new AbstractDbColumn("groupId", GROUP_DEFECT_REVIEW, DbTableDefectReview.SINGLETON) {
    public IDataColumn getDataColumn() {
      return new DataColumn("{Group} ID");
    }

    public String getFieldSql(IDatabaseDialect dialect) {
      DialectTable review = new DialectTable(dialect, Review.class);
      review.setAlias(DbTableDefectReview.SINGLETON.getAlias());

      return review.getFieldWithAlias("groupId");
    }
  };


  /**
   * The group title needs TABLE_GROUP, which in turn needs the defect review table.
   */
  public static final IDbColumn DEFECT_REVIEW_GROUP = new DbColumnReviewGroupTitle("reviewGroup", GROUP_DEFECT_REVIEW,
    TABLE_GROUP, "Review {Group}");


  /**
   * Activity summary table whose join is overridden to match its reviewId against the defect
   * table's reviewId, not the review table's.
   */
  public static final IDbTable DEFECT_REVIEW_ACTIVITY = new DbTableActivitySummary() {
    public String getTableJoinSql(IDatabaseDialect dialect) {

      DialectTable defect = new DialectTable(dialect, Defect.class);
      defect.setAlias(DbTableDefect.SINGLETON.getAlias());

      DialectTable activity = new DialectTable(dialect, Activity.class);
      activity.setAlias(getAlias());

      return activity.getFieldWithAlias("reviewId") + " = " + defect.getFieldWithAlias("reviewId");
   }
  };


  /**
   * Completion date computed from the defect-linked activity summary together with the defect
   * review table.
   */
  public static final IDbColumn DEFECT_REVIEW_COMPLETED = new DbColumnReviewCompletionDate("reviewCompletionDate", GROUP_DEFECT_REVIEW, DEFECT_REVIEW_ACTIVITY, DbTableDefectReview.SINGLETON);


  /**
   * Returns the columns in display order; a null engine leaves out the external name and secret
   * review ID columns, so between 19 and 22 columns result and the initial capacity of 30 is never
   * exceeded.
   */
  public static List<IDbColumn> getAllColumns(Engine engine) {

    ArrayList<IDbColumn> list = new ArrayList<IDbColumn>(30);

    list.add(DEFECT_ID);

    list.add(DEFECT_REVIEW_ID);
    list.add(DEFECT_STATE);
    list.add(DEFECT_REVIEW_TITLE);
    // The review group column appears only when the product supports groups.
    if (Product.getFeatures().supportsGroups()) {
      list.add(DEFECT_REVIEW_GROUP);
    }
    list.add(DEFECT_REVIEW_CREATED);
    list.add(DEFECT_REVIEW_COMPLETED);

    list.add(DEFECT_CREATION_DATE);
    list.add(DEFECT_CREATOR_LOGIN);
    list.add(DEFECT_CREATOR_FULL_NAME);

    list.add(DEFECT_FILE);
    list.add(DEFECT_FILE_VERSION);
    list.add(DEFECT_FILE_CHANGELIST_ID);
    list.add(DEFECT_FILE_CHANGELIST_DATE);
    list.add(DEFECT_FILE_CHANGELIST_AUTHOR);
    list.add(DEFECT_FILE_CHANGELIST_COMMENT);
    list.add(DEFECT_FILE_SCM_PROVIDER);

    list.add(DEFECT_LOCATION);
    list.add(DEFECT_LOCATOR_TYPE);
    list.add(DEFECT_TEXT);
    // The null check comes first, so a null engine skips the settings lookup rather than calling
    // it.
    if (engine != null && engine.getSystemGlobals().getCollectMetrics()) {
      list.add(DEFECT_EXTERNAL_NAME);
    }


    // Added only when report access is set to respect permissions.
    if (engine != null && engine.getSystemGlobals().getShowReportsAccess() == SystemGlobals.UserAccess.RESPECT_PERMS) {
      list.add(DEFECT_REVIEW_ID_SECRET);
    }

    // Wrapped as unmodifiable, so callers cannot add or remove columns from the returned list.
    return Collections.unmodifiableList(list);
  }
}
