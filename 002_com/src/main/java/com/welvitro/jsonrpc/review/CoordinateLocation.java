/*
 * VersionLocation extended with a page, x and y coordinates and a pin number, all boxed Integers
 * that may be null.
 */
package com.welvitro.jsonrpc.review;

public interface CoordinateLocation extends VersionLocation {
    Integer getPage();
    void setPage(Integer page);

    Integer getX();
    void setX(Integer x);

    Integer getY();
    void setY(Integer y);

    Integer getPinNumber();
    void setPinNumber(Integer pinNumber);
}
