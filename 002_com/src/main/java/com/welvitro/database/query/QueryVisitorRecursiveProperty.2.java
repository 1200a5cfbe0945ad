package com.welvitro.database.query;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Computes one value over a query tree. Leaf nodes yield getDefaultValue(), and composite nodes
 * pass their direct children to visitMulti, which combines them.
 */
public abstract class QueryVisitorRecursiveProperty extends QueryVisitor {
	public abstract Object getDefaultValue();
	public abstract Object visitMulti(List<IQueryExpression> expressions);

	@Override
	public Object visit(QueryBooleanAnd queryBooleanAnd) {
		return visitMulti(queryBooleanAnd.getOperands());
	}

	@Override
	public Object visit(QueryBooleanOr queryBooleanOr) {
		return visitMulti(queryBooleanOr.getOperands());
	}

	@Override
	public Object visit(QueryComparison queryComparison) {
		return visitMulti(queryComparison.getOperands());
	}

	@Override
	public Object visit(QueryConstantDate queryConstantDate) {
		return getDefaultValue();
	}

	@Override
	public Object visit(QueryConstantInteger queryConstantInteger) {
		return getDefaultValue();
	}

	@Override
	public Object visit(QueryConstantString queryConstantString) {
		return getDefaultValue();
	}

	@Override
	public Object visit(QueryField queryField) {
		return getDefaultValue();
	}

	@Override
	public Object visit(QueryIn queryIn) {
		// Base and list go to visitMulti as a fixed-size two-element list, so visitMulti cannot
		// add to it or remove from it.
		return visitMulti(Arrays.asList(new IQueryExpression[]{queryIn.getBase(), queryIn.getInList()}));
	}

	@Override
	public Object visit(QueryIntegerExpr queryIntegerExpr) {
		return visitMulti(queryIntegerExpr.getOperands());
	}

	@Override
	public Object visit(QueryList queryList) {
		return visitMulti(queryList.getList());
	}

	@Override
	public Object visit(QueryNot queryNot) {
		return getDefaultValue();
	}

	@Override
	public Object visit(QueryTable queryTable) {
		return getDefaultValue();
	}

	@Override
	public Object visit(Query query) {
		// Children are gathered in select, table, where, order-by order. The where clause
		// contributes its operands, not itself.
		List<IQueryExpression> allList = new ArrayList<IQueryExpression>();
		allList.addAll(query.getSelectClauses().getList());
		allList.addAll(query.getTableClauses().getList());
		allList.addAll(query.getWhereClauses().getOperands());
		allList.addAll(query.getOrderByClauses().getList());
		return visitMulti(allList);
	}

	@Override
	public Object visit(QueryOrdering queryOrdering) {
		return getDefaultValue();
	}

	@Override
	public Object visit(QueryLike queryLike) {
		return visitMulti(Arrays.asList(new IQueryExpression[]{queryLike.getBase(), queryLike.getPattern()}));
	}
}
