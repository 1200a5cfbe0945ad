package com.welvitro.ccollab.datamodel;

import com.welvitro.ccollab.datamodel.internal.DataValidator;
import com.welvitro.util.UtcDateUtils;

import java.util.Date;
import java.util.Map;

/**
 * Keeps track of the status of TO DO items that may have been created
 * in response to a Review and/or assigned to a user. 
 * @see com.welvitro.ccollab.datamodel.Todo.Action
 * @see com.welvitro.ccollab.datamodel.Todo.Status
 */
class TodoData extends DataObjectBase<Todo,TodoData> {
	
	private static final String FIELD_USER_ID = "userId";
	private static final String FIELD_REVIEW_ID = "reviewId";
	private static final String FIELD_DATE_CREATED = "dateCreated";
	private static final String FIELD_STATUS_CODE = "statusCode";
	private static final String FIELD_ACTION_CODE = "actionCode";
	
	/**
	 * Defaults apply until initialize runs; the '?' status and -1 action match no Status or Action
	 * code, so both enum lookups return null for such a record.
	 */
	public Date dateCreated = Engine.MIN_DATABASE_DATE;
	public Integer reviewId = 0;
	public Integer userId = 0;
	public Character statusCode = '?';
	public Integer actionCode = -1;
	
	public TodoData() {}
	
	@Override
	public void getValidators(Map<String, DataValidator> v) {
		super.getValidators(v);		
		v.put(FIELD_USER_ID, DataValidator.getIndexedId().setForeignKey(UserData.class, false).setSince(507));
		v.put(FIELD_REVIEW_ID, DataValidator.getIndexedId().setForeignKey(ReviewData.class, true).setSince(507));
		v.put(FIELD_DATE_CREATED, new DataValidator(Integer.MIN_VALUE, Integer.MAX_VALUE).setSince(507));
		v.put(FIELD_STATUS_CODE, new DataValidator(Integer.MIN_VALUE, Integer.MAX_VALUE).setSince(507));
		v.put(FIELD_ACTION_CODE, new DataValidator(0, Integer.MAX_VALUE).setSince(507));
	}
	
	public void initialize(
		User user, 
		Todo.Action action,					
		Review review
	) {
		userId = user.getId();
		// A null review is stored as id 0.
		reviewId = (review == null) ? 0 : review.getId();
		dateCreated = UtcDateUtils.UTC();
		statusCode = Todo.Status.OPEN.getCode();
		actionCode = action.getCode();
	}
}
