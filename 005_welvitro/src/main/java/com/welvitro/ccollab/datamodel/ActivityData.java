/*
 * Holds one activity row: which user worked on which review, the activity code, the start time as
 * epoch seconds and as a UTC date, and the duration in seconds.
 */
package com.welvitro.ccollab.datamodel;

import com.welvitro.ccollab.datamodel.internal.DataValidator;
import com.welvitro.util.UtcDateUtils;

import java.util.Date;
import java.util.Map;

@SuppressWarnings( "unused" )
class ActivityData extends DataObjectBase<Activity, ActivityData>
{
  public Integer startSecs = 0;
  public Date startDate = Engine.MIN_DATABASE_DATE;
  public Integer durationSecs = 0;
  public Integer userId = 0;
  public Integer reviewId = 0;
  public Character code = '?';  // one of Activity.CODE_*

  @Override
  public void getValidators( Map<String, DataValidator> validators )
  {
    super.getValidators( validators );
    // Both times must be nonnegative. reviewId and userId are registered as foreign keys to
    // ReviewData and UserData.
    validators.put( "startSecs", new DataValidator( 0, Integer.MAX_VALUE ) );
    validators.put ("durationSecs" , new DataValidator (0 , Integer.MAX_VALUE ));
    validators.put( "reviewId", DataValidator.getIndexedId().setForeignKey( ReviewData.class, false ) );
    validators.put( "userId", DataValidator.getObjectId().setForeignKey( UserData.class, false ) );
  }

  public void initialize( Review review, User user, int startSecs, int initialDuration, Character code )
  {
    this.reviewId = review.getId();
    this.userId = user.getId();
    this.startSecs = startSecs;
    // The 1000L keeps the product in long. In int arithmetic, any startSecs above 2,147,483 would
    // overflow.
    this.startDate = UtcDateUtils.UTC( startSecs * 1000L );
    this.durationSecs = initialDuration;
    this.code = code;
  }

  public ActivityData()
  {
  }
}
