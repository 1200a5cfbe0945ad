package com.welvitro.database.query;

/**
	Implements logical AND.
 */
public class QueryBooleanAnd extends QueryBinaryOperator
{

}
