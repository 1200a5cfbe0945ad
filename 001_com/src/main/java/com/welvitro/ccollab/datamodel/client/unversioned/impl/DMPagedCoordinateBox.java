/*
 * Holds a fixed rectangle on a numbered page, plus a pin number, as a value object that GWT RPC
 * can send. The public constructor sets all six ints, and after that they are only read. Equality
 * and the hash both cover all six, and the hash is computed on first use and then cached.
 */
package com.welvitro.ccollab.datamodel.client.unversioned.impl;

import com.google.gwt.user.client.rpc.IsSerializable;
import com.welvitro.ccollab.datamodel.client.unversioned.IPagedCoordinateBox;
import com.welvitro.util.ToStringBuilder;

/**
 * Internal implementation of the {@link IPagedCoordinateBox} interface.
 */
public class DMPagedCoordinateBox implements IPagedCoordinateBox,
        IsSerializable
{
    private int page;
    private int x;
    private int y;
    private int width;
    private int height;
    private int pinNumber;

    public DMPagedCoordinateBox(final int page, final int x, final int y, final int width,
                                final int height, final int pinNumber)
    {
        this.page = page;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.pinNumber = pinNumber;
    }

    // Only for serialization
    @SuppressWarnings("unused")
    private DMPagedCoordinateBox()
    {
    }

    @Override
    public int getPage()
    {
        return page;
    }

    @Override
    public int getX()
    {
        return x;
    }

    @Override
    public int getY()
    {
        return y;
    }

    @Override
    public int getWidth()
    {
        return width;
    }

    @Override
    public int getHeight()
    {
        return height;
    }

    @Override
    public int getPinNumber()
    {
        return pinNumber;
    }

    //CHECKSTYLE:OFF
    private int hash = 0;

    @Override
    public int hashCode()
    {
        // Zero marks the hash as not yet computed. A box whose computed hash is itself zero
        // recomputes it on every call, with the same result each time because the fields never
        // change.
        int h = hash;
        if (h == 0)
        {
            // Each step in effect multiplies the running value by 14 (h += h * 13) and adds the
            // next field plus 7, wrapping on int overflow. For an all-zero box h goes 7, then 7 +
            // 91 + 7 = 105, then 105 + 1365 + 7 = 1477.
            h = page + 7;
            h += h * 13 + x + 7;
            h += h * 13 + y + 7;
            h += h * 13 + width + 7;
            h += h * 13 + height + 7;
            h += h * 13 + pinNumber + 7;
            hash = h;
        }
        return h;
    }

    @Override
    public boolean equals(final Object obj)
    {
        // A null argument fails the instanceof test and gives false. Subclass instances pass the
        // test and are matched on these six fields alone.
        if (obj instanceof DMPagedCoordinateBox)
        {
            final DMPagedCoordinateBox box = (DMPagedCoordinateBox) obj;
            return this.x == box.x && this.y == box.y && this.width == box.width
                    && this.height == box.height && this.page == box.page
                    && this.pinNumber == box.pinNumber;
        }
        return false;
    }

    //CHECKSTYLE:ON

    @Override
    public String toString()
    {
        ToStringBuilder builder = new ToStringBuilder(this);

        builder.append("page", page);
        builder.append("x", x);
        builder.append("y", y);
        builder.append("width", width);
        builder.append("height", height);
        builder.append("pinNumber", pinNumber);

        return builder.toString();
    }
}
