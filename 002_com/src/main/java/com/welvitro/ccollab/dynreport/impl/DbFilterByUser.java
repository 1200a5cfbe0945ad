/*
 * Filters reviews by a participant picked from a drop-down of users who may take part in reviews.
 * Each user becomes a ByUserChoice whose SQL is a correlated subquery counting that user's
 * assignments on the current review row. That count can be narrowed to one participant role, or to
 * a signature status among given signature roles. The filter is built on a title-only faux column
 * but reports the review ID column as referenced, since the condition ties to the review alias.
 */
package com.welvitro.ccollab.dynreport.impl;

import com.google.common.collect.Lists;
import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.SystemGlobals;
import com.welvitro.ccollab.datamodel.User;
import com.welvitro.ccollab.datamodel.client.SignatureStatus;
import com.welvitro.ccollab.dynreport.IDbColumn;
import com.welvitro.ccollab.dynreport.impl.review.DbTableReview;
import com.welvitro.ccollab.dynreport.impl.review.ReviewDbColumnSingletons;
import com.welvitro.database.IDatabaseDialect;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * This filter allows one to select reviews by participant.
 */
public class DbFilterByUser extends DbFilterUser
{
	/**
	 * A choice of one user, selecting the reviews that user participates in
	 */
	@SuppressWarnings("UnusedDeclaration")
	class ByUserChoice extends UserChoice
	{
		public ByUserChoice(User user)
		{
			super(user);
		}

		/**
		 * Builds (SELECT COUNT(u.id) FROM assignment a JOIN user u JOIN role ro WHERE the login
		 * matches AND a.reviewid equals the review alias's id, plus optional conditions) > 0, so a
		 * review passes when the user has at least one matching assignment on it. Table and field
		 * names go through the dialect's normalization, while the aliases a, u and ro are fixed.
		 */
		@Override
		public String getSql(IDatabaseDialect dialect, Engine engine)
		{
			String userTable = dialect.getNormalizedTableName(USER_TABLENAME);
			String userPrefix = dialect.getNormalizedTableNameForFields(USER_TABLENAME);
			String userId = dialect.getNormalizedFieldName(userPrefix, USER_ID);
			String userLogin = dialect.getNormalizedFieldName(userPrefix, USER_LOGIN);

			String roleTable = dialect.getNormalizedTableName(ROLE_TABLENAME);
			String rolePrefix = dialect.getNormalizedTableNameForFields(ROLE_TABLENAME);
			String roleId = dialect.getNormalizedFieldName(rolePrefix, ROLE_ID);

			String rPrefix = dialect.getNormalizedTableNameForFields(REVIEW_TABLENAME);
			// Correlates the subquery with the outer query's review table through its alias.
			String rAlias = DbTableReview.SINGLETON.getAlias();
			String rId = dialect.getNormalizedFieldName(rPrefix, REVIEW_ID);

			String aTable = dialect.getNormalizedTableName(ASSIGNMENT_TABLENAME);
			String aPrefix = dialect.getNormalizedTableNameForFields(ASSIGNMENT_TABLENAME);
			String aRoleId = dialect.getNormalizedFieldName(aPrefix, ASSIGNMENT_ROLE_ID);
			String aUserId = dialect.getNormalizedFieldName(aPrefix, ASSIGNMENT_USER_ID);
			String aReviewId = dialect.getNormalizedFieldName(aPrefix, ASSIGNMENT_REVIEW_ID);
			String aSignatureStatus = dialect.getNormalizedFieldName(aPrefix, ASSIGNMENT_SIGNATURE_STATUS);
			String zero = dialect.getIntegerConstant(0);
			// Role ids are reduced modulo 4 to a role type; for example, role id 7 gives 3, which
			// is REVIEWER's type id.
			String numRoleTypes = dialect.getIntegerConstant(4);
			String loginName = dialect.getStringConstant(user.getLogin());

			StringBuilder sql = new StringBuilder(100);
			build(sql, "(SELECT ",
				  dialect.getSqlCountFunction("u." + userId),
				  " FROM ",
				  aTable,
				  " a",
				  " INNER JOIN ",
				  userTable,
				  " u ",
				  " ON ",
				  "(a.", aUserId, "=u.", userId, ")",
				  " INNER JOIN ",
				  roleTable, " ro",
				  " ON ",
				  "(a.", aRoleId, "=ro.", roleId, ")",
				  " WHERE ",
				  dialect.getStringComparisonExpression("u." + userLogin, "=", loginName),
				  " AND a.", aReviewId, "=", rAlias, ".", rId
			);

			// ANY adds no role condition, so its -1 type id never reaches the SQL.
			if (!participantType.equals(ParticipantType.ANY))
			{
				String roleTypeId = dialect.getIntegerConstant(participantType.getRoleTypeID());
				build(sql, " AND ", dialect.getModuloFunction("ro." + roleId, numRoleTypes), "=", roleTypeId);
			}
			// signatureRoles is iterated here, so it must be non-null whenever a signature status
			// is set.
			if (signatureStatus != null)
			{
				List<Integer> signatureRoleIds = Lists.newArrayListWithExpectedSize(signatureRoles.size());
				for (SystemGlobals.ESigRole signatureRole : signatureRoles)
				{
					signatureRoleIds.add(signatureRole.getRoleId());
				}
				// Keeps only assignments whose role type is one of the signature roles' ids, then
				// requires the assignment's signature status to equal the status's char code.
				build(sql, " AND ", dialect.getSqlInIntegers(dialect.getModuloFunction("ro." + roleId, numRoleTypes),
						signatureRoleIds));

				String signatureStatusConstant = dialect.getStringConstant(signatureStatus.getCharCode());
				build(sql, " AND ", dialect.getStringComparisonExpression("a." + aSignatureStatus, "=", signatureStatusConstant));
			}
			build(sql, ") > ", zero);
			return sql.toString();
		}

