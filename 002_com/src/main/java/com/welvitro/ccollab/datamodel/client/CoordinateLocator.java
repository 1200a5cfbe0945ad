/*
 * Marks a point on a page by page, x, y and a display pin number, and orders and compares such
 * points. Sorting goes by page, then y, then x, then id, so points run top to bottom before left
 * to right. Equality and hashing use the same four fields and ignore the pin number.
 */
package com.welvitro.ccollab.datamodel.client;

import com.google.common.base.Objects;
import com.google.common.collect.ComparisonChain;
import com.welvitro.annotations.Immutable;

@Immutable
public class CoordinateLocator extends AbstractLocator<CoordinateLocator> {
    private int page;
    private int x;
    private int y;
    /**
     * The public constructor does not set this, so it stays 0 until setId is called; it takes part
     * in ordering, equality and hashing.
     */
    private int id;
    // pin number shown on the image; 0 means none
    private int pinNumber;

    @SuppressWarnings("unused")
    private CoordinateLocator(){}

    public CoordinateLocator(int page, int x, int y, int pinNumber) {
        this.page = page;
        this.x = x;
        this.y = y;
        this.pinNumber = pinNumber;
    }

    public int getPage() {
        return page;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getPinNumber() {
        return pinNumber;
    }

    @Override
    public LocatorType getType() {
        return LocatorType.COORDINATE;
    }

    @Override
    public <T> T accept(ILocatorVisitor<T> visitor) {
        return visitor.visit(this);
    }

    public void setId(int id) {
        this.id = id;
    }

    @Override
    protected int compareToSame(CoordinateLocator that) {
        return ComparisonChain.
            start().
            compare(this.page, that.page).
            compare(this.y, that.y).
            compare(this.x, that.x).
            compare(this.id, that.id).
            result();
    }

    @Override
    protected boolean equalsSame(CoordinateLocator that) {
        return this.page == that.page && this.y == that.y && this.x == that.x && this.id == that.id;
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(LocatorType.COORDINATE, page, x, y, id);
    }

    @Override
    public String toString() {
        // With page 2, pin 0, x 10 and y 20 this gives "Page 2 - Pin  [10,20]", with the pin left
        // blank.
        return "Page " + page + " - Pin " + (pinNumber == 0 ? "" : pinNumber) + " [" + x + ',' + y + ']';
    }
}
