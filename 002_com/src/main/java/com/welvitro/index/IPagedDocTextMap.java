package com.welvitro.index;

import com.welvitro.ccollab.binary.BinaryFileConversionException;
import com.welvitro.collections.Pair;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;

/**
 * Positions are global indexes over all pages' text rects taken in page order. Pages count from 1.
 */
public interface IPagedDocTextMap {
    /** Get the md5 of the document content. */
    public String getMD5();

    /** Get the size of the document text map. */
    public int size();

    /** Get the number of pages in the visible text map.  */
    public int numPages();

    /** Get an iterator over the expanded page rects. */
    public Iterator<Pair<Integer, TextRect>> iterPageRects();

    /** Get an iterator over TextRects for the specified page. */
    public Iterator<TextRect> iterPageRects(int page) throws IllegalArgumentException;

    /**
     * Get the bounds that the page's textrect objects span
     * in the expanded text.
     */
    public Pair<Integer, Integer> getTextRectBounds(int page) throws IllegalArgumentException;

    /**
     * Initialization method must be called before any access methods.
     */
    public void init(IPageProvider pageprovider) throws IOException, BinaryFileConversionException;

    /**
     * Look up a position given a page coordinate.
     */
    public int lookupPosition(int page, float x, float y);

    /**
     * Get TextRect for a given global position
     */
    public TextRect textRectForPosition(int pos);

    /**
     * Get page number for a given global position
     * Page numbers start with 1
     */
    public int pageForPosition(int pos) throws IndexOutOfBoundsException;

    /**
     * Look up a TextRect given a page coordinate.
     */
    public TextRect lookupTextRect(int page, float x, float y);

    /**
     * Find the first occurance of needle, case-insensitively
     * starting at fromindex.
     */
    public int indexOfIgnoreCase(String needle, int fromindex);

    /**
     * Check if the document text rects start with the given substring,
     * case-insensitively.
     */
    public boolean startsWithIgnoreCase(String needle, int fromindex);

    /**
     * Return a list of TextRect at the given position who's concatenated
     * text content equals the given string, ignoring case.
     * Returns an empty list if the matching text context could not be found.
     */
    public List<TextRect> matchesAtIgnoreCase(String needle, int fromindex);

    /**
     * Get the TextMap as a List<Integer> of content ids
     * to allow fast comparison with other TextMaps.
     */
    public List<Integer> toPosContentArray(ContentAccum<String> ca);

    /**
     * Text of every rect joined in position order.
     */
    public String getTextRectsText();
}
