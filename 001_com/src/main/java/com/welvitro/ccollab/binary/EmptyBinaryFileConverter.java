/*
 * A converter for a file with no pages: both counts are zero, any single-page request throws
 * IndexOutOfBoundsException, and init, onFinish and close do nothing.
 */
package com.welvitro.ccollab.binary;

import java.io.IOException;

/**
 * @see IBinaryFileConverter
 */
public class EmptyBinaryFileConverter implements IBinaryFileConverter
{
    @Override
    public int getPageCount()
    {
        return 0;
    }

    @Override
    public int getPageProcessed()
    {
        return 0;
    }

    @Override
    public void visitAllPages(IBinaryFileVisitor visitor, ZoomScale scale) throws BinaryFileConversionException
    {
        // Only end of file is signalled, so the visitor still gets its completion call, with no
        // page calls before it.
        visitor.visitEOF();
    }

    @Override
    public void visitPage(IBinaryFileVisitor visitor, int page, ZoomScale scale) throws BinaryFileConversionException, IndexOutOfBoundsException
    {
        throw new IndexOutOfBoundsException("Empty file has no pages.");
    }

    @Override
    public void init()
    {
        // move along, empty file...
    }

    @Override
    public void onFinish()
    {
        // move along, empty file...
    }

    @Override
    public void close() throws IOException
    {
        // move along, empty file...
    }
}
