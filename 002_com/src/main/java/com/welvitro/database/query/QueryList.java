package com.welvitro.database.query;

import com.google.common.collect.Lists;
import com.welvitro.ccollab.datamodel.internal.DataFieldInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang.Validate;

/**
 * A list of other query objects.
 * This is used to specify a list of operands in situations where there are not a fixed number of objects.
 */
public final class QueryList implements IQueryExpression {
    public QueryList() {
        this.list = new ArrayList<IQueryExpression>();
    }

    /**
     * The given list is copied, so later changes to it do not reach this QueryList.
     */
    public QueryList(List<IQueryExpression> list) {
        this.list = Lists.newArrayList(list);
    }

    @Override
    public Object accept(QueryVisitor visitor) {
        return visitor.visit(this);
    }

    /**
     * returns the list
     * @return the list.
     */
    public List<IQueryExpression> getList() {
        // Returns the backing list itself, not a copy.
        return list;
    }

    /**
     * returns the list of fully specified expressions - optional expressions that are not
     * specified are left out, specified ones are replaced by their inner expression
     * @return the fully specified expressions
     */
    public List<IQueryExpression> getFullySpecifiedList() {
        // Only top-level entries are unwrapped. Each call builds a new list, and dropped optional
        // entries shift later positions down.
        ArrayList<IQueryExpression> result = new ArrayList<IQueryExpression>(list.size());
        for (IQueryExpression exp : list) {
            if (exp instanceof QueryIfSpecifiedBoolean) {
                if (((QueryIfSpecifiedBoolean)exp).isSpecified()) {
                    result.add(((QueryIfSpecifiedBoolean)exp).getInner());
                }
            } else {
                result.add(exp);
            }
        }
        return result;
    }

    /**
     * Append an item to the end of the list.
     * @param e item to be added
     */
    public void append(IQueryExpression e) {
        list.add(e);
    }

    /** Remove all items in the list.
     */
    public void clear() {
        list.clear();
    }

    /**
     * Build a query list of constants for a list of Java values and an associated field.
     *
     * If provided with an Object that is an Array, an {@link Iterable} is derived from the
     * array. Otherwise, the object must already be iterable.
     *
     * The field info is then used to e.g. properly format any date values.
     *
     * @param fieldInfo information about the field the values belong to
     * @param values an array or {@link Iterable} of values
     * @return list of constant expressions for the values
     */
    static public QueryList fromValues(DataFieldInfo fieldInfo, Object values) {
        final Iterable<?> inItems;
        // values must not be null. Arrays must hold references, because a primitive array such as
        // int[] cannot be cast to Object[].
        if (values.getClass().isArray()) {
            inItems = Arrays.asList((Object[])values);
        } else {
            // Anything neither an array nor an Iterable fails here with an
            // IllegalArgumentException.
            Validate.isTrue(values instanceof Iterable, "QueryList operand is not iterable");
            inItems = (Iterable<?>) values;
        }

        QueryList inList = new QueryList();
        for (Object v: inItems) {
            // Every element goes through Query.getConstant, so a null element throws and numbers
            // are narrowed to int.
            inList.append(Query.getConstant(v, fieldInfo));
        }
        return inList;
    }

    private final ArrayList<IQueryExpression> list;
}
