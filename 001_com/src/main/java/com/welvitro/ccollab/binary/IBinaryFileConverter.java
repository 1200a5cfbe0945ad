/*
 * The contract a page converter offers: page counts, progress, visiting every page or one page at
 * a zoom scale through a visitor, and init, finish and close lifecycle calls.
 */
package com.welvitro.ccollab.binary;

import java.io.Closeable;

/**
 * Converts a Binary File to more interoperable data.
 */
public interface IBinaryFileConverter extends Closeable
{
    int getPageCount() throws BinaryFileConversionException;

    int getPageProcessed();

    void visitAllPages(IBinaryFileVisitor visitor, ZoomScale scale) throws BinaryFileConversionException;

    void visitPage(IBinaryFileVisitor visitor, int page, ZoomScale scale) throws BinaryFileConversionException, IndexOutOfBoundsException;

    void init() throws BinaryFileConversionException;

    void onFinish();
}