		/**
		 * Appends each argument in order with StringBuilder.append, so non-string parts are added
		 * in their string form.
		 */
		private void build(StringBuilder sb, Object ... args)
		{
			for (Object o : args)
			{
				sb.append(o);
			}
		}

		protected static final String USER_TABLENAME = "user";
		protected static final String USER_ID = "id";
		protected static final String USER_LOGIN = "login";

		protected static final String ROLE_TABLENAME = "role";
		protected static final String ROLE_ID = "id";

		protected static final String ASSIGNMENT_TABLENAME = "assignment";
		protected static final String ASSIGNMENT_ID = "id";
		protected static final String ASSIGNMENT_ROLE_ID = "roleid";
		protected static final String ASSIGNMENT_USER_ID = "userid";
		protected static final String ASSIGNMENT_REVIEW_ID = "reviewid";
		protected static final String ASSIGNMENT_SIGNATURE_STATUS = "signatureStatus";

		protected static final String REVIEW_TABLENAME = "review";
		protected static final String REVIEW_ID = "id";
	}

	/**
	 * The participant type
	 */
	public enum ParticipantType
	{
		/**
		 * These numbers match the modulo-4 role type computed in the SQL; ANY marks no role
		 * restriction.
		 */
		ANY(-1),
		OBSERVER(0),
		MODERATOR(1),
		AUTHOR(2),
		REVIEWER(3);

		private ParticipantType(int roleTypeID)
		{
			this.roleTypeID = roleTypeID;
		}

		int getRoleTypeID()
		{
			return roleTypeID;
		}

		private int roleTypeID;
	}

	/**
	 * Constructor
	 * @param pt the type of participation
	 * @param columnTitle the title of the associated column, if any
	 */
	public DbFilterByUser(ParticipantType pt, String columnTitle)
	{
		// No signature condition is added; only the participant type narrows the match.
		this(pt, columnTitle, null, null);
	}


	/**
	 * Constructor. Filter for specified signature status and any review participant user.
	 * @param columnTitle the title of the associated column, if any
	 * @param signatureStatus the signature status. If <code>null</code> this constructor is equivalent to <code>DbFilterByUser(ParticipantType.ANY, columnTitle)</code>
	 * @param signatureRoles the signature role. Must not be <code>null</code> if signature status is not <code>null</code>.
	 */
	public DbFilterByUser(String columnTitle, SignatureStatus signatureStatus, Set<SystemGlobals.ESigRole> signatureRoles)
	{
		// Any participant type; with a null status, no signature condition is added.
		this(ParticipantType.ANY, columnTitle, signatureStatus, signatureRoles);
	}

	/**
	 * Private constructor
	 * @param pt
	 * @param columnTitle
	 * @param signatureStatus
	 * @param signatureRoles
	 */
	private DbFilterByUser(ParticipantType pt, String columnTitle, SignatureStatus signatureStatus, Set<SystemGlobals.ESigRole> signatureRoles)
	{
		// Passes a title-only column to the superclass; that column throws on getFieldSql, so no
		// SQL is taken from it here.
		super(new DbFauxColumn(columnTitle));
		this.participantType = pt;
		this.signatureStatus = signatureStatus;
		this.signatureRoles = signatureRoles;
	}

	/**
	 * @return an item per user who can participate in a review
	 */
	@Override
	protected List<? extends AbstractFilterChoice> getDropDownItems(Engine engine)
	{
		// One choice per returned user, keeping the list's order; the null argument is passed
		// through as it is.
		final List<User> users = engine.usersPossibleReviewParticipants(null);
		final ArrayList<ByUserChoice> choices = new ArrayList<ByUserChoice>(users.size());
		for (User user : users)
		{
			choices.add(new ByUserChoice(user));
		}
		return choices;
	}

	/**
	 * @return <code>ReviewId</code>
	 */
	@Override
	public IDbColumn[] getReferencedColumns()
	{
		// Replaces the faux column given to the superclass, whose getFieldSql would throw, with
		// the review ID column that the subquery correlates on.
		return new IDbColumn[] { ReviewDbColumnSingletons.REVIEW_ID };
	}

	private ParticipantType participantType;
	private SignatureStatus signatureStatus;
	private Set<SystemGlobals.ESigRole> signatureRoles;
}
