package com.welvitro.database.query;

/**
	Implements logical OR.
 */
public class QueryBooleanOr extends QueryBinaryOperator
{
}
