/*
 * Describes a rectangle on a numbered page, together with a pin number.
 */
package com.welvitro.ccollab.datamodel.client.unversioned;

public interface IPagedCoordinateBox {
    int getPage();

    int getX();

    int getY();

    int getWidth();

    int getHeight();

    int getPinNumber();
}
